/*
 * Holds three provider type name strings and six numeric codes, each equal to its suffix from 0 to
 * 5. It also keeps three ECDSA curve name strings, a key storage provider name and a key version
 * of 2. Each instance adds three byte buffers named for hash, HMAC and PRF use, all starting null,
 * plus one shared offset starting at 0. All static values are non-final and could be reassigned.
 */
package ValviTec;

public class CryptoConstants extends CryptoProviderBase
  {
  
  // Provider type names
  public static String HASH_TYPE = "HASH";
  public static String HMAC_TYPE = "HMAC";
  public static String TLS_PRF_TYPE = "TLS_PRF";
  
  // numeric constants
  public static int CODE_0 = 0;
  public static int CODE_1 = 1;
  public static int CODE_2 = 2;
  public static int CODE_3 = 3;
  public static int CODE_4 = 4;
  public static int CODE_5 = 5;
  
  // NCrypt stuff
  private static String ECDSA_P256_NAME = "ECDSA_P256";
  private static String ECDSA_P384_NAME = "ECDSA_P384";
  private static String ECDSA_P521_NAME = "ECDSA_P521";
  private static String KEY_STORAGE_PROVIDER = "Microsoft Software Key Storage Provider";
  private static int KEY_VERSION = 2;
  
  // Buffers and offsets
  private byte[] hashBuffer = null;
  private byte[] hmacBuffer = null;
  private byte[] prfBuffer = null;
  private int bufferOffset = 0;

  } // end class CryptoConstants
