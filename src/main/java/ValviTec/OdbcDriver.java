/*
 * Driver subclass that names the JDBC-ODBC bridge class and creates new instances of itself.
 */
package ValviTec;

class OdbcDriver extends JdbcDriverBase
{
    public static final String driverClassName = "sun.jdbc.odbc.JdbcOdbcDriver";

    @Override
    public String getDriverClassName()
    {
      return driverClassName;
    }

    @Override
	protected JdbcDriverBase createDriver()
    {
       return new OdbcDriver();
    }
}
