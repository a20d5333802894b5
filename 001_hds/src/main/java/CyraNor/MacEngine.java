/*
 * Wraps a JDK Mac chosen by the library's algorithm name. setKey must succeed before update,
 * getMac or computeMac, because the Mac is uninitialised until then.
 */
package CyraNor;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// HMAC by the library's names (HMACSHA1, HMACSHA256, ...), on the JDK's Mac.
class MacEngine {
   private final Mac mac;

   MacEngine(String name) throws TlsException {
      try {
         // The name is upper-cased, then HMAC becomes Hmac and hyphens go. So hmac-sha1 becomes
         // HmacSHA1, the JDK's name.
         this.mac = Mac.getInstance(name.toUpperCase().replace("HMAC", "Hmac").replace("-", ""));
      } catch (Exception e) {
         throw new TlsException("Unsupported MAC algorithm: " + name + ".");
      }
   }

   void setKey(byte[] key) throws TlsException {
      try {
         this.mac.init(new SecretKeySpec(key, this.mac.getAlgorithm()));
      } catch (Exception e) {
         throw new TlsException("Bad MAC key: " + SnmpException.messageOf(e));
      }
   }

   void reset() {
      this.mac.reset();
   }

   void update(byte[] data, int offset, int length) {
      this.mac.update(data, offset, length);
   }

   byte[] getMac() {
      // doFinal also resets the Mac, so the same key carries over to the next message.
      return this.mac.doFinal();
   }

   byte[] computeMac(byte[] data) {
      return this.mac.doFinal(data);
   }
}
