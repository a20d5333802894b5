package LanneDor;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A key pair of the key components: either key may be missing. keyType tells the kind (4 is
 * EdDSA).
 */
abstract class KeyBase {
   protected PublicKey publicKey = null;
   protected PrivateKey privateKey = null;
   protected int keyType = 0;

   /** The key size in bits. */
   public abstract int getKeySize();

   /** The algorithm's key factory of the named JCA provider. */
   protected KeyFactory getKeyFactory(String algorithm, String provider) throws Exception {
      return KeyFactory.getInstance(algorithm, provider);
   }
}
