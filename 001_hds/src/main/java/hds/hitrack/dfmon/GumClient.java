/*
 * Sends service/action requests as JSON over HTTPS to /cgi-bin/easygui.cgi and exposes the parsed
 * reply header and body. Every call goes through gumRequest, which logs in first when a non-Auth
 * request has no session or nothing was answered for an hour. It posts the JSON with a Session-ID
 * header, wraps the reply in a Response element, parses it as XML and splits the header's
 * returnCode into resultCode and statusCode. The session ID, host, last reply time and one-shot
 * timeout are state shared by login, logout and every request.
 */
package hds.hitrack.dfmon;

import java.nio.charset.StandardCharsets;
import java.util.Date;

final class GumClient
{
	private DkcMonitor config;
	/**
	 * Applies to the next request only, because gumRequest resets it to 300 after use.
	 */
	private int timeoutSeconds;
	private String contentType;
	private String accessLabel;
	private String pendingToken;
	private Credentials credentials;
	private String sessionId;
	private String host;
	/**
	 * Updated on login and on every parsed reply, so the one-hour relogin check measures time
	 * since the last answered request.
	 */
	private long lastLoginTime;
	private int resultCode;
	private int statusCode;

	XmlNode header;
	XmlNode result;
	HttpRequest connection;
	
	final private static String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";
	final private static int BASE_LOG_CODE = 90000;
	final private static int DEFAULT_TIMEOUT_SECONDS = 300;
	private static int SUCCESS_CODE = 200000;

	GumClient(DkcMonitor ds, String sid)
	{
		config = ds;
		sessionId = sid;
		timeoutSeconds = DEFAULT_TIMEOUT_SECONDS;
		contentType = FORM_CONTENT_TYPE;
		pendingToken = null;

		String access = config.getFieldString(19); // GUM Access
		credentials = SecurityRegistry.findCredentials(access);
		// Invalid credentials are only logged here. login fails later only when none were found.
		if (credentials == null || credentials.getType() != 10)
			Logger.log(90500,"GUM AccessID '"+access+"' invalid");
	}

	private static String parseErrorCode(String errorCode_)
	{
		int ll=errorCode_.indexOf('-');
		// Codes with no dash, or with the dash first as in "-5", are rejected before parsing.
		if (ll<=0)
			return "Invalid Error Code: "+errorCode_;
		String msg= "Failed to Parse Error Code";
		String fmt= "(%s) %s";
		try
		{
			Integer.decode(errorCode_.substring(0,ll)).intValue();
			Integer.decode(errorCode_.substring(ll+1)).intValue();
		}
		catch (NumberFormatException ne)
		{
			return ByteUtils.format(fmt,errorCode_,msg);
		}
		return ByteUtils.format(fmt,errorCode_,msg);
	}

	// Escape backslashes and quotes so credentials cannot break the JSON body
	private static String jsonEscape(String value)
	{
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	final boolean isSuccess()
	{
		if (statusCode == SUCCESS_CODE) return true;
		else return false;
	}

	final int getHttpStatus()
	{
		return connection.getStatusCode();
	}

	final String getSessionId()
	{
		return sessionId;
	}

	private boolean login()
	{
		final String LOGIN_TEMPLATE="{\"userId\":\"%s\",\"password\":\"%s\",\"parameters\":{} }";
		String body="";

		// The host is read again on each login from config parameter "ip1".
		host = config.getParam("ip1");

		sessionId = null;

		if (credentials == null)
			return false;

		body = ByteUtils.format(LOGIN_TEMPLATE, jsonEscape(credentials.getField(1)), jsonEscape(credentials.getField(2)));
		
		// A parsed reply with statusCode 200000 and a Session-ID header succeeds. A parsed reply
		// with any other statusCode fails without marking a failure. An HTTP error or unparsable
		// reply falls through to the failure marking below.
		if (gumRequest("Auth","login",body))
		{
			if (statusCode == SUCCESS_CODE)
			{
				sessionId = connection.getHeader("Session-ID");
				if (sessionId == null)
				{
					Logger.log(90600,"No Session-ID Returned");
					return false;
				}
				else
				{
					lastLoginTime = (new Date()).getTime();
					return true;
				}
			}
			return false;
		}
		else switch(connection.getStatusCode())
		{
			case 401:
				Logger.log(90500,"Invalid GUM access details");
				config.markFailure(2,"Invalid User");
				return false;
		}
		// Also reached with HTTP status 200 when the reply was not valid XML.
		Logger.log(90500,"GUM Login Failed: "+connection.getStatusCode());
		config.markFailure(2,"Login Failed: "+connection.getStatusCode());

		return false;
	}

	private void logout()
	{
		gumRequest("Auth","logout","{}");

		// Cleared even when logout fails, which forces a fresh login before the next non-Auth
		// request.
		sessionId = null;
	}

	final boolean gumRequest(String service, String action, String body)
	{
		// The login body carries the password, so only the service and action are logged for it.
		if (Settings.hasFlags(262144))
			if (!action.equals("login"))
				Logger.log(90400,ByteUtils.format("gumRequest( service:%s, action:%s, body:%s)",service,action,body));
			else
				Logger.log(90400,ByteUtils.format("gumRequest( service:%s, action:%s)",service,action));
		
		if (!service.equals("Auth"))
		{
			// Auth requests skip this check, so login and logout do not recurse.
			if (sessionId == null || (new Date()).getTime() - lastLoginTime > 3600000)
            {
                if (!login())
                    return false;
            }
		}

		if (connection == null)
		{
			connection = new HttpRequest();
			connection.setDebug(Settings.hasFlags(262144));
		}

		connection.setExtraHeaders("Session-ID: "+sessionId);
		connection.setTimeout(timeoutSeconds);
		timeoutSeconds = DEFAULT_TIMEOUT_SECONDS;

		// For JSON we don't wish to log full JSON responses

		if (action.equals("login"))
			connection.setDebug(false);

		// The body is inserted unchanged, so callers must pass valid JSON such as "{}".
		String response = connection.postJsonData("https://"+host+"/cgi-bin/easygui.cgi", ByteUtils.format("{ \"header\":{\"service\": \"%s\",\"action\": \"%s\",\"returnCode\":\"\"},\"body\":%s}", service, action, body));

		// Re-enable JSON logging, if it was enabled

		if (action.equals("login"))
			connection.setDebug(Settings.hasFlags(262144));

		// Does the HTTP status code indicate a failure, see also below for more checks

		config.setProgress(8);

		// A non-200 HTTP status zeroes statusCode, so isSuccess then reports false.
		if (connection.getStatusCode() != 200 )
		{
			statusCode = 0;
			return false;
		}

		// See if we got any usable response data
		XmlParser reply=new XmlParser(("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n<Response>"+response+"</Response>").getBytes(StandardCharsets.UTF_8));
		if (!reply.isValid())
		{
			Logger.log(90500,ByteUtils.format("GUM Request(%s/%s) No XML",service,action));
			return false;
		}

		header = reply.getRoot().child("header");
		result = reply.getRoot().child("body");

		lastLoginTime = (new Date()).getTime();
        
		resultCode = 0;
		statusCode = 0;

		// Always parse the header's returnCode

		String rc = header.child("returnCode").text;
		// A returnCode such as "1-200000" gives resultCode 1 and statusCode 200000. Without a
		// dash, the second part is missing and statusCode stays 0 after the logged failure.
		String[] pieces = rc.split("-");
		try
		{
			resultCode = Integer.parseInt(pieces[0]);
			statusCode = Integer.parseInt(pieces[1]);
		}
		catch (Exception e)
		{
			Logger.log(90500,"Failed to parse GUM ReturnCode: "+rc);
		}

		// Log unexpected return codes
        
		if (statusCode != SUCCESS_CODE &&
			(resultCode != 30762 || statusCode != 207145))
		{
			 // Apart from statusCode 200000, only the pair 30762-207145 passes without this
			 // warning.
			 Logger.log(90200,ByteUtils.format("GUM Request(%s/%s) Wrong RC?(%d-%d)",service,action,resultCode,statusCode));
		}

		config.setProgress(9);

		// True means a reply was parsed, not that it succeeded; isSuccess tells that.
		return true;
	}

	final void setSessionId(String sid)
	{
		sessionId = sid;
	}

	final boolean call(String service, String action, String body) { return gumRequest(service, action, body); }

	final String getSessionKey() { return getSessionId(); }

	final void setSessionKey(String sid) { setSessionId(sid); }

	final void setTimeout(int tout) { setTimeoutSeconds(tout); }

	/** True when the last request (a job such as prepareDownload, answered once done) succeeded. */
	final boolean awaitCompletion() { return isSuccess(); }

	final void setTimeoutSeconds(int tout)
	{
		timeoutSeconds = tout;
	}
}
