/*
 * Tells whether a path string names an existing directory.
 */
package ValviTec;

import java.io.File;

/**
 * File-system tests on a path given as text.
 */
class PathUtil {
  static boolean isDirectory(String path) {
    return new File(path).isDirectory();
  }
}
