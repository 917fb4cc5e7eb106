/*
 * Configures a 64-bit block cipher spec with a 64-bit IV and a default 64-bit key, generates
 * random keys and IVs from those sizes, and builds encryptors and decryptors that share the stored
 * mode and padding.
 */
package ValviTec;

public class BlockCipherSpec2 extends BaseCipherSpec
{
   public BlockCipherSpec2()
   {
      keySizes = new KeySpec[] { new KeySpec( 8, 128, 8 ) };
      blockSizes = new KeySpec[] { new KeySpec( 64, 64, 0 ) };

      blockSize = 64;
      ivSize    = 64;
      keySize   = 64;

      mode    = 1;
      padding = 1;
   }


   @Override
   public void generateKey()
   throws CryptoException
   {
      // Sizes are in bits, so the default keySize of 64 requests 8 random bytes.
      setKey( RandomBytes.generate( keySize/8 ) );
   }


   @Override
   public void generateIv()
   throws CryptoException
   {
      setIv( RandomBytes.generate( ivSize/8 ) );
   }


   @Override
   public CipherEngine createEncryptor( byte[] keyBytes, byte[] ivBytes )
   throws CryptoException
   {
      return new CipherModeAdapter( keyBytes, ivBytes, mode, padding );
   }


   @Override
   public CipherEngine createDecryptor( byte[] keyBytes, byte[] ivBytes )
   throws CryptoException
   {
      // Decryption uses BlockDecryptor rather than CipherModeAdapter, with the same mode and padding.
      return new BlockDecryptor( keyBytes, ivBytes, mode, padding );
   }

} // end BlockCipherSpec2
