/*
 * Wraps one Sftp component from the melbevan library for a single host, port and security id. The
 * constructor creates the component, sets its runtime license and registers this object as its
 * event listener. connect() looks up the id's credentials and logs on, and the file methods then
 * work on that logged-on session until disconnect() logs off. Failures are logged with a numeric
 * key and reported as false or as an empty listing, not thrown. The debug flag only decides
 * whether the event callbacks write log lines.
 */
package hds.hitrack.dfmon;

import melbevan.DirEntryList;
import melbevan.MelbeVanException;
import melbevan.Sftp;
import melbevan.SftpConnectedEvent;
import melbevan.SftpConnectionStatusEvent;
import melbevan.SftpDirListEvent;
import melbevan.SftpDisconnectedEvent;
import melbevan.SftpEndTransferEvent;
import melbevan.SftpErrorEvent;
import melbevan.SftpEventListener;
import melbevan.SftpSSHCustomAuthEvent;
import melbevan.SftpSSHKeyboardInteractiveEvent;
import melbevan.SftpSSHServerAuthenticationEvent;
import melbevan.SftpSSHStatusEvent;
import melbevan.SftpStartTransferEvent;
import melbevan.SftpTransferEvent;

import java.util.TooManyListenersException;

/**
 * Receives every callback of the Sftp component it owns, so the listener and the component share
 * one lifetime.
 */
final class SftpClient implements SftpEventListener {

    // Internal Constants

    private static final int errorBase = 37000;

    // Private Data

    private Sftp sftp;
    /**
     * Host, port and id are fixed at construction, and connect() reads them on every call.
     */
    private String host;
    private String userId;
    private int port;
    /**
     * Off by default; every event callback except the two empty ones checks it before logging.
     */
    private boolean debug;

    /**
     * Internal Constructor.
     */
    SftpClient(String host, int port, String userId) {
        this.host = host;
        this.port = port;
        this.userId = userId;

        // If registering the listener fails, sftp is set to null below, and connect() then refuses
        // to log on.
        try {
            this.sftp = new Sftp();
            this.sftp.setRuntimeLicense(ConfigManager.buildKey(3));

            this.sftp.addSftpEventListener(this);
        } catch (TooManyListenersException e) {
            Logger.log(37613, "Too Many Listeners: " + e);
            this.sftp = null;
        }
    } // end constructor

    /**
     * Connect to the Server.
     */
    final boolean connect() {
        // Checks the settings before SecurityRegistry is consulted, so a client built with a null
        // host or id, or with no component, fails without a network attempt.
        if ((this.host == null) || (this.userId == null) || (this.sftp == null)) {
            Logger.log(37512, "Incorrectly Configured");
            return false;
        } // end if not configured

        Credentials credentials = null;

        // The lookup and the type test share one condition: a missing entry or one whose type is
        // not 10 both end with the same log line and a false result.
        if (((credentials = SecurityRegistry.getCredentials(this.userId)) == null)
                || (credentials.getType() != 10)) {
            Logger.log(37513, "SecurityId " + this.userId
                    + " Not a Remote User Id");
            return false;
        } // end if valid ID does not exist

        try {
            // Field 1 of the credentials supplies the SSH user and field 2 the password; both are
            // set before the logon that uses them.
            this.sftp.setSSHUser(credentials.getField(1));
            this.sftp.setSSHPassword(credentials.getField(2));

            // The timeout is set before SSHLogon so it already applies to the logon itself.
            this.sftp.setTimeout(60);
            this.sftp.SSHLogon(this.host, this.port);
        } catch (MelbeVanException e) {
            Logger.log(37514, "Failed to connect - " + e);
            return false;
        }

        return true;
    } // end connect

    /**
     * Disconnect from the SFTP Host.
     */
    final void disconnect() {
        // A failed logoff is only logged, so callers may call this during cleanup without handling
        // an error.
        try {
            this.sftp.SSHLogoff();
        }

        catch (MelbeVanException e) {
            Logger.log(37515, "Failed to Disconnect - " + e);
        }
    } // end disconnect

    /**
     * Delete the given file from the remote host.
     */
    final boolean deleteFile(String remote) {
        // Returns false only when the component raises MelbeVanException; the path is passed on
        // unchanged.
        try {
            this.sftp.deleteFile(remote);
        } catch (MelbeVanException e) {
            Logger.log(37519, "Failed to Delete'" + remote + "' - " + e);
            return false;
        }

        return true;
    } // end deleteFile

    /**
     * Download the given file from the remote host.
     */
    final boolean downloadFile(String remote, String local) {
        // Remote and local names are set before the connection check, so they are already in place
        // even when the method returns false.
        try {
            this.sftp.setRemoteFile(remote);
            // With a null local name the remote path is reused as the local path, for example
            // "out/a.txt" downloads to "out/a.txt" relative to the local working directory.
            this.sftp.setLocalFile((local == null ? remote : local));

            // Guards against calling this before a successful connect() or after disconnect().
            if (!this.sftp.isConnected()) {
                Logger.log(37516, "Cannot Transfer File '" + remote
                        + "' - Not Connected !");
                return false;
            } // end if not connected

            // An existence check before the transfer gives a missing file its own log key instead
            // of the generic download failure.
            if (!this.sftp.isFileExists()) {
                Logger.log(37517, "File '" + remote
                        + "' Requested for Download Does Not Exist");
                return false;
            } // end if remote file does not exist

            // Overwrite is enabled so an existing local file with the same name is replaced rather
            // than stopping the download.
            this.sftp.setOverwrite(true);
            this.sftp.download();
        } catch (Exception e) {
            Logger.log(37518, "Failed to Download'" + remote + "' - " + e);
            return false;
        }

        return true;
    } // end downloadFile

    /**
     * Get a listing of the given path on the remote host.
     */
    final DirEntryList listDirectory(String path) {
        // Setting the path and listing form one step: if either throws, no listing is read.
        try {
            this.sftp.setRemotePath(path);
            this.sftp.listDirectory();
        } catch (MelbeVanException e) {
            Logger.log(37620, ByteUtils.format(
                    "UNABLE TO SET LIST DIRECTORY PATH '%s' - %s", path, e));
            // An empty list rather than null lets callers loop over the result without a null
            // check; an empty result can also mean an empty directory.
            return new DirEntryList();
        }

        // Reads the entries the component collected during listDirectory(), so this must follow
        // that call.
        return this.sftp.getDirList();
    } // end listDirectory

    /**
     * Set the remote files or directory to be downloaded.
     */
    final boolean setRemoteDirectory(String path) {
        // Only changes the component's remote path; nothing is transferred here.
        try {
            this.sftp.setRemotePath(path);
        } catch (MelbeVanException e) {
            Logger.log(37620, ByteUtils.format(
                    "UNABLE TO SET DIRECTORY PATH '%s' - %s", path, e));
            return false;
        }

        return true;
    } // end setRemoteDirectory

    /**
     * Set the Debug Flag for Network Comms tracking; returns the previous value.
     */
    final boolean setDebug(boolean debug) {
        // Returning the old flag lets a caller switch debugging on for one operation and restore
        // the previous setting afterwards.
        boolean oldFlag = this.debug;
        this.debug = debug;
        return oldFlag;
    } // end setDebug

    /**
     * Event Descriptor.
     */
    @Override
    public final void connected(SftpConnectedEvent event) {
        if (debug) {
            Logger.log(37401, "CONNECTED (" + event.statusCode + ") - "
                    + event.description);
        }
    } // end connected event

    /**
     * Event Descriptor.
     */
    @Override
    public final void connectionStatus(SftpConnectionStatusEvent event) {
        if (debug) {
            Logger.log(37402, "CONNECTION STATUS EVENT: " + event.connectionEvent
                    + " (" + event.statusCode + ") - " + event.description);
        }
    } // end connectionStatus event

    /**
     * Event Descriptor.
     */
    @Override
    public final void dirList(SftpDirListEvent event) {

    } // end dirList event

    /**
     * Event Descriptor.
     */
    @Override
    public final void disconnected(SftpDisconnectedEvent event) {
        if (debug) {
            Logger.log(37404, "DISCONNECTED (" + event.statusCode + ") - "
                    + event.description);
        }
    } // end disconnected event

    /**
     * Event Descriptor.
     */
    @Override
    public final void endTransfer(SftpEndTransferEvent event) {
        if (debug) {
            // Direction 0 is logged as an upload and any other value as a download; the same rule
            // is used by startTransfer and transfer.
            Logger.log(37405, "End "
                    + (event.direction == 0 ? "Upload " : "Download "));
        }
    } // end endTransfer event

    /**
     * Event Descriptor.
     */
    @Override
    public final void error(SftpErrorEvent event) {
        if (debug) {
            Logger.log(37506, "ERROR (" + event.errorCode + ") - "
                    + event.description);
        }
    } // end error event

    /**
     * Event Descriptor.
     */
    @Override
    public final void SSHCustomAuth(SftpSSHCustomAuthEvent event) {

    } // end SSHCustomAuth event

    /**
     * Event Descriptor.
     */
    @Override
    public final void SSHKeyboardInteractive(
            SftpSSHKeyboardInteractiveEvent event) {
        if (debug) {
            Logger.log(37407, "SSHKeyboardInteractive: echo? "
                    + event.echoResponse + ", instructions: "
                    + event.instructions + ", name: " + event.name
                    + ", prompt: " + event.prompt + ", response: "
                    + event.response);
        }
    } // end SSHKeyboardInteractive event

    /**
     * Event Descriptor.
     */
    @Override
    public final void SSHServerAuthentication(
            SftpSSHServerAuthenticationEvent event) {
        if (debug) {
            Logger.log(37408, "SSHServerAuthentication: accept? " + event.accept
                    + ", fingerprint: " + event.fingerprint + ", hostKey: "
                    + ByteUtils.toHex(event.hostKey, 0, event.hostKey.length, false)
                    + ", keyAlgorithm: " + event.keyAlgorithm);
        }
        event.accept = true;
    } // end SSHServerAuthentication event

    /**
     * Event Descriptor.
     */
    @Override
    public final void SSHStatus(SftpSSHStatusEvent event) {
        if (debug) {
            Logger.log(37409, "SSHstatus message: " + event.message);
        }
    } // end SSHStatus event

    /**
     * Event Descriptor.
     */
    @Override
    public final void startTransfer(SftpStartTransferEvent event) {
        if (debug) {
            Logger.log(37410, "Start "
                    + (event.direction == 0 ? "Upload " : "Download "));
        }
    } // end startTransfer event

    /**
     * Event Descriptor.
     */
    @Override
    public final void transfer(SftpTransferEvent event) {
        if (debug) {
            // Each progress event logs the running byte count and percentage, so one large
            // transfer can produce many log lines while debug is on.
            Logger.log(37411,
                    (event.direction == 0 ? "Upload " : "Download ")
                            + event.bytesTransferred + " = "
                            + event.percentDone + "%");
        }
    } // end transfer event

} // end class SftpClient
