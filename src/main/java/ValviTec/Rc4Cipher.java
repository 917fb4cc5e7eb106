package ValviTec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Rc4Cipher
{
    /**
     * Decrypts the whole buffer in one call; RC4 is a stream cipher, so it returns as many bytes
     * as it gets. Provider exceptions, such as an unsupported key length, pass to the caller.
     */
    public static byte[] decrypt(byte[] cipherText, byte[] key) throws Exception
    {
        //Prepare the parameter to the actual cipher
        SecretKeySpec keySpec = new SecretKeySpec(key, "RC4");

        //Perform the actual deciphering
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        byte[] plainText = cipher.doFinal(cipherText);

        return plainText;
    }
}
