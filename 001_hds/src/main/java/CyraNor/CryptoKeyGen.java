package CyraNor;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

// Key pair generator for RSA and DSA (the JDK's), giving KeyUtil's key parameter holders.
class CryptoKeyGen {
   final String algorithm;
   int keySize = 2048;

   CryptoKeyGen(String algorithm) {
      this.algorithm = algorithm;
   }

   // a new key pair; without the private part when withPrivate is false
   Object generate(boolean withPrivate) throws TlsException {
      KeyPair pair;
      try {
         KeyPairGenerator gen = KeyPairGenerator.getInstance(this.algorithm);
         gen.initialize(this.keySize);
         pair = gen.generateKeyPair();
      } catch (Exception e) {
         throw new TlsException("Cannot generate " + this.algorithm + " key: " + SnmpException.messageOf(e));
      }
      if (this.algorithm.equals("DSA")) {
         return KeyUtil.buildDsaKey(withPrivate ? (DSAPrivateKey)pair.getPrivate() : null, (DSAPublicKey)pair.getPublic());
      }
      return KeyUtil.buildRsaKey(withPrivate ? (RSAPrivateKey)pair.getPrivate() : null, (RSAPublicKey)pair.getPublic());
   }
}
