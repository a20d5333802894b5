package LanneDor;

import org.bouncycastle.crypto.digests.SHA512Digest;

/**
 * SHA-512 in the block-transform style: transformBlock adds data, transformFinalBlock adds the
 * last data and finishes, initialize starts over. The hashing is handed on to bouncycastle.
 */
class Sha512Digest {
   private final SHA512Digest digest = new SHA512Digest();
   private byte[] hash = null;

   void initialize() {
      digest.reset();
      hash = null;
   }

   /** Hashes the input and copies it to output, when output is another place. */
   int transformBlock(byte[] input, int offset, int length, byte[] output, int outputOffset) {
      digest.update(input, offset, length);
      if (output != null && (output != input || outputOffset != offset)) {
         System.arraycopy(input, offset, output, outputOffset, length);
      }
      return length;
   }

   void transformFinalBlock(byte[] input, int offset, int length) {
      digest.update(input, offset, length);
      hash = new byte[digest.getDigestSize()];
      digest.doFinal(hash, 0);
   }

   byte[] computeHash(byte[] input, int offset, int length) {
      initialize();
      transformFinalBlock(input, offset, length);
      return hash.clone();
   }

   byte[] hash(byte[] input) {
      return computeHash(input, 0, input.length);
   }

   /** The hash of the last finished pass; throws while none is finished. */
   byte[] getHash() {
      if (hash == null) {
         throw new CalendarException(1301, "The hash is not yet computed.");
      }
      return hash.clone();
   }
}
