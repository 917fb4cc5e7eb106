/*
 * Holds the output stream a servlet response is written to; callers set and read the field
 * directly.
 */
package ValviTec;

import java.io.OutputStream;

/**
 * The servlet request being answered: the stream its response is written to.
 */
class ServletContextHolder {
  public OutputStream outputStream;
}
