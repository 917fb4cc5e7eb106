package ValviTec;

/**
 * An empty subclass of FilterChainStream.
 */
class NullTransform
    extends FilterChainStream
{
}
