/*
 * Holds a security name plus a username and password that the mobile app uses to reach this
 * monitor, in three fields. The one-argument constructor also uses the name as the username, while
 * the file constructor reads the fields in index order, matching save. applyParams updates the
 * fields from a CGI request, describeHtml renders them, and logSummary masks the password. Nothing
 * is exported, and setField only logs.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final
class HtmAppSecurity
	implements Credentials
{
	private static int indexName = 0;
	private static int indexUser = 1;
	private static int indexPassword = 2;
	private static int indexCount = 3;

	private FieldSet [] fields;

	/**
	 * Lets the username differ from the security name.
	 */
	private HtmAppSecurity(
			String scName,
			String cmName
		)
	{
		initFields();
		fields[indexName].setText(scName);
		fields[indexUser].setText(cmName);
	}

	HtmAppSecurity(String scName)
	{
		initFields();
		fields[indexName].setText(scName);
		fields[indexUser].setText(scName);
	}

	/**
	 * Reads the three slots in index order, the layout save writes.
	 */
	HtmAppSecurity(RandomAccessFile raf)
		throws IOException
	{
		initFields();
		for(int i = 0; i < fields.length; i++)
		{
			if (fields[i] == null)
				continue;
			fields[i].read(raf);
		}
	}

	/**
	 * Three slots: name, username and a PasswordField for the password.
	 */
	private void initFields()
	{
		fields = new FieldSet[3];
		fields[indexName] = new TextField("Security Name",40);
		fields[indexUser] = new TextField("Mobile App Username",40);
		fields[indexPassword] = new PasswordField("Mobile App Password",40);
	}

	static
	String getDescription()
	{
		return
			"<p>Defines a User-ID and password combination which may be used by the Mobile App"
		+	" to access this Monitor.</p>";
	}

	@Override
	public final
	String describeHtml()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<p>The <strong>Security Name</strong> is used to display this object in all");
		sb.append(" selection lists and must be unique amongst all Security names.");
		sb.append("<br>Both the Username and Password should be defined.</p>");
		sb.append("<p>");
		sb.append("<table border>");
		sb.append(fields[indexName].toHtml());
		sb.append(fields[indexUser].toHtml());
		sb.append(fields[indexPassword].toHtml());
		sb.append("</table>");
		sb.append("</p>\n");
		return sb.toString();
	}

	@Override
	public final
	String getFieldText(int fid)
	{
		if ((fid < 0) || (fid >= fields.length))
			return "Invalid Field Select: " + fid;
		return fields[fid].toString();
	}

	private
	String[] getFieldValues()
	{
		String [] t = new String[fields.length];
		for (int i = 0; i < t.length; i++)
			t[i] = fields[i].getRawText();
		return t;
	}

	@Override
	public final
	long getFieldNumber(int fid)
	{
		if ((fid < 0) || (fid >= fields.length))
			return -1;
		return fields[fid].longValue();
	}


	/**
	 * The empty body means this credential adds nothing to an export.
	 */
	@Override
	public final
	void exportTo(final HtmlBlock hb)
	{
	}

	@Override
	public
	boolean applyParams(CgiRequest req)
	{
		boolean dirty = false;
		for(int param = 0; param < fields.length; param++)
		{
			if (fields[param] == null)
				continue;
			if (fields[param].apply(req))
				dirty = true;
		}
		return dirty;
	}

	/**
	 * Silently ignores ids outside the array and empty slots instead of throwing.
	 */
	private
	void setFieldIfValid(int fid,String value)
	{
		if ((fid < 0) || (fid >= fields.length))
			return;
		if (fields[fid] == null)
			return;
		fields[fid].setText(value);
	}

	@Override
	public final
	void logSummary()
	{
		Logger.log(
			100,
			ByteUtils.format(
				"HTM App:%s = %s/%s",
				getFieldText(indexName),
				getFieldText(indexUser),
				"********"
				)
			);
	}

	/**
	 * Writes slots 0 to 2 in the order the file constructor reads them.
	 */
	@Override
	public final
	void save(RandomAccessFile raf)
		throws IOException
	{
		for(int i = 0; i < fields.length; i++)
		{
			if (fields[i] == null)
				continue;
			fields[i].write(raf);
		}
	}

	@Override
	public final
	void setField(int field,String value)
	{
		Logger.log(600,"(SecurityHtmApp) storeField Not Supported");
	}

	@Override
	public final
	String toString()
	{
		return "SecurityHtmApp: " + fields[indexName].toString();
	}

	/**
	 * Type code 11 identifies the mobile app credential.
	 */
	@Override
	public final
	int getType()
	{
		return 11;
	}
}
