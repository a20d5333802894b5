package CyraNor;

// EC or EdDSA key. curve: 0 P-256, 1 P-384, 2 P-521, 3 Ed25519, 4 Ed448, others see EcdhEngine.
// EC keys use privateKey, x and y; EdDSA keys edPrivateKey and edPublicKey.
class EcKeyParameters {
   public int curve;
   public byte[] privateKey;
   public byte[] x;
   public byte[] y;
   public byte[] edPrivateKey;
   public byte[] edPublicKey;

   byte[] encodePoint(boolean compressed) {
      int len = EcdhEngine.coordinateLength(this.curve);
      if (!compressed) {
         return EcHolder.encodePoint(this.x, this.y, this.curve);
      }
      byte[] out = new byte[len + 1];
      out[0] = (byte)((this.y[this.y.length - 1] & 1) == 0 ? 2 : 3);
      System.arraycopy(padToLength(this.x, len), 0, out, 1, len);
      return out;
   }

   // left-pads with zeros, or drops leading bytes, to the length
   static byte[] padToLength(byte[] value, int length) {
      return value == null ? null : KeyUtil.padBytes(length, value);
   }
}
