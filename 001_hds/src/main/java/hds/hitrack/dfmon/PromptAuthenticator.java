package hds.hitrack.dfmon;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;

/**
 * Authenticator that logs the requesting host
 * and gives it no credentials.
 */
public final class PromptAuthenticator
  extends Authenticator
{

  /*
   * Log the request; no credentials are returned.
   */
  @Override
  protected final PasswordAuthentication getPasswordAuthentication()
  {
    getRequestingPrompt();
    String targetName = getRequestingHost();
    // getRequestingSite may return null, which the log line prints as "null". The prompt and port
    // are read but not used.
    InetAddress targetIp = getRequestingSite();
    getRequestingPort();

    Logger.log(                     90600,
                                    "Authenticator!"+targetName+"/"+targetIp);

    return null;
  }
}
