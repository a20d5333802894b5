/*
 * Listens to an ipworks HTTP component's callbacks, logging each event under a code offset from
 * baseCode and keeping the connection state, the last HTTP status and an error code. Most events
 * are logged only when Settings.hasFlags(logLevel) is true; error and redirect events are always
 * logged. Transferred text goes to the DumpWriter when one is set, otherwise into an in-memory
 * buffer that callers read with getBuffer. resetBuffer clears that buffer, and with resetOnServer
 * enabled it runs at each server-direction transfer start, so the buffer then holds only the
 * latest response.
 */
package hds.hitrack.dfmon;

import ipworks.HttpConnectedEvent;
import ipworks.HttpConnectionStatusEvent;
import ipworks.HttpDisconnectedEvent;
import ipworks.HttpEndTransferEvent;
import ipworks.HttpErrorEvent;
import ipworks.HttpEventListener;
import ipworks.HttpHeaderEvent;
import ipworks.HttpLogEvent;
import ipworks.HttpRedirectEvent;
import ipworks.HttpSSLServerAuthenticationEvent;
import ipworks.HttpSSLStatusEvent;
import ipworks.HttpSetCookieEvent;
import ipworks.HttpStartTransferEvent;
import ipworks.HttpStatusEvent;
import ipworks.HttpTransferEvent;

import java.io.IOException;

final class HttpEventHandler implements HttpEventListener 
{
	// Instance members --------------------------------------------------------
	private int baseCode;
	/**
	 * Flags passed to Settings.hasFlags to decide whether the routine events are logged.
	 */
	private int logLevel;
	/**
	 * Last code from a status event; stays 0 until one arrives and is not cleared by resetBuffer.
	 */
	private int statusCode;
	/**
	 * Taken from error events only while connected is true; cleared by resetBuffer.
	 */
	private int errorCode;
	/**
	 * True only after a connected event reporting status 0; cleared on disconnect and by
	 * resetBuffer.
	 */
	private boolean connected;
	private boolean dumpAll;
	private boolean resetOnServer;
	/** Written to with all transfers when set */
	private DumpWriter dumpWriter;
	/**
	 * Bytes expected at the start of the next transfer; compared against one transfer only and
	 * then dropped.
	 */
	private String pendingPrefix;
	/**
	 * Collects transfer text when no dumpWriter is set: both directions with dumpAll, otherwise
	 * direction 1 only.
	 */
	private StringBuilder buffer;
	private long bytesTransferred;
	private int percentDone;

	// Constructors ------------------------------------------------------------
	HttpEventHandler(int baseCode, int logLevel) {
		this.baseCode = baseCode;
		this.logLevel = logLevel;
		this.buffer = new StringBuilder();
		this.errorCode = 0;
		this.connected = false;
		this.dumpAll = false;
		this.resetOnServer = false;
		this.dumpWriter = null;
		this.pendingPrefix = null;
	}

	// Accessors ---------------------------------------------------------------
	final boolean isErrorStatus() {
		// Only the codes 400 and 700 count here; for example, 404 or 500 returns false.
		return (statusCode == 400 || statusCode == 700);
	}
	final int getStatusCode() {
		return statusCode;
	}

	/** If there is an error callback, the error code. 0 indicates none. */
	private int getErrorCode() {
		return errorCode;
	}
	final void resetBuffer() {
		// Also clears errorCode and connected, so no error from an earlier exchange carries over
		// into this one.
		buffer.setLength(0);
		errorCode = 0;
		connected = false;
	}
	private void setPendingPrefix(String pendingPrefix) {
		this.pendingPrefix = pendingPrefix;	
	}
	final String getBuffer() {
		return buffer.toString();
	}
	final void enableResetOnServer() {
		this.resetOnServer = true;	
	}
	private void setDumpWriter(DumpWriter dumpWriter) {
		this.dumpWriter = dumpWriter;	
	}
	final void enableDumpAll() {
		this.dumpAll = true;	
	}
	// Listener methods --------------------------------------------------------
	@Override
    public final void connected(HttpConnectedEvent event) 
	{
		if (Settings.hasFlags(this.logLevel)) {
			Logger.log(this.baseCode + 420, "Connected: " + event.description + " (" + event.statusCode + ")");		
		}
		// A nonzero status leaves connected false, so errors that follow are logged but not stored
		// in errorCode.
		this.connected = (event.statusCode == 0);
	}
	@Override
    public final void connectionStatus(HttpConnectionStatusEvent event) {
		if (Settings.hasFlags(this.logLevel)) {
			Logger.log(this.baseCode + 421, "ConnectStatus: Event-" + event.connectionEvent + " - " + event.description + " (" + event.statusCode + ")");
		}
	}
	@Override
    public final void disconnected(HttpDisconnectedEvent event) {
		if (Settings.hasFlags(this.logLevel)) {
			Logger.log(this.baseCode + 422, "Disconnected: " + event.description + " (" + event.statusCode + ")");
		}
		this.connected = false;
	}
	@Override
    public final void endTransfer(HttpEndTransferEvent event) {
		if (Settings.hasFlags(this.logLevel)) {
			switch (event.direction) {
				// Direction 1 is the server side and 0 the client side; any other value is logged
				// under code 424 instead.
				case 1: 	// server 
					Logger.log(this.baseCode + 423, "End Server Transfer"); 
					break;
				case 0: 	// client 
					Logger.log(this.baseCode + 423, "End Client Transfer"); 
					break;
				default: 
					Logger.log(this.baseCode + 424, "End Transfer: " + event.direction);
					break;
			}
		}
	}
	@Override
    public final void error(HttpErrorEvent event) {
		// Errors raised before a successful connect or after a disconnect leave errorCode
		// unchanged.
		if (this.connected) {
			this.errorCode = event.errorCode;
		}
		Logger.log(this.baseCode + 625, "ERROR: " + event.description + " (" + event.errorCode + ")");
	}
	@Override
    public final void header(HttpHeaderEvent event) {
		if (Settings.hasFlags(this.logLevel)) {
			Logger.log(this.baseCode + 426, "Header: " + event.field + "=" + event.value);
		}
	}
	@Override
    public final void log(HttpLogEvent event) {
		if (Settings.hasFlags(this.logLevel)) {
			Logger.log(this.baseCode + 426, ByteUtils.format("Log [%d-%s]: %s", event.logLevel, event.logType, event.message));
		}
	}
	@Override
    public final void redirect(HttpRedirectEvent event) {
		Logger.log(this.baseCode + 227, "Redirect " + (event.accept ? "accept" : "REJECT") + " location: " + event.location);
	}
	@Override
    public final void setCookie(HttpSetCookieEvent event) {
		if (Settings.hasFlags(this.logLevel)) {
			Logger.log(this.baseCode + 100, "SetCookie: domain(" + event.domain + ") expires(" + event.expires + ") name(" + event.name + ") path(" + event.path + ") secure(" + event.secure + ") value(" + event.value + ")");
		}
	}
	@Override
	public final void SSLServerAuthentication(HttpSSLServerAuthenticationEvent event) {
		if (Settings.hasFlags(this.logLevel)) {
			Logger.log(this.baseCode + 429, "SSL Authentication: " + (event.accept ? "Accepted!" : "REJECTED") + "  Issuer(" + event.certIssuer + ") Subject(" + event.certSubject + ") Status(" + event.status + ")");
		}
	}
	@Override
	public final void SSLStatus(HttpSSLStatusEvent event) {
		if (Settings.hasFlags(this.logLevel)) {
			Logger.log(this.baseCode + 431, "SSL Status: " + event.message);
		}
	}
	@Override
    public final void startTransfer(HttpStartTransferEvent event) {
		// This reset also clears connected and errorCode, not only the buffer.
		if (this.resetOnServer && event.direction == 1) {
			resetBuffer();	
		}
		if (Settings.hasFlags(this.logLevel)) {
			switch (event.direction) {
				case 1: 	// server 
					Logger.log(this.baseCode + 432, "Start SERVER Transfer"); 
					break;
				case 0: 	// client 
					Logger.log(this.baseCode + 432, "Start Client Transfer"); 
					break;
				default: 
					Logger.log(this.baseCode + 433, "Start Transfer: " + event.direction);
					break;
			}
		}
	}
	@Override
    public final void status(HttpStatusEvent event) {
		if (Settings.hasFlags(this.logLevel)) {
			Logger.log(this.baseCode + 434, "Status: Description(" + event.description + ") HTTPversion(" + event.HTTPVersion + ") status(" + event.statusCode + ")");
		}
		// Stored whether or not logging is on, so isErrorStatus and getStatusCode always see the
		// latest status.
		this.statusCode = event.statusCode;
	}
	@Override
    public final void transfer(HttpTransferEvent event) {
		if (Settings.hasFlags(this.logLevel)) {
			Logger.log(this.baseCode + 435, "Transfer " + event.bytesTransferred + " bytes " + (event.direction == 0 ? "from" : "TO") + " client");
			// Raw server text is logged only when flag 1024 is also set, on top of logLevel.
			if (event.direction == 1 && Settings.hasFlags(1024)) {
				Logger.log(this.baseCode + 436, new String(event.text));
			}
		}
		
		if (this.dumpWriter != null) {
			// Append text to the dump, with handling for unflushed prefix
			try {
				if (this.pendingPrefix != null) {
					// Counts the leading bytes shared by pendingPrefix and the text; casting each
					// char to a byte keeps only its low 8 bits.
					int prefixLen = this.pendingPrefix.length();
					int diffIdx = 0;
					while (diffIdx < prefixLen && diffIdx < event.text.length &&
							(byte) this.pendingPrefix.charAt(diffIdx) == event.text[diffIdx]) {
						diffIdx++;	
					}
					// If all of prefix text is the same, skip it from file
					if (diffIdx >= prefixLen) { 
						this.dumpWriter.write(event.text,  prefixLen, event.text.length - prefixLen);
					} else {
						// Don't skip prior content, output it all, even if there might be duplicates in the same junk is printed twice
						this.dumpWriter.write(event.text);
					}
					// Cleared whether or not it matched, so only the first transfer after it is
					// set is checked.
					this.pendingPrefix = null;
				} else {
					this.dumpWriter.write(event.text);
				}	
			} catch (IOException e) {
				// The exception is logged and not rethrown, so the transfer callback returns
				// normally.
				Logger.log(this.baseCode + 600, "IO ERROR WRITING TO DUMP " + e);
			}
		} else if (this.dumpAll || event.direction == 1) {
			// new String(byte[]) decodes with the platform default charset.
			this.buffer.append(new String(event.text));
		}
		// Latest progress figures from the component, overwritten on each transfer event.
		this.bytesTransferred = event.bytesTransferred;
		this.percentDone = event.percentDone;
	}
}
