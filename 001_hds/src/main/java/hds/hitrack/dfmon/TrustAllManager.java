package hds.hitrack.dfmon;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * This class represents the SSL transport manager for HTTPS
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
	public final void checkServerTrusted(X509Certificate[] cert, String mode) {
	}
}
