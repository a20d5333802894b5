/*
 * Reads a DSA public key from a DER SubjectPublicKeyInfo. The algorithm parameters give p, q and
 * g, and the public key bits hold y as an INTEGER; x stays null. Any failure passes through the
 * inherited error().
 */
package CyraNor;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x509.DSAParameter;

// DSA public key from a SubjectPublicKeyInfo (bouncycastle).
class DsaPublicParser extends DsaHolder {
   DsaPublicParser(byte[] der, String password) {
      setPassword(password);
      try {
         org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info = org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(der);
         DSAParameter params = DSAParameter.getInstance(info.getAlgorithm().getParameters());
         this.p = params.getP();
         this.q = params.getQ();
         this.g = params.getG();
         this.y = ASN1Integer.getInstance(info.parsePublicKey()).getValue();
      } catch (Exception e) {
         throw error(e);
      }
   }
}
