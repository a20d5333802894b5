package LanneDor;

import org.bouncycastle.crypto.digests.SHAKEDigest;

/**
 * SHAKE256 with a chosen output size (512 bits unless setOutputBits says otherwise, and again after
 * initialize), in the block-transform style of Sha512Digest. Handed on to bouncycastle.
 */
class KeccakDigest {
   private final SHAKEDigest shake = new SHAKEDigest(256);
   private int outputBits = 512;
   private byte[] hash = null;

   void setOutputBits(int bits) {
      outputBits = bits;
   }

   void initialize() {
      shake.reset();
      outputBits = 512;
      hash = null;
   }

   int transformBlock(byte[] input, int offset, int length, byte[] output, int outputOffset) {
      shake.update(input, offset, length);
      if (output != null && (output != input || outputOffset != offset)) {
         System.arraycopy(input, offset, output, outputOffset, length);
      }
      return length;
   }

   void transformFinalBlock(byte[] input, int offset, int length) {
      shake.update(input, offset, length);
      hash = new byte[outputBits / 8];
      shake.doFinal(hash, 0, hash.length);
   }

   /** Hashes the input alone at the current output size. */
   byte[] computeHash(byte[] input, int offset, int length) {
      shake.reset();
      transformFinalBlock(input, offset, length);
      return hash.clone();
   }

   byte[] getHash() {
      if (hash == null) {
         throw new CalendarException(1301, "The hash is not yet computed.");
      }
      return hash.clone();
   }
}
