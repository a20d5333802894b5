/*
 * Drives an SVP device's HTTPS CGI interface through an IPWorks Http client: it reads versions,
 * downloads dumps, and uploads and applies firmware. Every request goes through postRequest.
 * Callers stage a timeout, content type and optional attached file in fields, and postRequest uses
 * them once and then restores the defaults. postRequest sets two pieces of shared state:
 * lastResult, holding the outcome code, and responseParams, holding the parsed reply. initClient
 * builds the client lazily and must succeed before any post. upgrade chains the steps: version
 * query, upload, precheck, update, status polling, version re-read and remote cleanup.
 */
package hds.hitrack.dfmon;

import ipworks.Http;
import ipworks.IPWorksException;
import ipworks.MIMEPart;
import ipworks.Mime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.TooManyListenersException;

final class SvpUpdater
{
	/**
	 * Outcome of the latest postRequest: 0 on success, a negative ERROR_* value for local or
	 * transport failures, otherwise the server's returncode. Callers read it straight after each
	 * call.
	 */
	private long lastResult;

	private static final int ERROR_BASE = 90000;
	/**
	 * Local failure codes are negative, while the server return codes that errorMessage names are
	 * non-negative.
	 */
	private static final int ERROR_REQUEST = -1;
	private static final int ERROR_UNKNOWN = -2;
	private static final int ERROR_FILE_MISSING = -3;
	private static final int ERROR_TIMEOUT = -4;
	private static final int ERROR_CONFLICT = -5;

	private static final int DEFAULT_TIMEOUT = 3600;
	private static final String DEFAULT_CONTENT_TYPE = "application/x-www-form-urlencoded";

	private static String cachedVersion;

	// IPWorks API //
	private Http http;
	/**
	 * Collects the HTTP status code and response body of each post for postRequest to read.
	 */
	private HttpEventHandler listener;
	/**
	 * These three staged values are consumed by the next postRequest and then reset to the
	 * defaults.
	 */
	private int requestTimeout;
	private String contentType;
	private String attachedFile;

	// Controls //
	private DkcMonitor settings;
	private Date lastUpdate;

	/**
	 * Stays null until initClient gets credentials, and its presence marks the client as
	 * initialised. It is cleared on each sent request, so its contents reflect only the latest
	 * reply.
	 */
	private Hashtable responseParams;

	/**
	 * No connection is made here; initClient builds the client on first use.
	 */
	SvpUpdater(DkcMonitor settings)
	{
		this.settings = settings;
		requestTimeout = DEFAULT_TIMEOUT;
		contentType = DEFAULT_CONTENT_TYPE;
		attachedFile = null;
	}

	/**
	 * The long is cast to int before matching, and any code not listed yields "Unknown".
	 */
	private static String errorMessage(long err)
	{
		switch ((int)err)
		{
		case 0:
			return "Success";
		case -1:
			return "Request Error";
		case -2:
			return "Unknown Apache API error";
		case 3:
			return "Parameter Error";
		case 4:
			return "Windows API Error";
		case 7:
			return "Memory Error";
		case 8:
			return "Internal Error";
		case 9:
			return "File I/O Error";
		case 10:
			return "Other Error";
		case 16:
			return "Timed Out";
		case 17:
			return "Busy";
		case 18:
			return "No DKC is registered";
		case 19:
			return "Multiple DKCs are registered";
		case 96:
			return "Firmware Update Error";
		case 102:
			return "Other maintenance function running";
		case 104:
			return "Retry in 5 minutes";
		case 105:
			return "Retry in 30 minutes";
		case -4:
			return "Connection Timed Out";
		case -5:
			return "409 Conflict Error";
		}
		return "Unknown";
	}

	private boolean initClient()
	{
		// Idempotent: after the first successful credential lookup, later calls do no further
		// work.
		if (responseParams != null)
		{
			return true;
		}

		Credentials cred = SecurityRegistry.getCredentials(settings.getFieldString(20));
		// With no credentials nothing is created, so the next call tries the lookup again.
		if (cred == null)
		{
			Logger.log(90500, "Apachi AccessID invalid");
			return false;
		}

		responseParams = new Hashtable();

		// IPWorks API Initialisation //
		this.contentType = DEFAULT_CONTENT_TYPE;
		this.requestTimeout = DEFAULT_TIMEOUT;
		this.attachedFile = null;

		this.http = new Http();
		http.setRuntimeLicense(ConfigManager.buildKey(1));
		try
		{
			http.setAuthScheme(0);
			http.setUser(cred.getValue(1));
			http.setPassword(cred.getValue(2));
			http.config("UseDaemonThreads=true");
			http.config("GUIAvailable=false");

			// The handler is the source of the status code and body buffer that postRequest
			// inspects after each post.
			this.listener = new HttpEventHandler(ERROR_BASE, 1);
			http.addHttpEventListener(listener);
			listener.enableResetOnServer();
			return true;
		}
		catch (TooManyListenersException ex)
		{
			Logger.log(499, "Jsons.TooManyListeners");
		}
		catch (IPWorksException ex)
		{
			Logger.log(699, "Failed to Initialise JSON: " + ex);
		}

		return false;
	}

	/**
	 * Builds a one-part multipart form carrying function=deletefile and writes it to
	 * MIMEoriginal.txt. It copies that file minus its first two bytes into MIME.txt and posts
	 * MIME.txt to upload.cgi. It returns lastResult, or -1 if the body could not be built.
	 */
	private long deleteRemoteFile()
	{
		Mime mime = new Mime();
		mime.setRuntimeLicense(ConfigManager.buildKey(1));

		try
		{
			mime.resetData();
			mime.setContentType("multipart/form-data");
			// Must match the boundary given in the content type staged below.
			mime.setBoundary("--------htm");
			MIMEPart part;

			//Part 1 is just the function name
			part = new MIMEPart();
			part.setEncoding(3);
			part.setHeaders("Content-Disposition: form-data; name=\"function\"");
			part.setDecodedString("deletefile");
			mime.getParts().add(part);

			//Encode the message to a file
			mime.setMessage("MIMEoriginal.txt");
			mime.encodeToFile();

			///
			/// This code copies the encoded message to MIME.txt without its first 2 bytes
			///
			File fr = new File("MIMEoriginal.txt");
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream("MIME.txt"));
			FileInputStream in = new FileInputStream(fr);
			try (BufferedInputStream br = new BufferedInputStream(in))
			{
				br.read();  //First byte is always stripped
				br.read();  //Second byte is always stripped
				int c;
				while ((c = br.read()) != -1)
				{
					out.write((c & 0xff));
				}
			}
			// MIME.txt must be closed and complete before postRequest checks that it exists and
			// attaches it.
			out.close();
			fr.delete();

			// POST to Server //
			this.requestTimeout = 1800;
			this.contentType = "multipart/form-data; boundary=--------htm"; // Refer to mime.setBoundary above
			this.attachedFile = "MIME.txt";
			postRequest("fwupdate/upload.cgi", "function=deletefile");
			return this.lastResult;
		}
		catch (IPWorksException ex)
		{
			Logger.log(90601, "FAILED TO CREATE DELETE MIME: " + ex);
			return -1;
		}
		catch (IOException ex)
		{
			Logger.log(90602, "NO FILE TO DELETE: " + ex);
		}
		return -1;
	}

	final void fetchDump(DumpFetchRequest request)
	{
		// Field 21 is the host that postRequest places in every request URL.
		if (settings.getFieldString(21).length() <= 0)
		{
			if (request != null)
			{
				request.setStatusWithMessage(5, "DumpFailed", "SVP IP address not defined");
			}
			Logger.log(90500, "No SVP IP Address defined");
			return;
		}

		if (!initClient())
		{
			if (request != null)
			{
				request.setStatusWithMessage(5, "DumpFailed", "SVP client not initialised");
			}
			return;
		}

		// Set location for returned data //
		String dumpFilename = settings.getFieldString(-201) + File.separator + "DumpFile_" + Thread.currentThread().getName() + ".dmp";

		try
		{
			this.requestTimeout = 7200;
			this.contentType = "application/download";
			// The response body goes to this local file. For getdump.cgi, postRequest returns on
			// status 200 without parsing, leaving lastResult at 0.
			http.setLocalFile(dumpFilename);
			postRequest("dump/getdump.cgi", "function=getrapiddmp");
		}
		catch (IPWorksException ex)
		{
			Logger.log(90400, "Failed to fetch SVP Dump - " + ex);
		}

		if (this.lastResult != 0)
		{
			if (request != null)
			{
				// -1 is ERROR_REQUEST, which postRequest sets on a 401 reply.
				if (this.lastResult == -1)
				{
					request.setStatusWithMessage(5, "DumpFailed", "Error status: " + this.lastResult + ": Logon Failed");
				}
				else
				{
					request.setStatusWithMessage(5, "DumpFailed", "Error status: " + this.lastResult);
				}
			}
			return;
		}

		if (request != null)
		{
			request.setStatus(7);
		}

		String modelType = "";
		// Device code 44 gives "2" and 45 gives "4"; any other code leaves the segment empty, as
		// in "<serial>_.hdcp".
		switch (settings.getDeviceCode())
		{
		case 44:
			modelType = "2";
			break;
		case 45:
			modelType = "4";
			break;
		}

		// With device code 44 and user text "abc", the submitted name becomes
		// "<siteid>_<serial>_2.hdcp_<date>_<time>_SVP_abc.tgz".
		String fn = "<siteid>_<serial>_" + modelType + ".hdcp_<date>_<time>_SVP";
		String userFilename;
		if (request != null && (userFilename = request.getField(-1)).length() > 0)
		{
			fn += "_" + userFilename;
		}

		DumpWriter writer = new DumpWriter(settings, fn + ".tgz", 'D');
		writer.setSourceFile(dumpFilename);
		if (request != null)
		{
			writer.setRequested();
		}
		writer.setDescription(0, "Dump Request");
		writer.submit();
	}

	/** Compares a version string to a firmware version, as strings of hex bytes. Returns -1 if fw < version. 0 if ==. +1 if > */
	private int compareVersions(String firmware, String version)
	{
		// A null argument counts as equal, so callers cannot tell it apart from a match.
		if (firmware == null || version == null)
		{
			Logger.log(90500, StringUtil.format("FirmwareCompare(%s,%s) INVALID", firmware, version));
			return 0;
		}

		// Early exit: compare the hex strings //
		if (firmware.equalsIgnoreCase(version))
		{
			return 0;
		}

		// Parse the string characters to numbers //
		int[] firmwareNumbers = parseVersion(firmware);
		int[] versionNumbers = parseVersion(version);

		// Compare the numbers //
		for (int i = 0; i < 5; i++)
		{
			if (firmwareNumbers[i] < versionNumbers[i])
			{
				return -1;
			}

			if (firmwareNumbers[i] > versionNumbers[i])
			{
				return 1;
			}
		}
		return 0;
	}

	/** Parses a version string of hex byte pairs to an equivalent integer array. Too short strings return a zero-filled array; malformed ones set the first number to '3'. */
	private static int[] parseVersion(String firmware)
	{
		int pos = 0;
		int index = 0;
		// Five slots, zero-filled; only slots that are read get set.
		int[] numbers = new int[5];

		if (firmware.length() < 8)
		{
			Logger.log(90500, "Invalid Firmware Length: " + firmware);
			return numbers;
		}

		// Each step reads 2 hex digits and skips the following separator //
		for (; pos <= firmware.length() - 2 && index < 3; pos++)
		{
			try
			{
				// Radix 16, so "0A" parses to 10.
				numbers[index] = Integer.parseInt(firmware.substring(pos, pos + 2), 16);
			}
			catch (NumberFormatException ex)
			{
				Logger.log(90500, StringUtil.format("Invalid Firmware Numbers [%d,%d]: %s", pos, index, firmware));
				numbers[0] = '3';
				break;
			}
			index++;
			pos += 2;

			if (pos >= firmware.length())
			{
				break;
			}

			if (firmware.charAt(pos) == '-')
			{
				continue;
			}

			if (firmware.charAt(pos) == '/')
			{
				index = 4;
				continue;
			}

			Logger.log(90500, StringUtil.format("Invalid Firmware Format [%d,%d]: %s", pos, index, firmware));
			numbers[0] = '3';
			break;
		}

		return numbers;
	}

	public final Hashtable getSvpVersion()
	{
		// On init failure no request is sent and lastResult is set to ERROR_REQUEST for the
		// caller.
		if (!initClient())
		{
			this.lastResult = ERROR_REQUEST;
			return null;
		}
		postRequest("fwupdate/update.cgi", "function=getsvpver");

		// Check the version //
		if (this.lastResult != 0)
		{
			return null;
		}
		// This is the shared table itself, so its contents are replaced by the next postRequest.
		// Keys are lowercased, e.g. "svp" and "supervisor".
		return responseParams;
	}

	// INTERNAL methods //

	private void postRequest(String function, String parameters)
	{
		// With a missing attachment nothing is sent and responseParams keeps its previous
		// contents, because it is cleared only further down.
		if (this.attachedFile != null && !new File(this.attachedFile).exists())
		{
			Logger.log(90600, "Post Attached File '" + this.attachedFile + "' Does NOT exist!");
			this.requestTimeout = DEFAULT_TIMEOUT;
			this.contentType = DEFAULT_CONTENT_TYPE;
			this.attachedFile = null;
			lastResult = ERROR_FILE_MISSING;
			return;
		}

		// Format request URL //
		responseParams.clear();
		String url = StringUtil.format("https://%s/cgi-bin/%s", settings.getFieldString(21), function);

		// Initiate HTTP Post //
		Logger.log(90400, "REQUEST: " + url + ", Params: " + parameters);
		try
		{
			// Log the login details when the flag is set //
			if (ConfigManager.hasFlags(262144))
			{
				Logger.log(90400, StringUtil.format("Auth: %d User: %s", http.getAuthScheme(), this.http.getUser()));
			}

			// Each staged value is applied and then reset at once, so a later request falls back
			// to the defaults unless its caller stages values again.
			this.http.setTimeout(this.requestTimeout);
			this.requestTimeout = DEFAULT_TIMEOUT;
			this.http.setContentType(this.contentType);
			this.contentType = DEFAULT_CONTENT_TYPE;
			this.http.setAttachedFile(this.attachedFile);
			this.attachedFile = null;
			// getBytes uses the platform default charset.
			http.setPostData(parameters.getBytes());
			http.post(url);

			// Check response //
			switch (listener.getStatusCode())
			{
			case 200: // HTTP Ok
				lastResult = 0;
				// The dump body was written to the local file set by fetchDump and is not parsed.
				if (function.equals("dump/getdump.cgi"))
				{
					return;
				}

				// Strip out NL and ALL control chars from end of buffer //
				String buffer = listener.getBuffer();
				int len = buffer.length();
				// Strips every trailing character below 0x20, e.g. "returncode=0\r\n" becomes
				// "returncode=0".
				while (len > 0 && buffer.charAt(len - 1) < 0x20)
				{
					len--;
				}
				if (len < buffer.length())
				{
					buffer = buffer.substring(0, len);
				}

				// Process the response //
				String[] replies = buffer.split("\\&");
				for (String reply : replies)
				{
					// Parse key and value //
					int pos = reply.indexOf('=');
					// Rejects entries with no '=' or an empty key. Values may be empty, and a
					// repeated key keeps its last value.
					if (pos <= 0)
					{
						Logger.log(90500, "Invalid key=data: " + reply);
						continue;
					}
					String key = reply.substring(0, pos).toLowerCase();
					String data = reply.substring(pos + 1);
					responseParams.put(key, data);
				}

				try
				{
					// Long.decode accepts decimal, 0x hex and leading-zero octal forms, e.g.
					// "0x60" gives 96. A missing returncode passes null, which throws into the
					// catch and yields ERROR_UNKNOWN.
					lastResult = Long.decode((String)responseParams.get("returncode"));
					String errStr = errorMessage(lastResult);
					// Code 96 carries details in the errorcode entry, so that entry is logged too.
					if ((int)lastResult == 96)
					{
						String emsg = (String)responseParams.get("errorcode");
						Logger.log(90503, StringUtil.format("Apachi API Function %s failed [x%x] %s: %s", parameters, lastResult, errStr, emsg));
					}
					else if ((int)lastResult != 0)
					{
						Logger.log(90500, StringUtil.format("Apachi API Function %s failed [x%x] %s", parameters, lastResult, errStr));
					}
				}
				catch (Exception ex)
				{
					Logger.log(90500, StringUtil.format("No RC! request %s '%s' = '%s' - %s", function, parameters, buffer, ex));
					lastResult = ERROR_UNKNOWN;
				}
				break;
			case 401: // Not Authenticated //
				Logger.log(90500, "Authentication Failure!");
				lastResult = ERROR_REQUEST;
				break;
			default:
				Logger.log(90500, StringUtil.format("request '%s' Failed: %d", url, listener.getStatusCode()));
				lastResult = ERROR_UNKNOWN;
				break;
			}
		}
		catch (IPWorksException ex)
		{
			Logger.log(90500, StringUtil.format("Apachi SVP request %s '%s' Failed - %s", function, parameters, ex));
			// The failure is classified from the exception text: "timed out" gives ERROR_TIMEOUT,
			// "Conflict" gives ERROR_CONFLICT, and anything else gives ERROR_UNKNOWN.
			if (ex.toString().contains("timed out"))
			{
				lastResult = ERROR_TIMEOUT;
				return;
			}

			if (ex.toString().contains("Conflict"))
			{
				lastResult = ERROR_CONFLICT;
				return;
			}
			lastResult = ERROR_UNKNOWN;
		}
	}

	/**
	 * Returns "<Tag>;<detail>" on the first failing step, or "SUCCESS;<version>". testOnly still
	 * uploads, prechecks and deletes, but skips the update and polling, so the version returned is
	 * the pre-upgrade one.
	 */
	final String upgrade(String fileDir, boolean testOnly)
	{
		initClient();
		String firmware = null;

		// Check the current version first //
		if (getSvpVersion() == null)
		{
			return "SVPVersionError;Apache::getsvpver returned " + this.lastResult + ": " + errorMessage(this.lastResult);
		}
		// Read at once, because the next postRequest clears responseParams.
		firmware = (String)responseParams.get("svp");
		String supervisorVersion = (String)responseParams.get("supervisor");
		Logger.log(90104, StringUtil.format("Current versions: SVP (%s) Supervisor (%s)", firmware, supervisorVersion));

		// Upload firmware //
		this.attachedFile = fileDir + File.separator + "SVP_Micro.zip";
		long result = uploadFirmware(attachedFile);
		String tempFolder = "";
		// E.g. "/data/work" loses its last five characters and becomes "/data".
		if (fileDir.endsWith("work"))
		{
			tempFolder = fileDir.substring(0, fileDir.length() - 5);
		}

		if (result != 0)
		{
			Logger.log(90605, "SVP Firmware Upload FAILED");
			if (result == 96)
			{
				return "SVPUploadError;Apache::fileupload returned 1 error: " + responseParams.get("errorcode");
			}
			return "SVPUploadError;" + "Apache::fileupload returned " + result + ": " + errorMessage(result);
		}
		Logger.log(90106, "SVP Firmware Upload successful");

		// We don't now need the Mime file so delete it //
		File file = new File("MIME.txt");
		file.delete();

		// Precheck //
		postRequest("fwupdate/update.cgi", "function=precheck");
		if (lastResult != 0)
		{
			if (lastResult == 96)
			{
				Logger.log(90507, StringUtil.format("SVP UPDATE FAILED ON PRECHECK: %s[x%x]", responseParams.get("errorcode"), lastResult));

				String errorcode = (String)responseParams.get("errorcode");
				// A comma list becomes space-separated with a count, e.g. "a,b" gives "returned 2
				// errors: a b".
				String[] arr = errorcode.split(",");
				String firmwareError = "";
				for (int i = 0; i < arr.length; i++)
				{
					firmwareError += arr[i];
					if (i != arr.length - 1)
					{
						firmwareError += " ";
					}
				}
				return "SVPPrecheckError;Apache::precheck returned " + arr.length + " errors: " + firmwareError;
			}
			Logger.log(90508, StringUtil.format("SVP UPDATE FAILED ON PRECHECK: [x%x]", lastResult));
			return "SVPPrecheckError;Apache::precheck returned " + this.lastResult + ": " + errorMessage(this.lastResult);
		}
		Logger.log(90109, "SVP UPDATE PRECHECK SUCCESSFUL");

		// A dry-run skips the update itself //
		if (!testOnly)
		{
			// Start the actual update //
			postRequest("fwupdate/update.cgi", "function=updatefirmware");
			if (this.lastResult != 0)
			{
				Logger.log(90510, StringUtil.format("SVP UPDATE FAILED: [x%x]", lastResult));
				return "SVPUpdateError;Apache::updatefirmware returned " + lastResult + ": " + errorMessage(lastResult);
			}
			Logger.log(90111, "SVP UPDATE STARTED");

			// Polling budget: each poll spends one unit and each status-16 reply six more. With no
			// status-16 replies, the loop gives up after the 241st unfinished poll.
			int delay = 240;
			StringUtil.sleep(160000 * 6);
			boolean updateCompleted = false;

			// Loop until reboot finished or timed out //
			String updateStatus;
			while (!updateCompleted)
			{
				postRequest("fwupdate/update.cgi", "function=getupdatestatus");
				updateStatus = (String)responseParams.get("updatestatus");
				if (lastResult == 0)
				{
					Logger.log(90112, "SVP UPDATE STATUS: " + updateStatus);
					if (updateStatus != null)
					{
						// The update counts as finished only when the status string equals this
						// exact value.
						if (updateStatus.equals("21841-000003"))
						{
							updateCompleted = true;
						}
					}
				}
				else if (lastResult == 96)
				{
					String[] errorcode = updateStatus.split(",");
					String firmwareStatus = "";
					for (int i = 0; i < errorcode.length; i++)
					{
						firmwareStatus += errorcode[i];
						if (i != errorcode.length - 1)
						{
							firmwareStatus += " ";
						}
					}
					Logger.log(90513, StringUtil.format("SVP UPDATE STATUS FAILED: %s[x%x]", responseParams.get("updatestatus"), lastResult));
					return "SVPCheckProgError;Apache::getupdatestatus returned " + errorcode.length + " errors: " + firmwareStatus;
				}
				else if (lastResult == 16) // "Timed Out" //
				{
					// Wait longer before polling again //
					StringUtil.sleep(2 * 90000);
					delay -= 6;
				}
				else
				{
					Logger.log(90514, StringUtil.format("SVP UPDATE STATUS FAILED: [x%x]", this.lastResult));
					return "SVPCheckProgError;Apache::getupdatestatus returned " + lastResult + ": " + errorMessage(lastResult);
				}
				StringUtil.sleep(30000);

				if (delay <= 0)
				{
					Logger.log(90515, "SVP UPDATE STATUS TIMED OUT");
					return "SVPCheckProgError;SVP update timed out.";
				}
				delay--;
			}

			// Return the new version //
			if (getSvpVersion() == null)
			{
				return "SVPFinalVersionError;Apache::getsvpver returned " + this.lastResult + ": " + errorMessage(this.lastResult);
			}
			firmware = (String)responseParams.get("svp");
			supervisorVersion = (String)responseParams.get("supervisor");
			Logger.log(90116, StringUtil.format("Updated to (%s) Supervisor(%s)", firmware, supervisorVersion));
		}

		// Now cleanup by deleting the uploaded file //
		result = deleteRemoteFile();
		if (result != 0)
		{
			return "SVPDeleteError;Apache::deletefile returned " + this.lastResult + ": " + errorMessage(this.lastResult);
		}
		Logger.log(90117, "SVP upgrade completed");

		return "SUCCESS;" + firmware;
	}

	/** SVP file upload. Returns non-zero if upload failed */
	private long uploadFirmware(String firmwareFile)
	{
		// Format local Mime file //
		Mime mime = new Mime();
		mime.setRuntimeLicense(ConfigManager.buildKey(1));
		try
		{
			mime.resetData();
			mime.setContentType("multipart/form-data");
			mime.setBoundary("--------htm");
			MIMEPart part;

			// Part 1 is just the function name //
			part = new MIMEPart();
			part.setEncoding(3);
			part.setHeaders("Content-Disposition: form-data; name=\"function\"");
			part.setDecodedString("uploadfile");
			mime.getParts().add(part);

			// Part 2 is the file - create it as it contain Binary Data //
			part = new MIMEPart();
			part.setEncoding(3);
			// Content-Length comes from the local file size, e.g. 1048576 for a 1 MiB zip.
			part.setHeaders("Content-Disposition: form-data; name=\"upfile\"; filename=\"SVP_Micro.zip\"\r\n" + "Content-Length: " + (new File(firmwareFile)).length() + "\r\n"
					+ "Content-Type: application/octet-stream");
			// Log mime file contents //
			if (ConfigManager.hasFlags(262144))
			{
				Logger.log(90418, "HEADERS: " + part.getHeaders());
			}

			part.setPartInputStream(new FileInputStream(firmwareFile));
			mime.getParts().add(part);
			// Encodes to MIME.txt, which is staged below as the attachment; postRequest checks it
			// exists before sending.
			mime.setMessage("MIME.txt");
			mime.encodeToFile();

			// POST to Server //
			this.requestTimeout = 1800;
			// Must match the boundary set on the Mime object above.
			this.contentType = "multipart/form-data; boundary=--------htm"; // Refer to mime.setBoundary above
			this.attachedFile = "MIME.txt";
			postRequest("fwupdate/upload.cgi", "function=fileupload&upfile=SVP_Micro.zip");
			return this.lastResult;
		}
		catch (IPWorksException ex)
		{
			Logger.log(90619, "FAILED TO CREATE UPLOAD MIME: " + ex);
		}
		catch (IOException ex)
		{
			Logger.log(90620, "NO FILE TO UPLOAD: " + ex);
		}
		return -1;
	}
}
