/*
 * Receives every connection, search, result and SSL callback from the ipworks LDAP component and
 * turns each into one log line. Errors are always logged, under code 90601. Every other event is
 * logged under code 90401, and only when ConfigManager reports flag value 16384 set, so with that
 * flag clear only errors reach the log. No handler changes any event field; each one only reads
 * the fields it prints.
 */
package hds.hitrack.dfmon;

import ipworks.LdapConnectedEvent;
import ipworks.LdapConnectionStatusEvent;
import ipworks.LdapDisconnectedEvent;
import ipworks.LdapErrorEvent;
import ipworks.LdapEventListener;
import ipworks.LdapExtendedResponseEvent;
import ipworks.LdapPITrailEvent;
import ipworks.LdapResultEvent;
import ipworks.LdapSSLServerAuthenticationEvent;
import ipworks.LdapSSLStatusEvent;
import ipworks.LdapSearchCompleteEvent;
import ipworks.LdapSearchPageEvent;
import ipworks.LdapSearchResultEvent;
import ipworks.LdapSearchResultReferenceEvent;

/**
 * Each instance is tied to the one LdapDirectory given at construction. The class is final and
 * package-private, so only code in this package can create it.
 */
final class LdapEventLogger implements LdapEventListener {

    private LdapDirectory ldapObject, fallback;

    LdapEventLogger(LdapDirectory ctl) {
        ldapObject = ctl;
        fallback = null;
    }

    @Override // ipworks.LdapEventListener
    public final void connected(LdapConnectedEvent evt) {
        // The flag is checked again on every callback rather than once when the listener is built.
        if (ConfigManager.hasFlags(16384)) {
            Logger.log(90401, "LDAP Connected: (" + evt.statusCode + ") - " + evt.description);
        }
    }

    @Override // ipworks.LdapEventListener
    public final void connectionStatus(LdapConnectionStatusEvent evt) {
        if (ConfigManager.hasFlags(16384)) {
            Logger.log(90401, "LDAP ConnectStatus Event: " + evt.connectionEvent + " ("
                    + evt.statusCode + ") - " + evt.description);
        }
    }

    @Override // ipworks.LdapEventListener
    public final void disconnected(LdapDisconnectedEvent evt) {
        if (ConfigManager.hasFlags(16384)) {
            Logger.log(90401,
                    "LDAP Disconnectd: (" + evt.statusCode + ") - " + evt.description);
        }
    }

    @Override // ipworks.LdapEventListener
    public final void error(LdapErrorEvent evt) {
        // Unlike the other handlers, errors are not gated by flag 16384, so they reach the log
        // even when that flag is clear.
        Logger.log(90601, "LDAP Error: (" + evt.errorCode + ") - " + evt.description);
    }

    @Override // ipworks.LdapEventListener
    public final void extendedResponse(LdapExtendedResponseEvent evt) {
        if (ConfigManager.hasFlags(16384)) {
            // responseValue is a byte array, turned into text with the platform default charset.
            // The whole message is built only after the flag check passes.
            Logger.log(90401, "LDAP Extended Response msg=" + evt.messageId + ", result=" + evt.resultCode
                    + ", response:" + evt.responseName + "=" + new String(evt.responseValue) + ", DN=" + evt.DN + ", text="
                    + evt.resultDescription);
        }
    }

    @Override // ipworks.LdapEventListener
    public final void PITrail(LdapPITrailEvent evt) {
        if (ConfigManager.hasFlags(16384)) {
            Logger.log(90401, "LDAP PI Trail direction=" + evt.direction + ", message=" + evt.message
                    + ", description=" + evt.description);
        }
    }

    @Override // ipworks.LdapEventListener
    public final void result(LdapResultEvent evt) {
        if (ConfigManager.hasFlags(16384)) {
            Logger.log(90401, "LDAP Result msg=" + evt.messageId + ", result=" + evt.resultCode
                    + ", DN=" + evt.DN + ", text=" + evt.resultDescription);
        }
    }

    @Override // ipworks.LdapEventListener
    public final void searchComplete(LdapSearchCompleteEvent evt) {
        if (ConfigManager.hasFlags(16384)) {
            Logger.log(90401, "LDAP Search Complete msg=" + evt.messageId + ", result=" + evt.resultCode
                    + ", DN=" + evt.DN + ", text=" + evt.resultDescription);
        }
    }

    @Override // ipworks.LdapEventListener
    public final void searchPage(LdapSearchPageEvent evt) {
        if (ConfigManager.hasFlags(16384)) {
            // Reports whether the search is marked for cancellation but leaves cancelSearch as it
            // is.
            Logger.log(90401, "LDAP Search Page msg=" + evt.messageId + ", result=" + evt.resultCode
                    + ", Cancel? " + evt.cancelSearch + ", DN=" + evt.DN + ", text=" + evt.resultDescription);
        }
    }

    @Override // ipworks.LdapEventListener
    public final void searchResult(LdapSearchResultEvent evt) {
        if (ConfigManager.hasFlags(16384)) {
            // Only the message id and DN are logged for each entry, not the entry's attributes.
            Logger.log(90401,
                    "LDAP Search Result msg=" + evt.messageId + ", DN=" + evt.DN);
        }
    }

    @Override // ipworks.LdapEventListener
    public final void searchResultReference(LdapSearchResultReferenceEvent evt) {
        if (ConfigManager.hasFlags(16384)) {
            Logger.log(90401,
                    "LDAP Search Reference msg=" + evt.messageId + ", URL=" + evt.ldapUrl);
        }
    }

    @Override // ipworks.LdapEventListener
    public final void SSLServerAuthentication(LdapSSLServerAuthenticationEvent evt) {
        // The library's own certificate verdict in evt.accept is kept
        if (ConfigManager.hasFlags(16384)) {
            // Logs the accept decision together with the certificate issuer and subject, so a
            // refused connection can be matched to its certificate.
            Logger.log(90401, "LDAP SSL-Auth Accept? " + evt.accept + ", Issuer=" + evt.certIssuer
                    + ", Subject=" + evt.certSubject + ", status=" + evt.status);
        }
    }

    @Override // ipworks.LdapEventListener
    public final void SSLStatus(LdapSSLStatusEvent evt) {
        if (ConfigManager.hasFlags(16384)) {
            // The library's status text is logged as given, with no status code.
            Logger.log(90401, "LDAP SSL-Status: " + evt.message);
        }
    }

}
