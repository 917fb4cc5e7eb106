/*
 * Unwraps an incoming S/MIME message as a stream, layer by layer: decryption, decompression,
 * signature verification, decompression again when compressed data sits inside the signature, then
 * optional base64 decoding before bytes reach the output stream. process reads the input in chunks
 * and hands them to the decryptor or straight to feedData; feedData, feedDecompressData,
 * feedVerifyData and writeOutput each strip their layer's headers, may create the next processor,
 * and pass the rest on. Processors are built with this filter, and the shared headers field holds
 * the current layer's headers, emptied as each layer starts. Layer flags are only ever set, never
 * cleared.
 */
package ValviTec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

class SmimeMessageFilter extends StreamFilterBase implements StreamListener
{
   private boolean checkContentType = false;

   /**
    * Digest choice read by initDigest: 1 sha1, 2 md5, 3 sha-224, 4 sha-256, 5 sha-384, 6 sha-512;
    * 0 selects none and turns off header and content hashing in writeOutput.
    */
   private int hashAlgorithm = 0;
   private boolean compressed = false;

   /**
    * True when the compressed layer lies inside the signed one, so decompression runs from
    * feedVerifyData instead of feedData and finishes after the verifier.
    */
   private boolean decompressAfterVerify = false;
   private boolean includeHeaders = true; 

   private boolean decrypted = false;
   private boolean decompressed = false;

   /**
    * Each marks that one layer's headers were fully stripped; stripHeaders sets them, and the feed
    * methods hold back data until then.
    */
   private boolean decryptHeadersRead = false;
   private boolean verifyHeadersRead = false;
   private boolean hashHeaderWritten = false;
   private boolean parseHeaders = true;
   /**
    * When true, the next writeOutput wraps outputStream in an OutputWriter once and clears the
    * flag.
    */
   private boolean writerPending = false;

   private boolean expectEncryption = false;
   private boolean expectSignature = false;

   private boolean signed = false;

   /**
    * Filled either by the verifier for signed messages or by finishDigest for unsigned ones.
    */
   private byte[] hashValue = new byte[0];

   private String previousHeaders = "";
   private String headers="";
   private String contentType="";
   private String encryptedHeaders = "";
   private String decryptedContent = "";

   private String fileName = "";

   private String recipientCertName = "";
   private String recipientCertFile = "";

   private String  signerDetails = "";
   private String  signedHeaders = "";
   private String  signerName = "";

   private OutputStream  outputStream = null;

   private Certificate2   certificate = null;
   private Vector         certificateList = null;
   private Certificate2   rolloverCertificate = null;
   private Vector         signatureList = null;
        
   private MessageDigester digest = null;
   private DecryptionProcessor decryptor = null;
   private DecompressionProcessor decompressor = null;
   private SignatureVerifier verifier = null;

   private boolean firstWrite = true;
   private Base64Decoder base64Decoder = null;
   private boolean strictVerify = false;

   private DebugLogger  logger = null;

   private CryptoProvider provider = null;

   SmimeMessageFilter( CryptoProvider provider, Object output, OutputStream outputStream )
   {
      // Content-type detection and the encryption and signature requirements are all off with this
      // constructor.
      this( provider, output, outputStream, false, false, false );
   }

   SmimeMessageFilter
   (
      CryptoProvider provider,
      Object         output,
      OutputStream   outputStream,
      boolean        checkContentType,
      boolean        expectEncryption,
      boolean        expectSignature
   )
   {
      super( output );

      this.provider          = provider;
      this.outputStream      = outputStream;
      this.checkContentType  = checkContentType;
      this.expectEncryption  = expectEncryption;
      this.expectSignature   = expectSignature;
   }

   public void setCertificate( Certificate2 certificate )
   {
      this.certificate = certificate;
   }

   public void setRolloverCertificate( Certificate2 rolloverCertificate )
   {
      this.rolloverCertificate = rolloverCertificate;
   }


   public void setDecrypted( boolean decrypted )
   {
      this.decrypted = decrypted;
   }


   /**
    * Set from the decryptor's result once process finishes.
    */
   public String getDecryptedContent()
   {
      return decryptedContent;
   }


   public String getHeaders()
   {
      return headers;
   }


   public void setParseHeaders( boolean parseHeaders )
   {
      this.parseHeaders = parseHeaders;
   }


   public void setRecipientCertName( String recipientCertName )
   {
      this.recipientCertName = recipientCertName;
   }


   public void setRecipientCertFile( String recipientCertFile )
   {
      this.recipientCertFile = recipientCertFile;
   }


   public String getSignerName()
   {
      return signerName;
   }


   public void setSigned( boolean signed )
   {
      this.signed = signed;
   }


   public Certificate2 getSignerCertificate()
   {
      // Null until a signed layer has created the verifier.
      return (verifier != null) ? verifier.getSignerCertificate() : null;
   }


   public void setCertificateList( Vector certificateList )
   {
      this.certificateList = certificateList;
      // Forwarded so a list set after the verifier exists still takes effect.
      if (verifier != null) verifier.setCertificateList( certificateList );
   }


   public Vector getSignatures()
   {
      return signatureList;
   }


   // ----------------------------------------------------------------------
   public void process( String contentHeaders, InputStream content )
   {
      // The incoming content is read in chunks of 256K.
      int dataRead=0;
      byte[] buffer = new byte[262144];
      headers = contentHeaders;
      logHeader( ".input", "==Headers==\r\n" + contentHeaders );

      // The decryption layer starts when setDecrypted(true) was called or, with content-type
      // checking on, when the headers contain both application/pkcs7-mime and enveloped-data,
      // ignoring case.
      if
      (
         decrypted
         ||
         (
            checkContentType &&
            headers.toLowerCase().indexOf( "application/pkcs7-mime" ) != -1 &&
            headers.toLowerCase().indexOf( "enveloped-data" ) != -1
         )
      )
      {
         encryptedHeaders = headers;
         decrypted = true;
         decryptor = new DecryptionProcessor( provider, this, certificate, recipientCertName, recipientCertFile );
         if (rolloverCertificate != null) decryptor.setRolloverCertificate( rolloverCertificate );
         logHeader( ".input", "==Decryptor==\r\n"
                       + "   Cert         : " + ((certificate == null)
                                                  ? "Null"
                                                  : "Issuer("+certificate.getIssuer()+") SeriNum("+certificate.getSerialNumber()+") Subject("+certificate.getSubject()+")")
                                                  + "\r\n"
                       + "   RecipientCert: " + recipientCertName + "\r\n"
                       + "   RecipCertFile: " + recipientCertFile + "\r\n"
                       + "   RolloverCert : " + ((rolloverCertificate == null)
                                                  ? "Null"
                                                  : "Issuer("+rolloverCertificate.getIssuer()+") SeriNum("+rolloverCertificate.getSerialNumber()+") Subject("+rolloverCertificate.getSubject()+")") );

         // headers is emptied so stripHeaders collects the decrypted part's own headers from
         // scratch, while the outer ones stay in encryptedHeaders. Each new layer restarts the
         // digest.
         headers = "";
         initDigest();
      }
      else if (expectEncryption)
      {
         // An exception must be thrown here, otherwise the service could
         // continue execution without decrypting the content.
         throw new CrmException2( 773, "Encryption was expected, and an unencrypted message was received." );
      }

      logHeader( ".input", "\r\n\r\n==Input Content==\r\n" );

      try
      {
         // A read returning 0 ends the loop, as does end of stream.
         while( (dataRead = content.read( buffer )) > 0 )
         {
            logBytes( ".input", buffer, 0, dataRead );

            logHeader( ".debug", "\r\n===Read " + dataRead + " bytes===\r\n" );

            logBytes( ".debug", buffer, 0, dataRead );

            // Start processing the incoming buffer at offset zero.
            if (decryptor != null)
            {
               // Encrypted input goes to the decryptor; otherwise bytes enter the layer chain
               // directly at feedData.
               decryptor.feed( buffer, 0, dataRead );
            }
            else
            {
               feedData( buffer, 0, dataRead );
            }

            reportProgress( 0 );
         }

         // Processors finish in layer order: the decryptor, a decompressor that precedes the
         // verifier, the verifier, then a decompressor nested inside the signature.
         if (decryptor != null)
         {
            logHeader( ".debug", "\r\n===Start decryptor.finish()===\r\n" );

            decryptor.finish();

            logHeader( ".debug", "\r\n===End decryptor.finish()===\r\n" );
            decryptedContent = decryptor.getResult();
         }

         if (!decompressAfterVerify && decompressor != null) decompressor.finish();
         if (verifier != null)
         {
            verifier.finish();
            // Signer details, signatures, hash and signer name are read only after the verifier
            // has finished.
            signerDetails = verifier.getSignerDetails();
            signatureList = verifier.getSignatures();
            hashValue = verifier.getHashValue();
            signerName = verifier.getSignerName();
         }

         if (decompressAfterVerify && decompressor != null) decompressor.finish();

         // Unsigned content gets its hash from this filter's own digest; signed content already
         // took hashValue from the verifier.
         if (!signed) finishDigest();

         flushPending();

         if (outputStream != null)
         {
            try
            {
               // Flushing happens once all layers have finished; write failures map to error 304.
               outputStream.flush();
            }
            catch( IOException ioe )
            {
               throw new CrmException2( 304, "Error writing data (" + CrmException2.messageOf( ioe ) + ")." );
            }
         }
      }
      catch( IOException ioe )
      {
         // Read failures are rethrown as CrmException2, so callers see one exception type.
         throw new CrmException2( ioe );
      }

   } // end process


   // ----------------------------------------------------------------------
   // This method just filters the data, and sends any data feeds to the
   // output stream.
   public void feedData( byte[] content, int offset, int count )
   {
      // Logged under .decrypt only when a decryptor feeds this stage.
      if (decryptor != null) logBytes( ".decrypt", content, offset, count );

      if
      (
         decrypted && !decryptHeadersRead && parseHeaders
      )
      {
         // stripHeaders returns only the bytes after the end of the headers, or an empty array
         // while the headers are still incomplete, so processing resumes at offset 0.
         content = stripHeaders( content, offset, count );
         offset = 0;
         count = content.length;

         // If stripHeaders is repeatedly called, the decryptHeadersRead flag
         // will not be set to true until the decryptor headers have been found.
         // Keep reading until the headers have been returned.
         if (!decryptHeadersRead) return;
      }

      // Compressed data found directly after decryption, before any signature, is decompressed
      // here rather than after verification.
      if
      (
         decompressor == null &&
         (verifier == null) &&
         (headers.toLowerCase().indexOf( "application/pkcs7-mime" ) != -1) &&
         (headers.toLowerCase().indexOf( "compressed-data" ) != -1)
      )
      {
         // The compressed layer's headers are kept in previousHeaders while headers restarts for
         // the inner content.
         previousHeaders = headers;
         compressed = true;
         decompressAfterVerify = false;
         decompressor = new DecompressionProcessor( this, headers, decompressAfterVerify );
         headers = "";

         initDigest();
      }

      // Decompress here unless decompression follows the verification.
      if (!decompressAfterVerify && decompressor != null)
      {
         decompressor.feed( content, offset, count );
      }
      else
      {
         feedDecompressData( content, offset, count );
      }

   } // end feedData


   public void feedDecompressData( byte[] content, int offset, int count )
   {
      if (!decompressAfterVerify && decompressor != null) logBytes( ".decompress", content, offset, count );

      // Strips the headers of content that came out of the first decompressor.
      if
      (
         compressed && !decompressAfterVerify && !decompressed && parseHeaders
      )
      {
         content = stripHeaders( content, offset, count );
         offset = 0;
         count = content.length;

         if (!decompressed) return;
      }

      if (verifier == null)
      {
        // A signed layer starts when setSigned(true) was called or, with content-type checking on,
        // when the headers mention multipart/signed or signed-data.
        if
        (
           signed
           ||
           (
              checkContentType &&
              (
                 (headers.toLowerCase().indexOf( "multipart/signed" ) != -1) ||
                 (headers.toLowerCase().indexOf( "signed-data" ) != -1)
              )
           )
         )
         {
            signedHeaders = headers;
            signed = true;
            verifier = new SignatureVerifier( provider, this, certificateList, headers );
            verifier.setStrictVerify( strictVerify );
            headers = "";
         }
         else if (expectSignature)
         {
            // This check runs for every chunk that reaches here while no verifier exists, so an
            // unsigned message fails on its first such chunk.
            throw new CrmException2(773, "A signature was expected and not provided.");
         }
      }

      if (verifier != null)
      {
         verifier.feed( content, offset, count );
      }
      else
      {
         feedVerifyData( content, offset, count );
      }

   } // end feedDecompressData

   public void feedVerifyData( byte[] content, int offset, int count )
   {
      if (verifier != null) logBytes( ".verify", content, offset, count );

      // Strips the headers of the signed content itself.
      if (signed && !verifyHeadersRead && parseHeaders)
      {
         content = stripHeaders( content, offset, count );
         offset = 0;
         count = content.length;

         if (!verifyHeadersRead) return; 
      }
      
      // Compressed data found after the signature layer is marked to decompress after
      // verification.
      if
      (
         decompressor == null &&
         (verifier != null) &&
         (headers.toLowerCase().indexOf( "application/pkcs7-mime" ) != -1) &&
         (headers.toLowerCase().indexOf( "compressed-data" ) != -1)
      )
      {
         previousHeaders = headers;
         compressed = true;
         decompressAfterVerify = true;
         decompressor = new DecompressionProcessor( this, headers, decompressAfterVerify );
         headers = "";

         initDigest();
      }

      // Decompress here when decompression follows the verification.
      if (decompressAfterVerify && decompressor != null)
      {
         decompressor.feed( content, offset, count );
      }
      else
      {
         writeOutput( content, offset, count );
      }
   } // end feedVerifyData



   // ----------------------------------------------------------------------
   // This method sends the filtered data to the output stream. Decoding of
   // Base64 content can be done here.
   public void writeOutput( byte[] content, int offset, int count )
   {
      if (decompressAfterVerify && decompressor != null) logBytes( ".decompress", content, offset, count );

      // Strips the headers of content coming out of a decompressor that follows verification.
      if
      (
         decompressAfterVerify && !decompressed && parseHeaders
      )
      {
         content = stripHeaders( content, offset, count );
         offset = 0;
         count = content.length;

         if (!decompressed) return; 
      }

      // Update the digest value when the content is not signed.
      if (!signed && hashAlgorithm != 0)
      {
         // Hash the headers once, before the first content.
         if (!hashHeaderWritten)
         {
            // Headers are hashed as ASCII followed by two CRLF pairs, the blank line that ends a
            // MIME header.
            updateDigest( Base64Util.toAsciiBytes( headers + "\r\n" + "\r\n" ) );
            hashHeaderWritten = true;
         }

         content = Base64Util.copyRange( content, offset, count );
         offset = 0;
         count = content.length;

         updateDigestRange( content, offset, count );
      }

      // Only need to check the first time, since the headers will be the same.

      if (firstWrite)
      {
         // This check ignores case, like the content-type checks, and matches either
         // substring anywhere in the headers. The choice made on the first write applies to all
         // later chunks.
         if
         (
            headers.toLowerCase().indexOf( "content-transfer-encoding" ) != -1 &&
            headers.toLowerCase().indexOf( "base64" ) != -1
         )
         {
            base64Decoder = new Base64Decoder();
         }

         firstWrite = false;
      }

      if (base64Decoder != null)
      {
         // Every later chunk passes through the same decoder instance.
         content = base64Decoder.decode( content, offset, count );
         offset = 0;
         count = content.length;
      }

      if (writerPending)
      {
         writerPending = false;
         outputStream = new OutputWriter( fileName, headers,
                                          includeHeaders, contentType,
                                          outputStream, provider );
      }

      try
      {
         // outputStream must be non-null by now; it is either the constructor's stream or the
         // OutputWriter wrapping it.
         outputStream.write( content, offset, count );
      }
      catch( IOException ioe )
      {
         throw new CrmException2( 304, "Error writing data (" + CrmException2.messageOf( ioe ) + ")." );
      }

   } // end writeOutput

   // ----------------------------------------------------------------------
   private void initDigest() 
   throws CrmException2
   {
      try
      {
         // MD5 is skipped when ConfigConstants.md5Disabled is set, leaving the digest as it was;
         // any value outside 1 to 6 also leaves it unchanged, and the updates below are then
         // no-ops if it is null.
         if (hashAlgorithm == 2 && !ConfigConstants.md5Disabled)
         {
            this.digest = new MessageDigester( "md5" );
         }
         if (hashAlgorithm == 1)
         {
            this.digest = new MessageDigester( "sha1" );
         }
         if (hashAlgorithm == 4)
         {
            this.digest = new MessageDigester( "sha-256" );
         }
         if (hashAlgorithm == 5)
         {
            this.digest = new MessageDigester( "sha-384" );
         }
         if (hashAlgorithm == 6)
         {
            this.digest = new MessageDigester( "sha-512" );
         }
         
         if (hashAlgorithm == 3)
         {
            this.digest = new MessageDigester( "sha-224" );
         }
          
         // init runs only when a digest exists; any construction or init failure becomes error
         // 220.
         if (this.digest != null)
            this.digest.init();
      }
      catch( Exception e )
      {
         throw new CrmException2( 220, "Unknown crypto error: " + CrmException2.messageOf( e ) );
      }
   } // end initDigest


   // ----------------------------------------------------------------------
   private void updateDigest( byte[] bytes )
   throws CrmException2
   {
      // Both update helpers and finishDigest do nothing while no digest exists, so hashValue then
      // stays as set elsewhere.
      if (this.digest != null)
         this.digest.update( bytes );

   } // end updateDigest


   private void updateDigestRange( byte[] bytes, int offset, int count )
   throws CrmException2
   {
      if (this.digest != null)
         this.digest.update( bytes, offset, count );

   } // end updateDigestRange


   private void finishDigest()
   throws CrmException2
   {
      if (this.digest != null)
         this.hashValue = this.digest.finish();

   } // end finishDigest


   // ----------------------------------------------------------------------
   private String decodeText( byte[] rawText )
   {
      // Bytes all below 0x80 are read as ASCII; otherwise UTF-8 is tried and kept only if
      // re-encoding yields the same bytes. For example, C3 A9 round-trips to é, while a lone E9
      // does not and falls back to ASCII.
      String decodedText="";
      int k;
      boolean isPrintable = true;

      for( k=0; k<rawText.length; k++ )
      {
         if ((rawText[k] & 0x80) != 0)
         {
            isPrintable = false;
            break;
         }
      }

      if (!isPrintable)
      {
         decodedText = Base64Util.toUtf8Text( rawText );

         if (!Base64Util.bytesEqual( rawText, Base64Util.toUtf8Bytes( decodedText )))
         {
            return Base64Util.toAsciiText( rawText );
         }
      }
      else
      {
         return Base64Util.toAsciiText( rawText );
      }

      return decodedText;
   }


   // ----------------------------------------------------------------------
   private byte[] stripHeaders( byte[] content, int offset, int count )
   {
      ByteArrayBuilder buf = new ByteArrayBuilder();
      String strHeaders;
      int indx;
      byte[] strip = new byte[] {};

      // Headers gathered by earlier calls are prepended as ISO-8859-1 bytes, so a terminator split
      // across chunks is still found.
      buf.setBytes( Base64Util.toCharsetBytes( headers, "ISO-8859-1" ) );
      buf.appendBytes( content, offset, count );

      indx = buf.indexOf( ConfigConstants.headerEnd );

      // Only a terminator after at least one header byte counts as found.
      if (indx > 0)
      {
         // Set our headers, and remove the headers from the content. 
         headers = decodeText( buf.subArray( 0, indx ) );
         // Content resumes 4 bytes past the start of the terminator. For example, collected
         // Content-Ty plus a chunk holding pe: x, the terminator and data gives headers
         // Content-Type: x and returns data.
         strip = buf.subArrayFrom( indx + 4 );

         // The flag set is that of the first unfinished layer in nesting order; the final branch
         // covers decompression after verification.
         if (decrypted && !decryptHeadersRead)
         {
            decryptHeadersRead = true;
         }
         else if (compressed && !decompressAfterVerify && !decompressed)
         {
            decompressed = true;
         }
         else if (signed && !verifyHeadersRead)
         {
            verifyHeadersRead = true;
         }
         else
         {
            decompressed = true;
         }
      }
      else
      {
         // The end of the headers has not been found yet.
         headers = headers + Base64Util.toText( content, offset, count );
      }

      // An empty array here tells callers to wait for the next chunk.
      return strip;

   } // end stripHeaders

   
   private void logHeader( String category, String data )
   {
      // Text is converted to bytes only when a logger is set and enabled.
      if (logger != null && logger.isEnabled() )
      {
         byte data2[] = Base64Util.toBytes(data);
         logger.log( category, data2, 0, data2.length );
      }
   }


   private void logBytes( String category, byte[] bytes, int offset, int count )
   {
      if (logger != null && logger.isEnabled() ) logger.log(category, bytes, offset, count);
   }


   // ----------------------------------------------------------------------
   public static boolean isTextContent( byte[] buffer, int certOffset, int dataLength )
   throws CrmException2
   {
      int k;
      int maxLen = 5000;

      // The scan bound is an absolute index: with certOffset 100 and dataLength 3000, bytes 100 to
      // 2999 are checked, and never past index 4999.
      if (dataLength < maxLen) maxLen = dataLength;

      // Test whether the data is a text file format. This is done by
      // looking for any character that is less than 43 (+), and not
      // 32 (space), 13 (carriage return), 10 (line feed), or 9 (tab),
      // or greater than 122 (z).

      for(k=certOffset; k<maxLen; k++)
      {
         // Java bytes are signed, so any byte at or above 0x80 is negative and fails the first
         // test.
         if ((buffer[k] < 43 && buffer[k] != 32 && buffer[k] != 13 && buffer[k] != 10 && buffer[k] != 9) 
             || buffer[k] > 122)
             return false;
      }

      return true;
   }

} // end SmimeMessageFilter
