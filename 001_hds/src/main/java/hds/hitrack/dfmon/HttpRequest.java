/*
 * Wraps an IPWorks Http client and Json parser to send GET, POST, PUT and DELETE requests and turn
 * JSON responses into an XML-like text tree. Each request method applies settings from fields and
 * performs the call. It then reads the body collected by the HttpEventHandler and walks the parsed
 * JSON through appendXml. extraHeaders, localFilePath and postData apply to one request only: the
 * request that uses one of them clears it. authScheme, contentType and debug stay in force until
 * changed. One Http and one Json component serve every call, so read getStatusCode, getHeader and
 * getCookie after the request they describe and before the next one.
 */
package hds.hitrack.dfmon;

import ipworks.HTTPCookie;
import ipworks.HTTPCookieList;
import ipworks.Header;
import ipworks.HeaderList;
import ipworks.Http;
import ipworks.IPWorksException;
import ipworks.JSONElement;
import ipworks.JSONElementList;
import ipworks.Json;

import java.net.HttpURLConnection;
import java.util.ListIterator;
import java.util.TooManyListenersException;

final class HttpRequest
{
	/**
	 * Reused for every response. parseResponse and parseJson reset it before each parse, and
	 * appendXml moves it around with XPath.
	 */
	private Json jsonParser;
	private JsonLogListener jsonListener;

	private Http http;
	/**
	 * Receives the HTTP transfer events. Its buffer supplies the response body and its status code
	 * feeds getStatusCode.
	 */
	private HttpEventHandler httpListener;

	private static final int PORT	= 68_000;

	private boolean debug			= false;
	/**
	 * Used by getJson, getJsonSanitized and postJson. With value 3 those methods skip setting user
	 * and password from the credentials.
	 */
	private int authScheme			= 0;
	/**
	 * Raw header text for the next request only. Every request path that sends it sets it back to
	 * null right after.
	 */
	private String extraHeaders		= null;
	/**
	 * Passed to the Http component by the next getJson or getJsonSanitized and then cleared. The
	 * other GET, POST and PUT paths pass null instead.
	 */
	private String localFilePath	= null;
	/**
	 * Stays in force across requests. postJsonBearer overwrites it with application/json, and
	 * later postJsonData and putJson calls keep using that value.
	 */
	private String contentType		= "application/x-www-form-urlencoded";
	private String postData			= null;

	/**
	 * Each request method clears this at its start. It is set only when that request failed with a
	 * timeout-like message.
	 */
	private boolean timedOut = false;

	HttpRequest()
	{
		http = new Http();
		// Both components get the same key from Settings.buildKey(1) before any other
		// configuration.
		http.setRuntimeLicense(Settings.buildKey(1));

		jsonParser = new Json();
		jsonParser.setRuntimeLicense(Settings.buildKey(1));

		// If a config call or adding a listener throws, the rest of this block is skipped. Later
		// listeners then stay unattached and httpListener may stay null.
		try
		{

			jsonParser.config("UseDaemonThreads=true");
			jsonParser.config("GUIAvailable=false");

			jsonListener = new JsonLogListener(PORT, 4096);
			jsonParser.addJsonEventListener(jsonListener);

			http.config("UseDaemonThreads=true");
			http.config("GUIAvailable=false");

			httpListener = new HttpEventHandler(PORT, 4096);
			http.addHttpEventListener(httpListener);
			httpListener.enableResetOnServer();
		}
		catch (TooManyListenersException ex)
		{
			Logger.log(499, "Jsons.TooManyListeners");
		}
		catch (IPWorksException ex)
		{
			Logger.log(699, "Failed to Initialise JSON: " + ex);
		}
	}

	/**
	 * Sends a DELETE with a Session authorization header built from the token. Failures are only
	 * logged and the response is not parsed. extraHeaders is neither sent nor cleared here.
	 */
	final void deleteSession(String deleteURI, String session)
	{
		try
		{
			http.setAccept("application/json");
			http.setOtherHeaders("Authorization: Session " + session);
			http.delete(deleteURI);
		}
		catch (IPWorksException ex)
		{
			Logger.log(68400, "FAILED TO DELETE SESSION: " + deleteURI);
		}
	}

	/**
	 * Walks the component's cookies in order and returns the value of the first whose name matches
	 * key, ignoring case. Returns null when none matches; key must not be null.
	 */
	final String getCookie(String key)
	{
		HTTPCookieList cookies = http.getCookies();
		for (ListIterator<HTTPCookie> iter = cookies.listIterator(); iter.hasNext(); )
		{
			HTTPCookie cookie = iter.next();
			if (key.equalsIgnoreCase(cookie.getName()))
				return cookie.getValue();
		}
		return null;
	}

	/**
	 * Same lookup over the headers parsed from the last response, e.g. "content-type" finds a
	 * "Content-Type" field.
	 */
	final String getHeader(String key)
	{
		HeaderList headers = http.getParsedHeaders();
		for (Header header : headers)
			if (key.equalsIgnoreCase(header.getField()))
				return header.getValue();

		return null;
	}

	/**
	 * Authenticated GET that returns the XML-like text from parseResponse. The result is "" when
	 * the body is empty, "null" or unparseable, and null when the request itself throws.
	 */
	final String getJson(String request, Credentials sec)
	{
		timedOut = false;

		// Request logging here is gated by Settings flag 4096, not by the debug field.
		if (Settings.hasFlags(4096))
			if (extraHeaders == null)
				Logger.log(68402, "JSON Request: " + request);
			else
				Logger.log(68402, "JSON Request: " + request + " - Headers: " + extraHeaders);

		try
		{
			http.setAuthScheme(authScheme);
			// Credentials fields 1 and 2 become user and password. With scheme 3 or null
			// credentials neither is set here.
			if (authScheme != 3 && sec != null)
			{
				http.setUser(sec.getFieldText(1));
				http.setPassword(sec.getFieldText(2));
			}
			if (extraHeaders != null)
			{
				http.setOtherHeaders(extraHeaders);
				extraHeaders = null;
			}
			// Called even when the path is null, so each GET replaces any earlier file path.
			// Clearing the field at once makes it apply to this request only.
			http.setLocalFile(localFilePath);
			localFilePath = null;
			http.get(request);
			return parseResponse(false);
		}
		catch (IPWorksException ex)
		{
			// When HideIPaddresses is on, the URI in the log is replaced by HiddenIPText, which
			// defaults to "(masked)".
			if (!Settings.getBoolean("HideIPaddresses"))
				Logger.log(68604, "FAILED TO GET URI '" + request + "' - " + ex);
			else
				Logger.log(68604, "FAILED TO GET URI '(" + Settings.getStringOrDefault("HiddenIPText", "(masked)") + ")' - " + ex);
			// Only messages containing "timed out" or "Timeout" mark a timeout and reset the
			// component. Other failures just return null.
			if (ex.getMessage().contains("timed out") || ex.getMessage().contains("Timeout"))
			{
				timedOut = true;
				try
				{
					http.reset();
				}
				catch (IPWorksException ex2)
				{
					Logger.log(68605, "FAILED TO RESET - " + ex);
				}
			}
			return null;
		}
	}

	/**
	 * Same flow as getJson, except that the body goes through parseSanitizedResponse, which
	 * rewrites key names before parsing.
	 */
	final String getJsonSanitized(String request, Credentials sec)
	{
		timedOut = false;

		if (Settings.hasFlags(4096))
			if (extraHeaders == null)
				Logger.log(68402, "JSON Request: " + request);
			else
				Logger.log(68402, "JSON Request: " + request + " - Headers: " + extraHeaders);

		try
		{
			http.setAuthScheme(authScheme);
			if (authScheme != 3 && sec != null)
			{
				http.setUser(sec.getFieldText(1));
				http.setPassword(sec.getFieldText(2));
			}
			if (extraHeaders != null)
			{
				http.setOtherHeaders(extraHeaders);
				extraHeaders = null;
			}
			http.setLocalFile(localFilePath);
			localFilePath = null;
			http.get(request);
			return parseSanitizedResponse(false);
		}
		catch (IPWorksException ex)
		{
			if (!Settings.getBoolean("HideIPaddresses"))
				Logger.log(68604, "FAILED TO GET URI '" + request + "' - " + ex);
			else
				Logger.log(68604, "FAILED TO GET URI '(" + Settings.getStringOrDefault("HiddenIPText", "(masked)") + ")' - " + ex);
			if (ex.getMessage().contains("timed out") || ex.getMessage().contains("Timeout"))
			{
				timedOut = true;
				try
				{
					http.reset();
				}
				catch (IPWorksException ex2)
				{
					Logger.log(68605, "FAILED TO RESET - " + ex);
				}
			}
			return null;
		}
	}

	/**
	 * GET authorized by a bearer token. Auth scheme 3 is forced, and the local file is set to null
	 * without consuming localFilePath.
	 */
	final String getJsonBearer(String request, String bearer)
	{
		timedOut = false;

		if (Settings.hasFlags(4096))
			if (extraHeaders == null)
				Logger.log(68402, "JSON Request: " + request);
			else
				Logger.log(68402, "JSON Request: " + request + " - Headers: " + extraHeaders);

		try
		{
			http.setAccept("application/json");
			http.setAuthScheme(3);
			http.setLocalFile(null);
			// The trailing CRLF separates the Authorization line from any extraHeaders appended
			// after it. For example, bearer "abc" with extraHeaders "X-A: 1" gives "Authorization:
			// Bearer abc\r\nX-A: 1".
			String hdrs = "Authorization: Bearer " + bearer + "\r\n";
			if (extraHeaders != null)
			{
				hdrs += extraHeaders;
				extraHeaders = null;
			}
			http.setOtherHeaders(hdrs);
			http.get(request);
			return parseResponse(false);
		}
		catch (IPWorksException ex)
		{
			if (!Settings.getBoolean("HideIPaddresses"))
				Logger.log(68604, "FAILED TO GET URI '" + request + "' - " + ex);
			else
				Logger.log(68604, "FAILED TO GET URI '(" + Settings.getStringOrDefault("HiddenIPText", "(masked)") + ")' - " + ex);
			if (ex.getMessage().contains("timed out") || ex.getMessage().contains("Timeout"))
			{
				timedOut = true;
				try
				{
					http.reset();
				}
				catch (IPWorksException ex2)
				{
					Logger.log(68606, "FAILED TO RESET - " + ex);
				}
			}
			return null;
		}
	}

	/**
	 * GET without credentials. No Authorization header is added, and extraHeaders is sent only if
	 * set.
	 */
	final String getJsonNoAuth(String request)
	{
		timedOut = false;

		if (Settings.hasFlags(4096))
			if (extraHeaders == null)
				Logger.log(68402, "JSON Request: " + request);
			else
				Logger.log(68402, "JSON Request: " + request + " - Headers: " + extraHeaders);

		try
		{
			http.setAccept("application/json");
			http.setAuthScheme(3);
			http.setLocalFile(null);
			if (extraHeaders != null)
			{
				http.setOtherHeaders(extraHeaders);
				extraHeaders = null;
			}
			http.get(request);
			return parseResponse(false);
		}
		catch (IPWorksException ex)
		{
			if (!Settings.getBoolean("HideIPaddresses"))
				Logger.log(68604, "FAILED TO GET URI '" + request + "' - " + ex);
			else
				Logger.log(68604, "FAILED TO GET URI '(" + Settings.getStringOrDefault("HiddenIPText", "(masked)") + ")' - " + ex);
			if (ex.getMessage().contains("timed out") || ex.getMessage().contains("Timeout"))
			{
				timedOut = true;
				try
				{
					http.reset();
				}
				catch (IPWorksException ex2)
				{
					Logger.log(68607, "FAILED TO RESET - " + ex);
				}
			}
			return null;
		}
	}

	/**
	 * Returns 408 (HTTP_CLIENT_TIMEOUT) after a request marked as timed out. Otherwise it returns
	 * the status the event handler recorded for the last transfer.
	 */
	final int getStatusCode()
	{
		if (timedOut)
			return HttpURLConnection.HTTP_CLIENT_TIMEOUT;
		else
			return httpListener.getStatusCode();
	}

	/**
	 * Renders caller-supplied JSON text rather than a response. Returns the marker "*failed*" when
	 * parsing throws, where parseResponse returns "".
	 */
	private String parseJson(String text)
	{
		try
		{
			jsonParser.reset();
			jsonParser.setInputData(text);
			jsonParser.parse();
			StringBuilder stringBuilder = new StringBuilder();
			appendXml("/json", stringBuilder);
			return stringBuilder.toString();
		}
		catch (IPWorksException ex)
		{
			Logger.log(68601, "Failed to Parse JSON: " + ex);
			return "*failed*";
		}
	}

	/**
	 * Applies the stored auth scheme and the credentials, then hands the upload to postJsonData.
	 */
	final String postJson(String request, String text, Credentials sec)
	{
		try
		{
			http.setAuthScheme(authScheme);
			if (authScheme != 3 && sec != null)
			{
				http.setUser(sec.getFieldText(1));
				http.setPassword(sec.getFieldText(2));
			}
			return postJsonData(request, text);
		}
		catch (IPWorksException ex)
		{
			Logger.log(68604, "FAILED TO POST URI '" + request + "' - " + ex);
			return null;
		}
	}

	/**
	 * POSTs text with the current contentType and parses the reply. A null text sends no new post
	 * data, and logging here depends only on debug.
	 */
	final String postJsonData(String request, String text)
	{
		if (debug)
			if (extraHeaders == null)
				Logger.log(68402, "JSON Post: " + request + " - " + text);
			else
				Logger.log(68402, "JSON Post: " + request + " -Headers: " + extraHeaders + " - " + text);

		try
		{
			timedOut = false;
			http.setLocalFile(null);
			http.setContentType(contentType);
			if (extraHeaders != null)
			{
				http.setOtherHeaders(extraHeaders);
				extraHeaders = null;
			}
			if (text != null)
				http.setPostData(text);
			http.post(request);
			return parseResponse(text == null);
		}
		catch (IPWorksException ex)
		{
			Logger.log(68604, "FAILED TO POST URI '" + request + "' - " + ex);
			// For POST, "No route to host" also counts as a timeout. Unlike the GET paths, the
			// component is reset after every failure.
			if (ex.getMessage().contains("timed out") || ex.getMessage().contains("No route to host") || ex.getMessage().contains("Timeout"))
				timedOut = true;
			try
			{
				http.reset();
			}
			catch (IPWorksException ex2)
			{
				Logger.log(68608, "FAILED TO RESET - " + ex);
			}
			return null;
		}
	}

	/**
	 * PUT that forces Accept application/json and scheme 3. It logs when either flag 4096 or debug
	 * is on, and handles failures the same way as postJsonData.
	 */
	final String putJson(String request, String text)
	{
		if (Settings.hasFlags(4096) || debug)
			if (extraHeaders == null)
				Logger.log(68402, "JSON Put: " + request + " - " + text);
			else
				Logger.log(68402, "JSON Put: " + request + " -Headers: " + extraHeaders + " - " + text);

		try
		{
			timedOut = false;
			http.setLocalFile(null);
			http.setContentType(contentType);
			http.setAccept("application/json");
			http.setAuthScheme(3);
			if (extraHeaders != null)
			{
				http.setOtherHeaders(extraHeaders);
				extraHeaders = null;
			}
			if (text != null)
				http.setPostData(text);
			http.put(request);
			return parseResponse(text == null);
		}
		catch (IPWorksException ex)
		{
			Logger.log(68604, "FAILED TO POST URI '" + request + "' - " + ex);
			if (ex.getMessage().contains("timed out") || ex.getMessage().contains("No route to host") || ex.getMessage().contains("Timeout"))
				timedOut = true;
			try
			{
				http.reset();
			}
			catch (IPWorksException ex2)
			{
				Logger.log(68608, "FAILED TO RESET - " + ex);
			}
			return null;
		}
	}

	/**
	 * Bearer POST: builds the header line as getJsonBearer does, then sends the body through
	 * postJsonData.
	 */
	final String postJsonBearer(String request, String text, String bearer)
	{
		try
		{
			http.setAccept("application/json");
			http.setAuthScheme(3);
			// Stored in the field, so the JSON content type stays in effect for later posts and
			// puts until setContentType changes it.
			contentType = "application/json";
			String hdrs = "Authorization: Bearer " + bearer + "\r\n";
			if (extraHeaders != null)
			{
				hdrs += extraHeaders;
				extraHeaders = null;
			}
			http.setOtherHeaders(hdrs);
			return postJsonData(request, text);
		}
		catch (IPWorksException ex)
		{
			Logger.log(68604, "FAILED TO POST URI '" + request + "' - " + ex);
			return null;
		}
	}

	/**
	 * Recursively writes the children at path as XML-like lines. "/json" is the root and gets no
	 * wrapping tag. A path "[n]" stands for the nth unnamed child and is wrapped in an Element tag
	 * with index n; any other path uses its own name as the tag.
	 */
	private void appendXml(String path, StringBuilder stringBuilder)
	{
		if (path.startsWith("[") && path.endsWith("]"))
			stringBuilder.append("<Element index=\"" + path.substring(1, path.length() - 1) + "\">\r\n");
		else if (!path.equals("/json"))
			stringBuilder.append("<" + path + ">\r\n");
		try
		{
			jsonParser.setXPath(path);
			// setXPath selects path relative to the current position, which is why each nested
			// call must step back with "..".
			JSONElementList xChildren = jsonParser.getXChildren();
			for (int i = 0; i < xChildren.size(); i++)
			{
				JSONElement jsonElement = xChildren.item(i);
				String name = jsonElement.getName();
				String text = jsonElement.getXText();
				// Quotes around string values are stripped, so "\"abc\"" becomes abc.
				if (text.startsWith("\"") && text.endsWith("\""))
					text = text.substring(1, text.length() - 1);
				// A child with non-empty text is written as a leaf. Empty text is treated as a
				// container and recursed into, with unnamed children addressed by 1-based index:
				// the second one becomes path "[2]".
				if (text.length() > 0)
				{
					if (name.length() <= 0)
						name = "Element";
					// A literal null value gives a self-closing tag such as <x/>. Any other value
					// is unescaped and XML-escaped by unescapeJson.
					if (text != null && !"null".equals(text))
						stringBuilder.append(ByteUtils.format("<%s>%s</%s>\r\n", name, unescapeJson(text), name));
					else
						stringBuilder.append(ByteUtils.format("<%s/>\r\n", name));
				}
				else
				{
					if (name.length() <= 0)
						appendXml("[" + (i + 1) + "]", stringBuilder);
					else
						appendXml(name, stringBuilder);
				}
			}
			// The root is never stepped out of. Every nested call climbs back to its parent so the
			// caller's loop carries on at the right level.
			if (!path.equals("/json"))
				jsonParser.setXPath("..");
		}
		catch (Exception ex)
		{
			// The exception is only logged and the closing tag below is still written, so the tags
			// stay balanced even when a subtree is cut short.
			Logger.log(499, "Jsons.Exception! " + ex);
		}
		if (path.startsWith("[") && path.endsWith("]"))
			stringBuilder.append("</Element>\r\n");
		else if (!path.equals("/json"))
			stringBuilder.append("</" + path + ">\r\n");
	}

	/**
	 * Parses the body the event handler collected during the last transfer and renders it from the
	 * root. A null body, the text "null" in any case, or a parse failure all give "".
	 */
	private String parseResponse(boolean clean)
	{
		try
		{
			jsonParser.reset();
			String text = httpListener.getBuffer();
			if (debug)
				Logger.log(68400, "JSON response: " + text);
			if (text == null || "null".equalsIgnoreCase(text))
				return "";
			jsonParser.setInputData(text);
			jsonParser.parse();
		}
		catch (IPWorksException ex)
		{
			Logger.log(68500, "Unable to Parse Response - " + ex);
			return "";
		}
		StringBuilder stringBuilder = new StringBuilder();
		appendXml("/json", stringBuilder);
		return stringBuilder.toString();
	}

	private String parseSanitizedResponse(boolean clean)
	{
		try
		{
			jsonParser.reset();
			String text = httpListener.getBuffer();
			if (debug)
				Logger.log(68400, "JSON response: " + text);
			if (text == null || "null".equalsIgnoreCase(text))
				return "";
			// replace special characters inside key names with underscores
			String tswapped = text.replaceAll("[@#{}&().](?=[^\"]*\":)", "_");
			// For example, {"a.b":1} becomes {"a_b":1}. A character is replaced only when the
			// quote-colon ending a key follows it with no quote in between, so the '.' in a value
			// such as "x.y" is kept.
			jsonParser.setInputData(tswapped);
			jsonParser.parse();
		}
		catch (IPWorksException ex)
		{
			Logger.log(68500, "Unable to Parse Response - " + ex);
			return "";
		}
		StringBuilder stringBuilder = new StringBuilder();
		appendXml("/json", stringBuilder);
		return stringBuilder.toString();
	}

	/**
	 * Stores the scheme for later requests and returns the previous one so a caller can restore
	 * it.
	 */
	final int setAuthScheme(int authScheme)
	{
		int old = this.authScheme;
		this.authScheme = authScheme;
		return old;
	}

	final void addCookie(String name, String value)
	{
		try
		{
			http.addCookie(name, value);
		}
		catch (IPWorksException ex)
		{
			Logger.log(68600, "Cannot Set Cookie '" + name + " - " + ex);
		}
	}

	final void setExtraHeaders(String text)
	{
		extraHeaders = text;
	}

	final void setLocalFile(String path)
	{
		localFilePath = path;
	}

	final void setContentType(String text)
	{
		contentType = text;
	}

	/**
	 * Passes the value to the Http component; if the component rejects it, the error is only
	 * logged.
	 */
	final void setTimeout(int time)
	{
		try
		{
			http.setTimeout(time);
		}
		catch (IPWorksException ex)
		{
			Logger.log(68600, "FAILED TO SET JSON TIMEOUT - " + ex);
		}
	}

	/**
	 * Returns the previous state. debug turns on logging of post requests and of response text.
	 */
	final boolean setDebug(boolean on)
	{
		boolean old = debug;
		debug = on;
		return old;
	}

	/**
	 * setOption and setJsonMode are aliases of setDebug, as setMode is of setAuthScheme.
	 */
	final boolean setOption(boolean on) { return setDebug(on); }

	final boolean setJsonMode(boolean on) { return setDebug(on); }

	final int setMode(int scheme) { return setAuthScheme(scheme); }

	/**
	 * get is getJson. postJson(request, sec) posts a null body, so no new post data is set.
	 */
	final String get(String request, Credentials sec) { return getJson(request, sec); }

	final String postJson(String request, Credentials sec) { return postJson(request, null, sec); }

	/** Body of the next post(url). */
	final void setPostData(String text)
	{
		postData = text;
	}

	/**
	 * Takes the body stored by setPostData and clears it, so it is sent once. A second post
	 * without setPostData sends a null body.
	 */
	final String post(String request)
	{
		String text = postData;
		postData = null;
		return postJsonData(request, text);
	}

	final String post(String request, String text) { return postJsonData(request, text); }

	/**
	 * Parses the local file summary.json, logs the rendered tree and always returns "".
	 */
	private String runSummaryTest()
	{
		try
		{
			StringBuilder stringBuilder = new StringBuilder();
			jsonParser.setInputFile("summary.json");
			jsonParser.parse();
			appendXml("/json", stringBuilder);
			Logger.log(499, "Result(1): \r\n" + stringBuilder.toString());
		}
		catch (Exception ex)
		{
			Logger.log(499, "JSON TEST FAIL " + ex);
		}

		return "";
	}

	private static String unescapeJson(String text)
	{
		if (text == null)
			return text;
		if (text.indexOf('\\') < 0)
			return ByteUtils.escapeXml(text);
		StringBuilder retVal = new StringBuilder();
		char ch;
		int index = 0;
		while (index < text.length())
		{
			ch = text.charAt(index++);
			if (ch == '\\')
			{
				try
				{
					// escape sequence
					ch = text.charAt(index++);
					switch (ch)
					{
						case 't':
							ch = '\t';
							break;
						case 'n':
							ch = '\n';
							break;
						case 'r':
							ch = '\r';
							break;
						case 'f':
							ch = '\f';
							break;
						case 'b':
							ch = '\b';
							break;
						case 'u':
						{
							// hex character code	 \ u 0000
							String hex = text.substring(index, index + 4);
							index += 4;
							ch = (char)Integer.parseInt(hex, 16);
							break;
						}
					}
				}
				catch (IndexOutOfBoundsException ex)
				{
					ch = '!';
					retVal.append('!');
					retVal.append("IBE");
				}
				catch (NumberFormatException ex)
				{
					ch = 'E';
					retVal.append('!');
					retVal.append("NF");
					index -= 4;
				}
			}
			retVal.append(ch);
		}
		return ByteUtils.escapeXml(retVal.toString());
	}
}
