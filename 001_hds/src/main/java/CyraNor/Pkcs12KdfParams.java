/*
 * Derives PKCS #12 key, IV and MAC key bytes with bouncycastle from a password, salt, digest and
 * iteration count. The setters store state that every later derivation reads, so the salt must be
 * set first. Each derive call builds a fresh generator, and the three kinds of output come from
 * different PKCS #12 ID bytes, so the same inputs give different bytes for key, IV and MAC.
 */
package CyraNor;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

// PKCS #12 key, IV and MAC key derivation from a password (bouncycastle).
class Pkcs12KdfParams {
   private byte[] salt;
   private String digest = "SHA1";
   private String password = "";

   void setSalt(byte[] salt) {
      this.salt = salt;
   }

   void setDigest(String digest) {
      this.digest = digest;
   }

   void setPassword(String password) {
      this.password = password;
   }

   private PKCS12ParametersGenerator generator(int iterations) {
      PKCS12ParametersGenerator gen = new PKCS12ParametersGenerator(KdfParams.digest(this.digest));
      // The password is converted to PKCS #12 form: big-endian two-byte characters with a two-byte
      // zero terminator.
      gen.init(PBEParametersGenerator.PKCS12PasswordToBytes(this.password.toCharArray()), this.salt, iterations);
      return gen;
   }

   byte[] deriveKey(int iterations, int length) {
      // Length is in bytes and bouncycastle wants bits. Example: length 24 asks for 192 bits.
      return ((KeyParameter)generator(iterations).generateDerivedParameters(length * 8)).getKey();
   }

   byte[] deriveIv(int iterations, int length) {
      // An 8-bit key is requested only to satisfy the call; just the IV of length bytes is
      // returned.
      return ((ParametersWithIV)generator(iterations).generateDerivedParameters(8, length * 8)).getIV();
   }

   byte[] deriveMacKey(int iterations, int length) {
      return ((KeyParameter)generator(iterations).generateDerivedMacParameters(length * 8)).getKey();
   }
}
