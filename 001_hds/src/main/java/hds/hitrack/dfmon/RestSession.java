/*
 * Wraps an HttpRequest for a REST API under /ConfigurationManager on the host named by the ip1
 * setting and keeps a session token. post, put and getWrapped each create the client on first use.
 * They log in when there is no token or when more than 300 seconds have passed since the last
 * login or successful reply. They then send the request and wrap the returned text in an XML
 * prolog, or in a root element too, so XmlParser can read it. A 401 or 408 reply without a usable
 * body clears the token, so the next call logs in again. logout deletes the server session and
 * removes the session header.
 */
package hds.hitrack.dfmon;

import java.util.Date;

/**
 * Basic wrapper to maintain connection with GUM.
 */
final class RestSession
{
	private static final int REST_LOG_CODE_BASE = 90000;
	private static final int DEFAULT_TIMEOUT_SEC = 300; // 5 minutes
	private static final String JSON_CONTENT_TYPE = "application/json";
	private static int DEFAULT_BUFFER_SIZE = 200000;

	private String hostName;
	private DkcMonitor settings;
	private Credentials accessId;
	HttpRequest httpClient;
	private XmlNode sessionInfo;
	private XmlNode cachedResponse;
	private String lastError;
	private long lastLoginTime;
	private int retryCount;
	private int pendingCount;
	private int timeoutMs;
	private String contentType;
	private String authHeader;

	private String authToken;
	private String sessionId;

	RestSession(DkcMonitor settings)
	{
		this.settings = settings;
		// timeoutMs starts at the value 300 and is handed to the client before every request until
		// setTimeout replaces it.
		timeoutMs = DEFAULT_TIMEOUT_SEC;
		contentType = JSON_CONTENT_TYPE;
		authHeader = null;

		// Fetch Credentials from secret password stash
		String agentId = this.settings.getFieldString(19);
		accessId = SecurityRegistry.findCredentials(agentId);

		// Missing credentials, or credentials not of type 10, are only logged. Construction still
		// completes, and login later sends accessId as found.
		if(accessId == null || accessId.getType() != 10)
		{
			Logger.log(REST_LOG_CODE_BASE + 500, "GUM AccessID '" + agentId + "' invalid");
		}
	}

	private static String formatErrorCode(String errorCode)
	{
		String rval;
		// A code with no dash, or a dash at index 0, gives "Invalid Error Code: X". Otherwise the
		// result is "(X) Failed to Parse Error Code" whether or not both halves decode. For
		// example, "0x10-5" gives "(0x10-5) Failed to Parse Error Code".
		int dash = errorCode.indexOf('-');
		if(dash <= 0)
		{
			rval = "Invalid Error Code: " + errorCode;
		}
		else
		{
			rval = "Failed to Parse Error Code";
			String format = "(%s) %s";
			try
			{
				Integer.decode(errorCode.substring(0, dash)).intValue();
				Integer.decode(errorCode.substring(dash + 1)).intValue();
			}
			catch(NumberFormatException nfe)
			{
				// parsed or not, the code gets the same generic message
			}
			rval = StringUtil.format(format, errorCode, rval);
		}
		return rval;
	}

	/**
	 * Always reports that no re-login is needed.
	 */
	private boolean needsRelogin()
	{
		return false;
	}

	final int getStatusCode()
	{
		return httpClient.getStatusCode();
	}

	private String getAuthToken()
	{
		return(authToken);
	}

	/**
	 * Wrapper for POST requests to rest API
	 *
	 * @param partialUrl UrlString without the https://server prefix
	 * @return parsed response (XmlParser), null if request failed or returned an empty body
	 */
	final XmlParser post(String partialUrl)
	{
		return post(partialUrl, null);
	}

	final XmlParser post(String partialUrl, String httpBody)
	{
		if(httpClient == null)
		{
			httpClient = new HttpRequest();
			httpClient.setDebug(ConfigManager.hasFlags(262144));
		}
		long now = new Date().getTime();
		// The window is 300 * 1000 = 300000 ms. Successful replies also move lastLoginTime, so a
		// request at last success + 300001 ms logs in again first.
		if(authToken == null || now - lastLoginTime > DEFAULT_TIMEOUT_SEC * 1000)
		{
			if(!login())
			{
				return null;
			}
		}
		httpClient.setTimeout(this.timeoutMs);
		// partialUrl is appended directly, so it must begin with "/".
		String urlString = "https://" + settings.getSetting("ip1") + "/ConfigurationManager" + partialUrl;
		Logger.log(REST_LOG_CODE_BASE + 400, "PostRequest: " + urlString);
		// The time is taken again after any login, so lastLoginTime records when this request
		// started.
		now = new Date().getTime();
		String response = httpClient.postJsonData(urlString, httpBody);
		if(response != null && response.length()>0)
		{
			lastLoginTime = now;
			// Any non-empty body is returned in a Response root without a parsedOk check.
			response = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n\r\n<Response>\r\n" + response + "\r\n</Response>\r\n";
			return new XmlParser(response.getBytes());
		}
		else if(httpClient.getStatusCode() == 401 ||
				        httpClient.getStatusCode() == 408)
		{
			// Only these two statuses drop the token. Other failures keep it and just return null.
			authToken = null;
		}
		return null;
	}

	/**
	 * Wrapper for PUT requests to rest API.
	 *
	 * @param partialUrl UrlString without the https://server prefix
	 * @param httpBody   formatted data to send to http server, null if there is no data being sent.
	 * @return parsed response (XmlParser), null if request failed or returned an empty body
	 */
	final XmlParser put(String partialUrl, String httpBody)
	{
		if(httpClient == null)
		{
			httpClient = new HttpRequest();
			httpClient.setDebug(ConfigManager.hasFlags(262144));
		}
		long now = new Date().getTime();
		// Uses the same login, wrapping and token rules as post, sending through putJson.
		if(authToken == null || now - lastLoginTime > DEFAULT_TIMEOUT_SEC * 1000)
		{
			if(!login())
			{
				return null;
			}
		}
		httpClient.setTimeout(this.timeoutMs);
		String urlString = "https://" + settings.getSetting("ip1") + "/ConfigurationManager" + partialUrl;
		Logger.log(REST_LOG_CODE_BASE + 400, "PutRequest: " + urlString);
		now = new Date().getTime();
		String response = httpClient.putJson(urlString, httpBody);
		if(response != null && response.length()>0)
		{
			lastLoginTime = now;
			response = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n\r\n<Response>\r\n" + response + "\r\n</Response>\r\n";
			return new XmlParser(response.getBytes());
		}
		else if(httpClient.getStatusCode() == 401 ||
				        httpClient.getStatusCode() == 408)
		{
			authToken = null;
		}
		return null;
	}

	final XmlParser get(String urlString)
	{
		return getWrapped(urlString, null);
	}

	final XmlParser getAs(String urlString, String wrapTag) { return getWrapped(urlString, wrapTag); }

	final XmlParser invoke(String partialUrl) { return post(partialUrl); }

	final boolean close() { return logout(); }

	final XmlParser getWrapped(String urlString, String wrapTag)
	{
		if(httpClient == null)
		{
			httpClient = new HttpRequest();
			httpClient.setDebug(ConfigManager.hasFlags(262144));
		}
		long now = new Date().getTime();
		if(authToken == null || now - lastLoginTime > DEFAULT_TIMEOUT_SEC * 1000)
		{
			if(!login())
			{
				return null;
			}
		}

		httpClient.setTimeout(this.timeoutMs);

		String fullUrl = "https://" + settings.getSetting("ip1") + "/ConfigurationManager" + urlString;

		if(ConfigManager.hasFlags(262144))
		{
			Logger.log(REST_LOG_CODE_BASE + 400, "restRequest: " + fullUrl);
		}

		now = new Date().getTime();
		String response = httpClient.getJsonNoAuth(fullUrl);
		if(ConfigManager.hasFlags(262144))
		{
			Logger.log(REST_LOG_CODE_BASE + 400, "restResponse: " + response);
		}
		// Unlike post, an empty but non-null body still goes to the parser here.
		if(response != null)
		{
			// With no wrapTag the body gets only the prolog. Otherwise it is enclosed in
			// <wrapTag>...</wrapTag>.
			if(wrapTag == null)
			{
				response = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" + response;
			}
			else
			{
				response = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n<" + wrapTag + ">" + response + "</" + wrapTag + ">";
			}
			XmlParser parser = new XmlParser(response.getBytes());
			// Only a body that parses refreshes lastLoginTime. A parse failure falls through to
			// the log and null and keeps the token.
			if(parser.parsedOk())
			{
				lastLoginTime = now;
				return parser;
			}
		}
		else if(httpClient.getStatusCode() == 401 ||
				        httpClient.getStatusCode() == 408)
		{
			authToken = null;
		}
		Logger.log(REST_LOG_CODE_BASE + 500, "Failed to Fetch " + urlString);
		return null;
	}

	private boolean login()
	{
		if(ConfigManager.hasFlags(262144))
		{
			Logger.log(REST_LOG_CODE_BASE + 400, "Logging into REST API");
		}
		String urlString = "https://" + settings.getSetting("ip1") + "/ConfigurationManager/v1/objects/sessions";
		// The scheme and extra headers are reset so the login POST carries the credentials rather
		// than an old session header.
		httpClient.setAuthScheme(0);
		httpClient.setExtraHeaders("");
		httpClient.setContentType(contentType);

		if(ConfigManager.hasFlags(262144))
		{
			Logger.log(REST_LOG_CODE_BASE + 400, "restRequest: " + urlString);
		}
		String response = httpClient.postJson(urlString, null, accessId);
		if(ConfigManager.hasFlags(262144))
		{
			// the login response carries the session token, so only its size is logged
			Logger.log(REST_LOG_CODE_BASE + 400, "restResponse: " + (response == null ? "null" : "<" + response.length() + " chars>"));
		}

		// A null reply becomes the text "null" inside the root, which has no token child, so login
		// fails.
		response = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" + "<response>" + response + "</response>";
		XmlParser parser = new XmlParser(response.getBytes());
		if(parser.parsedOk() && parser.getRoot().child("token") != null)
		{
			setAuthToken(parser.getRoot().child("token").text);
			sessionId = parser.getRoot().child("sessionId").text;
			// A token whose text is "NULL" counts as a failed login.
			if(getAuthToken() != null && !getAuthToken().equals("NULL"))
			{
				// Scheme 3 and the Session header stay on the client for every later request until
				// logout resets them.
				httpClient.setAuthScheme(3);
				httpClient.setExtraHeaders("Authorization: Session " + getAuthToken());
				lastLoginTime = new Date().getTime();
				return true;
			}
		}
		Logger.log(REST_LOG_CODE_BASE + 501, "Failed to Login");
		return false;
	}

	public final boolean logout()
	{
		if(ConfigManager.hasFlags(262144))
		{
			Logger.log(REST_LOG_CODE_BASE + 400, "Logging out of REST API");
		}
		String urlString = "https://" + settings.getSetting("ip1") + "/ConfigurationManager/v1/objects/sessions/" + this.sessionId;
		if(ConfigManager.hasFlags(262144))
		{
			Logger.log(REST_LOG_CODE_BASE + 400, "restRequest: " + urlString);
		}
		// Needs httpClient created by an earlier request. The result is true whatever the delete
		// call does.
		deleteSession(this.sessionId, this.authToken);
		httpClient.setAuthScheme(0);
		httpClient.setExtraHeaders("");
		// With the token cleared, the next request logs in afresh.
		setAuthToken(null);
		return true;
	}

	private void deleteSession(String sessionId, String authToken)
	{
		String urlString = "https://" + settings.getSetting("ip1") + "/ConfigurationManager/v1/objects/sessions/" + sessionId;
		httpClient.deleteSession(urlString, authToken);
	}

	private void setAuthToken(String token)
	{
		authToken = token;
	}

	final void setTimeout(int durationMs)
	{
		// Applies from the next request, since each request passes timeoutMs to the client just
		// before sending.
		timeoutMs = durationMs;
	}
}
