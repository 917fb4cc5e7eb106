/*
 * toBytes writes fixed zero address fields, then applicationData prefixed by its length; with the
 * default empty array, only zeros are written.
 */
package ValviTec;

/**
 * GSS channel bindings (RFC 2744 gss_channel_bindings_struct) as hashed for NTLM: no initiator or
 * acceptor address, only the application data.
 */
class ChannelBindings {
   byte[] applicationData = new byte[0];

   /** Initiator and acceptor address types and lengths (all 0), then the application data with its length. */
   byte[] toBytes() {
      NtlmMessageBuffer buf = new NtlmMessageBuffer();
      buf.writeLong(0);
      buf.writeLong(0);
      buf.writeInt(applicationData.length);
      buf.writeBytes(applicationData);
      return buf.toByteArray();
   }
}
