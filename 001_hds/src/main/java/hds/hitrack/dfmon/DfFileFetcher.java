package hds.hitrack.dfmon;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;

//!-----------------------------------------------------------------------------
//! <summary>
//!   This class runs the process for fetching a single device
//!</summary>
//!-----------------------------------------------------------------------------
final class DfFileFetcher {
	static private    final int       DEFAULT_PORT = 51000;
	static private    String          simpleTraceKey = "SIMPLETRACE";
	static private    final String    detailNncPrefix = "DETAILNNC";
	static private    final String    normalNncPrefix = "NORMALNNC";
	// Data structure for generating the Web UI
	private           boolean         running;        // Running of thread
	private           String          lastFetchLog;   // Last fetched log entry
	private           DumpFetchRequest statusSink;    // Place to post status
	private           DeviceRecord    device;         // Device we're fetching from
	private           Hashtable       entries;        // Entries in device
	private           StringBuilder response;     // Output being built

	//!-----------------------------------------------------------------------------
	//! <summary>
	//!   Null Constructor to hide it
	//!</summary>
	//!-----------------------------------------------------------------------------
	private DfFileFetcher() {
	}

	//!-----------------------------------------------------------------------------
	//! <summary>
	//!   Constructor - remember our device, set up our Entries table
	//!</summary>
	//!-----------------------------------------------------------------------------
	DfFileFetcher(DeviceRecord device) {
		this.device  = device;
		this.entries = new Hashtable();
		// The simple trace is the one entry every device gets; its bitmask 0 ties it to no port.
		this.entries.put(simpleTraceKey, new NasTraceEntry(PollLevel.MODE_FAST,   simpleTraceKey, 0));
		this.response = new StringBuilder(1024);
	}

	//!-----------------------------------------------------------------------------
	//! <summary>
	//!   Build a name for a dfst file
	//!</summary>
	//! <param name="ent">  entry with controller name and service count </param>
	//!-----------------------------------------------------------------------------
	private String dfst800Name(NasTraceEntry ent) {
		String suffix = ".dfst";
		String cntlr  = "";

		// Got controller reference of some sort?
		if (statusSink != null) {
			// An empty controller reference adds nothing to the name.
			cntlr = statusSink.getField(-1);
			// Had a value?
			if (cntlr.length() > 0) {
				cntlr = "_" + cntlr;
			}
			// If the source is not local, add an "A"
			if (!"local".equalsIgnoreCase(statusSink.getField(4))) {
				// Non-local sources get ".dfstA" instead of ".dfst".
				suffix += "A";
			}
		}

		// If this is a call with an unnamed entry type, return the file name without the entry type
		if (ent.unusedCount < 0) {
			return "df800" + cntlr + suffix;
		}

		// Build the file name
		return "df800_" + cntlr + ent.unusedCount + ent.statusCode + suffix;
	}


	//!-----------------------------------------------------------------------------
	//! <summary>
	//!   Build a name for a dfst file
	//!</summary>
	//!-----------------------------------------------------------------------------
	private String dfst700Name() {
		String suffix = ".dfst";
		String cntlr  = "";

		// Got controller reference of some sort?
		if (statusSink != null) {
			cntlr = statusSink.getField(-1);
			// Had a value?
			if (cntlr.length() > 0) {
				cntlr = "_" + cntlr;
			}
		}

		// This is just the name for this controller
		return "df700" + cntlr + suffix;
	}


	//!-----------------------------------------------------------------------------
	//! <summary>
	//!   Build a name for a dfst file
	//!</summary>
	//! <param name="ent">  entry with controller name and service count </param>
	//!-----------------------------------------------------------------------------
	private String dfst850Name(NasTraceEntry ent) {
		String suffix = ".dfst";
		String cntlr  = "";

		// Got controller reference of some sort?
		if (statusSink != null) {
			cntlr = statusSink.getField(-1);
			// Had a value?
			if (cntlr.length() > 0) {
				cntlr = cntlr + "_";
			}
			// If the source is not local, add an "A"
			if (!"local".equalsIgnoreCase(statusSink.getField(4))) {
				suffix += "A";
			}
		}

		// If this is a call with an unnamed entry type, return the file name without the entry type
		if (ent.unusedCount < 0) {
			return "df850" + cntlr + suffix;
		}

		// Build the file name
		return "df850_" + cntlr + ent.unusedCount + ent.statusCode + suffix;
	}


	//!-----------------------------------------------------------------------------
	//! <summary>
	//!   Extract data from the response, or diagnose parsing problem
	//!</summary>
	//! <param name="key">     beginning of target field </param>
	//! <return>value of field, or null on failure</return>
	//!-----------------------------------------------------------------------------
	private String extractField(String key) {
		// Only the first occurrence of key is used. The value runs to the first CR or LF after it,
		// or to the end of the reply, and is trimmed. Example: "STATUS: OK\r\n" with key "STATUS:"
		// gives "OK".
		int    startAt;
		int    endAt;
		int    lfAt;

		// Find the key
		if ((startAt = response.indexOf(key)) < 0) {
			// This means we didn't get the fields we expected
			Logger.log(51101, "Can't find start: " + key);
			return null;
		}

		// Skip past the key
		startAt += key.length();

		// Find a "\r", if we can, or to the end of the buffer
		if ((endAt = response.indexOf("\r", startAt)) < 0) {
			endAt = response.length();
		}
		// A "\n" that comes first ends the value sooner
		if ((lfAt = response.indexOf("\n", startAt)) >= 0 && lfAt < endAt) {
			endAt = lfAt;
		}

		// This should be a legal offset
		if (endAt < 0) {
			// This means we didn't get the fields we expected
			Logger.log(51102, "Can't find end: " + key);
			return null;
		}

		// Trim and return the string value
		return response.substring(startAt, endAt).trim();
	}


	//!-----------------------------------------------------------------------------
	//! <summary>
	//!   Build the HTML form for transferring log files
	//!</summary>
	//! <return>Created Form</return>
	//!-----------------------------------------------------------------------------
	final String buildTransferForm() {
		NasTraceEntry sTrace;
		StringBuilder tmpBld   = new StringBuilder(1000);

		// Build the top line
		if ((device.getModelCode() & 0xff0) == 208) {
  			// The model group (model code & 0xff0) picks the form action. Groups 208 and 192 have
  			// their own display pages; all others use the device detail page.
  			tmpBld.append("<form method=post action=\"CGI-DF850DISPLAY\">\n");
  		} else if ((device.getModelCode() & 0xff0) == 192) {
  			tmpBld.append("<form method=post action=\"CGI-DF800DISPLAY\">\n");
  		} else {
  			tmpBld.append("<form method=post action=\"CGI-DEVDETAIL\">\n");
  		}
		tmpBld.append("<input type=\"hidden\" name=\"ref\" value=\"" + device.getReference() + "\">\n");
		tmpBld.append("<p><table border><caption><strong>Transfer Log Files</strong></caption>");
		tmpBld.append("<tr> <th colSpan=4> Log / Trace files available from this Device </th><tr>\n");

		// The entries might be being written to, lock out changes
		synchronized (entries) {
			// Is this file available?
			if ((sTrace = (NasTraceEntry)entries.get(simpleTraceKey)) != null) {
				// Build the top row
				tmpBld.append("<tr>");
				tmpBld.append(sTrace.toHtmlCell(3));
				tmpBld.append("</tr>\n");
			}

			// Does this model also list NAS logs?
			if ((device.getModelCode() & 0xff0) == 176) {
				// If we expect NAS rolling logs, add them
				tmpBld.append("<tr> <th colSpan=2> Normal NAS Log </th> <th colSpan=2>Detail NAS Log </th></tr>\n");
				// Entries 0 and 1 belong to Ctl_0 and entries 2 and 3 to Ctl_1. A row is written
				// for each even index, and for an odd index only when its normal log exists, so a
				// missing controller shows one "Not Available" row.
				for (int i = 0; i < 4; i++) {
					NasTraceEntry[] efPair = new NasTraceEntry[2];

					// Construct the two keys for these patterns
					efPair[0] = (NasTraceEntry) entries.get(normalNncPrefix + i);
					efPair[1] = (NasTraceEntry) entries.get(detailNncPrefix + i);

					// Do we have a normal log, or is this an even row?
					if ((efPair[0] != null) || ((i & 1) == 0)) {
						// We have a row pairing, write a new row
						tmpBld.append("<tr>");

						if (efPair[0] != null && efPair[1] != null) {
							// Build the table cell for this file, both with a checkbox
							for (int efNdx = 0; efNdx < 2; efNdx++) {
								tmpBld.append(efPair[efNdx].toHtmlCell(1));
							}

						} else {
							// Report that the logs of this row can't be reached
							int ctrChar = ((i & 2) == 0 ? '0' : '1');
							tmpBld.append("<td><br></td><td colSpan=3>");
							tmpBld.append("NNC " + i + " Not Available - Ctl_" + (char)ctrChar + " Not Accessible</td>");
						}

						// Terminate the row
						tmpBld.append("</tr></p>\n");
					}
				}
			}
			tmpBld.append("</table></p>\n");
		}

		// Build the tail end
		tmpBld.append("<p>Mark the files to be transferred by placing a mark in the box to the left of the filename. Then click the 'Transfer' button.\n<br>Multiple logs may be fetched concurrently, as long as the selections are from different rows in the table.</p>\n");
		tmpBld.append("<p><input type=\"submit\" name=\"cmd\" value=\"Transfer\"></p>\n");
		tmpBld.append("</form>\n");
		return tmpBld.toString();
	}


	//!-----------------------------------------------------------------------------
	//! <summary>
	//!   Download the file of an entry into a dump file
	//!</summary>
	//! <param name="ent">entry to download</param>
	//!-----------------------------------------------------------------------------
	private void downloadFile(NasTraceEntry ent) {
		String        urlName;
		long          recvCount = 0L;
		DumpWriter    dst = null;
		InputStream   alias = null;

		// We're going to try to download this to a local file
		try {
			// If this is the simple trace, we know the name, otherwise, we need to build one
			switch (ent.mode) {
			case PollLevel.MODE_FAST:
				// AMS 850 the name
				if ((device.getModelCode() & 0xff0) == 208) {
					urlName = dfst850Name(ent);

				// AMS 800 the name
				} else if ((device.getModelCode() & 0xff0) == 192) {
					urlName = dfst800Name(ent);

				// AMS700 to dfst file
				} else {
					urlName = dfst700Name();
				}
				break;

			// Build the normal name
			case PollLevel.MODE_NORMAL:
				urlName  = "df700.dfn" + ent.entryName.toLowerCase();
				break;

			// Build the detail name
			case PollLevel.MODE_SLOW:
				urlName  = "df700.dfd" + ent.entryName.toLowerCase();
				break;

			// Make something up to signal an error
			default:
				urlName = "unknown_dfst";
				break;
			}

			// The first part of the log gets a new timestamp
			if (ent.unusedCount <= 0) {
				ent.unusedTimestamp = (new Date()).getTime();
			}

			// Get a dump context
			dst = new DumpWriter(device,
					StringUtil.format("<siteId>_<serial>_%s_%s",
							urlName,
							StringUtil.formatDate(new Date(ent.unusedTimestamp), StringUtil.DATE_FORMAT_FILE)),
					'D');

			// Set the dump type stage
			dst.setStage(22, "Simple Trace");
			dst.begin();

			// Reset the progress value
			if (statusSink != null) {
				statusSink.setField(11, "Downloading - 0 MB");
			}

			// Use the pending note field
			if (ent.pendingNote.startsWith("http")) {
				urlName = ent.pendingNote;
			} else {
				urlName = ent.spareNote + ent.pendingNote;
			}

			// Set up for fetching the data from the server on the controller
			URL urlConx = new URL(urlName);
			URLConnection conn = urlConx.openConnection();
			conn.connect();
			alias = new BufferedInputStream(conn.getInputStream());
			byte[] buf = new byte[4096];
			int batLen;
			while ((batLen = alias.read(buf)) > 0) {
				// Count this for the trace logs
				recvCount += batLen;

				// Update the progress column
				if (statusSink != null) {
					// Megabytes are decimal and truncated, so 2,500,000 bytes shows as 2 MB.
					statusSink.setField(11, "Downloading - " + (recvCount / 1000000) + " MB");
				}

				// Write this part to the file
				dst.write(buf, 0, batLen);
			}

			alias.close();
			Logger.log(51113, "Created DFST File Size: " + recvCount);

			// Report the completed download
			if (statusSink != null) {
				statusSink.setField(11, "Download Complete - " + (recvCount / 1000000) + " MB");
			}

			// The final part of the log calls begin() once more
			if (ent.statusCode == 'E') {
				dst.begin();
			}

			// Mark this entry as done
			ent.lastChecked = new Date();
			ent.state       = FetchState.DONE;

			// If this was a rolling log, bump the service count
			if (ent.unusedCount >= 0) {
				ent.unusedCount++;
			}

		//!-------------------------------------------------------------------------
		//! end of try for entire file data transfer
		//!-------------------------------------------------------------------------
		} catch (IOException ioe) {
			Logger.log(51604, "FAILED TO CREATE :" + ent.mode +  " - " + ioe);

			// Mark this entry as failed
			ent.lastChecked = new Date();
			ent.state       = FetchState.FAILED;
			ent.errorText   = "Fetch Failed";
		}

		// We're done with this file
		try {
			if (alias != null) alias.close();
		} catch (IOException ioExc2) {
		}
		dst.setStage(0, "Simple Trace");
		dst.writeHeader(device.getDeviceIndex(), device.periodicType, 0);
		dst.close();
	}


	//!-----------------------------------------------------------------------------
	//! <summary>
	//!   Pick a controller port and send the start request for an entry
	//!</summary>
	//! <param name="ent">entry to start</param>
	//!-----------------------------------------------------------------------------
	private void startTransfer(NasTraceEntry ent) {
		StringBuilder  urlValue = new StringBuilder(100);
		char           portWho;
		NetworkAddress destAddr = null;

		// The leader of this URL will always be the same
		urlValue.append("http://");

		// If we have an EMT value us it, otherwise pick the port
		char[] ctlPorts = device.getPortStatus();
		portWho = '*';
		// startLevel 'A' or 'B' takes that side's port status character. Any other value leaves
		// '*', which falls to automatic selection below.
		switch (ent.startLevel) {
		case 'A':
			portWho = ctlPorts[0];
			break;

		case 'B':
			portWho = ctlPorts[1];
			break;

		default:
			break;
		}

		// Pick a port based on the EMT identification instead
		switch (portWho) {
		// A blank port status leaves no address, so the entry fails with "Controller Not Found".
		case ' ':
			break;

		case 'A':
			destAddr = device.getPort(1);
			break;

		case 'B':
			destAddr = device.getPort(2);
			break;

		default:
			// Remember port A we see if anything is working
			destAddr = device.getPort(1);

			// If we're skipping this test, pick port A
			String skipIt = ConfigManager.getStringOrDefault("TuneDFControl", "").toLowerCase();
			// A TuneDFControl value containing "stnoport" in any case skips the liveness test and
			// keeps port A as found, even when it is null.
			if (skipIt.indexOf("stnoport") >= 0) {
				break;
			}

			// If port A is not working, try port B
			if ((destAddr == null) || ((destAddr.getFlags() & 0x20) == 0)) {
				// If this was not blank, say we failed it
				if (destAddr != null) {
					Logger.log(51103, "Port A rejected : 0x" + StringUtil.toHex(destAddr.getFlags(), 8));
				}
				// Entry type bit 0x20 is the test for a usable port. Port B is tried only when
				// port A is absent or fails that test, and if both fail no port is used.
				destAddr = device.getPort(2);

				// If this is also a no-live port, give up on finding one
				if ((destAddr == null) || ((destAddr.getFlags() & 0x20) == 0)) {
					// If this was not blank, say we failed it.
					if (destAddr != null) {
						Logger.log(51103, "Port B rejected : 0x" + StringUtil.toHex(destAddr.getFlags(), 8));
					}
					destAddr = null;
				}
			}
			break;
		}

		// Failed to find a port ?
		if (destAddr == null) {
			ent.state     = FetchState.FAILED;
			ent.errorText = "Controller Not Found";
			Logger.log(51606, "Port '" + portWho + "' (" + ent.startLevel + ") Not Available");
			return;
		}

		// Build a URL and send it to the port
		urlValue.append(new IpAddressPort(destAddr.getHost(), 80).host);
		urlValue.append('/');
		ent.spareNote = urlValue.toString();
		// -1 marks a one-shot fetch started with startCommand. 0 marks a rolling log started with
		// strc_start_ex and downloaded part by part. Fast traces of model group 208 are always
		// rolling.
		ent.unusedCount = -1;
		if (((device.getModelCode() & 0xff0) == 208) &&
		    (ent.mode == PollLevel.MODE_FAST)) {
			ent.unusedCount = 0;
		}
		
		// We need to identify early 800 codes that have logs of the wrong kind
		if (((device.getModelCode() & 0xff0) == 192) &&
		    (ent.mode == PollLevel.MODE_FAST)) {
			String roc = "";

			// Bytes 8 to 15 of the firmware link are read as text in the platform default charset.
			// A missing or short link, or a non-hex code, throws and is caught below, which leaves
			// the entry one-shot.
			try {
				// Fish out this piece of the value
				byte[] viewer = device.getFirmwareLink().getBytes();
				// Example: code "891" parses to 2193, which is above 2192, so the log is rolling.
				// "890" parses to 2192 and is rolling only when character 5 is 'D' or later.
				roc = new String(viewer, 8, 8);

				// Characters 1 to 3 hold a hex code
				int bCode = Integer.parseInt(roc.substring(1, 4), 16);

				// If this is the bad base, look at special case
				if (bCode == 2192) {
					// It needs to be at least 'D'
					if (roc.charAt(5) >= 'D') ent.unusedCount = 0;

				// Simplest case
				} else if (bCode > 2192) {
					ent.unusedCount = 0;
				}

			// Things failed
			} catch (Exception exc) {
				Logger.log(51607, "Failed to detect firmware[" + roc + "]: " + exc);
			}
		}
		
		if (ent.unusedCount < 0) {
			urlValue.append(ent.startCommand);
		} else {
			// Mark the stage as started
			ent.statusCode = 'S';

			// Now  start it up
			urlValue.append("strc_start_ex");
		}

		// Get the next step request
		if (fetchStatus(urlValue.toString()) != FetchResult.OK) {
			ent.state     = FetchState.FAILED;
			ent.errorText = extractField("MESSAGE:");
			ent.lastChecked = new Date();

		// Now we do the PENDING process from here on in
		} else {
			ent.state      = FetchState.RUNNING;
			ent.stateSince = new Date();
			ent.pendingNote = extractField("URL:");
		}
	}

	//!-----------------------------------------------------------------------------
	//! <summary>
	//!   Poll the status of a running entry and download any part that is ready
	//!</summary>
	//! <param name="ent">entry being fetched</param>
	//!-----------------------------------------------------------------------------
	private void processStatus(NasTraceEntry ent) {
		int    nextStep;
		String urlLine;
		int    chopFrom;

		// Fetch the status value
		nextStep = fetchStatus(ent.spareNote + ent.pendingNote);

		// This depends on the status of the process
		switch (nextStep) {
		case FetchResult.OK:
			ent.pendingNote = extractField("URL:");
			break;

		case FetchResult.CONTINUE:
			urlLine = extractField("URL:");

			// Is there a "->" in the string?
			chopFrom = urlLine.indexOf("->");

			// If it does not exist, the entire string is transfer request
			if (chopFrom < 0) {
				ent.pendingNote = urlLine;

			// Chop down the string for this transfer, and setup for the next one
			} else {
				ent.pendingNote = urlLine.substring(0, chopFrom);
			}

			// Fetch the dump file
			ent.lastChecked = new Date();
			// pendingNote must hold the part to fetch before this call, since downloadFile builds
			// its URL from it. The next poll target is written only afterwards.
			downloadFile(ent);

			// We have another URL destination, overwrite any URL to continue from
			if (chopFrom < 0) {
				ent.pendingNote = "strc_continue";
			} else {
				ent.pendingNote = urlLine.substring(chopFrom + 2);
			}

			// Mark the stage as downloaded
			ent.statusCode = 'C';
			// This overrides whatever state downloadFile left, so the entry keeps being polled
			// after each part.
			ent.state      = FetchState.RUNNING;
			break;

		// We have reached end of file, get file contents and exit
		case FetchResult.END:
			ent.pendingNote = extractField("URL:");
			ent.lastChecked = new Date();

			// Mark the stage as downloaded
			ent.statusCode   = 'E';
			downloadFile(ent);
			break;

		// We have some sort of error
		default:
			ent.state     = FetchState.FAILED;
			ent.errorText = extractField("MESSAGE:");
			ent.lastChecked = new Date();
			break;
		}
	}


	//!-----------------------------------------------------------------------------
	//! <summary>
	//!   Fetch a URL into the response buffer and map its status field
	//!</summary>
	//! <return>Value of status field</return>
	//!-----------------------------------------------------------------------------
	private int fetchStatus(String urlName) {
		String reason       = null;
		InputStream results = null;
		URL    urlConx       = null;

		// We're going to try to read the whole response
		try {
			// response is shared by all calls and is cleared only after the stream opens. If
			// opening fails, the error reply below replaces it.
			urlConx = new URL(urlName);
			results  = new BufferedInputStream(urlConx.openStream());

			// Build our response buffer
			response.setLength(0);

			// Read in the entire document
			byte[] batBuffer = new byte[256];
			int    batLen; 
			while ((batLen = results.read(batBuffer)) > 0) {
				response.append(new String(batBuffer, 0, batLen));
			}
		} catch (MalformedURLException urlExc) {
				reason = "Malformed URL: (" + urlConx + ")" + urlExc.getMessage();

		} catch (IOException  ioExc) {
			reason = "URL Fetch (" + urlConx + ") failed: " + ioExc;
		}

		// We're done with this, in either case
		try {
			if (results != null) results.close();
		} catch (IOException ioExc2) {
		}

		// If this was in error
		if (reason != null) {
			Logger.log(51608, reason);
			// A failed fetch leaves a made-up STATUS/MESSAGE reply in response. Callers'
			// extractField("MESSAGE:") therefore still finds a message.
			response.setLength(0);
			response.append("STATUS: NG\n");
			response.append("MESSAGE: Failed to Fetch URL\n");
			return FetchResult.ERROR;
		}

		// Fetch the values to our strings
		String xmlString = response.toString();

		// Make it readable
		if (response.length() < 100) {
			// Only replies under 100 characters are flattened for the log, with CR shown as '<'
			// and LF as '>'.
			xmlString = xmlString.replace('\r', '<');
			xmlString = xmlString.replace('\n', '>');
		}

		// Log a message unless it repeats the last one
		xmlString = "Fetched: (" + urlName + ") " + xmlString;
		// A fetch log identical to the previous one is not repeated, which keeps unchanged status
		// polls out of the log.
		if (!xmlString.equals(lastFetchLog)) {
			Logger.log(51109, xmlString);
			lastFetchLog = xmlString;
		}

		// This depends on the status of the process
		String fetchStatus = extractField("STATUS:");
		if (ConfigManager.hasFlags(8)) {
			Logger.log(51410, "Result  Status: " + extractField("STATUS:")  +
					", URL: "     + extractField("URL:") +
					", MESSAGE: " + extractField("MESSAGE:"));
		}

		// Map the string to an int
		if (fetchStatus == null) return FetchResult.ERROR;
		// Status words match without case. A missing STATUS field or any other word counts as
		// ERROR.
		if (fetchStatus.equalsIgnoreCase("OK"))       return FetchResult.OK;
		if (fetchStatus.equalsIgnoreCase("CONTINUE")) return FetchResult.CONTINUE;
		if (fetchStatus.equalsIgnoreCase("END"))      return FetchResult.END;
		return FetchResult.ERROR;
	}


	//!-----------------------------------------------------------------------------
	//! <summary>
	//!   Runs the entire fetch cycle, only stopping when no entry has work left
	//!</summary>
	//!-----------------------------------------------------------------------------
	private void runFetchLoop() {
		try {
			statusSink = CentralDumpFetch.instance.findDumpRequest(device);
			boolean gotError = false;
			running = true;
			while (running) {
				boolean anyTodo = false;
				// The lock is held for the whole pass, including network fetches.
				// buildTransferForm, refreshEntries and startFetch wait until the pass ends.
				synchronized (entries) {
					Set keySet = entries.keySet();
					for (String key : (String[])keySet.toArray(new String[0])) {
						NasTraceEntry ent = (NasTraceEntry) entries.get(key);
						// DONE entries are skipped and do not keep the loop alive. A FAILED entry
						// reports the error on every pass but does not keep the loop alive either.
						switch (ent.state) {
						// New entries need to have a fetch file
						case FetchState.UNSET:
							anyTodo = true;
							startTransfer(ent);
							break;

						// Some pending entries need work, check status and continue
						case FetchState.RUNNING:
							anyTodo = true;
							if (statusSink != null) {
								statusSink.setStatus(2);
							}
							processStatus(ent);
							break;

						case FetchState.FAILED:
							// Set the next value
							if (statusSink != null) {
								statusSink.setStatusWithMessage(5, "DumpFailed", "Fetch failed");
							}
							gotError = true;
							break;
						}

						// Either way, update the status line
						if (statusSink != null) {
							// Field 11 ends up showing the state of the last entry visited in the
							// pass.
							statusSink.setField(11,
									StringUtil.formatDate(new Date(), StringUtil.DATE_FORMAT_LOG) + " " + ent.state);
						}
					}
				}

				// If there's anything pending or working, keep polling.
				running = anyTodo;

				// Pause before polling again
				if (running) {
					StringUtil.sleep(5000);
				}
			}

			// We're done with this
			if ((statusSink != null) && !gotError) {
				// Set the next value
				statusSink.setField(11,
						StringUtil.formatDate(new Date(), StringUtil.DATE_FORMAT_LOG) + " Device Fetch Complete");
				// Completion is reported only when no pass met a FAILED entry.
				statusSink.setStatus(7);
			}
			statusSink = null;

		//!-------------------------------------------------------------------------
		//! If things are stopping...
		//!-------------------------------------------------------------------------
		} catch (AbortException abt) {
			Logger.log(51511, "DFfileFetch Thread Termination Exception");

		//!-------------------------------------------------------------------------
		//! Unexpected, crash log and exit
		//!-------------------------------------------------------------------------
		} catch (RuntimeException rex) {
			Logger.log(51605, rex, "DFfileFetch Thread Exception !" + rex);
		} finally {
			running = false;
		}
	}


	//!-----------------------------------------------------------------------------
	//! <summary>
	//!   Bring the entries table in line with the ports the device has
	//!</summary>
	//!-----------------------------------------------------------------------------
	final void refreshEntries() {
		int            totalServ = 0;
		DeviceLink     link;
		boolean        normalTraces = false;
		int            ctlNum;
		char[]         ctlPorts;

		// See how many controllers the link reports
		if ((device.getModelCode() & 0xff0) == 176) {
			if ((link = device.getFirmwareLink()) != null) {
				byte[] bites = link.getBytes();

				// For model group 176, byte 3 of the firmware link is read as the controller
				// count. Only a count of exactly 1 enables the extra normal traces.
				ctlNum = (int)(bites[3]);
				if (ctlNum == 1) normalTraces = true;
			}
		}

		// See how many ports are external based on EMT
		if ((ctlPorts = device.getPortStatus())[0] != ' ') {
			// Bits 1 and 2 belong to the first port and bits 4 and 8 to the second. The extra bit
			// is set only when the link reports exactly one controller.
			totalServ |= 1;

			// Add the next port for normal traces
			if (normalTraces) totalServ |= 2;
		}

		// For the second MP
		if (ctlPorts[1] != ' ') {
			totalServ |= 4;

			// Add the next port for normal traces
			if (normalTraces) totalServ |= 8;
		}

		// Only one simple trace entry is kept
		int       cleanCount = 1;
		int       availNormal = totalServ;
		int       availDetail = totalServ;
		Set       keySet;

		// Correct any incorrect services
		synchronized(entries) {
			// Reduce the total service we've discovered by what we've found
			keySet = entries.keySet();

			// Remove any definitions which we don't use
			for (String key : (String[])keySet.toArray(new String[0])) {
				NasTraceEntry entry = (NasTraceEntry) entries.get(key);

				// Depends on the type of entry
				switch (entry.mode) {
				// Remove all but the first service
				case PollLevel.MODE_FAST:
					// Only the first fast entry met is kept. Hashtable order is unspecified, so
					// which one survives is not fixed.
					if (cleanCount <= 0) {
						entries.remove(entry.entryName);
					} else {
						cleanCount--;
					}
					break;

				// Remove normals if they have no service
				case PollLevel.MODE_NORMAL:
					if ((entry.bitmask & availNormal) == 0) {
						entries.remove(entry.entryName);
					} else {
						// Clearing the bit marks this service as present. A second entry with the
						// same bit is then removed, and the add loop below skips it.
						availNormal &= ~entry.bitmask;
					}
					break;

				// Remove details if they have no service
				case PollLevel.MODE_SLOW:
					if ((entry.bitmask & availDetail) == 0) {
						entries.remove(entry.entryName);
					} else {
						availDetail &= ~entry.bitmask;
					}
					break;

				// There should be no other definitions
				default:
					break;
				}
			}

			// Put back the simple trace entry if it was missing
			if (cleanCount > 0) {
				entries.put(simpleTraceKey, new NasTraceEntry(PollLevel.MODE_FAST, simpleTraceKey, 0));
			}

			// Add back any missing
			int oneBit = 1;
			int ndx    = 0;
			String nKey;
			// Bit n of each mask stands for NNC index n, so NORMALNNCn and DETAILNNCn are added
			// together. With both ports set and one controller the mask is 15, which adds NNC0 to
			// NNC3. Otherwise it is at most 5, which adds NNC0 and NNC2. The loop ends once both
			// masks are empty, after at most four passes.
			while ((availNormal != 0) || (availDetail != 0)) {
				// Add the normal key if it's not there
				nKey = normalNncPrefix + ndx;
				if ((oneBit & availNormal) != 0) {
					entries.put(nKey, new NasTraceEntry(PollLevel.MODE_NORMAL, nKey, oneBit));
					availNormal &= ~oneBit;
				}

				// Add the detail logs if they were detected
				nKey = detailNncPrefix + ndx;
				if ((oneBit & availDetail) != 0) {
					entries.put(nKey, new NasTraceEntry(PollLevel.MODE_SLOW, nKey, oneBit));
					availDetail &= ~oneBit;
				}

				// Get ready to add the next one
				oneBit <<= 1;
				ndx++;
			}
		}
	}


	//!-----------------------------------------------------------------------------
	//! <summary>
	//!   Start fetching the named entry
	//!</summary>
	//! <param name="entName">entry which we want to fetch</param>
	//!-----------------------------------------------------------------------------
	final void startFetch(String entName) {
		NasTraceEntry ent;

		// See if we have this name
		Logger.log(51106, "Starting Fetch of " + entName);

		// Strip off the start_ if its there
		if (entName.toLowerCase().startsWith("start_")) {
			// The prefix is matched without case, but the rest must match the key exactly.
			// Example: "Start_NORMALNNC0" becomes "NORMALNNC0".
			entName = entName.substring(6);
		}

		synchronized (entries) {
			ent = (NasTraceEntry)entries.get(entName);
		}
		if (ent != null) {
			// If we could start this, and nobody else is running, start up the fetching
			if (ent.start()) {
				// Make sure we're not currently running an enumeration
				if (!running) {
					// runFetchLoop runs on this thread until no entry is left UNSET or RUNNING. A
					// call made while it runs starts no second loop.
					runFetchLoop();
				}
			}

		// invalid entry name
		} else {
			Logger.log(51512, "Invalid Start Reference: " + entName);
		}
	}
}
