package ValviTec;

/**
 * Takes every behaviour from ProcessorAdapter unchanged.
 */
class DefaultProcessor extends ProcessorAdapter
{
}
