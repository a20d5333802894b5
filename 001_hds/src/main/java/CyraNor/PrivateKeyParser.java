/*
 * Reads RSA private key numbers from DER in either PKCS #8 or PKCS #1 form into the inherited
 * RsaHolder fields. Any exception during parsing goes through the inherited error method, and its
 * result is thrown.
 */
package CyraNor;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;

// RSA private key from PKCS #8 or PKCS #1 DER (bouncycastle).
class PrivateKeyParser extends RsaHolder {
   PrivateKeyParser(byte[] der, String password) {
      setPassword(password);
      try {
         ASN1Sequence seq = sequence(der);
         // The second element tells the two forms apart. In PKCS #8 it is the AlgorithmIdentifier
         // SEQUENCE, so the inner key is unwrapped; in PKCS #1 it is the modulus INTEGER.
         RSAPrivateKey k = seq.getObjectAt(1) instanceof ASN1Sequence
               ? RSAPrivateKey.getInstance(org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(seq).parsePrivateKey())
               : RSAPrivateKey.getInstance(seq);
         this.modulus = k.getModulus();
         this.publicExponent = k.getPublicExponent();
         this.privateExponent = k.getPrivateExponent();
         this.primeP = k.getPrime1();
         this.primeQ = k.getPrime2();
         this.exponentP = k.getExponent1();
         this.exponentQ = k.getExponent2();
         this.coefficient = k.getCoefficient();
      } catch (Exception e) {
         throw error(e);
      }
   }
}
