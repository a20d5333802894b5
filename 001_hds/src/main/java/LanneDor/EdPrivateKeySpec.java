package LanneDor;

import java.io.IOException;
import java.security.spec.PKCS8EncodedKeySpec;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

/**
 * A raw EdDSA private key wrapped as PKCS#8 PrivateKeyInfo (RFC 8410), so any provider's EdDSA
 * key factory reads it. The DER is built by bouncycastle.
 */
class EdPrivateKeySpec extends PKCS8EncodedKeySpec {
   EdPrivateKeySpec(byte[] key, EdParams params) throws IOException {
      super(new PrivateKeyInfo(params.getAlgorithmIdentifier(), new DEROctetString(key)).getEncoded(), params.getAlgorithm());
   }
}
