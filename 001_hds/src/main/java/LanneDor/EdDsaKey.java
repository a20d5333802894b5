/*
 * Wraps raw EdDSA key bytes with a curve id and algorithm name, and turns them into key objects
 * held in fields inherited from KeyBase. The five-argument constructor stores the bytes and then
 * calls loadKeys, which builds either the built-in key classes or keys from a named provider's
 * EdDSA KeyFactory. getKeySize then reads the size from whichever key object was loaded.
 */
package LanneDor;

import java.security.KeyFactory;

class EdDsaKey extends KeyBase {
   public int curveId;
   public byte[] publicKeyBytes;
   public byte[] privateKeyBytes;
   public String algorithmName;

   public EdDsaKey() {
   }

   /**
    * Fields must be assigned before loadKeys runs because it reads them; a failed load throws out
    * of the constructor.
    */
   public EdDsaKey(int curveId, byte[] publicKeyBytes, byte[] privateKeyBytes, String algorithmName, String provider) {
      this.curveId = curveId;
      this.publicKeyBytes = publicKeyBytes;
      this.privateKeyBytes = privateKeyBytes;
      this.algorithmName = algorithmName;
      this.loadKeys(provider);
   }

   @Override
   public int getKeySize() {
      // The public key wins when both are loaded; with neither, as after the empty constructor,
      // the size is 0.
      if (this.publicKey != null) {
         return ((EdPublicKeyImpl)this.publicKey).getKeySize();
      } else {
         return this.privateKey != null ? ((EdPrivateKeyImpl)this.privateKey).getKeySize() : 0;
      }
   }

   public void loadKeys(String provider) throws CalendarException {
      if (this.privateKeyBytes != null || this.publicKeyBytes != null) {
         // keyType is set before parsing, so it stays set even when the try block below fails.
         this.keyType = 4;
         EdParams params = new EdParams(this.curveId);

         try {
            // without a provider name the built-in implementation is used
            if (ByteUtils.isNullOrEmpty(provider)) {
               if (this.publicKeyBytes != null) {
                  this.publicKey = new EdPublicKeyImpl(this.publicKeyBytes, params);
               }

               if (this.privateKeyBytes != null) {
                  // The built-in private key also receives the public bytes, which may be null
                  // here; the provider path below passes only the private bytes.
                  this.privateKey = new EdPrivateKeyImpl(this.privateKeyBytes, this.publicKeyBytes, this.algorithmName, params);
               }
            } else {
               KeyFactory factory = this.getKeyFactory("EdDSA", provider);
               if (this.publicKeyBytes != null) {
                  this.publicKey = factory.generatePublic(new EdPublicKeySpec(this.publicKeyBytes, params));
               }

               if (this.privateKeyBytes != null) {
                  this.privateKey = factory.generatePrivate(new EdPrivateKeySpec(this.privateKeyBytes, params));
               }
            }

         } catch (Exception e) {
            // Any failure, from an unknown provider to malformed bytes, becomes this one coded
            // exception, and the underlying cause is not attached.
            throw new CalendarException(280, "Could not validate EdDSA key data.");
         }
      } else {
         throw new CalendarException("EdDsa key data contained no public or private values.");
      }
   }

   public static String oidForCurve(int curve) {
      // Curve ids 3 and 4 map to their OID strings; any other id yields an empty string rather
      // than an error.
      return curve == 3 ? "1.3.101.112" : (curve == 4 ? "1.3.101.113" : "");
   }
}
