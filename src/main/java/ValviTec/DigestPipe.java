/*
 * Computes a hash over the text that reaches the pipe's last XML processor. Lines for that last
 * index are captured for logging, UTF-8 encoded, counted in byteCount and fed to the digest. The
 * matching processEnd finalises the hash and stores it Base64-encoded in digestValue. Calls for
 * other indices go to the base pipe unchanged. setDigestMethod has to pick the algorithm before
 * any data is hashed, and writeReport logs the state and then clears the captured input and
 * output.
 */
package ValviTec;

class DigestPipe extends PipeBase {
   private TextBuffer digestMethod = new TextBuffer();
   private TextBuffer lastOutput = new TextBuffer();
   private DigestEngine digest;
   private long byteCount;

   public DigestPipe() {
      // The engine is used as a plain, unkeyed hash.
      this.digest = new DigestEngine(null, new Object());
      this.digest.setKeyed(false);
      this.byteCount = 0L;
   }

   /**
    * Maps each supported name to the engine's algorithm code. Any other name throws error 602,
    * with the name substituted into the message.
    */
   public void setDigestMethod(String method) {
      this.digestMethod.setText(method);
      if (this.digestMethod.equalsText("SHA1")) {
         this.digest.setAlgorithm(0);
      } else if (this.digestMethod.equalsText("SHA256")) {
         this.digest.setAlgorithm(2);
      } else if (this.digestMethod.equalsText("SHA512")) {
         this.digest.setAlgorithm(4);
      } else {
         TextBuffer message = new TextBuffer();
         message.setText("The hash algorithm '{0}' is not supported.");
         message.replace("{0}", method);
         throw new CrmException2(602, message.getText());
      }
   }

   /**
    * Lets the count be preset, so that the bytes hashed here are added to an earlier total.
    */
   public void setByteCount(long byteCount) {
      this.byteCount = byteCount;
   }

   public long getByteCount() {
      return this.byteCount;
   }

   @Override
   public void processLine(int index, String line) {
      if (index == this.getProcessorCount() - 1) {
         this.appendOutput(line);
         byte[] bytes = Utf8Encoder.toBytes(line);
         this.byteCount += (long)bytes.length;
         this.digest.update(bytes, false);
      } else {
         super.processLine(index, line);
      }

   }

   @Override
   public void processEnd(int index) {
      if (index == this.getProcessorCount() - 1) {
         // An empty update with the final flag completes the hash before getDigest is read.
         this.digest.update(new byte[0], true);
         this.digestValue.setText(Base64Util.asString(Base64Util.encode(this.digest.getDigest(), false)));
      } else {
         super.processEnd(index);
      }

   }

   @Override
   protected void writeReport() {
      if (this.getLogger() == null) {
         return;
      }
      this.log(this.formatString("The digest method of the pipe is {0}.", this.digestMethod.getText()));
      this.log(this.formatInt("There are {0} XML processors.", this.processors.size()));

      for(int i = 0; i < this.processors.size(); ++i) {
         XmlProcessor processor = (XmlProcessor)this.processors.get(i);
         this.log(this.formatInt("Input for processor {0}:", i));
         this.log(processor.getInputText());
         // Each processor's input is cleared after logging, so the next report shows only new
         // input.
         processor.setInputText("");
      }

      this.logVerbose("Output for the last processor:");
      this.logVerbose(this.lastOutput.getText());
      this.log("The digest value of the pipe:");
      this.log(this.digestValue.getText());
      this.lastOutput.clear();
   }

   /**
    * Output is buffered only at logger level 3, the level at which writeReport's verbose lines are
    * emitted.
    */
   private void appendOutput(String line) {
      if (this.getLogger() != null && this.getLogger().getLevel() == 3) {
         this.lastOutput.append(line);
      }
   }
}
