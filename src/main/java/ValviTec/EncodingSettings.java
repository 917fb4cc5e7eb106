package ValviTec;

/**
 * Character sets a component uses to encode text it sends and decode data it receives.
 */
class EncodingSettings
{
    private final String sendEncoding = "UTF-8";
    private final String receiveEncoding = "UTF-8";

    String getSendEncoding()
    {
        return sendEncoding;
    }

    String getReceiveEncoding()
    {
        return receiveEncoding;
    }
}
