/*
 * Holds one caching-proxy credential as nine FieldSet slots, built by initFields and addressed
 * through the static index constants. The constructors either seed the name and host, or fill
 * every slot in index order from a RandomAccessFile. writeTo emits the same slots in the same
 * order, so the two must stay aligned for a saved record to read back. getField and getFieldLong
 * give text and numeric views of a slot, and toProxy copies host, password, port, user, SSL mode
 * and auth scheme into an ipworks Proxy. The remaining methods render help HTML, XML parameters, a
 * log line with the password masked, and filter matches.
 */
package hds.hitrack.dfmon;

import ipworks.IPWorksException;
import ipworks.Proxy;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The index constants give each slot's position, and that position is also its place in the stored
 * record, so renumbering them changes the file layout.
 */
final class SecurityProxy implements Credentials {
	// ------------------------------------
	// I.   Members
	// ------------------------------------
	private static int		SECURITY_NAME_INDEX	= 0;
	private static int		USER_NAME_INDEX		= 1;
	private static int		PASSWORD_INDEX		= 2;
	private static int		PROXY_HOST_INDEX	= 3;
	private static int		SSL_ENABLED_INDEX	= 4;
	private static int		PROXY_PORT_INDEX	= 5;
	private static int		AUTH_SCHEME_INDEX	= 6;
	private static int		PAD1_INDEX			= 7;
	private static int		PAD2_INDEX			= 8;
	/**
	 * FIELD_COUNT sizes the array and bounds every loop and range check below.
	 */
	private static int		FIELD_COUNT			= 9;

	/**
	 * Choice names for the authorization scheme slot, and also for the PAD-1 slot.
	 */
	private static String[] AUTH_SCHEME_NAMES	= { "Basic", "Digest", "Proprietary", "None", "NTLM" };

	/**
	 * Created by initFields at the start of every constructor, so the other methods never see it
	 * null.
	 */
	private FieldSet[]		fields;

	// ------------------------------------
	// II.  Methods
	// ------------------------------------
	private SecurityProxy(String name, String indent) {
		initFields();
		fields[SECURITY_NAME_INDEX].setValue(name);
		fields[PROXY_HOST_INDEX].setValue(indent);
	}
	private SecurityProxy(String name, String indent, int ordinalOffsets) {
		initFields();
		fields[SECURITY_NAME_INDEX].setValue(name);
		fields[PROXY_HOST_INDEX].setValue(indent);
		((IntField) fields[PROXY_PORT_INDEX]).setValue(ordinalOffsets);
	}

	SecurityProxy(String name) {
		initFields();
		fields[SECURITY_NAME_INDEX].setValue(name);
		// With only a name given, the host is the placeholder text NOT_SET and the port keeps its
		// initFields default of -1.
		fields[PROXY_HOST_INDEX].setValue("NOT_SET");
	}
	SecurityProxy(RandomAccessFile stream) throws IOException {
		initFields();
		// Reads slots by index value: name, user, password, host, SSL mode, port, scheme, then
		// both pads. initFields fills all nine, so the null test never skips one here.
		for (int ix = 0; ix < FIELD_COUNT; ix++)
			if (fields[ix] != null)
				fields[ix].readFrom(stream);
	}
	private void initFields() {
		// toProxy passes this slot's getFieldLong value straight to setSSL.
		final String[] SSL_MODE_NAMES = { "Automatic", "Always", "Never", "Tunnel" };

		fields = new FieldSet[FIELD_COUNT];
		fields[SECURITY_NAME_INDEX] = new StringField("Security Name", 40);
		fields[USER_NAME_INDEX] = new StringField("User Name", 40);
		fields[PASSWORD_INDEX] = new PasswordField("Password", 40);
		fields[PROXY_HOST_INDEX] = new StringField("Proxy Host", 40);
		fields[PROXY_PORT_INDEX] = new IntField("Proxy Port", -1);
		fields[SSL_ENABLED_INDEX] = new EnumField("SSL Enabled", SSL_MODE_NAMES);
		fields[AUTH_SCHEME_INDEX] = new EnumField("Authorization Scheme", AUTH_SCHEME_NAMES);
		// Both pad slots are read and written like the others, but they are left out of the help
		// table, the XML parameters and the Proxy.
		fields[PAD1_INDEX] = new EnumField("PAD-1", AUTH_SCHEME_NAMES);
		fields[PAD2_INDEX] = new StringField("PAD-2", 39);
	}

	static String getSummary() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<p>Caching Proxy control.<br>");
		buffer.append("This control should be handled only from the 'Configuration->Transport Agents' page.</p>");
		return buffer.toString();
	}
	@Override
	public String getHelpHtml() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<p>The <strong>Security Name</strong> is used to display this object in all");
		buffer.append(" selection lists.");
		buffer.append("<br>");
		buffer.append("The remaining parameters control communication through the proxy.");
		buffer.append("</p>");
		buffer.append("<p>");
		buffer.append("<table border>");
		buffer.append(fields[SECURITY_NAME_INDEX].toHtml());
		buffer.append(fields[USER_NAME_INDEX].toHtml());
		buffer.append(fields[PASSWORD_INDEX].toHtml());
		buffer.append(fields[PROXY_HOST_INDEX].toHtml());
		buffer.append(fields[PROXY_PORT_INDEX].toHtml());
		buffer.append(fields[SSL_ENABLED_INDEX].toHtml());
		buffer.append(fields[AUTH_SCHEME_INDEX].toHtml());
		buffer.append("</table>");
		buffer.append("</p>\n");
		return buffer.toString();
	}
	@Override
	public String getField(int index) {
		String rc;
		// An out-of-range index gives a message instead of throwing; for example, getField(9)
		// returns "Invalid Field Select: 9".
		if (index < 0 || index >= FIELD_COUNT)
			rc = rc = "Invalid Field Select: " + index;
		else
			rc = fields[index].toString();
		return rc;
	}
	@Override
	public int getFieldCount() {
		// Reports eight, one less than the nine slots held.
		return FIELD_COUNT - 1;
	}
	private String[] getFieldValues() {
		String[] values = new String[FIELD_COUNT];
		for (int ix = 0; ix < FIELD_COUNT; ix++)
			values[ix] = fields[ix].toString();
		return values;
	}

	@Override
	public long getFieldLong(int index) {
		long rc;
		// Out-of-range indexes give -1 rather than an exception.
		if (index < 0 || index >= FIELD_COUNT) {
			String msg = "Invalid Field Select: " + index;
			rc = -1L;
		} else
			rc = fields[index].getLongValue();
		return rc;
	}

	Proxy getProxy() {
		return toProxy();
	}

	public Proxy toProxy() {
		// Each setter can throw IPWorksException. On the first failure the error is logged and
		// null is returned, so callers of toProxy and getProxy must handle null. Numeric slots are
		// narrowed to int by cast.
		Proxy proxy = new Proxy();
		try {
			proxy.setServer(getField(PROXY_HOST_INDEX));
			proxy.setPassword(getField(PASSWORD_INDEX));
			proxy.setPort((int) getFieldLong(PROXY_PORT_INDEX));
			proxy.setUser(getField(USER_NAME_INDEX));
			proxy.setSSL((int) getFieldLong(SSL_ENABLED_INDEX));
			proxy.setAuthScheme((int) getFieldLong(AUTH_SCHEME_INDEX));
		} catch (IPWorksException e) {
			Logger.log(600, "(SecurityProxy) Could not set Proxy: - " + e);
			return null;
		}
		return proxy;
	}

	@Override
	public void writeParams(XmlElement element) {
		// The password and pad slots are not written.
		element.add("UserName", getField(USER_NAME_INDEX));
		element.add("Proxy Host", getField(PROXY_HOST_INDEX));
		element.add("Proxy Port", getField(PROXY_PORT_INDEX));
		element.add("SSL Enabled", getField(SSL_ENABLED_INDEX));
		element.add("Authorization Scheme", getField(AUTH_SCHEME_INDEX));
	}

	@Override
	public boolean matchesFilter(CgiRequest cgi) {
		boolean rc = false;
		// The loop does not stop at the first hit, so every slot's matches is called; the result
		// is true if any slot matched.
		for (int ix = 0; ix < FIELD_COUNT; ix++) {
			if (fields[ix] != null && fields[ix].matches(cgi))
				rc = true;
		}
		return rc;
	}

	@Override
	public void logSettings() {
		String format = "Proxy:%s = %s/%s Host %s:%s Auth:%s";
		// The password is replaced by a fixed mask, never read from its slot.
		String msg = StringUtil.format(format, getField(SECURITY_NAME_INDEX), getField(USER_NAME_INDEX),
				"********", getField(PROXY_HOST_INDEX), getField(PROXY_PORT_INDEX),
				getField(AUTH_SCHEME_INDEX));
		Logger.log(100, msg);
	}

	@Override
	public void writeTo(RandomAccessFile stream) throws IOException {
		// Same order as the stream constructor, so a written record reads back slot for slot.
		for (int ix = 0; ix < FIELD_COUNT; ix++)
			if (fields[ix] != null)
				fields[ix].writeTo(stream);
	}

	@Override
	public void setField(int index, String value) {
		try {
			// Any exception, including an index outside 0 to 8, is caught and logged, so nothing
			// reaches the caller.
			fields[index].setValue(value);
		} catch (Exception e) {
			Logger.log(600, "(SecurityProxy) Unable to set " + index + " to " + value);
		}
	}

	@Override
	public String toString() {
		return "SecurityProxy: " + fields[SECURITY_NAME_INDEX].toString();
	}
}
