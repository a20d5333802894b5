package CyraNor;

import java.util.Hashtable;

// A key in every form KeyUtil converts between (PEM, JWK, PPK). keyType: 1 RSA, 2 DSA, 3 EC, 4 EdDSA.
// fields keeps the members of a read JWK as JWK_<value type>_<name>.
class JwkHolder {
   public int keyType;
   public RsaKeyParameters rsa;
   public DsaKeyParameters dsa;
   public EcKeyParameters ec;
   public EcKeyParameters ed;
   public Hashtable fields;

   JwkHolder() {
      reset();
   }

   void reset() {
      this.keyType = 0;
      this.rsa = new RsaKeyParameters();
      this.dsa = new DsaKeyParameters();
      this.ec = new EcKeyParameters();
      this.ed = new EcKeyParameters();
      this.fields = new Hashtable();
   }
}
