package ValviTec;

/**
 * The parameters of a described statement.
 */
public class ParameterInfo
{
}
