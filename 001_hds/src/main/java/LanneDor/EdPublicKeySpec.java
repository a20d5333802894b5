package LanneDor;

import java.io.IOException;
import java.security.spec.X509EncodedKeySpec;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * A raw EdDSA public key wrapped as X.509 SubjectPublicKeyInfo, so any provider's EdDSA key
 * factory reads it. The DER is built by bouncycastle.
 */
class EdPublicKeySpec extends X509EncodedKeySpec {
   EdPublicKeySpec(byte[] key, EdParams params) throws IOException {
      super(new SubjectPublicKeyInfo(params.getAlgorithmIdentifier(), key).getEncoded(), params.getAlgorithm());
   }
}
