package hds.hitrack.dfmon;

import java.net.InetAddress;

/**
 * What a page needs from a request: output, parameters, the logged-on user and session, and form
 * serving.
 */
interface CgiRequest
{
	String getHostName();

	String getMethod();

	InetAddress getClientAddress();

	String getParameter(String paramName);

	default String getParam(String paramName) {
		return getParameter(paramName);
	}
	
	WebSession getSession();
	
	LogonUserSecurity getUser();
	
	boolean isEnabled();
	
	boolean isFormResponse();
	
	String getParameterValue(String paramName);
	
	String[] findParameterNames(String prefixFilter);
	
	void sendStatus(int statusCode);
	
	void writeHeader(String header, String value);

	void serveForm(String formName);
	
	void write(String text);

	void setArgument(int index, String newArg);
}
