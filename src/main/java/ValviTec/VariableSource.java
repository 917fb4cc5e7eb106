/*
 * Script items whose attributes live outside the script. Subclasses implement the four abstract
 * accessors, and the get and set overrides route plain attribute access to getValue and setValue.
 */
package ValviTec;

import java.util.Vector;

/**
 * An item of a running script whose values are not stored but read from and written to a source
 * outside the script (such as the HTTP request): reading an attribute asks getValue, setting one
 * asks setValue.
 */
abstract class VariableSource extends FormatItem {
  protected String sourceName;

  VariableSource() {
    super("");
  }

  public abstract FormatItem createVariable(String name, boolean prototype);

  public abstract String getValue(String name, boolean secure) throws ConnectorException;

  public abstract Vector getNames(String pattern, boolean full);

  public abstract void setValue(String name, String value) throws ConnectorException;

  @Override
  public String get(String name) {
    // A plain read always passes false for secure.
    return getValue(name, false);
  }

  @Override
  public void set(String name, String value) {
    setValue(name, value);
  }
}
