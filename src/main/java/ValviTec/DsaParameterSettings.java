/*
 * Configures DSA key sizes through the inherited KeyParameterSettings fields: a single range from
 * 512 to 4096 in steps of 64, with a default of 1024. The no-argument constructor delegates with
 * strong set to false. The primes, generator and seed are left null by both constructors.
 */
package ValviTec;

import java.math.BigInteger;

/**
 * This class defines the parameters required for computing DSA keys. Key
 * sizes range from 512 to 4096 bits in steps of 64, with 1024 bits as the
 * default.
 */
public class DsaParameterSettings
    extends KeyParameterSettings
{
  private BigInteger primeP = null;
  private BigInteger primeQ = null;
  private BigInteger generatorG = null;

  private BigInteger seedValue = null;

  private boolean strong = false;

  /**
   * Creates a DsaParameterSettings object with the default settings.
   */
  public DsaParameterSettings()
  {
    this(false);
  }

  /**
   * Creates a DsaParameterSettings object.
   *
   * @param strong
   *            the value stored in the strong flag.
   */
  public DsaParameterSettings(boolean strong)
  {
    this.strong = strong;

    keySizeRanges = new KeySpec[]
        {new KeySpec(512, 4096, 64)};
    defaultKeySize = 1024;
  }
}
