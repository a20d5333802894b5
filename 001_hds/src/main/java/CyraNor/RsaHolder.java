/*
 * Holds RSA numbers as BigIntegers, which the parsers fill; RsaPublicParser sets only modulus and
 * publicExponent. The constructor sets the inherited keyType to 1.
 */
package CyraNor;

import java.math.BigInteger;

// RSA key numbers.
class RsaHolder extends KeyParser {
   public BigInteger modulus;
   public BigInteger publicExponent;
   public BigInteger privateExponent;
   public BigInteger primeP;
   public BigInteger primeQ;
   public BigInteger exponentP;
   public BigInteger exponentQ;
   public BigInteger coefficient;

   RsaHolder() {
      this.keyType = 1;
   }
}
