package ValviTec;

/**
 * Context handed through the statement tree while it is written back as SQL text.
 */
public class SqlBuilderContext {
}
