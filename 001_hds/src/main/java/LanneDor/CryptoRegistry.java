package LanneDor;

import java.security.SecureRandom;

/**
 * Creates the hash and random sources of the EdDSA operations by name.
 */
class CryptoRegistry {
   /** "SHA512" (or "SHA-512"); other names throw CalendarException 1302. */
   static Sha512Digest createHash(String name) {
      if (name.replace("-", "").equalsIgnoreCase("SHA512")) {
         return new Sha512Digest();
      }
      throw new CalendarException(1302, "Unsupported hash algorithm: " + name);
   }

   /** "RNG": the platform's secure random generator. */
   static RandomSource createRandom(String name) {
      if (name.equalsIgnoreCase("RNG")) {
         return new RandomSource();
      }
      throw new CalendarException(1302, "Unsupported random source: " + name);
   }

   static byte[] getHash(Sha512Digest digest) {
      return digest.getHash();
   }

   static byte[] getHash(KeccakDigest digest) {
      return digest.getHash();
   }

   static final class RandomSource {
      private final SecureRandom random = new SecureRandom();

      void getBytes(byte[] data) {
         random.nextBytes(data);
      }
   }
}
