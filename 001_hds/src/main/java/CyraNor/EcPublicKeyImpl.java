/*
 * Implements the JDK ECPublicKey for a point on a named curve. The curve OID is kept beside the
 * parameter spec so that getEncoded can rebuild a SubjectPublicKeyInfo. In that structure the
 * algorithm is id-ecPublicKey and the curve OID is its parameters.
 */
package CyraNor;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

// EC public key on a named curve.
class EcPublicKeyImpl implements ECPublicKey {
   private final ECPoint point;
   private final ECParameterSpec params;
   private final String curveOid;

   EcPublicKeyImpl(BigInteger x, BigInteger y, ECParameterSpec params, String curveOid) {
      this.point = new ECPoint(x, y);
      this.params = params;
      this.curveOid = curveOid;
   }

   public ECPoint getW() {
      return this.point;
   }

   public ECParameterSpec getParams() {
      return this.params;
   }

   public String getAlgorithm() {
      return "EC";
   }

   public String getFormat() {
      return "X.509";
   }

   // SubjectPublicKeyInfo with the named curve and the uncompressed point
   public byte[] getEncoded() {
      SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo();
      spki.algorithm.algorithm.oid = "1.2.840.10045.2.1";
      EcdhParams curve = new EcdhParams();
      curve.oid = this.curveOid;
      spki.algorithm.parameters = curve;
      int id = EcdhEngine.curveFromOid(this.curveOid);
      // BigInteger.toByteArray can add a leading zero byte or give fewer bytes than the coordinate
      // length. encodePoint receives these raw arrays together with the curve id.
      byte[] pointBytes = EcHolder.encodePoint(this.point.getAffineX().toByteArray(), this.point.getAffineY().toByteArray(), id);
      // The bit string data is one byte longer than the point, and its first byte stays zero. That
      // byte is the BIT STRING's unused-bits count, which this code keeps inside the data.
      spki.publicKeyBits.data = new byte[pointBytes.length + 1];
      System.arraycopy(pointBytes, 0, spki.publicKeyBits.data, 1, pointBytes.length);
      return spki.encode();
   }
}
