package hds.hitrack.dfmon;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

//------------------------------------------------------------------------------------------------------------
// AllowAllHostnameVerifier

/**
 * AllowAllHostnameVerifier
 * Hostname Verifier: logs the request and checks the host with the platform's default verifier.
**/

final class AllowAllHostnameVerifier implements HostnameVerifier
{
    /**
     * Captured once at class load, so a later change of the platform default is not seen here.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public final boolean verify(String host, SSLSession session)
    {
        // Only logs; the answer is exactly the platform verifier's.
        Logger.log(108, "HostnameVerifier.verify( " + host + ", " + session + " )");
        return PLATFORM_VERIFIER.verify(host, session);
    }
}
