/*
 * Runs a line-based telnet dialogue with a device through the ipworks Telnet component. The
 * constructor connects and waits for the connected event. Callers then send commands and block
 * until an expected prompt appears in the received bytes. The event callbacks fill a fixed
 * 4000-byte buffer, set received and notify waiters, and the buffer array is the monitor for every
 * wait and notify. sendCommandWithTimeout and waitFor return false at once unless the connect
 * succeeded. A capture mode sends incoming text to a file instead of the buffer.
 */
package hds.hitrack.dfmon;

import ipworks.IPWorksException;
import ipworks.Telnet;
import ipworks.TelnetCommandEvent;
import ipworks.TelnetConnectedEvent;
import ipworks.TelnetConnectionStatusEvent;
import ipworks.TelnetDataInEvent;
import ipworks.TelnetDisconnectedEvent;
import ipworks.TelnetDoDoEvent;
import ipworks.TelnetDontEvent;
import ipworks.TelnetErrorEvent;
import ipworks.TelnetEventListener;
import ipworks.TelnetReadyToSendEvent;
import ipworks.TelnetSSLServerAuthenticationEvent;
import ipworks.TelnetSSLStatusEvent;
import ipworks.TelnetSubOptionEvent;
import ipworks.TelnetWillEvent;
import ipworks.TelnetWontEvent;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.TooManyListenersException;

final class TelnetSession implements TelnetEventListener {
	
	private static final int     defaultTimeoutMs = 60000;
	/**
	 * Longest single wait on the buffer monitor: the connect wait and each round of waitForMatch
	 * check received after at most this long.
	 */
	private static final long    waitMs = 5000L;
    
	/**
	 * Sent after every command as the line end, a single line feed with no carriage return.
	 */
	private static final byte[]  newline = new byte[] {0x0a};

	private Telnet  telnet;
	/**
	 * Expected prompt as bytes, replaced before each wait and matched anywhere in
	 * buffer[0..bufferLength).
	 */
	private byte[]  pattern;
	/**
	 * Bytes received since the last command; also the lock that guards the received and
	 * bufferLength handshake with the event callbacks.
	 */
	private byte[]  buffer;
	private byte[]  spareBuffer;
	/**
	 * Count of valid bytes in buffer, reset to 0 by each sendCommandWithTimeout, so matches and
	 * getReceivedBytes cover only the latest reply.
	 */
	private int     bufferLength;
	/**
	 * Set for a negative timeout, so a 5 s wait with no data does not end the wait; only the
	 * overall deadline does.
	 */
	private boolean noTimeout;
	
	private boolean received;
	private boolean isConnected;
	
	/**
	 * Non-null only inside captureToFile; while it is set, dataIn writes to it instead of to
	 * buffer.
	 */
	private BufferedWriter captureWriter;
	private String         captureEndMarker;
	
	/**
	 * True when the last expected prompt was "Password: ", so the next command is logged as
	 * [password].
	 */
	private boolean passwordPrompt = false;
	
	/**
	 * Every failure here is only logged and leaves isConnected false, so callers learn of it when
	 * later sends return false.
	 */
	TelnetSession(String host) {
		isConnected = false;
		noTimeout = false;
		buffer = new byte[4000];
		telnet = new Telnet();
		telnet.setRuntimeLicense(ConfigManager.buildKey(0));
		captureWriter = null;
		// Default prompt until a caller sets its own.
		setPattern("> ");
		try {
			telnet.addTelnetEventListener(this);
			// Cleared before the connect, so a connected event that comes before the wait counts.
			received = false;
			telnet.connect(host);
			synchronized (buffer) {
				if (! received)
					buffer.wait(waitMs);
			}
			if (received) {
				// Runs only after a connected event with status 0; doEvents processes pending
				// events before the session counts as connected.
				telnet.setAcceptData(true);
				telnet.setDontOption(2);
				telnet.doEvents();
				isConnected = true;
			}	else {
			  MessageLog.log(60601, "FAILED TO CONNECT");
			}
		}	catch (TooManyListenersException e) {
			MessageLog.log(60602, "Telnet: Too Many Listeners ! - " + e);
		}	catch (IPWorksException e) {
			MessageLog.log(60603, "TELNET CONNECT FAILURE - TARGET " + host + " - " + e);
		}	catch (InterruptedException e) {
			MessageLog.log(60604, "INTERRUPTED WHILE CONNECTING !");
		}
	}

	/**
	 * timeout is in seconds. A negative value keeps the same deadline but ignores quiet periods,
	 * so -30 waits up to 30 s even if nothing arrives for 5 s. The buffer is emptied first, so
	 * earlier output cannot satisfy the match.
	 */
	final boolean sendCommandWithTimeout(String command, String expected, long timeout) {
		if (! isConnected)
			return false;
		
		noTimeout = false;
		if (timeout < 0) {
			timeout = -timeout;
			noTimeout = true;
		}
		
		received = false;
		bufferLength = 0;
		setPattern(expected);
		// Read before passwordPrompt is updated, so a password sent after a "Password: " prompt
		// stays masked in the failure log too; sendCommand(user, "Password: ") sets the flag, and
		// the next send logs -> [password].
		boolean maskCommand = passwordPrompt;
		try {
			if (ConfigManager.hasFlags(65536) && ! passwordPrompt)
				MessageLog.log(60409,  "-> " + command);
			if (ConfigManager.hasFlags(65536) &&  passwordPrompt)
				MessageLog.log(60409, "-> [password]");
			passwordPrompt = false;
			if (expected.equals("Password: "))
				passwordPrompt = true;
			telnet.send(command.getBytes());
			telnet.send(newline);
			return waitForMatch(timeout);
		}	catch (IPWorksException e)	{
			MessageLog.log(60605, "FAILED TO SEND: " + (maskCommand ? "[password]" : command) + " - " + e);
			return false;
		}
	}
	
	final boolean sendCommand(String command, String expected) {
		// Five-second deadline; if nothing arrives during the first 5 s wait, the call returns
		// false.
		return sendCommandWithTimeout(command, expected, 5L);
	}
	
	/**
	 * Copies buffer[0..bufferLength) into a new array: the reply to the last command, minus
	 * anything dropped when the buffer overflowed.
	 */
	final byte[] getReceivedBytes() {
		byte[] rb = new byte[bufferLength];
		for (int i = 0; i < bufferLength; i++)
			rb[i] = buffer[i];
		return rb;
	}
	
	/**
	 * Returns true even when the disconnect throws; the error is only logged.
	 */
	final boolean disconnect() {
		try {
			telnet.disconnect();
		}	catch (IPWorksException e) {
			MessageLog.log(60606, "ERROR IN DISCONNECT! - " + e);
		}
		return true;
	}

	/**
	 * Each round waits up to 5 s for a notify, then returns false if received is still false
	 * (unless noTimeout is set), and otherwise scans the whole buffer. The deadline of limit
	 * seconds is checked after the scan.
	 */
	private boolean waitForMatch(long limit) {
		long t;
		int pPos;
		int rxPos;
		int prevRxPos;
		
		t = new Date().getTime();
		t += limit*1000;
		do {
			try {
				synchronized (buffer) {
					buffer.wait(waitMs);
				}
				if (! (received || noTimeout)) {
					MessageLog.log(60627, "TimedOut");
					return false;
				}	else {
					synchronized (buffer) {
					prevRxPos = -1;
					rxPos = bufferLength - 1; // where the scan begins from..
					pPos = pattern.length - 1; // offset from which we compare backwards
					// Backward search: compares the pattern from its last byte against buffer from
					// a start position, and after a mismatch restarts before that start, so the
					// pattern is found anywhere in the buffer. With "> " and "a> b", 'b' fails at
					// 3, then ' ' and '>' match at 2 and 1, and pPos reaches -1.
					while ((rxPos >= 0) && (pPos >= 0)) {
						if (buffer[rxPos] == pattern[pPos]) {
							rxPos--;
							pPos--;
						}	else if (rxPos != prevRxPos) {
							prevRxPos = rxPos;
							// With k bytes matched, pPos is length-1-k and rxPos is start-k, so
							// adding k-1 sets rxPos to start-1.
							rxPos += pattern.length - 2 - pPos;
							pPos = pattern.length - 1;
						}	else {
							// A second mismatch at the same position moves the start one byte
							// further back.
							rxPos--;
						}
					}
					}
					if (ConfigManager.hasFlags(65536))
						MessageLog.log(60410, "pPos: " + pPos + "  rxPos: " + rxPos);
					if (new Date().getTime() > t)	{
						MessageLog.log(60507, "Log Request Did Not Complete Within Time Limit");
						return false;
					}
				}
			}	catch (InterruptedException e) {
				MessageLog.log(60608, "TELNET RECEIVE INTERRUPT!");
				return false;
			}
		} while (! (pPos < 0));
		return true;
	}
	
	/**
	 * Keeps only the low byte of each char, so bytes match one to one only for single-byte
	 * characters.
	 */
	private void setPattern(String s) {
		pattern = new byte[s.length()];
		for (int i = 0; i < s.length(); i++)
			pattern[i] = (byte)(s.charAt(i));
	}

	/**
	 * Like sendCommand without sending: waits up to 40 s for s, in the output buffered since the
	 * connect too (a device's first prompt arrives while the constructor waits). received is left
	 * as it was.
	 */
	final boolean waitFor(String s) {
		if (! isConnected)
			return false;
		noTimeout = false;
		MessageLog.log(60411, "WaitFor " + s);
		pattern = new byte[s.length()];
		for (int i = 0; i < s.length(); i++)
			pattern[i] = (byte)(s.charAt(i));
		return waitForMatch(40);
	}
	
	/**
	 * Sends command and writes its output to filename until dataIn signals completion or one hour
	 * passes. Returns true only if dataIn signalled. The writer is closed and cleared on every
	 * path, so dataIn goes back to buffering.
	 */
	private boolean captureToFile(String filename, String command) {
		boolean b = false;
		try {
		  captureWriter = new BufferedWriter(new FileWriter(filename));
			captureEndMarker = "------ Total Time Taken :";
			received = false;
		  telnet.send(command.getBytes());
		  telnet.send(newline);
      synchronized (buffer) {  // Wait For dataIn or Timeout to Complete
      	buffer.wait(60 * 60 * 1000L); // 1 Hour. 
      }
      if (received) {
      	b = true;
      }	else {
				MessageLog.log(60532, "Failed to create capture file '" + filename + "'");
      }
		} catch (IPWorksException e)	{
			MessageLog.log(60605, "FAILED TO SEND: " + command + " - " + e);
		}	catch (IOException e) {
			MessageLog.log(60628, "UNABLE TO OPEN FILE '" + filename + "' - " + e);
		}  catch (InterruptedException e) {
			MessageLog.log(60531, "Interrupted while writing to '" + filename + "'");
		}
		try {
			if (captureWriter != null)
				captureWriter.close();
		}	catch (Exception e)	{
			MessageLog.log(60629, "FAILED TO CLOSE RECEIVE FILE '" + filename + "' - " + e);
		}
		captureWriter = null;
		return b;
	}
	
	@Override
	public final void command(TelnetCommandEvent event) {
		// Debug logging of each event depends on flag 65536.
		if (ConfigManager.hasFlags(65536))
			MessageLog.log(60412,  "Telnet Command: " + event.commandCode);
		switch (event.commandCode) {
		  case  0:
				
		}
	}

	@Override
	public final void connected(TelnetConnectedEvent event) {
		if (ConfigManager.hasFlags(65536))
			MessageLog.log(60413, "Telnet Connected: (" + event.statusCode + ") " + event.description);
		synchronized (buffer) {
			// Only status 0 counts as connected; the notify wakes the constructor's wait in either
			// case.
			received = event.statusCode == 0;
			buffer.notify();
		}
	}

	@Override
	public final void connectionStatus(TelnetConnectionStatusEvent event) {
		if (ConfigManager.hasFlags(65536))
			MessageLog.log(60414, "Telnet Connection Status: " + event.connectionEvent + " (" + event.statusCode + ") " + event.description);
	}

	@Override
	public final void dataIn(TelnetDataInEvent event) {
		if (captureWriter != null) {
			String data = new String(event.text);
			MessageLog.log(60415, "<- " + data);
			// The end marker is searched for in each chunk separately; a write error also ends the
			// capture.
			boolean done = data.indexOf(captureEndMarker) >= 0;
			try {
	      captureWriter.write(data);
			}	catch (IOException e) {
				MessageLog.log(60630, "ERROR IN WRITING TO CAPTURE FILE: " + e);
				done = true;
			}
			if (done) {
	      synchronized (buffer) {
	      	received = true;
	      	buffer.notify();
	      }
			}
			return;
		}
		
		synchronized (buffer) {
			if (ConfigManager.hasFlags(65536))
				MessageLog.log(60415, "<- " + new String(event.text));
			// Halves (or discards more if the chunk needs it) when the chunk would reach capacity.
			// With bufferLength 3900 and 200 incoming, indices 2000..3899 move to the start
			// (1900 bytes), then appending gives 2100.
			if (bufferLength + event.text.length >= buffer.length) {
				if (ConfigManager.hasFlags(65536))
					MessageLog.log(60416, "Discarding Half Input Buffer");
				
				int i = Math.max(buffer.length/2, bufferLength + event.text.length - buffer.length);
				int j = 0;
				while ((i < bufferLength) && (j < buffer.length/2)) {
					buffer[j++] = buffer[i++];
				}
				bufferLength = j;
			}
			
			// A chunk at least as long as the buffer empties it above and keeps only its last 4000
			// bytes; for 5000 incoming bytes, copying starts at index 1000.
			for (int i = Math.max(0, event.text.length - buffer.length); i < event.text.length; i++)
		  	buffer[bufferLength++] = event.text[i];
			// received stays true until the next send, so later waitForMatch rounds keep scanning
			// instead of timing out.
			received = true;
		  buffer.notify();
		}
	}

	@Override
	public final void disconnected(TelnetDisconnectedEvent event) {
		if (ConfigManager.hasFlags(65536))
			MessageLog.log(60417, "Telnet Connection Closed: (" + event.statusCode + ") " + event.description);
	}

	@Override
	public final void doDo(TelnetDoDoEvent event) {
		if (ConfigManager.hasFlags(65536))
			MessageLog.log(60418, "Telnet DO: " + event.optionCode);
		switch (event.optionCode) {
		  case 0:
		  	break;
		  case 1:
		  	break;
			case 3:
		}
		try {
			// Every option the device asks for is refused, whatever its code.
			telnet.setWontOption(event.optionCode);
		}	catch (IPWorksException e) {
			MessageLog.log(60626, "Cant Send Wont: " + event.optionCode);
		}
	}

	@Override
	public final void dont(TelnetDontEvent event) {
		if (ConfigManager.hasFlags(65536))
			MessageLog.log(60419, "Telnet DONT: " + event.optionCode);
		switch (event.optionCode) {
			case 3:
		}
	}

	@Override
	public final void error(TelnetErrorEvent event) {
		// Errors are logged whatever the debug flags.
		MessageLog.log(60520, "Telnet Error: (" + event.errorCode + ") " + event.description);
	}
	@Override
	public final void readyToSend(TelnetReadyToSendEvent event) {
		if (ConfigManager.hasFlags(65536))
			MessageLog.log(60421, "Telnet Ready to Send");
	}

	@Override
	public final void SSLServerAuthentication(TelnetSSLServerAuthenticationEvent event) {
		
	}

	@Override
	public final void SSLStatus(TelnetSSLStatusEvent event) {
		
	}

	@Override
	public final void subOption(TelnetSubOptionEvent event) {
		if (ConfigManager.hasFlags(65536))
			MessageLog.log(60422, "Telnet Suboption");
	}

	@Override
	public final void will(TelnetWillEvent event) {
		if (ConfigManager.hasFlags(65536))
			MessageLog.log(60423, "Telnet WILL: " + event.optionCode);
		switch (event.optionCode) {
			case 3: // suppress go ahead.
			  break;
		}
		try {
			// Every WILL is answered with setWontOption for the same code.
			telnet.setWontOption(event.optionCode);
		}	catch (IPWorksException e) {
			MessageLog.log(60625, "Cant Send Wont: " + event.optionCode);
		}
	}

	@Override
	public final void wont(TelnetWontEvent event) {
		if (ConfigManager.hasFlags(65536))
			MessageLog.log(60424, "Telnet WONT: " + event.optionCode);
		switch (event.optionCode) {
		  case 3:
		}
	}

}
