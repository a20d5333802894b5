/*
 * Wraps the inherited generator, set up for "RSA", and casts its result to RsaKeyParameters.
 */
package CyraNor;

// RSA key pair generator.
class RsaKeyPairGenerator extends CryptoKeyGen {
   RsaKeyPairGenerator() {
      super("RSA");
   }

   RsaKeyParameters generateKey(boolean withPrivate) throws TlsException {
      return (RsaKeyParameters)generate(withPrivate);
   }
}
