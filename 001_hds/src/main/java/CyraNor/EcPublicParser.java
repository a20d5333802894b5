/*
 * Reads an EC public key from SubjectPublicKeyInfo DER. The curve comes from the algorithm
 * parameters and the point from the key bits. The password is only stored, and any decoding
 * failure becomes a key-decoding exception.
 */
package CyraNor;

import java.security.spec.ECPoint;

// EC public key from a SubjectPublicKeyInfo (bouncycastle).
class EcPublicParser extends EcHolder {
   EcPublicParser(byte[] der, String password) {
      setPassword(password);
      try {
         org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info = org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(der);
         String curveOid = info.getAlgorithm().getParameters().toString();
         this.curve = EcdhEngine.curveFromOid(curveOid);
         ECPoint w = EcHolder.decodePoint(info.getPublicKeyData().getOctets(), curveOid);
         this.x = w.getAffineX();
         this.y = w.getAffineY();
      } catch (Exception e) {
         throw error(e);
      }
   }
}
