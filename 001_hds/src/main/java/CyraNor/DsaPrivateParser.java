/*
 * Reads a DSA private key in one of two forms. A six-element SEQUENCE gives p, q, g, y and x from
 * positions one to five; any other sequence is read as a PKCS #8 PrivateKeyInfo, whose algorithm
 * parameters give p, q and g. Every exception passes through the inherited error().
 */
package CyraNor;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.DSAParameter;

// DSA private key from PKCS #8 or OpenSSL's SEQUENCE { 0, p, q, g, y, x } (bouncycastle).
class DsaPrivateParser extends DsaHolder {
   DsaPrivateParser(byte[] der, String password) {
      setPassword(password);
      try {
         ASN1Sequence seq = sequence(der);
         if (seq.size() == 6) {
            this.p = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
            this.q = ASN1Integer.getInstance(seq.getObjectAt(2)).getValue();
            this.g = ASN1Integer.getInstance(seq.getObjectAt(3)).getValue();
            this.y = ASN1Integer.getInstance(seq.getObjectAt(4)).getValue();
            this.x = ASN1Integer.getInstance(seq.getObjectAt(5)).getValue();
            return;
         }
         org.bouncycastle.asn1.pkcs.PrivateKeyInfo info = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(seq);
         DSAParameter params = DSAParameter.getInstance(info.getPrivateKeyAlgorithm().getParameters());
         this.p = params.getP();
         this.q = params.getQ();
         this.g = params.getG();
         this.x = ASN1Integer.getInstance(info.parsePrivateKey()).getValue();
         // PKCS #8 holds only x, so the public value is derived as y = g^x mod p.
         this.y = this.g.modPow(this.x, this.p);
      } catch (Exception e) {
         throw error(e);
      }
   }
}
