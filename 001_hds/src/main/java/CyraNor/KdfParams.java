/*
 * Derives a cipher key, and optionally an IV, from the password and salt set beforehand. With a
 * prf set, PBKDF2 produces key and IV as one stream that is then split. Without one, OpenSSL's
 * generator produces them as separate parts. The password defaults to empty and the salt to no
 * bytes.
 */
package CyraNor;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.generators.OpenSSLPBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.util.DigestFactory;

// Password key derivation (bouncycastle): PBKDF2 with the HMAC named by prf (hmacsha1, hmacsha256, ...), or
// without a prf OpenSSL's EVP_BytesToKey (MD5), as used by encrypted PEM files.
class KdfParams {
   private String prf;
   private String password = "";
   private byte[] salt = new byte[0];

   void setPrf(String prf) {
      this.prf = prf;
   }

   void setPassword(String password) {
      this.password = password;
   }

   void setSalt(byte[] salt) {
      this.salt = salt;
   }

   // fills key, and iv when given and not retainIv, from the password
   void deriveKey(int iterations, byte[] key, byte[] iv, boolean retainIv) {
      // With retainIv, the caller keeps its own IV, so only key bytes are derived and iv is left
      // untouched.
      int ivLength = iv != null && !retainIv ? iv.length : 0;
      byte[] pw = SnmpUtil.stringToBytes(this.password);
      byte[] out;
      if (this.prf != null) {
         // The prf name is cut down to the digest name, for example hmacsha256 to SHA256.
         PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(digest(this.prf.toUpperCase().replace("HMAC", "")));
         gen.init(pw, this.salt, iterations);
         // Key and IV come from one output. A 16-byte key with a 16-byte IV asks for 256 bits, and
         // the first 16 bytes become the key.
         out = ((KeyParameter)gen.generateDerivedParameters((key.length + ivLength) * 8)).getKey();
      } else {
         OpenSSLPBEParametersGenerator gen = new OpenSSLPBEParametersGenerator();
         gen.init(pw, this.salt);
         // At least one IV byte is always requested from the generator, even when no IV is wanted.
         // The iterations count is not used in this branch.
         ParametersWithIV p = (ParametersWithIV)gen.generateDerivedParameters(key.length * 8, Math.max(ivLength, 1) * 8);
         out = new byte[key.length + ivLength];
         System.arraycopy(((KeyParameter)p.getParameters()).getKey(), 0, out, 0, key.length);
         System.arraycopy(p.getIV(), 0, out, key.length, ivLength);
      }
      // key and iv act as output buffers, and their lengths set how many bytes are derived.
      System.arraycopy(out, 0, key, 0, key.length);
      if (ivLength > 0) {
         System.arraycopy(out, key.length, iv, 0, ivLength);
      }
   }

   static Digest digest(String name) {
      // Case and hyphens are ignored, so sha-256 and SHA256 both match.
      switch (name.toUpperCase().replace("-", "")) {
      case "MD5": return DigestFactory.createMD5();
      case "SHA1": return DigestFactory.createSHA1();
      case "SHA224": return DigestFactory.createSHA224();
      case "SHA256": return DigestFactory.createSHA256();
      case "SHA384": return DigestFactory.createSHA384();
      case "SHA512": return DigestFactory.createSHA512();
      default: throw new TlsException("Unsupported hash algorithm: " + name + ".");
      }
   }
}
