/*
 * Holds a validated EdDSA curve id and maps it to the key length, key size, JCA algorithm name and
 * ASN.1 algorithm identifier built from the curve's OID.
 */
package LanneDor;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * The curve of an EdDSA key: 3 is Ed25519 (32-byte keys), 4 is Ed448 (57-byte keys).
 */
class EdParams {
   final int curveId;

   EdParams(int curveId) {
      // An empty OID from EdDsaKey.oidForCurve marks an unknown curve, refused here, so the
      // getters only ever see accepted ids.
      if (EdDsaKey.oidForCurve(curveId).length() == 0) {
         throw new CalendarException(281, "Unknown EdDSA curve " + curveId + ".");
      }
      this.curveId = curveId;
   }

   int getKeyLength() {
      return curveId == 3 ? 32 : 57;
   }

   int getKeySize() {
      return curveId == 3 ? 256 : 456;
   }

   String getAlgorithm() {
      return curveId == 3 ? "Ed25519" : "Ed448";
   }

   AlgorithmIdentifier getAlgorithmIdentifier() {
      return new AlgorithmIdentifier(new ASN1ObjectIdentifier(EdDsaKey.oidForCurve(curveId)));
   }
}
