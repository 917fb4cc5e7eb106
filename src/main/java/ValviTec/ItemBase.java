package ValviTec;

/**
 * Base type of list items.
 */
public abstract class ItemBase
{
}
