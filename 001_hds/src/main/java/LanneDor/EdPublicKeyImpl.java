package LanneDor;

import java.security.PublicKey;

/**
 * An EdDSA public key held as its raw encoded point; a key that is no point of the curve is
 * refused.
 */
class EdPublicKeyImpl implements PublicKey {
   private final byte[] key;
   private final EdParams params;

   EdPublicKeyImpl(byte[] key, EdParams params) {
      boolean valid = key.length == params.getKeyLength() && (params.curveId == 3
            ? CurveOps.decodePoint25519(new PointBase25519(), key) : CurveOps.decodePoint448(new FieldElement448(), key));
      if (!valid) {
         throw new CalendarException(280, "Bad " + params.getAlgorithm() + " public key.");
      }
      this.key = key.clone();
      this.params = params;
   }

   int getKeySize() {
      return params.getKeySize();
   }

   public String getAlgorithm() {
      return params.getAlgorithm();
   }

   public String getFormat() {
      return "RAW";
   }

   public byte[] getEncoded() {
      return key.clone();
   }
}
