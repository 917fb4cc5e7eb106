/*
 * Fills the RsaKey fields from the components in RsaKeyParams and then sets the password. Any
 * component that is null or empty is left unset. A failure while converting a component is
 * reported as CrmException2 code 280, with a message about an incorrect password.
 */
package ValviTec;

import java.math.BigInteger;

class RsaPrivateKeyBuilder extends RsaKey
{
	public RsaPrivateKeyBuilder(RsaKeyParams keyParams, String password)
	{
		try
		{
			if(keyParams.modulus != null && keyParams.modulus.length > 0)
			{
				// Signum 1 reads the bytes as unsigned, so a leading byte with its high bit set
				// still gives a positive number.
				modulus = new BigInteger(1, keyParams.modulus);
			}
			if(keyParams.publicExponent != null && keyParams.publicExponent.length > 0)
			{
				publicExponent = new BigInteger(1, keyParams.publicExponent);
			}
			if(keyParams.coefficient != null && keyParams.coefficient.length > 0)
			{
				coefficient = new BigInteger(1, keyParams.coefficient);
			}
			if(keyParams.privateExponent != null && keyParams.privateExponent.length > 0)
			{
				privateExponent = new BigInteger(1, keyParams.privateExponent);
			}
			if(keyParams.prime1 != null && keyParams.prime1.length > 0)
			{
				primeP = new BigInteger(1, keyParams.prime1);
			}
			if(keyParams.exponent2 != null && keyParams.exponent2.length > 0)
			{
				exponent2 = new BigInteger(1, keyParams.exponent2);
			}
		}
		catch (Exception ex)
		{
			throw new CrmException2(280, "Error decoding key: password was incorrect.");
		}

		setPassword(password);
	}
}
