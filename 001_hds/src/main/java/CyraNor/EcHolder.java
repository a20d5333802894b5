/*
 * Holds an EC key as BigIntegers with a curve id and key type 3. Static helpers convert between
 * EcdhEngine curve ids and JDK parameter specs, encode and decode points, and map SSH curve names
 * to OIDs.
 */
package CyraNor;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;

// EC key numbers and curve helpers (curve ids as in EcdhEngine).
class EcHolder extends KeyParser {
   public BigInteger x;
   public BigInteger y;
   public BigInteger privateKey;
   public int curve;

   EcHolder() {
      this.keyType = 3;
   }

   // id of the named curve with these domain parameters, -1 if none
   static int curveFromSpec(ECParameterSpec spec) {
      for (int i = 0; i < EcdhEngine.curveCount(); i++) {
         try {
            X9ECParameters p = EcdhEngine.params(i);
            // A curve matches when its order and its generator's x coordinate equal the spec's;
            // ids that EcdhEngine.params rejects are skipped.
            if (p.getN().equals(spec.getOrder()) && p.getG().getAffineXCoord().toBigInteger().equals(spec.getGenerator().getAffineX())) {
               return i;
            }
         } catch (SnmpException e) {
            // no curve with this id
         }
      }
      return -1;
   }

   static ECParameterSpec getCurveSpec(int curve) {
      return EC5Util.convertToSpec(EcdhEngine.params(curve));
   }

   // uncompressed point: 0x04, x, y at the curve's coordinate length
   static byte[] encodePoint(byte[] x, byte[] y, int curve) {
      int len = EcdhEngine.coordinateLength(curve);
      // With a coordinate length of 32 the result is 65 bytes; shorter coordinates are left-padded
      // so that each fills its slot.
      byte[] out = new byte[1 + 2 * len];
      out[0] = 4;
      System.arraycopy(EcKeyParameters.padToLength(x, len), 0, out, 1, len);
      System.arraycopy(EcKeyParameters.padToLength(y, len), 0, out, 1 + len, len);
      return out;
   }

   static ECPoint decodePoint(byte[] data, String curveOid) {
      // Bouncycastle decodes the point on the curve that the OID names; normalize gives affine
      // coordinates, which the JDK ECPoint needs.
      org.bouncycastle.math.ec.ECPoint p = EcdhEngine.params(EcdhEngine.curveFromOid(curveOid)).getCurve().decodePoint(data).normalize();
      return new ECPoint(p.getAffineXCoord().toBigInteger(), p.getAffineYCoord().toBigInteger());
   }

   static String oidForSshCurve(String name) {
      // Only the three NIST names used by SSH are mapped to curve OIDs; any other name raises
      // error 283.
      switch (name) {
      case "nistp256": return "1.2.840.10045.3.1.7";
      case "nistp384": return "1.3.132.0.34";
      case "nistp521": return "1.3.132.0.35";
      default: throw new SnmpException(283, "Unsupported curve " + name + ".");
      }
   }
}
