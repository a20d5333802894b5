package melbevan;

import java.io.File;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

// Stand-in for the component library's Certificate: a private key and its certificate read from
// a key store file by the JDK (PKCS#12 or JKS, whatever the store type code says), chosen by alias
// or by the certificate subject's common name. Sftpserver uses it as its SSH host key.
public class Certificate {
  private final String store;
  private final String password;
  private final String subject;

  public Certificate(int storeType, String store, String password, String subject) {
    this.store = store;
    this.password = password;
    this.subject = subject;
  }

  KeyPair keyPair() throws MelbeVanException {
    char[] secret = password.toCharArray();
    try {
      KeyStore ks = KeyStore.getInstance(new File(store), secret);
      for (String alias : Collections.list(ks.aliases())) {
        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
        Key key = ks.getKey(alias, secret);
        if (key instanceof PrivateKey && cert != null && (alias.equalsIgnoreCase(subject)
            || cert.getSubjectX500Principal().getName().contains("CN=" + subject))) {
          return new KeyPair(cert.getPublicKey(), (PrivateKey) key);
        }
      }
    } catch (Exception e) {
      throw new MelbeVanException(140, "Cannot read certificate store " + store + ": " + e);
    }
    throw new MelbeVanException(141, "No private key for " + subject + " in " + store);
  }
}
