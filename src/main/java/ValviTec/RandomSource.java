/*
 * Abstract base for random number generators, with a static factory that maps an algorithm name to
 * an implementation. Only names that CryptoNames.matches against "RNG" are accepted, and each such
 * call returns a new DefaultRandom; any other name throws ProcessingException. Subclasses supply
 * addSeed, which feeds extra seed bytes, and nextBytes, which fills the caller's array.
 */
package ValviTec;

/**
 * A common, abstract base class for random number generator implementations.
 */
abstract public class RandomSource
{
    /**
     * Retrieves an instance of the "RNG" random number generator. Same as
     * <CODE>getInstance("RNG")</CODE>.
     */
    public static RandomSource getInstance() throws ProcessingException
    {
        return getInstance( "RNG" );
    }

    /**
     * Retrieves an instance of the RandomSource generator for the
     * given algorithm.
     *
     * @param algorithm
     *          The name of the random number generator.
     * @return
     *          A RandomSource object.
     * @exception ProcessingException
     *          If the specified algorithm is not supported.
     */
    public static RandomSource getInstance( String algorithm ) throws ProcessingException
    {
        // Every accepted call creates a new DefaultRandom, so no generator instance is shared
        // between callers.
        if( CryptoNames.matches( algorithm, "RNG" )) {
            return new DefaultRandom();
        }

        throw new ProcessingException( "Random number generator " + algorithm + " is not supported.");
    }

    /**
     * Adds seed data to the generator.
     *
     * @param data
     *          The source of seed data to be used.
     */
    abstract public void addSeed( byte[] data );

    /**
     * Called to fill the given byte array with random data.
     * @param data
     *          The byte array where data will be stored.
     */
    abstract public void nextBytes( byte[] data );
}
