/*
 * Each PRF expands a secret and seed to exactly length bytes. The TLS variants go through pHash
 * with an HMAC, and the SSL 3.0 variant uses nested SHA1 and MD5 rounds. Every function builds
 * whole blocks until enough bytes exist, then truncates.
 */
package CyraNor;

import java.io.ByteArrayOutputStream;

// TLS pseudo-random functions (RFC 2246, RFC 5246) and the SSL 3.0 key derivation.
class TlsPrf {
   static byte[] prfSha256(byte[] secret, byte[] seed, int length) throws Exception {
      return pHash("HMACSHA256", secret, seed, length);
   }

   static byte[] prfSha384(byte[] secret, byte[] seed, int length) throws Exception {
      return pHash("HMACSHA384", secret, seed, length);
   }

   // P_MD5 over the first half of the secret xor P_SHA1 over the second half
   static byte[] prfMd5Sha1(byte[] secret, byte[] seed, int length) throws Exception {
      // For odd lengths the halves overlap by one byte: a 5-byte secret gives half 3, so bytes 0-2
      // and 2-4.
      int half = (secret.length + 1) / 2;
      byte[] md5 = pHash("HMACMD5", SnmpUtil.subArray(secret, 0, half), seed, length);
      byte[] sha = pHash("HMACSHA1", SnmpUtil.subArray(secret, secret.length - half, half), seed, length);
      for (int i = 0; i < length; i++) {
         md5[i] ^= sha[i];
      }
      return md5;
   }

   // MD5(secret + SHA1("A" + secret + seed)) + MD5(secret + SHA1("BB" + secret + seed)) + ...
   static byte[] ssl3Prf(byte[] secret, byte[] seed, int length) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Round i uses i+1 copies of the letter 'A' + i and adds 16 bytes, so 48 bytes take three
      // rounds.
      for (int i = 0; out.size() < length; i++) {
         byte[] prefix = new byte[i + 1];
         java.util.Arrays.fill(prefix, (byte)('A' + i));
         byte[] sha = HashEngine.computeHash("SHA1", TlsUtils.concat(TlsUtils.concat(prefix, secret), seed));
         out.writeBytes(HashEngine.computeHash("MD5", TlsUtils.concat(secret, sha)));
      }
      return SnmpUtil.subArray(out.toByteArray(), 0, length);
   }

   private static byte[] pHash(String mac, byte[] secret, byte[] seed, int length) throws Exception {
      MacEngine hmac = new MacEngine(mac);
      hmac.setKey(secret);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] a = seed;
      // A(0) is the seed and A(i) = HMAC(A(i-1)); each round appends HMAC(A(i) + seed). With
      // SHA256, 48 bytes take two rounds, making 64 bytes that are cut to 48. Length 0 returns an
      // empty array.
      while (out.size() < length) {
         a = hmac.computeMac(a);
         out.writeBytes(hmac.computeMac(TlsUtils.concat(a, seed)));
      }
      return SnmpUtil.subArray(out.toByteArray(), 0, length);
   }
}
