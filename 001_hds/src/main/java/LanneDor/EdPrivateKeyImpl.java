package LanneDor;

import java.security.PrivateKey;

/**
 * An EdDSA private key held as its raw bytes. A public key given with it must be the one it
 * derives; without one it is derived.
 */
class EdPrivateKeyImpl implements PrivateKey {
   private final byte[] key;
   private final byte[] publicKey;
   private final String algorithm;
   private final EdParams params;

   EdPrivateKeyImpl(byte[] key, byte[] publicKey, String algorithm, EdParams params) {
      if (key.length != params.getKeyLength()) {
         throw new CalendarException(280, "Bad " + params.getAlgorithm() + " private key length.");
      }
      byte[] derived = EdDsaOps.derivePublicKey(key);
      if (publicKey != null && !ByteUtils.bytesEqual(publicKey, derived)) {
         throw new CalendarException(280, "The public key does not belong to the private key.");
      }
      this.key = key.clone();
      this.publicKey = derived;
      this.algorithm = ByteUtils.isNullOrEmpty(algorithm) ? params.getAlgorithm() : algorithm;
      this.params = params;
   }

   int getKeySize() {
      return params.getKeySize();
   }

   byte[] getPublicKey() {
      return publicKey.clone();
   }

   public String getAlgorithm() {
      return algorithm;
   }

   public String getFormat() {
      return "RAW";
   }

   public byte[] getEncoded() {
      return key.clone();
   }
}
