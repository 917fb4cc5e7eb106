package ValviTec;

/**
 * ASN.1 INTEGER content (tag 2), limited to a 32-bit int.
 */
class IntegerContent extends AsnContent
{
    int value;

    public IntegerContent()
    {
        super();

        // Integer tag.
        tag = 2;
    }

    @Override
    public void encode(DerStream stream)
        throws CrmException2
    {
        stream.writeInteger(value, tag);
    }

    @Override
    protected void decode()
    {
        // The value must fit into an int.
        if (contentLength > 4)
        {
            throw new CrmException2(446, "Error decoding.");
        }

        // Sign-extend negative values.
        value = ((contents[0] & 0x80) != 0 ? -1 : 0);

        // Read each one in.
        for (int i = 0; i < contentLength; i++)
        {
            value = (value << 8) | (contents[i] & 0xff);
        }
    }

}
