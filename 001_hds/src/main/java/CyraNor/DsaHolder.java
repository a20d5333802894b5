/*
 * Holds a DSA key as BigIntegers, domain p, q and g, public y and private x, with key type 2.
 */
package CyraNor;

import java.math.BigInteger;

// DSA key numbers.
class DsaHolder extends KeyParser {
   public BigInteger p;
   public BigInteger q;
   public BigInteger g;
   public BigInteger y;
   public BigInteger x;

   DsaHolder() {
      this.keyType = 2;
   }
}
