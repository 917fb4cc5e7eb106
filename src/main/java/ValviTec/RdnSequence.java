/*
 * Encodes a DER SEQUENCE of RelativeDistinguishedName items: each item encodes into a temporary
 * stream, which is wrapped with tag 0x30 and copied into the caller's stream. createItem makes new
 * items of that same type.
 */
package ValviTec;

/**
 * Sequence of relative distinguished names (RDNSequence).
 */
class RdnSequence extends AbstractSequence
{
    public RdnSequence()
    {
        super();
        tag = 0x30;
    }

    @Override
    public void encode(DerStream s)
        throws CrmException2
    {
        // Create stream.
        DerStream tempstream = new DerStream();

        for (int i = 0; i < items.size(); i++)
        {
            // A wrong item type stops encoding before anything reaches the caller's stream.
            if (!(items.get(i) instanceof RelativeDistinguishedName))
            {
                throw new CrmException2(222, "Type validation error in RDNSequence.");
            }
            RelativeDistinguishedName loc = (RelativeDistinguishedName)items.get(i);

            // Write to the temp stream.
            loc.encode(tempstream);
        }

        // Add to stream.
        tempstream.wrap(tag);
        s.write(tempstream.toByteArray());
    }

    @Override
    protected AbstractSequenceItem createItem()
    {
        return new RelativeDistinguishedName();
    }
}
