/*
 * Yields, in order, the terms start + k*step up to limit that are not divisible by any prime in
 * the small-prime table. The terms are screened in windows of at most 32768: buildSieve marks
 * multiples of each table prime in the current window, and nextValue returns unmarked terms,
 * moving start forward by one window when it runs out.
 */
package ValviTec;

import java.math.BigInteger;

public class ProgressionSieve
{
  private BigInteger start, limit, step;
  private int index;
  private boolean[] sieve;
  private int[] smallPrimes = new int[3511];
  
  public ProgressionSieve(BigInteger s, BigInteger l, BigInteger m) throws WebApiException {
    start = s;
    limit = l;
    step = m;
    index = 0;
    initSmallPrimes();
    buildSieve();
  }
  

  void initSmallPrimes() {
    int m;
    int k;// trial divisor index
    int i = 1,// array length limit 
      j = 0;// array pointer
        
    smallPrimes[j++] = 1;// 1 is considered a prime "compatible" with everything
    
    // Trial division uses at most the first 53 odd primes found (i is capped at 54), and entry 0
    // holds 1.
    for (m = 3; m <= 32719; m += 2) {// it can be faster... 
      for (k = 1; k < i && m % smallPrimes[k] != 0; k++);
      if (k == i) {// end of primes list reached without finding roots
        smallPrimes[j] = m;
        i = 54 < j ? 54 : j;
        j++;
      }
    }
  }
  
  
  public BigInteger nextValue()throws WebApiException {    
    for (int k = index; k < sieve.length; k++) {      
      if (!sieve[k]) {
        index = k;
        break;
      }
      index = k + 1;
    }
    
    if (index == sieve.length) {
      start = start.add(step.multiply(BigInteger.valueOf(sieve.length)));      
      if (start.compareTo(limit) > 0) {
        return null;
      }     
      index = 0;
      buildSieve();// seive again
      return nextValue();// try next value
    } else {      
      index++;
      return start.add(step.multiply(BigInteger.valueOf(index - 1)));
    }
  }
  
  
  void buildSieve()throws WebApiException {

    int siv_len;
    int i = 0;
  
    if(step.equals(BigInteger.ZERO))
    {
      throw new WebApiException("m_Step should not be ZERO.");
    }      

    // create sieve
    siv_len = ((limit.subtract(start)).divide(step)).add(BigInteger.ONE).min(BigInteger.valueOf(32768)).intValue();   
    
    sieve = new boolean[ siv_len < 32768 ? siv_len : 32768 ];

    for (i = 0; i < smallPrimes.length; i++) {              
      // BigInteger.modInverse throws ArithmeticException when step shares a factor with a table
      // prime. For 1 it gives 0, which markMultiples skips.
      BigInteger modInv = step.modInverse(BigInteger.valueOf(smallPrimes[i]));
      markMultiples(sieve, smallPrimes[i], start, step, modInv.intValue());
    }

  }
  
  
  void markMultiples(boolean sieve[], int p, BigInteger s, BigInteger m, int mInv) {

    if (mInv > 0) {
      BigInteger p_Big = BigInteger.valueOf(p);
      // This is the first index i with start + step*i divisible by p. For example, start 7, step
      // 2, p 3: (3-1)*2 % 3 = 1, and 7 + 2 = 9.
      int first = (p - (s.mod(p_Big)).intValue() ) * mInv % p;

      // Skip p itself when it is a member of the progression.
      if((((s.bitLength() + 31) / 32) <= 1) && 
            ((s.add( (m.multiply(BigInteger.valueOf(first)) ))).intValue() == p) )
      {
        first += p;  
      }

      for (int i = first; i < this.sieve.length; i += p) {
        sieve[i] = true;
      }
    }
  }  
  
}
