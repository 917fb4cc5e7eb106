package ValviTec;

/**
 * Holds one value; get and set may fail with MessageException.
 */
public interface ValueHolder2
{
    void setValue(Object o)
        throws MessageException;

    Object getValue()
        throws MessageException;

    // Type name.
    String getTypeName();

    int getTagNumber();
}
