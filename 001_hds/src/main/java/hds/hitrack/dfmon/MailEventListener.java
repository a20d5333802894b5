/*
 * Receives the mail component's events for an AlertMailer and writes them to the Logger. Every
 * handler except error and transfer logs only when trace flag 32 is enabled. Errors are always
 * logged, and transfer progress events are dropped.
 */
package hds.hitrack.dfmon;

import ipworks.HtmlmailerConnectionStatusEvent;
import ipworks.HtmlmailerEndTransferEvent;
import ipworks.HtmlmailerErrorEvent;
import ipworks.HtmlmailerEventListener;
import ipworks.HtmlmailerPITrailEvent;
import ipworks.HtmlmailerSSLServerAuthenticationEvent;
import ipworks.HtmlmailerSSLStatusEvent;
import ipworks.HtmlmailerStartTransferEvent;
import ipworks.HtmlmailerTransferEvent;

final class MailEventListener
  implements HtmlmailerEventListener
{
  private AlertMailer client;
  
  MailEventListener(AlertMailer mailer)
  {
    client = mailer;
  }
  
  @Override
  public final void connectionStatus(HtmlmailerConnectionStatusEvent event)
  {
    if (Settings.isTraceEnabled(32)) {
      Logger.log(35409, 
        "Connection Event: " + event.connectionEvent + ", " + event.description + " [" + 
        event.statusCode + "]");
    }
  }
  
  @Override
  public final void endTransfer(HtmlmailerEndTransferEvent event)
  {
    if (Settings.isTraceEnabled(32)) {
      Logger.log(35419, "Mail End");
    }
  }
  
  @Override
  public final void error(HtmlmailerErrorEvent event)
  {
    Logger.log(35604, "MAIL ERROR: " + event.description);
  }
  
  @Override
  public final void PITrail(HtmlmailerPITrailEvent event)
  {
    // Direction 1 is shown as '<', 0 as '>', and any other value keeps '!'; the prefix is worked
    // out before the trace check.
    char prefix = '!';
    switch (event.direction)
    {
    case 1: 
      prefix = '<';
      break;
    case 0: 
      prefix = '>';
    }
    if (Settings.isTraceEnabled(32)) {
      Logger.log(35405, "Mail Trace: " + prefix + " " + event.message);
    }
  }
  
  @Override
  public final void startTransfer(HtmlmailerStartTransferEvent event)
  {
    if (Settings.isTraceEnabled(32)) {
      // Reads the local host from the mailer held by the AlertMailer given to the constructor.
      Logger.log(35420, "Mail Start: " + client.mailer.getLocalHost());
    }
  }
  
  @Override
  public final void transfer(HtmlmailerTransferEvent event) {}
  
  /**
   * Only logs the certificate details and the accept value; it does not change event.accept.
   */
  @Override
  public final void SSLServerAuthentication(HtmlmailerSSLServerAuthenticationEvent event)
  {
    if (Settings.isTraceEnabled(32)) {
      Logger.log(35421, 
        "Mail SSL Authentication, Issuer: " + event.certIssuer + ", Subject: " + 
        event.certSubject + ", Status: " + event.status + ", accept? " + 
        event.accept);
    }
  }
  
  @Override
  public final void SSLStatus(HtmlmailerSSLStatusEvent event)
  {
    if (Settings.isTraceEnabled(32)) {
      Logger.log(35422, "Mail SSL Event: " + event.message);
    }
  }
}
