/*
 * Declares a source that gives named values, keys, headers, attributes, parameters and child
 * names, a body read as text or as a stream, collected errors and warnings, and write, which
 * accepts text.
 */
package ValviTec;

import java.io.IOException;
import java.io.InputStream;

public interface RecordSource {
  public abstract boolean hasNext();
  public abstract boolean hasOption(String name);
  public abstract String   getName2();
  public abstract String[] getNames();
  public abstract String   getValue2(String dflt);
  public abstract String   getType();
  public abstract String[] getKeys();
  public abstract String   getAttribute(String name);
  public abstract String   getPath();
  public abstract String   getEncoding();
  public abstract String   getSource();  
  public abstract String   getParameter(String name);
  public abstract String[] getHeaders();
  public abstract int      getCount();
  public abstract String   getLabel();
  public abstract String   getTitle();
  public abstract String   getDescription();
  /**
   * Both ways of reading the body can throw IOException.
   */
  public abstract String   readText() throws IOException;
  public abstract InputStream openStream()throws IOException;
  public abstract String   lookupType(String name);
  public abstract String[] getChildren();
  public abstract String[] getValues(String name);
  public abstract String   getProperty(String name);
  public abstract String   getFilePath(String option);
  public abstract String[] getErrors();
  public abstract String[] getWarnings();
  public abstract String getUrl();
  public abstract String getMimeType();
  /**
   * Failures are reported as ConnectorException.
   */
  public abstract void write(String text)throws ConnectorException;
}
