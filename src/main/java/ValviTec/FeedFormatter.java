/*
 * Marks a formatter of a whole feed; its one member returns a text that describes the formatter.
 */
package ValviTec;

/**
 * A formatter of a whole feed; PluginRegistry registers the classes implementing it.
 */
interface FeedFormatter {
  String describe();
}
