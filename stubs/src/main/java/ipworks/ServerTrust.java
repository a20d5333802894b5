// Stand-in part shared by the TLS clients in this package: the JDK's trust decides on the
// server's certificate first, then the component's SSLServerAuthentication listeners see the
// verdict and may overturn it.
package ipworks;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class ServerTrust implements X509TrustManager {
  interface Listeners {
    /** Fires the event with the JDK's verdict and returns accept as the listeners left it. */
    boolean authenticate(String issuer, String subject, String status, boolean accept);
  }

  private final X509TrustManager jdk;
  private final Listeners listeners;
  /** Set when a listener accepted a certificate the JDK refused; host names are then not checked. */
  boolean overruled;

  ServerTrust(Listeners listeners) throws GeneralSecurityException {
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init((KeyStore) null);
    jdk = (X509TrustManager) tmf.getTrustManagers()[0];
    this.listeners = listeners;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
    jdk.checkClientTrusted(chain, type);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
    CertificateException refused = null;
    try {
      jdk.checkServerTrusted(chain, type);
    } catch (CertificateException x) {
      refused = x;
    }
    boolean accept = listeners.authenticate(chain[0].getIssuerX500Principal().getName(),
        chain[0].getSubjectX500Principal().getName(), refused == null ? "OK" : refused.getMessage(), refused == null);
    if (!accept) throw refused != null ? refused : new CertificateException("Certificate rejected");
    overruled = refused != null;
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return jdk.getAcceptedIssuers();
  }
}
