/*
 * Holds a proxy or firewall credential in six FieldSet slots and converts it to an ipworks
 * Firewall. The stream constructor reads the slots in index order. When the registry version is
 * below 1004, it swaps a StringField declared with 40 instead of 60 into the host slot so the
 * older record is read, then copies that text into the original 60 field and restores it. writeTo
 * always writes the 60 layout. toFirewall falls back to SecurityRegistry.defaultFirewall on any
 * ipworks error. The rest render help HTML, XML parameters and a masked log line.
 */
package hds.hitrack.dfmon;

import ipworks.Firewall;
import ipworks.IPWorksException;

import java.io.IOException;
import java.io.RandomAccessFile;

final class SecuritySocks implements Credentials, FirewallInterface {
	// ----------------------------------------
	// I.   Fields
	// ----------------------------------------
	private static int		SECURITY_NAME_INDEX	= 0;
	/**
	 * Slot positions, which are also the stored order: host 3, then type 4, then port 5.
	 */
	private static int		USER_NAME_INDEX		= 1;
	private static int		PASSWORD_INDEX		= 2;
	private static int		PROXY_HOST_INDEX	= 3;
	private static int		PROXY_TYPE_INDEX	= 4;
	private static int		PROXY_PORT_INDEX	= 5;
	private static int		FIELD_COUNT			= 6;

	private FieldSet[]		fields;

	// ----------------------------------------
	// II.  Methods
	// ----------------------------------------
	private SecuritySocks(String name, String indent) {
		initFields();
		fields[SECURITY_NAME_INDEX].setValue(name);
		fields[PROXY_HOST_INDEX].setValue(indent);
	}
	/**
	 * Also presets the proxy type to 1, which is "Tunnel" because position 0 of PROXY_TYPE_NAMES
	 * is null.
	 */
	SecuritySocks(String name, String indent, int ordinalOffsets) {
		initFields();
		fields[SECURITY_NAME_INDEX].setValue(name);
		fields[PROXY_HOST_INDEX].setValue(indent);
		((IntField) fields[PROXY_PORT_INDEX]).setValue(ordinalOffsets);
		((EnumField) fields[PROXY_TYPE_INDEX]).setValue(1);
	}

	SecuritySocks(String name) {
		initFields();
		fields[SECURITY_NAME_INDEX].setValue(name);
		// With only a name, the host is NOT_SET, the port stays -1, and the type is left at the
		// EnumField default.
		fields[PROXY_HOST_INDEX].setValue("NOT_SET");
	}
	SecuritySocks(RandomAccessFile stream) throws IOException {
		initFields();
		boolean shorten = SecurityRegistry.getVersion(false) < 1004;
		// save keeps the 60 host field while the temporary one is in the array.
		FieldSet save = fields[3];
		if (shorten)
			fields[3] = new StringField("Short Proxy Host", 40);
		for (int ix = 0; ix < FIELD_COUNT; ix++)
			if (fields[ix] != null)
				fields[ix].readFrom(stream);
		if (shorten) {
			// The host text moves into the 60 field, and that field goes back into slot 3. A
			// record read below version 1004 is then written back by writeTo in the 60 layout.
			save.setValue(fields[3].toString());
			fields[3] = save;
		}
	}
	private void initFields() {
		// The null first entry keeps the named types at positions 1 to 3.
		final String[] PROXY_TYPE_NAMES = { null, "Tunnel", "SOCKS4", "SOCKS5" };

		fields = new FieldSet[FIELD_COUNT];
		fields[SECURITY_NAME_INDEX] = new StringField("Security Name", 40);
		fields[USER_NAME_INDEX] = new StringField("User Name", 40);
		fields[PASSWORD_INDEX] = new PasswordField("Password", 40);
		fields[PROXY_HOST_INDEX] = new StringField("Proxy Host", 60);
		fields[PROXY_TYPE_INDEX] = new EnumField("Proxy Type", PROXY_TYPE_NAMES);
		fields[PROXY_PORT_INDEX] = new IntField("Proxy Port", -1);
	}

	static String getSummary() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<p>Proxy control.<br>");
		buffer.append("Specify an example of this group in the Security ID. field when adding an FTP");
		buffer.append(" or HTTPs Data Transport Agent, if a proxy is required.<br>");
		buffer.append("If FTPs transfer is required, then see SSL.</p>");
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
		buffer.append(fields[PROXY_TYPE_INDEX].toHtml());
		buffer.append(fields[PROXY_PORT_INDEX].toHtml());
		buffer.append("</table>");
		buffer.append("</p>\n");
		return buffer.toString();
	}
	@Override
	public String getField(int index) {
		String rc;
		// An out-of-range index returns a message, for example "Invalid Field Select: 6".
		if (index < 0 || index >= FIELD_COUNT)
			rc = rc = "Invalid Field Select: " + index;
		else
			rc = fields[index].toString();
		return rc;
	}
	@Override
	public int getFieldCount() {
		// Reports five, one less than the six slots held.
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
		if (index < 0 || index >= FIELD_COUNT) {
			String msg = "Invalid Field Select: " + index;
			rc = -1L;
		} else
			rc = fields[index].getLongValue();
		return rc;
	}

	public Firewall toFirewall() {
		Firewall firewall = new Firewall();
		try {
			// The type is set first. The port is set only when positive, so the default -1 or a 0
			// leaves the Firewall's own port in place.
			firewall.setFirewallType((int) getFieldLong(PROXY_TYPE_INDEX));
			firewall.setHost(getField(PROXY_HOST_INDEX));
			firewall.setPassword(getField(PASSWORD_INDEX));
			if (getFieldLong(PROXY_PORT_INDEX) > 0)
				firewall.setPort((int) getFieldLong(PROXY_PORT_INDEX));
			firewall.setUser(getField(USER_NAME_INDEX));
		} catch (IPWorksException e) {
			// On any IPWorksException the partly built Firewall is dropped and the registry's
			// shared default is returned instead.
			return SecurityRegistry.defaultFirewall;
		}
		return firewall;
	}

	@Override
	public void writeParams(XmlElement element) {
		element.add("UserName", getField(USER_NAME_INDEX));
		element.add("ProxyHost", getField(PROXY_HOST_INDEX));
		element.add("ProxyType", getField(PROXY_TYPE_INDEX));
		// The port is added as the long from getFieldLong, while the others are text; the password
		// is omitted.
		element.add("ProxyPort", getFieldLong(PROXY_PORT_INDEX));
	}

	@Override
	public boolean matchesFilter(CgiRequest cgi) {
		boolean rc = false;
		// Every slot is checked with no early exit; any match makes the result true.
		for (int ix = 0; ix < FIELD_COUNT; ix++) {
			if (fields[ix] != null && fields[ix].matches(cgi))
				rc = true;
		}
		return rc;
	}

	@Override
	public void logSettings() {
		// Shows only the name and user, then a mask; the host and port are not logged.
		String format = "SOCKS:%s = %s/%s";
		String msg = StringUtil.format(format, getField(SECURITY_NAME_INDEX), getField(USER_NAME_INDEX),
				"********");
		Logger.log(100, msg);
	}

	@Override
	public void writeTo(RandomAccessFile stream) throws IOException {
		// Same order as the stream constructor, always in the 60 host layout.
		for (int ix = 0; ix < FIELD_COUNT; ix++)
			if (fields[ix] != null)
				fields[ix].writeTo(stream);
	}

	@Override
	public void setField(int index, String value) {
		try {
			// Any exception, including a bad index, is logged rather than thrown.
			fields[index].setValue(value);
		} catch (Exception e) {
			Logger.log(600, "(SecuritySocks) Unable to set " + index + " to " + value);
		}
	}

	@Override
	public String toString() {
		return "SecuritySocks: " + fields[SECURITY_NAME_INDEX].toString();
	}
}
