/*
 * Holds an SNMP v3 credential in a six-slot FieldSet array that initFields fills by position:
 * security name 0, authorization user 1, authorization password 2, authorization protocol 3,
 * encryption protocol 4, encryption password 5. Most methods reach slots by literal number, or by
 * a constant plus an offset, so the layout in initFields is the one to follow. The stream
 * constructor reads all six slots, or only the first three when the registry version is below
 * 1003, presetting both protocols in that case. writeTo always writes six, and the log line masks
 * both passwords.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class SecuritySnmpV3 implements Credentials {
	// -----------------------------------------
	// I.   Members
	// -----------------------------------------
	private static int			AUTH_USER_INDEX					= 0;
	private static int			AUTH_PASSWORD_INDEX				= 1;
	private static int			AUTH_PROTOCOL_INDEX				= 2;
	private static int			ENCRYPTION_PROTOCOL_INDEX		= 3;
	private static int			ENCRYPTION_PASSWORD_INDEX		= 3;
	/**
	 * The array length, loop bounds and range checks use the literal 6, not this value.
	 */
	private static int			FIELD_COUNT						= 4;
	private static int			AUTH_PROTOCOL_OPTIONS_INDEX		= 5;
	private static int			ENCRYPTION_OPTIONS_INDEX		= 6;

	/**
	 * Position 0 has no name, so the constructors preset slot 3 to 1, the first named protocol.
	 */
	private static String[]		AUTH_PROTOCOL_NAMES		= { null, "HMAC-MD5-96", "HMAC-SHA-96" };

	/**
	 * The constructors preset slot 4 to 0, "None".
	 */
	private static String[]		ENCRYPTION_PROTOCOL_NAMES	= { "None", "DES", "AES-128", "Triple-DES" };

	/**
	 * When true, the stream constructor logs the name and authorization-user slots followed by a
	 * mask.
	 */
	private static boolean		debugEnabled			= false;

	private FieldSet[]			fields;

	// -----------------------------------------
	// II.  Methods
	// -----------------------------------------
	private SecuritySnmpV3(String name, String user) {
		initFields();
		fields[AUTH_USER_INDEX].setValue(name);
		// AUTH_PASSWORD_INDEX is 1, so the user argument lands in the authorization-user slot.
		fields[AUTH_PASSWORD_INDEX].setValue(user);
		((EnumField) fields[3]).setValue(1);
		((EnumField) fields[4]).setValue(0);
	}

	SecuritySnmpV3(String name) {
		initFields();
		fields[AUTH_USER_INDEX].setValue(name);
		// The name fills both the security name and the authorization user, giving the default the
		// help text describes.
		fields[AUTH_PASSWORD_INDEX].setValue(name);
		((EnumField) fields[3]).setValue(1);
		((EnumField) fields[4]).setValue(0);
	}

	SecuritySnmpV3(RandomAccessFile stream) throws IOException {
		initFields();
		int count = 6;
		// Below version 1003 the record holds three slots, so count becomes 3. Slots 3 and 4 get
		// the constructor presets, and slot 5 keeps its initFields default.
		if (SecurityRegistry.getVersion(false) < 1003) {
			// Older versions wrote only the first three fields...
			((EnumField) fields[3]).setValue(1);
			((EnumField) fields[4]).setValue(0);
			count = AUTH_PROTOCOL_INDEX + 1;
		}
		// Slots are read in position order 0 to 5, matching writeTo.
		for (int ix = 0; ix < count; ix++) {
			if (fields[ix] != null)
				fields[ix].readFrom(stream);
		}
		if (debugEnabled)
			Logger.log(172, fields[AUTH_USER_INDEX] + "=" + fields[AUTH_PASSWORD_INDEX] + "/"
					+ "********");
	}
	private void initFields() {
		fields = new FieldSet[6];
		fields[AUTH_USER_INDEX] = new StringField("Security Name", 40);
		fields[AUTH_USER_INDEX + 1] = new StringField("Authorisation User",
				40);
		fields[AUTH_PASSWORD_INDEX + 1] = new PasswordField("Authorisation Password",
				40);
		fields[3] = new EnumField("Authorisation Protocol",
				AUTH_PROTOCOL_NAMES);
		fields[4] = new EnumField("Encryption Protocol", ENCRYPTION_PROTOCOL_NAMES);
		fields[ENCRYPTION_PASSWORD_INDEX + 2] = new PasswordField("Encryption Password", 40);
	}
	static String getSummary() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<p>Authorization for SNMP v3 devices<br>");
		buffer.append("Specify an example of this group in the SNMP Access ID field when adding a Fibre-Channel");
		buffer.append(" device if the device uses SNMP v3.<br>");
		buffer.append("If the device uses SNMP v1 or v2, then see the SNMP Community group.</p>");
		return buffer.toString();
	}

	@Override
	public String getHelpHtml() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<p>The <strong>Security Name</strong> is used to display this object in all");
		buffer.append(" selection lists.");
		buffer.append("<br>");
		buffer.append("By default, Security Name will be equal to Authorisation User.");
		buffer.append("<br>");
		buffer.append("The <strong>Authorisation</strong> parameters will be used during communication");
		buffer.append(" with the device and will always use one of the shown protocols.");
		buffer.append("<br>");
		buffer.append("(Data) <strong>Encryption</strong> is optional and is enabled by selecting");
		buffer.append(" one of the shown protocols and defining an Encryption password.");
		buffer.append("</p>");
		buffer.append("<p>");
		buffer.append("<table border>");
		buffer.append(fields[AUTH_USER_INDEX].toHtml());
		buffer.append(fields[AUTH_USER_INDEX + 1].toHtml());
		buffer.append(fields[AUTH_PASSWORD_INDEX + 1].toHtml());
		buffer.append(fields[3].toHtml());
		buffer.append(fields[4].toHtml());
		buffer.append(fields[ENCRYPTION_PASSWORD_INDEX + 2].toHtml());
		buffer.append("</table>");
		buffer.append("</p>\n");
		return buffer.toString();
	}
	@Override
	public String getField(int index) {
		String rc;
		// Bounded by 6, so getField(6) returns "Invalid Field Select: 6".
		if (index < 0 || index >= 6)
			rc = rc = "Invalid Field Select: " + index;
		else
			rc = fields[index].toString();
		return rc;
	}
	@Override
	public int getFieldCount() {
		// Reports 4, while six slots are held.
		return 4;
	}
	private String[] getFieldValues() {
		String[] values = new String[6];
		for (int ix = 0; ix < 6; ix++)
			values[ix] = fields[ix].toString();
		return values;
	}

	@Override
	public long getFieldLong(int index) {
		long rc;
		if (index < 0 || index >= 6) {
			String msg = "Invalid Field Select: " + index;
			rc = -1L;
		} else
			rc = fields[index].getLongValue();
		return rc;
	}

	@Override
	public void writeParams(XmlElement element) {
		// Only the two protocol choices are exported; names and passwords are omitted.
		element.add("AuthorizationProtocol", getField(3));
		element.add("EncryptionProtocol", getField(4));
	}

	@Override
	public boolean matchesFilter(CgiRequest cgi) {
		boolean rc = false;
		for (int ix = 0; ix < 6; ix++) {
			if (fields[ix] != null && fields[ix].matches(cgi))
				rc = true;
		}
		return rc;
	}

	// -----------------------------------------
	// III. Accessors
	// -----------------------------------------
	final void storeAuthPassword(int ix, String value) {
		// Writes value into slot 2, the authorization password.
		if (fields[2] == null)
			return;
		fields[2].setValue(value);
	}

	private static void setDebugEnabled(boolean enabled) {
		SecuritySnmpV3.debugEnabled = enabled;
	}

	// -----------------------------------------
	// IV.  Support
	// -----------------------------------------
	@Override
	public void logSettings() {
		String format = "SNMPv3:%s = %s/%s(%s) Priv:%s(%s)";
		// Shows the name, the authorization user, and the two protocols; each password is a fixed
		// mask.
		String msg = StringUtil
				.format(format, getField(AUTH_USER_INDEX), getField(AUTH_USER_INDEX + 1),
						"********", getField(3), "********",
						getField(4));
		Logger.log(100, msg);
	}

	@Override
	public void writeTo(RandomAccessFile stream) throws IOException {
		// Always writes six slots, so a record read in the three-slot layout is saved back in the
		// full layout with the preset protocols.
		for (int ix = 0; ix < 6; ix++)
			if (fields[ix] != null)
				fields[ix].writeTo(stream);
	}

	@Override
	public void setField(int index, String value) {
		// Only logs; the authorization password changes through storeAuthPassword instead.
		Logger.log(600, "(SecuritySnmpV3) storeField Not Supported");
	}

	@Override
	public String toString() {
		return "SecuritySNMPv3: " + fields[AUTH_USER_INDEX].toString();
	}
}
