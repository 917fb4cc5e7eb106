/*
 * Collects response lines in arrival order; getRawLines returns the live Vector itself, so callers
 * see lines added later.
 */
package ValviTec;

import java.util.Vector;

/**
 * Rows a server sent back for a query, one text line a row, kept for the trace.
 */
class RawResponse
{
  private final Vector<String> rawLines = new Vector<String>();

  void addLine(String line)
  {
    rawLines.add(line);
  }

  Vector<String> getRawLines()
  {
    return rawLines;
  }
}
