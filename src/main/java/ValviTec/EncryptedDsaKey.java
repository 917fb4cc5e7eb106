package ValviTec;

import java.math.BigInteger;

/**
 *  Loads a DSA key from DER-encoded bytes.
 *
 */
class EncryptedDsaKey extends DsaKey
{
   /**
    *  Decodes the key from the supplied DER bytes and then applies
    *  the supplied password.
    */   
   EncryptedDsaKey(byte[] rawKey, String password)
   {
      try
      {
         DerReader container= new DerReader(rawKey);
         DerReader parameters= container;
         byte[] value;

         // A failure to read the outer sequence is reported as an incorrect password (code 280).
         try
         {
            container.enterSequence();
            value= container.readBytes();
         }
         catch(Exception e)
         {
            throw new CrmException2(280, "Error decoding key: password was incorrect.");
         }

         // Bit 0x10 is set on a DER SEQUENCE tag (0x30). When the first value is itself a
         // sequence, its first element is skipped and p, q and g are read from the element that
         // follows.
         if( (container.tag() & 16) == 16 )
         {
            // Nested sequence: skip its first element and read the
            // parameters from the sequence that follows.
            DerReader nested= new DerReader(value);
            nested.skipElement();

            parameters= new DerReader(nested.readBytes());
            value= parameters.readBytes();
         }

         // 0x02 is the DER INTEGER tag. p, q and g must be integers in that order.
         if( (parameters.tag() & 2) != 2 )
         {
            throw new CrmException2(280, "Unknown ASN.1 format for DSA key.");
         }

         // Signum 1 reads the bytes as an unsigned magnitude, so a value with a high first byte
         // never turns negative.
         this.p= new BigInteger(1, value);
         this.q= new BigInteger(1, parameters.readBytes());
         this.g= new BigInteger(1, parameters.readBytes());


         rawKey= container.readBytes();

         // Tag 0x03 is a DER BIT STRING. Its first content byte is the unused-bits count and is
         // dropped before the inner integer is read.
         if( (container.tag() & 3) == 3 )
         {
            // Strip the leading byte and read the wrapped value.
            byte leadingByte= rawKey[0];
            container= new DerReader(ByteUtil.copy(rawKey, 1, rawKey.length-1));

            rawKey= container.readBytes();            
         }

         if( (container.tag() & 2) != 2 )
         {
            throw new CrmException2(280, "Unknown ASN.1 format for DSA key.");
         }

         this.keyValue= new BigInteger(1, rawKey);         
      }
      catch(Exception e)
      {
         // This also catches the format errors thrown above, so every decoding failure leaves with
         // the password message.
         throw new CrmException2(280, "Error decoding key: password was incorrect.");
      }

      
      // The password is applied only after every key field has been decoded.
      setPassword(password);
   }
}
