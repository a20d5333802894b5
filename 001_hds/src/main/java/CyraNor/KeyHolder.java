package CyraNor;

import java.security.Key;

// A key given to KeyUtil.createPkcs12 to choose the algorithm of the new key.
class KeyHolder {
   private final Key key;

   KeyHolder(Key key) {
      this.key = key;
   }

   // RSA, DSA, ECC or EdDSA
   String getKeyAlgorithm() {
      String alg = this.key.getAlgorithm();
      if (alg.equals("EC")) {
         return "ECC";
      }
      return alg.startsWith("Ed") ? "EdDSA" : alg;
   }
}
