/*
 * Rejects a tag whose parent location is null, that is one at the script's top level, with a
 * FormatException.
 */
package ValviTec;

/**
 * Checks where a script tag stands before the tag object is made.
 */
class RuleChecker {
  /** A tag that must sit inside another element fails at the top of a script. */
  static void check(SourceLocation parent) throws FormatException {
    if (parent == null) throw new FormatException("rsb:script", "The tag must be inside another element.", null);
  }
}
