/*
 * Reads an RSA public key from DER SubjectPublicKeyInfo. The bit string is parsed as RSAPublicKey,
 * and only modulus and publicExponent are set; the private fields stay null. Parse failures are
 * thrown through error.
 */
package CyraNor;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;

// RSA public key from a SubjectPublicKeyInfo (bouncycastle).
class RsaPublicParser extends RsaHolder {
   RsaPublicParser(byte[] der, String password) {
      setPassword(password);
      try {
         RSAPublicKey k = RSAPublicKey.getInstance(org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(der).parsePublicKey());
         this.modulus = k.getModulus();
         this.publicExponent = k.getPublicExponent();
      } catch (Exception e) {
         throw error(e);
      }
   }
}
