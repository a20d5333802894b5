package hds.hitrack.dfmon;

import ipworks.IPWorksException;
import ipworks.Smtp;
import ipworks.SmtpConnectionStatusEvent;
import ipworks.SmtpEndTransferEvent;
import ipworks.SmtpErrorEvent;
import ipworks.SmtpEventListener;
import ipworks.SmtpExpandEvent;
import ipworks.SmtpPITrailEvent;
import ipworks.SmtpSSLServerAuthenticationEvent;
import ipworks.SmtpSSLStatusEvent;
import ipworks.SmtpStartTransferEvent;
import ipworks.SmtpTransferEvent;

import java.util.TooManyListenersException;

final class SmtpMailer implements SmtpEventListener {

    // Internal Constants

    private static int defaultPort = 8000;

    // Private Data

    private String server;
    private String sendTo;
    private String from;
    private String replyTo;
    private String subject;
    private StringBuffer body;
    private Smtp smtp;
    private int port;

    /**
     * Basic Constructor Connects to SMTP Server on specified port.
     */
    private SmtpMailer(String host, String from) {
        this.from = from;
        this.port = 25;

        int i = 0;

        if ((i = host.indexOf(':')) <= 0) {
            this.server = host;
        } // end if no port specified
        else {
            this.server = host.substring(0, i);

            try {
                this.port = Integer.parseInt(host.substring(i + 1));
            } // end try
            catch (NumberFormatException e) {
                this.port = 25;
                Logger.log(8601, "PORT NUMBER INVALID - " + host);
            } // end catch NumberFormatException

        } // end else port is spec'd

        this.body = new StringBuffer(1000);
        this.replyTo = null;
        this.subject = "(no subject)";

        this.smtp = new Smtp();

        this.smtp.setRuntimeLicense(ConfigManager.buildKey(0));

        try {
            this.smtp.addSmtpEventListener(this);
        } // end try

        catch (TooManyListenersException e) {
            Logger.log(8810, "TOO MANY SMTP LISTENERS");
        } // end catch too many listeners

        if (ConfigManager.hasFlags(32)) {
            Logger.log(8402, "Mail Server: " + this.server + ",  port: "
                    + this.port);
        } // end if debug
    } // end constructor

    /**
     * Connect to the Server specified in the properties.
     */
    private boolean connect() {
        try {
            this.smtp.setMailServer(this.server);

            if (this.port != 25) {
                this.smtp.setMailPort(this.port);
            } // end if port is not standard

            this.smtp.setFrom(this.from);
            this.smtp.setReplyTo("");

            this.smtp.connect();
        } // end try

        catch (Exception e) {
            String eName = e.getClass().getName();

            if ("java.io.InterruptedIOException".equals(eName)
                    || "java.lang.InterruptedException".equals(eName)) {
                throw new AbortException(true);
            } // end if Interruption Exception

            Logger.log(8603, "Failed to Connect to Server - " + e);
            return false;
        } // end catch Exception

        return true;
    } // end connect

    /**
     * Disconnect from the Server specified in the properties.
     */
    private void disconnect() {
        try {
            this.smtp.disconnect();
        } // end try

        catch (IPWorksException e2) {
            Logger.log(8706, "DISCONNECT ERROR - " + e2);
        } // end catch IPworks
    } // end disconnect

    /**
     * Set the Reply To email address.
     */
    private SmtpMailer setReplyTo(String value) {
        this.replyTo = value;
        return this;
    } // end setReplyTo

    /**
     * Send The Mail Message.
     */
    private boolean send() {
        Logger.log(8104, "Sending eMail to: " + sendTo + ", via Mail Server at "
                + this.server);

        try {
            if (this.replyTo != null) {
                this.smtp.setReplyTo(this.replyTo);
            } // end if reply to was specified

            this.smtp.setSendTo(sendTo);
            this.smtp.setSubject(this.subject);
            this.smtp.setMessageText(this.body.toString());
            this.smtp.send();
        } // end try
        catch (IPWorksException e) {
            Logger.log(8605, "Failed to send eMail - " + e);
            return false;
        } // end catch Exception

        return true;
    } // end send

    /**
     * Set the local interface that we will use to send the mail.
     */
    private void setLocalInterface(String amh) {
        try {
            this.smtp.setLocalHost(amh);
        } // end try

        catch (IPWorksException e) {
            Logger.log(8611, "Failed to set Local Interface: " + e.getMessage());
        } // end catch IPworks
    } // end setLocalInterface

    /**
     * Set the Message Subject.
     */
    private SmtpMailer setSubject(String subject) {
        this.subject = subject;
        return this;
    } // end setSubject

    /**
     * Append a line of text to the body.
     */
    private SmtpMailer appendLine(String line) {
        this.body.append(line);
        this.body.append("\r\n");

        return this;
    } // end appendLine

    /**
     * Set the recipients of the message - can be a comma separated list.
     */
    private SmtpMailer setRecipients(String sendTo) {
        // recipients delimited by ';' are converted to ','
        this.sendTo = sendTo.replace(';', ',');

        return this;
    } // end setRecipients

    /**
     * DEBUG listener.
     */
    @Override
    public final void connectionStatus(SmtpConnectionStatusEvent event) {
        if (ConfigManager.hasFlags(32)) {
            Logger.log(8412, "SMTP Connection Event: " + event.connectionEvent
                    + ", " + event.description + " [" + event.statusCode + "]");
        } // end if verbose
    } // end connectionStatus event

    /**
     * DEBUG listener.
     */
    @Override
    public final void endTransfer(SmtpEndTransferEvent event) {
        if (ConfigManager.hasFlags(32)) {
            Logger.log(8407, "Message Text Transfer Complete");
        } // end if verbose
    } // end endTransfer event

    /**
     * ERROR listener.
     */
    @Override
    public final void error(SmtpErrorEvent event) {
        Logger.log(8708, "ERROR: (" + event.errorCode + ") - "
                + event.description);
    } // end error event

    /**
     * Reduce noise.
     */
    @Override
    public final void expand(SmtpExpandEvent event) {
        // do nothing
    } // end expand event

    /**
     * PI TRAIL listener.
     */
    @Override
    public final void PITrail(SmtpPITrailEvent event) {
        if (!ConfigManager.hasFlags(32)) {
            return;
        } // end if don't display trail

        int key;

        switch (event.direction) {
            case 0:
                key = 8415;
                break;
            case 1:
                key = 8414;
                break;
            default:
                key = 8413;
                break;
        }

        Logger.log(key, event.message);
    } // end PITrail event

    /**
     * DEBUG listener.
     */
    @Override
    public final void startTransfer(SmtpStartTransferEvent event) {
        if (ConfigManager.hasFlags(32)) {
            Logger.log(8409, "Message Text Transfer Starting");
        } // end if debug is set
    } // end startTransfer event

    /**
     * Reduce noise.
     */
    @Override
    public final void SSLServerAuthentication(
            SmtpSSLServerAuthenticationEvent event) {
        // do nothing
    } // end SSLServerAuthentication event

    /**
     * Reduce noise.
     */
    @Override
    public final void SSLStatus(SmtpSSLStatusEvent event) {
        // do nothing
    } // end SSLStatus event

    /**
     * Reduce noise.
     */
    @Override
    public final void transfer(SmtpTransferEvent event) {
        // do nothing
    } // end transfer event
} // class SmtpMailer
