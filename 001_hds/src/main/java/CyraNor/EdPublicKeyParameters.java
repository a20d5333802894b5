/*
 * Wraps raw EdDSA public key octets as a JDK PublicKey whose algorithm is the curve name.
 */
package CyraNor;

// EdDSA public key: the raw key octets and the curve.
class EdPublicKeyParameters implements java.security.PublicKey {
   private final byte[] key;
   private final EdCurve curve;

   EdPublicKeyParameters(byte[] key, EdCurve curve) {
      this.key = key;
      this.curve = curve;
   }

   EdCurve getCurve() {
      return this.curve;
   }

   byte[] getKeyBytes() {
      // Returns the stored array itself, so a caller's changes reach this key; getEncoded hands
      // out a copy.
      return this.key;
   }

   public String getAlgorithm() {
      return this.curve.getName();
   }

   public String getFormat() {
      return "RAW";
   }

   public byte[] getEncoded() {
      return this.key.clone();
   }
}
