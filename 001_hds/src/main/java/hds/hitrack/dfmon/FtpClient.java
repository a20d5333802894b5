package hds.hitrack.dfmon;

import ipworks.Ftp;
import ipworks.FtpConnectionStatusEvent;
import ipworks.FtpDirListEvent;
import ipworks.FtpEndTransferEvent;
import ipworks.FtpErrorEvent;
import ipworks.FtpEventListener;
import ipworks.FtpPITrailEvent;
import ipworks.FtpSSLServerAuthenticationEvent;
import ipworks.FtpSSLStatusEvent;
import ipworks.FtpStartTransferEvent;
import ipworks.FtpTransferEvent;
import ipworks.IPWorksException;

import java.util.TooManyListenersException;

/**
 * The FtpClient wraps the ipworks ftp service, abstracts it as far as we can, and turns listener events
 * into logging events.
 */
final class FtpClient implements FtpEventListener {
	/** Error Key Base for this class - 61XXX */
	private static final int ERROR_BASE = 61000;


	/** This is the ipworks FTP object. */
	private Ftp oFTP;

	/** Remote host has been set. */
	private boolean bHostSet = false;

	/**
	 * Create a new FTP Client Wrapper.
	 * @param h String hostname to connect to
	 */
	FtpClient(String h) {
		// The listener is registered before any other call so that events raised by later calls on
		// oFTP reach this object.
		oFTP = new Ftp();
		try {
			oFTP.addFtpEventListener(this);
			oFTP.setRuntimeLicense(ConfigManager.buildKey(0));
			// If this or an earlier step throws, bHostSet stays false and logOn refuses to
			// connect.
			oFTP.setRemoteHost(h);
			bHostSet = true;
		}
		catch (TooManyListenersException tmle) {
			Logger.log( 61601 , "TOO MANY LISTENERS");
		}
		catch (IPWorksException e) {
			Logger.log( 61502 , "Cannot set Host" + e);
		}
	}

	/**
	 * Delete a file from the remote FTP server.
	 * 
	 * @param f String remote file path to delete.
	 * @return boolean true if successful
	 */
	final boolean deleteRemoteFile(String f) {
		// Nothing is attempted or logged when there is no connection; the caller only gets false.
		if (oFTP.isConnected()) {
			try {
				oFTP.deleteFile(f);
			} catch (IPWorksException e) {
				Logger.log( 61603 , "DELETE " + f + " FAILED: " + e);
				return false;
			}
			return true;
		} else
			return false;
	}

	/**
	 * Get the specified file from the remote device and save it locally.
	 * @param local String local path to fetch and save to
	 * @param remote String remote file path to read from
	 * @return boolean true if successful.
	 */
	final boolean downloadFile(String local, String remote) {
		if (oFTP.isConnected()) {
			try {
				// download() acts on the remote and local file properties, so both must be set
				// first.
				oFTP.setRemoteFile(remote);
				oFTP.setLocalFile(local);
				oFTP.download();
			} catch (IPWorksException e) {
				Logger.log( 61603 , "FETCH " + remote + " FAILED: " + e);
				return false;
			}
			return true;
		} else
			return false;
	}

	/**
	 * Close the FTP connection.
	 * @return true.
	 */
	final boolean logOff() {
		try {
			// Failures are only logged. The method returns true either way, so callers cannot
			// detect a failed logoff.
			oFTP.logoff();
		} catch (IPWorksException e) {
			Logger.log( 61504 , "FTP LOGOFF FAILED: " + e);
		}
		return true;
	}

	/**
	 * Open an FTP connection.
	 */
	final boolean logOn(String u, String p) {
		// Without a host set in the constructor there is nothing to log on to.
		if (!bHostSet)
			return false;
		try {
			oFTP.setUser(u);
			oFTP.setPassword(p);
			// Passive mode and transfer mode are set on every logon, before logon() is called.
			oFTP.setPassive(true);
			oFTP.setTransferMode(2);
			oFTP.logon();
		} catch (IPWorksException e) {
			Logger.log( 61606 , "FTP LOGON FAILED: " + e);
			return false;
		}
		return true;
	}

	/**
	 * Set overwrite mode. If set, attempts to store a local file that already
	 * exists on the remote server will overwrite the remote file.
	 */
	final void enableOverwrite() {
		try {
			oFTP.setOverwrite(true);
		} catch (IPWorksException e) {
			Logger.log( 61600 , "FAILED TO SET OVERWRITE - " + e);
		}
	}

	/** Called on connection events, log based on logging level. */
	@Override
	public final void connectionStatus(FtpConnectionStatusEvent e) {
		// Connection, transfer-start and transfer-end events are logged only when flag 64 is set.
		if (ConfigManager.hasFlags(64))
			Logger.log( 61407 , "Connection Status - " + "Event:" + e.connectionEvent
					+ " Description:" + e.description + " status:"
					+ e.statusCode);
	}

	/** @see ipworks.FtpEventListener */
	@Override
	public final void dirList(FtpDirListEvent e) {
		// do nothing
	}

	/** did we get a whole file? log based on logging level */
	@Override
	public final void endTransfer(FtpEndTransferEvent e) {
		if (ConfigManager.hasFlags(64))
			Logger.log( 61408 , "End Transfer "
					+ ((e.direction == 0) ? "->" : "<-"));
	}

	/** log errors and keep calm about them. */
	@Override
	public final void error(FtpErrorEvent e) {
		Logger.log( 61605 , "Error - " + e.errorCode);
	}

	/** record ftp log lines based on logging level */
	@Override
	public final void PITrail(FtpPITrailEvent e) {
		if (ConfigManager.hasFlags(64)) {
			// do NOT log sensitive data
			if (e.message != null && e.message.startsWith("PASS ")) {
				Logger.log( 61409 , "PI "
						+ ((e.direction == 0) ? "->" : "<-") + " "
						+ "PASS [password]");
			}
			// all other data ok
			else {
				Logger.log( 61409 , "PI "
						+ ((e.direction == 0) ? "->" : "<-") + " "
						+ e.message);
			}
		}
	}

	/** @see ipworks.FtpEventListener */
	@Override
	public final void SSLServerAuthentication(FtpSSLServerAuthenticationEvent e) {
	}

	/** @see ipworks.FtpEventListener */
	@Override
	public final void SSLStatus(FtpSSLStatusEvent e) {
	}

	/** log start of file transfer. */
	@Override
	public final void startTransfer(FtpStartTransferEvent e) {
		if (ConfigManager.hasFlags(64))
			Logger.log( 61410 , "Start Transfer "
					+ ((e.direction == 0) ? "->" : "<-"));
	}

	/** record % done of file transfer. */
	@Override
	public final void transfer(FtpTransferEvent e) {
		// 1088 is 1024 | 64, which is a different flag set from the other events.
		if (ConfigManager.hasFlags(1088)) {
			Logger.log( 61411
					, "Transfer "
							+ ((e.direction == 0) ? "->" : "<-") + "  "
							+ e.percentDone + "% " + e.bytesTransferred
							+ " bytes");
		}
	}
}
