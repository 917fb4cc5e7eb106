/*
 * Adds nothing to ColumnFormatter and inherits all of its behavior.
 */
package ValviTec;

public class DefaultFormatter extends ColumnFormatter
{
}
