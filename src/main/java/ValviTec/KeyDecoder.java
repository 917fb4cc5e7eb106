package ValviTec;

import java.math.BigInteger;

class KeyDecoder extends RsaKey
  {
  /** Construct a key decoder.
  *
  * @param reader : Source of the encoded key values.
  * @param password : The password to use.
  */
  public KeyDecoder( KeyReader reader, String password )
    {
    try
      {
      // Four blocks are read in a fixed order. Signum 1 keeps each value non-negative even when
      // its first byte has the high bit set.
      privateExponent = new BigInteger( 1, reader.readBlock() );
      primeP = new BigInteger( 1, reader.readBlock() );
      primeQ = new BigInteger( 1, reader.readBlock() );
      coefficient = new BigInteger( 1, reader.readBlock() );
      }
    catch (Exception exception)
      {
      // Any failure while reading is reported as a wrong password, and the underlying exception is
      // not kept.
      throw new CrmException2(280, "Error decoding key: password was incorrect.");
      }
    // The password is applied only after all four values have been read.
    setPassword( password);
    }
  }
