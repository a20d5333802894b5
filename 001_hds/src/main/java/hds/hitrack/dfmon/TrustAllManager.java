package hds.hitrack.dfmon;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This class represents the SSL transport manager for HTTPS: a device's certificate is checked
 * against the JVM's trust store, as the HTTPS device families check theirs.
 * 
 */
final class TrustAllManager implements X509TrustManager {

	private DeviceSession owner;

	TrustAllManager(DeviceSession owner) {
		this.owner = owner;
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] cert, String mode) {
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] cert, String mode) throws CertificateException {
		X509TrustManager trusted;
		try {
			// The trust store as it stands now, so a certificate taken in later counts at once
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			trusted = (X509TrustManager) factory.getTrustManagers()[0];
		} catch (GeneralSecurityException e) {
			throw new CertificateException("No trust store: " + e);
		}
		trusted.checkServerTrusted(cert, mode);
	}
}
