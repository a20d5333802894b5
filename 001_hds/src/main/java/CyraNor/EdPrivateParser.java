/*
 * Decodes an RFC 8410 PKCS #8 EdDSA key into the inherited curve and octet fields. The superclass
 * call starts them at curve 3 with no keys. A missing public key is derived from the private one,
 * and any decoding error is rethrown as a key-decoding exception.
 */
package CyraNor;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed448PrivateKeyParameters;

// EdDSA private key from PKCS #8 (RFC 8410, bouncycastle); the public key is computed when absent.
class EdPrivateParser extends EdKeyParams {
   EdPrivateParser(byte[] der, String password) {
      super(3, null, null, "", password);
      try {
         org.bouncycastle.asn1.pkcs.PrivateKeyInfo info = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(sequence(der));
         // Any algorithm OID other than the Ed25519 one is treated as Ed448.
         this.curve = info.getPrivateKeyAlgorithm().getAlgorithm().getId().equals("1.3.101.112") ? 3 : 4;
         // The privateKey field wraps an inner OCTET STRING, so it is parsed once more to reach
         // the raw key octets.
         this.privateKey = ASN1OctetString.getInstance(info.parsePrivateKey()).getOctets();
         if (info.getPublicKeyData() != null) {
            this.publicKey = info.getPublicKeyData().getOctets();
         } else {
            // Without stored public key data, the public key is computed from the private octets,
            // read from offset 0.
            this.publicKey = this.curve == 3 ? new Ed25519PrivateKeyParameters(this.privateKey, 0).generatePublicKey().getEncoded()
                  : new Ed448PrivateKeyParameters(this.privateKey, 0).generatePublicKey().getEncoded();
         }
      } catch (Exception e) {
         throw error(e);
      }
   }
}
