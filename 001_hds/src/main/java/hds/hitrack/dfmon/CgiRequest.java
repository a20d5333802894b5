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
	
	default String getParameterValue(String paramName) {
		return getParameter(paramName);
	}
	
	String[] findParameterNames(String prefixFilter);
	
	void sendStatus(int statusCode);
	
	void writeHeader(String header, String value);

	void serveForm(String formName);
	
	void write(String text);

	void setArgument(int index, String newArg);

	// The pages call the members above under these names as well.
	default void setStatus(int statusCode) { sendStatus(statusCode); }
	default void sendHeader(String header, String value) { writeHeader(header, value); }
	default void setHeader(String header, String value) { writeHeader(header, value); }
	default String getValue(String paramName) { return getParameter(paramName); }
	/** Request headers are kept with the parameters under their upper-case names. */
	default String getHeader(String header) { return getParameter(header); }
	default String[] getParameterValues(String prefixFilter) { return findParameterNames(prefixFilter); }
	default String[] getMatchingParameters(String prefixFilter) { return findParameterNames(prefixFilter); }
	default InetAddress getRemoteAddress() { return getClientAddress(); }
	/** The client name a web session is bound to. */
	default String getRequestKey() { return getHostName(); }
	default boolean isPost() { return "POST".equals(getMethod()); }
	default boolean isPostBody() { return isPost(); }
	/** The new console (XML and JSON answers, the logon form again on a failure). */
	default boolean isSecure() { return isEnabled(); }
	default boolean isXml() { return isEnabled(); }
	default boolean isJson() { return isEnabled(); }
	default boolean isOpen() { return isEnabled(); }
	default boolean isPartialRequest() { return isEnabled(); }
	default boolean isSuppressed() { return isFormResponse(); }
	default void setPageName(String formName) { serveForm(formName); }
	default void setError(String formName) { serveForm(formName); }
	default void sendError(String formName) { serveForm(formName); }

	/** Sends the browser on to location. */
	default void redirect(String location)
	{
		sendStatus(302);
		writeHeader("Location:", location);
		write("\r\n");
	}
	default void sendRedirect(String location) { redirect(location); }
}
