package ValviTec;

/**
 * Takes every behaviour from XmlProcessor unchanged: a pipe stage that passes lines on.
 */
class DefaultProcessor extends XmlProcessor
{
}
