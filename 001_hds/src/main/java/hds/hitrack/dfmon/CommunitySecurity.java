/*
 * Holds an SNMP v1/v2 read-community credential as two text fields, a security name and a
 * community ID, kept in a FieldSet array addressed by the static index constants. A credential is
 * built either from names, where the one-argument form copies the name into the community ID, or
 * by reading both fields back from a RandomAccessFile in array order; save writes them in that
 * same order, so the two must stay in step. applyParams pushes CGI request values into the fields
 * and reports whether any changed, while describeHtml, exportTo and logSummary render the current
 * values.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final
class CommunitySecurity
	implements Credentials
{
	private static int indexName = 0;
	private static int indexCommunity = 1;
	private static int indexCount = 2;

	private FieldSet [] fields;

	/**
	 * Lets the community ID differ from the security name, unlike the package-visible one-argument
	 * constructor.
	 */
	private CommunitySecurity(
			String scName,
			String cmName
		)
	{
		initFields();
		fields[indexName].setText(scName);
		fields[indexCommunity].setText(cmName);
	}

	/**
	 * Uses the name for both fields, which gives the "Security Name equal to Community ID" default
	 * described in describeHtml.
	 */
	CommunitySecurity(String scName)
	{
		initFields();
		fields[indexName].setText(scName);
		fields[indexCommunity].setText(scName);
	}

	/**
	 * Reads slot 0 then slot 1, the exact order save writes, so a record saved by this class reads
	 * back field for field.
	 */
	CommunitySecurity(RandomAccessFile raf)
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
	 * The array length drives read, save, applyParams and the range checks, so adding a slot here
	 * changes the stored record layout.
	 */
	private void initFields()
	{
		fields = new FieldSet[2];
		fields[indexName] = new TextField("Security Name",40);
		fields[indexCommunity] = new TextField("Community ID.",40);
	}

	static
	String getDescription()
	{
		return
			"<p>Read Access Control String for SNMP v1,v2 devices" +
			"<br>Specify an example of this group in the SNMP Access ID" +
			" field when adding a Fibre-Channel device if the device uses SNMP v1 or v2." +
			"<br>If the device uses SNMP v3, then see the SNMP v3 group." +
			"</p>";
	}

	@Override
	public final
	String describeHtml()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<p>The <strong>Security Name</strong> is used to display this object in all");
		sb.append(" selection lists.");
		sb.append("<br>The <strong>Community ID.</strong> parameter will be used during communication");
		sb.append(" with the device.");
		sb.append("<br>By default, Security Name will be equal to Community ID..");
		sb.append("</p>");
		sb.append("<p>");
		sb.append("<table border>");
		sb.append(fields[indexName].toHtml());
		sb.append(fields[indexCommunity].toHtml());
		sb.append("</table>");
		sb.append("</p>\n");
		return sb.toString();
	}

	/**
	 * An out-of-range id yields a message instead of an exception; for example fid 2 returns
	 * "Invalid Field Select: 2".
	 */
	@Override
	public final
	String getFieldText(int fid)
	{
		if ((fid < 0) || (fid >= fields.length))
			return "Invalid Field Select: " + fid;
		return fields[fid].toString();
	}

	private static
	int[] getFieldIndexes()
	{
		int [] i = {
			indexName,
			indexCommunity,
		};
		return i;
	}

	private
	String[] getFieldValues()
	{
		String [] t = new String[fields.length];
		for (int i = 0; i < t.length; i++)
			t[i] = fields[i].getRawText();
		return t;
	}

	/**
	 * Out-of-range ids return -1 rather than throwing.
	 */
	@Override
	public final
	long getFieldNumber(int fid)
	{
		if ((fid < 0) || (fid >= fields.length))
			return -1;
		return fields[fid].longValue();
	}

	private
	FieldSet getFieldSet(int field)
	{
		if ((field < 0) || (field >= fields.length))
			return null;

		return fields[field];
	}

	/**
	 * Only the community ID is exported, under the key "CommunityId"; the security name is not
	 * sent.
	 */
	@Override
	public final
	void exportTo(HtmlBlock hb)
	{
		hb.addText("CommunityId",getFieldText(indexCommunity));
	}

	/**
	 * Every field's apply is called even after one reports a change, so the result is true if any
	 * field changed.
	 */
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

	@Override
	public final
	void logSummary()
	{
		Logger.log(
			100,
			ByteUtils.format(
				"SNMP Community:%s = %s",
				getFieldText(indexName),
				getFieldText(indexCommunity)
				)
			);
	}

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

	/**
	 * The value is ignored and only a log entry is written, so neither field can be changed
	 * through this path.
	 */
	@Override
	public final
	void setField(int field,String value)
	{
		Logger.log(600,"(SecurityCommunity) storeField Not Supported");
	}

	@Override
	public final
	String toString()
	{
		return "SecurityCommunity: " + fields[indexName].toString();
	}

	/**
	 * Type code 1 identifies this credential kind to callers that test getType.
	 */
	@Override
	public final
	int getType()
	{
		return 1;
	}
}
