/*
 * Hashes data in one call with the digest that DigestEngine.forName returns for the name.
 */
package CyraNor;

// One-shot hash.
class HashEngine {
   static byte[] computeHash(String algorithm, byte[] data) throws TlsException {
      return DigestEngine.forName(algorithm).computeHash(data);
   }
}
