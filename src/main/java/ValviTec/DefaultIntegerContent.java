/*
 * Adds nothing of its own; behaves exactly as IntegerContent.
 */
package ValviTec;

class DefaultIntegerContent extends IntegerContent
{
}
