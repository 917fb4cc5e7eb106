/*
 * A SelectStatement built from SQL text, with nothing added.
 */
package ValviTec;

class ServiceBinding extends SelectStatement {
    public ServiceBinding(String sql) throws Exception {
        // Any exception from the SelectStatement constructor propagates unchanged.
        super(sql);
    }
}
