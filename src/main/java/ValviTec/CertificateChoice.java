/*
 * Decodes and encodes one certificate choice by delegating both directions to value, a TlsPacket.
 */
package ValviTec;

/**
 * CMS CertificateChoices in its certificate form: value is the X.509 certificate.
 */
class CertificateChoice extends AbstractSequenceItem {
    AbstractSequenceItem value = new TlsPacket();

    @Override
    public void encode(DerStream stream) throws CrmException2 {
        value.encode(stream);
    }

    @Override
    public int decode(byte[] data, int index) {
        int i = value.decode(data, index);
        // Copies value's decoded state so that this item reports it too.
        decoded = value.decoded;
        return i;
    }
}
