/*
 * Appends log messages as UTF-8 to the file at path. write adds the platform line separator, while
 * writeRaw does not. appendToFile does nothing for a null path. It creates the file when it is
 * missing and gives up quietly if that fails. It opens the file in append mode and closes it in
 * finally. Every IOException is swallowed, so logging never throws to the caller.
 */
package ValviTec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class FileLogSink extends LogSinkBase {
   private String path;

   public FileLogSink(String path, int level) {
      super(level);
      this.path = path;
   }

   @Override
   protected void write(String message) {
      String line = message + TextConstants.getLineSeparator();
      appendToFile(this.path, line);
   }

   @Override
   protected void writeRaw(String message) {
      appendToFile(this.path, message);
   }

   private static void appendToFile(String path, String text) {
      if (path != null) {
         File file = new File(path);
         if (!file.exists()) {
            try {
               if (!file.createNewFile()) {
                  return;
               }
            } catch (IOException e) {
               return;
            }
         }

         FileOutputStream stream = null;

         try {
            stream = new FileOutputStream(file, true);
            stream.write(Utf8Encoder.toBytes(text));
         } catch (IOException e) {
         } finally {
            if (stream != null) {
               try {
                  stream.close();
               } catch (IOException e) {
               }
            }

         }

      }
   }
}
