package ValviTec;

/**
 * Holds one value; get and set may fail with CrmException2.
 */
public interface ValueHolder2
{
    void setValue(Object o)
        throws CrmException2;

    Object getValue()
        throws CrmException2;

    // Type name.
    String getTypeName();

    int getTagNumber();
}
