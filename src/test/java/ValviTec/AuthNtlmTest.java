/*
 * Checks NtlmAuthenticator's answers to hand-built challenge messages against fixed expected
 * bytes. Before each test the default CryptoProvider2 is replaced so its random source fills
 * 8-byte buffers with 0xaa and all others with 0x55, which makes the client challenge and the
 * session key predictable. The saved provider is put back after each test. Every test builds a
 * challenge with type2, answers it with fixed names, and reads fields of the reply with
 * CrmAuthFront.field. Following the NTLM authenticate layout, offset 12 is the LM response, 20 the
 * NT response, 28 the domain, 36 the user and 52 the encrypted session key.
 */
package ValviTec;

import static ValviTec.CrmAuthFront.field;
import static ValviTec.CrmAuthFront.hmacMd5;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** NTLM client responses checked against the published MS-NLMP 4.2 test vectors (User, Domain, Password). */
class AuthNtlmTest
{
   private static final HexFormat HEX = HexFormat.of();
   private static final byte[] SERVER_CHALLENGE = HEX.parseHex("0123456789abcdef");
   /**
    * Captured when the test instance is created, before fixedRandom runs, so restore puts back the
    * provider that was in place before.
    */
   private final CryptoProvider2 saved = CryptoProvider2.getDefault();

   /** The vectors' random values: client challenge aa..aa, random session key 55..55. */
   @BeforeEach
   void fixedRandom() {
      CryptoProvider2.setDefault(new DefaultCryptoProvider() {
         @Override
         public RandomSource createSignature(String name) {
            return new RandomSource() {
               public void addSeed(byte[] data) {
               }

               public void nextBytes(byte[] data) {
                  // The buffer length picks the value: the 8-byte client challenge becomes aa
                  // bytes, and anything else, such as the 16-byte session key, becomes 55 bytes.
                  Arrays.fill(data, (byte) (data.length == 8 ? 0xaa : 0x55));
               }
            };
         }
      });
   }

   @AfterEach
   void restore() {
      CryptoProvider2.setDefault(saved);
   }

   /** A challenge message: flags, the vectors' server challenge, optional target info, version. */
   static byte[] type2(int flags, byte[] targetInfo) {
      // 56 is the fixed header size: signature 8, type 4, target-name descriptor 8, flags 4,
      // challenge 8, reserved 8, target-info descriptor 8 and version 8. The target name is left
      // empty, and the target info starts right after the header at offset 56.
      int payload = 56;
      ByteBuffer b = ByteBuffer.allocate(payload + (targetInfo == null ? 0 : targetInfo.length)).order(ByteOrder.LITTLE_ENDIAN);
      b.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2).putShort((short) 0).putShort((short) 0).putInt(payload);
      b.putInt(flags).put(SERVER_CHALLENGE).putLong(0);
      int n = targetInfo == null ? 0 : targetInfo.length;
      b.putShort((short) n).putShort((short) n).putInt(payload);
      b.put(new byte[] { 6, 0, 0x70, 0x17, 0, 0, 0, 15 });
      if (targetInfo != null) {
         b.put(targetInfo);
      }
      return b.array();
   }

   static byte[] rc4(byte[] key, byte[] data) throws Exception {
      // Each call starts a fresh RC4 key stream, so encrypting and decrypting are the same
      // operation.
      Cipher c = Cipher.getInstance("ARCFOUR");
      c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
      return c.doFinal(data);
   }

   private static byte[] answer(NtlmAuthenticator ntlm, byte[] type2) {
      return ntlm.authenticate("NTLM", "User", "Domain", "Password", "Server", type2, null);
   }

   @Test
   void ntlmV1ResponsesMatchTheVector() {
      // 4.2.2: flags 0xe2028233 (no extended session security)
      byte[] type3 = answer(new NtlmAuthenticator(false, false, false), type2(0xe2028233, null));
      assertEquals("67c43011f30298a2ad35ece64f16331c44bdbed927841f94", HEX.formatHex(field(type3, 20)));
      assertEquals("Domain", new String(field(type3, 28), StandardCharsets.UTF_16LE));
      assertEquals("User", new String(field(type3, 36), StandardCharsets.UTF_16LE));

      NtlmAuthenticator lm = new NtlmAuthenticator(false, false, false);
      // With the NT response turned off, the LM field at offset 12 is checked instead.
      lm.setUseNtlmResponse(false);
      assertEquals("98def7b87f88aa5dafe2df779688a172def11c7d5ccdef13", HEX.formatHex(field(answer(lm, type2(0xe2028233, null)), 12)));
   }

   @Test
   void ntlmV1WithExtendedSessionSecurityMatchesTheVector() throws Exception {
      // 4.2.3: the client challenge goes in the LM field, the session key is exchanged under RC4
      byte[] type3 = answer(new NtlmAuthenticator(false, true, true), type2(0xe20a8233, null));
      assertEquals("aaaaaaaaaaaaaaaa00000000000000000000000000000000", HEX.formatHex(field(type3, 12)));
      assertEquals("7537f803ae367128ca458204bde7caf81e97ed2683267232", HEX.formatHex(field(type3, 20)));
      byte[] sessionBaseKey = HEX.parseHex("d87262b0cde4b1cb7499becccdf10784");
      // The key exchange key is an HMAC-MD5 over both challenges, keyed with the session base key.
      // Decrypting field 52 with it must give back the 55 bytes of the random session key.
      byte[] keyExchangeKey = hmacMd5(sessionBaseKey, SERVER_CHALLENGE, HEX.parseHex("aaaaaaaaaaaaaaaa"));
      assertEquals("55555555555555555555555555555555", HEX.formatHex(rc4(keyExchangeKey, field(type3, 52))));
   }

   @Test
   void ntlmV2ResponseSessionKeyAndSealedReply() throws Exception {
      // 4.2.4: target info NbDomainName "Domain", NbComputerName "Server"
      byte[] targetInfo = HEX.parseHex("02000c0044006f006d00610069006e0001000c0053006500720076006500720000000000");
      NtlmAuthenticator ntlm = new NtlmAuthenticator(false, true, true);
      ntlm.setSigningRequired(true);
      byte[] type3 = answer(ntlm, type2(0xe28a8233, targetInfo));
      byte[] nt = field(type3, 20);
      // The NT response is a 16-byte proof followed by the blob. Within the blob, the client
      // challenge sits at bytes 16 to 24 and the target info starts at byte 28.
      byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
      assertEquals("aaaaaaaaaaaaaaaa", HEX.formatHex(blob, 16, 24));
      // Only the target info before its closing 4-byte end entry is compared, so the client's copy
      // may add entries from that point on.
      assertEquals(HEX.formatHex(targetInfo, 0, targetInfo.length - 4), HEX.formatHex(blob, 28, 28 + targetInfo.length - 4));

      byte[] responseKeyNt = HEX.parseHex("0c868a403bfd7a93a3001ef22ef02e3f");
      // The proof is recomputed from the response key, the server challenge and the blob, and it
      // must equal the first 16 bytes of the NT response. The session base key is then derived
      // from the proof.
      byte[] ntProofStr = hmacMd5(responseKeyNt, SERVER_CHALLENGE, blob);
      assertArrayEquals(ntProofStr, Arrays.copyOf(nt, 16));
      byte[] sessionBaseKey = hmacMd5(responseKeyNt, ntProofStr);
      byte[] exported = rc4(sessionBaseKey, field(type3, 52));
      assertEquals("55555555555555555555555555555555", HEX.formatHex(exported));

      // The server seals its reply with its sealing key; the client takes off the signature and decrypts.
      byte[] magic = "session key to server-to-client sealing key magic constant\0".getBytes(StandardCharsets.US_ASCII);
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(exported);
      // The server-to-client sealing key is the MD5 of the exported key followed by the magic
      // text.
      byte[] serverSealKey = md5.digest(magic);
      byte[] plain = "Plaintext".getBytes(StandardCharsets.UTF_16LE);
      // The first 16 bytes stand where the signature goes and are left zero; only the bytes after
      // them are RC4-encrypted.
      byte[] sealed = new byte[16 + plain.length];
      System.arraycopy(rc4(serverSealKey, plain), 0, sealed, 16, plain.length);
      assertEquals("Plaintext", new String(ntlm.unwrapMessage(sealed, 0, new boolean[1]), StandardCharsets.UTF_16LE));
   }

   @Test
   void lmV2ResponseWithoutTargetInfoMatchesTheVector() {
      NtlmAuthenticator ntlm = new NtlmAuthenticator(false, true, true);
      ntlm.setSigningRequired(true);
      byte[] type3 = answer(ntlm, type2(0xe2088233, null));
      assertEquals("86c35097ac9cec102554764a57cccc19aaaaaaaaaaaaaaaa", HEX.formatHex(field(type3, 12)));
   }

   @Test
   void malformedChallengesAreRefused() {
      NtlmAuthenticator ntlm = new NtlmAuthenticator(false, false, false);
      byte[] wrongType = type2(0xe2028233, null);
      // Byte 8 holds the message type. Setting it to 3 makes the message no longer a challenge.
      wrongType[8] = 3;
      assertTrue(assertThrows(CrmException2.class, () -> answer(ntlm, wrongType)).getMessage().contains("invalid message type"));
      byte[] badBounds = type2(0xe28a8233, new byte[8]);
      // Byte 40 is the low byte of the target-info length, so a length of 0xff runs past the end
      // of the message and is refused.
      badBounds[40] = (byte) 0xff;
      assertThrows(CrmException2.class, () -> answer(ntlm, badBounds));
      // A 15-byte message is too short to hold the 16-byte signature, so unwrapMessage refuses it.
      assertThrows(CrmException2.class, () -> ntlm.unwrapMessage(new byte[15], 0, new boolean[1]));
   }

   @Test
   void negotiateWithoutKerberosFallsBackToNtlm() {
      // With an empty input token, the Negotiate call yields an NTLM negotiate message, marked by
      // its signature and message type 1.
      byte[] type1 = new NtlmAuthenticator(false, true, true).authenticate("Negotiate", "Domain\\User", "", "Password", "127.0.0.1", new byte[0], null);
      assertEquals("NTLMSSP", new String(type1, 0, 7, StandardCharsets.US_ASCII));
      assertEquals(1, type1[8]);
   }
}
