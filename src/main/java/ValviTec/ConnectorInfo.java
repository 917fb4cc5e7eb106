/*
 * Names a connector and the jar file it was found in, and derives a connector name from the class
 * name of one of its operations.
 */
package ValviTec;

import java.io.File;

/**
 * A connector: a set of operations under one name, found in a jar (source).
 */
class ConnectorInfo {
  private final String name;
  private final File source;

  public ConnectorInfo(String name, File source) {
    this.name = name;
    this.source = source;
  }

  public String getName() { return name; }

  /** The connector of an operation class is the last segment of its package. */
  public static String nameFromClass(String className) {
    // For "a.b.crm.Op", pkg is "a.b.crm" and the result is "crm"; for "Ops.Op" it is "ops"; for a
    // class with no package both pkg and the result are empty.
    String pkg = className.lastIndexOf('.') < 0 ? "" : className.substring(0, className.lastIndexOf('.'));
    return pkg.substring(pkg.lastIndexOf('.') + 1).toLowerCase();
  }
}
