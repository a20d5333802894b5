/*
 * Holds an SSL certificate credential in six FieldSet slots. The stream constructor reads the
 * slots in index order, but skips the certificate password when SecurityRegistry.formatVersion is
 * below the character '1', so a record in that layout loads five slots. writeTo always writes all
 * six. storeField sets a slot by index and logs any other index, while setField only logs. The
 * other methods build help HTML, XML parameters and a masked log line.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class SecuritySSL implements Credentials {
	// -----------------------------------------
	// I.   Members
	// -----------------------------------------
	private static final int	CODE_BASE				= 90000;

	/**
	 * Slot positions, which are also the stored order. The slot contents go by initFields, not by
	 * these names: PFX_FILE_INDEX holds the store password, and PFX_BLOB_INDEX holds the
	 * store-type choice.
	 */
	private static int		USER_INDEX				= 0;
	private static int		MACHINE_INDEX			= 1;
	private static int		PFX_FILE_INDEX			= 2;
	private static int		PFX_BLOB_INDEX			= 3;
	private static int		CERT_SUBJECT_INDEX		= 4;
	private static int		CERT_PASSWORD_INDEX		= 5;
	private static int		FIELD_COUNT				= 6;

	/**
	 * Choices for the slot at PFX_BLOB_INDEX.
	 */
	private static String[]	STORE_TYPE_NAMES		= { "SST User", "SST Machine", "SST PFX File", "SST PFX Blob" };

	private FieldSet[]		fields;

	// -----------------------------------------
	// II.  Methods
	// -----------------------------------------
	SecuritySSL(String name) {
		initFields();
		fields[USER_INDEX].setValue(name);
	}
	SecuritySSL(RandomAccessFile stream) throws IOException {
		initFields();
		// Skipping slot 5 for an older formatVersion leaves the certificate password at its
		// initFields default, and it does not consume bytes that the record lacks.
		for (int ix = 0; ix < FIELD_COUNT; ix++) {
			if (fields[ix] == null)
				continue;
			// Old files may NOT have this field, so just skip it...
			if (ix == CERT_PASSWORD_INDEX && SecurityRegistry.formatVersion < '1')
				continue;
			fields[ix].readFrom(stream);
		}
	}
	private void initFields() {
		fields = new FieldSet[FIELD_COUNT];
		fields[USER_INDEX] = new StringField("Security Name", 40);
		fields[MACHINE_INDEX] = new StringField("Certificate Store", 80);
		fields[PFX_FILE_INDEX] = new PasswordField("Store Password",
				40);
		fields[PFX_BLOB_INDEX] = new EnumField("Types", STORE_TYPE_NAMES);
		fields[CERT_SUBJECT_INDEX] = new StringField("Certificate Subject",
				40);
		fields[CERT_PASSWORD_INDEX] = new PasswordField("Certificate Password",
				40);
	}

	static String getSummary() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<p>Secure FTP.<br>");
		buffer.append("Specify an example of this group in the Security ID. field when adding an FTP Data");
		buffer.append(" Transfer (Call-Home) Agent<br>If a SOCKS type firewall is used, then see SOCKS");
		buffer.append("</p>");
		buffer.append("<p>This may also be used to specify a certificate for HTTPs.</p>");
		return buffer.toString();
	}
	@Override
	public String getHelpHtml() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<p>The <strong>Security Name</strong> is used to display this object in all");
		buffer.append(" selection lists.");
		buffer.append("<br>");
		buffer.append("The remaining parameters select the certificate, and its password");
		buffer.append(", to allow secure communication with the destination.");
		buffer.append("</p>");
		buffer.append("<p>");
		buffer.append("<table border>");
		// The help table shows the certificate password right after the store password, which
		// differs from the stored order.
		buffer.append(fields[USER_INDEX].toHtml());
		buffer.append(fields[MACHINE_INDEX].toHtml());
		buffer.append(fields[PFX_FILE_INDEX].toHtml());
		buffer.append(fields[CERT_PASSWORD_INDEX].toHtml());
		buffer.append(fields[PFX_BLOB_INDEX].toHtml());
		buffer.append(fields[CERT_SUBJECT_INDEX].toHtml());
		buffer.append("</table>");
		buffer.append("</p>\n");
		return buffer.toString();
	}

	@Override
	public String getField(int index) {
		String rc;
		if (index < 0 || index >= FIELD_COUNT)
			rc = rc = "Invalid Field Select: " + index;
		else
			rc = fields[index].toString();
		return rc;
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

	@Override
	public void writeParams(XmlElement element) {
		// Only store, type and subject are written; the name and both passwords are omitted.
		element.add("CertificateStore", getField(MACHINE_INDEX));
		element.add("Types", getField(PFX_BLOB_INDEX));
		element.add("CertificateSubject", getField(CERT_SUBJECT_INDEX));

	}
	@Override
	public boolean matchesFilter(CgiRequest cgi) {
		boolean rc = false;
		for (int ix = 0; ix < FIELD_COUNT; ix++) {
			if (fields[ix] != null && fields[ix].matches(cgi))
				rc = true;
		}
		return rc;
	}

	// -----------------------------------------
	// III. Accessors
	// -----------------------------------------
	public final void storeField(int ix, String value) {
		// Cases 0 to 5 cover every slot. Any other index is logged under code 90501 and nothing is
		// changed.
		switch (ix) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			fields[ix].setValue(value);
			break;
		default:
			Logger.log(CODE_BASE + 501, "SecuritySSL.store(" + ix + "=" + value + ") invalid");
			break;

		}
	}
	private void storeIntField(int ix, int value) {
		// Only index 3 is accepted; other indexes are logged under code 90502.
		switch (ix) {
		case 3:
			((IntField) fields[ix]).setValue(value);
			break;
		default:
			Logger.log(CODE_BASE + 502, "SecuritySSL.store(" + ix + "=" + value + ") invalid");
			break;
		}
	}

	// -----------------------------------------
	// IV.  Support
	// -----------------------------------------
	@Override
	public void logSettings() {
		// Only the security name is shown, followed by a fixed mask.
		Logger.log(100, StringUtil.format("SSL:%s = %s", getField(USER_INDEX),
				"********"));
	}
	@Override
	public void writeTo(RandomAccessFile stream) throws IOException {
		// Writes all six slots whatever layout was read, so an older five-slot record is saved
		// back with the certificate password included.
		for (int ix = 0; ix < FIELD_COUNT; ix++)
			if (fields[ix] != null)
				fields[ix].writeTo(stream);
	}
	@Override
	public int getFieldCount() {
		// Reports a fixed 7, independent of FIELD_COUNT.
		return 7;
	}
	@Override
	public void setField(int index, String value) {
		// Only logs; slot values change through storeField instead.
		Logger.log(600, "(SecuritySSL) storeField Not Supported");
	}

	@Override
	public String toString() {
		return "SecuritySSL: " + fields[USER_INDEX].toString();
	}
}
