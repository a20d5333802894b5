/*
 * Reads an EC private key from DER, either SEC 1 or PKCS #8, and fills the inherited curve,
 * privateKey, x and y fields. The format is told apart by the type of the sequence's second
 * element. The public point is decoded when stored and recomputed from the private key otherwise.
 * Any failure while decoding is rethrown through error(e) as a key-decoding exception.
 */
package CyraNor;

import java.security.spec.ECPoint;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.sec.ECPrivateKey;

// EC private key from PKCS #8 or SEC 1 DER (bouncycastle); the public point is computed when absent.
class EcPrivateParser extends EcHolder {
   EcPrivateParser(byte[] der, String password) {
      setPassword(password);
      try {
         ASN1Sequence seq = sequence(der);
         ECPrivateKey key;
         String curveOid;
         // In SEC 1 the second element is the private key OCTET STRING after the version. In PKCS
         // #8 it is the AlgorithmIdentifier sequence, whose parameters hold the curve OID.
         if (seq.getObjectAt(1) instanceof ASN1OctetString) {
            key = ECPrivateKey.getInstance(seq);
            curveOid = key.getParametersObject().toString();
         } else {
            org.bouncycastle.asn1.pkcs.PrivateKeyInfo info = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(seq);
            curveOid = info.getPrivateKeyAlgorithm().getParameters().toString();
            key = ECPrivateKey.getInstance(info.parsePrivateKey());
         }
         this.curve = EcdhEngine.curveFromOid(curveOid);
         this.privateKey = key.getKey();
         if (key.getPublicKey() != null) {
            ECPoint w = EcHolder.decodePoint(key.getPublicKey().getOctets(), curveOid);
            this.x = w.getAffineX();
            this.y = w.getAffineY();
         } else {
            // With no stored public key, the point is rebuilt as the base point G times the
            // private scalar. normalize makes its affine coordinates readable.
            org.bouncycastle.math.ec.ECPoint w = EcdhEngine.params(this.curve).getG().multiply(this.privateKey).normalize();
            this.x = w.getAffineXCoord().toBigInteger();
            this.y = w.getAffineYCoord().toBigInteger();
         }
      } catch (Exception e) {
         throw error(e);
      }
   }
}
