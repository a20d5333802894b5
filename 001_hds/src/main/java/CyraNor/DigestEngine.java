/*
 * Puts one or more JDK MessageDigest objects behind the MessageDigest API. Each update goes to
 * every part, digest() joins the parts' results in order, and reset() resets each part. forName
 * maps the library's names to JDK names; MD5SHA1 uses two parts, so its digest is the 16-byte MD5
 * followed by the 20-byte SHA-1, 36 bytes in all.
 */
package CyraNor;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// Message digest by the library's names (MD5, SHA1, SHA256, ...; MD5SHA1 is MD5 followed by SHA-1), on the JDK's.
class DigestEngine extends MessageDigest {
   private final MessageDigest[] parts;

   private DigestEngine(String name, MessageDigest... parts) {
      super(name);
      this.parts = parts;
   }

   static DigestEngine forName(String name) throws TlsException {
      // The name is upper-cased and its hyphens are removed, then an SHA name gets its hyphen
      // back: "sha-256" becomes "SHA256" and then "SHA-256". MD5 passes through unchanged.
      String n = name.toUpperCase().replace("-", "");
      try {
         if (n.equals("MD5SHA1")) {
            return new DigestEngine(n, MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1"));
         }
         return new DigestEngine(n, MessageDigest.getInstance(n.startsWith("SHA") ? "SHA-" + n.substring(3) : n));
      } catch (NoSuchAlgorithmException e) {
         throw new TlsException("Unsupported hash algorithm: " + name + ".");
      }
   }

   byte[] computeHash(byte[] data) {
      // Resets first so that earlier update calls do not mix into this hash.
      reset();
      return digest(data);
   }

   // hashes the block and copies it to the output
   void transformBlock(byte[] input, int offset, int length, byte[] output, int outputOffset) {
      update(input, offset, length);
      if (output != null) {
         System.arraycopy(input, offset, output, outputOffset, length);
      }
   }

   @Override
   protected void engineUpdate(byte input) {
      for (MessageDigest part : this.parts) {
         part.update(input);
      }
   }

   @Override
   protected void engineUpdate(byte[] input, int offset, int length) {
      for (MessageDigest part : this.parts) {
         part.update(input, offset, length);
      }
   }

   @Override
   protected byte[] engineDigest() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (MessageDigest part : this.parts) {
         out.writeBytes(part.digest());
      }
      return out.toByteArray();
   }

   @Override
   protected void engineReset() {
      for (MessageDigest part : this.parts) {
         part.reset();
      }
   }
}
