/*
 * Holds a remote account credential: a security name, account name, password, and an integer flags
 * field whose bit 0 marks the one default account. Fields are read and saved in index order, and
 * applyParams updates them from a CGI request, handing the flags slot to applyDefaultFlag. When
 * the default changes there, it clears the flag on every other type-6 entry found through
 * SecurityRegistry. sortAccounts orders account names for display, putting the default first.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Vector;

final
class RemoteUserSecurity
	implements Credentials
{
	private static int indexName = 0;
	private static int indexAccount = 1;
	private static int indexPassword = 2;
	private static int indexFlags = 3;
	private static int indexCount = 4;
	private static int indexUser = indexAccount;

	private FieldSet fields[];

	/**
	 * The password always starts empty; only setField can fill it later.
	 */
	RemoteUserSecurity(
			String scName,
			String user
		)
	{
		initFields();
		fields[indexName].setText(scName);
		fields[indexAccount].setText(user);
		fields[indexPassword].setText("");
	}

	RemoteUserSecurity(String scName)
	{
		initFields();
		fields[indexName].setText(scName);
		fields[indexAccount].setText(scName);
		fields[indexPassword].setText("");
	}

	/**
	 * Reads indexCount (4) slots in the order save writes them.
	 */
	RemoteUserSecurity(RandomAccessFile raf)
		throws IOException
	{
		initFields();
		for(int i = 0; i < indexCount; i++)
		{
			if (fields[i] == null)
				continue;
			fields[i].read(raf);
		}
	}

	private
	void initFields()
	{
		// Four slots; flags is an IntField so its bits can be tested and set.
		fields = new FieldSet[4];
		fields[indexName] = new TextField("Security Name",40);
		fields[indexAccount] = new TextField("Account Name",256);
		fields[indexPassword] = new PasswordField("Password",256);
		fields[indexFlags] = new IntField("Flags");
	}

	/**
	 * HTML does not submit unchecked checkboxes, so a missing FLAGS parameter means "not default".
	 * Returns false when the request matches the current state. Otherwise it sets or clears this
	 * entry's flag, clears it on every other entry, and returns true, for example setting the
	 * default here clears the previous default elsewhere.
	 */
	private
	boolean applyDefaultFlag(CgiRequest params)
	{
		boolean isDefault = false;
		String def = params.getParameter("FLAGS");
		if (def != null)
			isDefault = def.equalsIgnoreCase("DEFAULT");

		if (isDefault())
		{
			if (isDefault)
				return false;
			 setDefault(false);
		}
		else if(!isDefault)
			return false;
		else
			setDefault(true);

		//	Force all other Accounts to set the 'DEFAULT' to false
		String myName = fields[0].toString();
		// Each listed name other than this entry's own is looked up, and only entries whose
		// getType is 6, this class, are cast and cleared.
		String accNames[] = SecurityRegistry.listNames(6);
		for(String s : accNames)
		{
			if (s.equals(myName))
				continue;
			SecurityInterface sc = SecurityRegistry.lookup(s);
			if (sc.getType() != 6)
				continue;
			RemoteUserSecurity ruc = (RemoteUserSecurity) sc;
			ruc.setDefault(false);
		}
		return true;
	}

	@Override
	public final
	void exportTo(HtmlBlock hb)
	{
		// The security name, not the account field, is exported as "AccountName", alongside the
		// default flag.
		hb.addText("AccountName",getFieldText(indexName));
		hb.addFlag("Default",isDefault());
	}

	@Override
	public
	boolean applyParams(CgiRequest req)
	{
		boolean dirty = false;
		for(int param = 0; param < indexCount; param++)
		{
			if (fields[param] == null)
				continue;
			// The flags slot takes no direct form input; the checkbox is interpreted by
			// applyDefaultFlag.
			if (param == indexFlags)
			{
				if (applyDefaultFlag(req))
					dirty = true;
			}
			else if (fields[param].apply(req)) 
				dirty = true;
		}
		return dirty;
	}

	static
	String getDescription()
	{
		return
			"<p>HUS/AMS/SMS/WMS  Account ID." +
			"<br>Specify an example of this group when defining an HUS/AMS/SMS/WMS" +
			" device so the monitor can access Acme Remote Support related data on that device.</p>" + 
			"<p>Use the Security Name \"None\" to specify a NULL account.</p>";
	}

	@Override
	public final
	String describeHtml()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<p>The <strong>Security Name</strong> is used to display this object in all");
		sb.append(" selection lists.");
		sb.append("<br>Only one Account ID. may be defined as the Default." +
			" Setting an entry");
		sb.append(" as the default will reset the Default flag on an other Account ID.");
		sb.append("<br>The remaining parameters allow access to the HUS/AMS/SMS/WMS device.");
		sb.append("</p>");
		sb.append("<p>");
		sb.append("<table border>");
		sb.append(fields[indexName].toHtml());
		sb.append(fields[indexAccount].toHtml());
		sb.append(fields[indexPassword].toHtml());
		sb.append("<tr>");
		sb.append("<th>");
		sb.append("Default: ");
		sb.append("</th>");
		sb.append("<td>");
		sb.append("<input type=\"checkbox\" name=\"FLAGS\" value=\"DEFAULT\"");
		if (isDefault())
			sb.append(" CHECKED ");
		sb.append("></input>");
		sb.append("</td>");		
		sb.append("</tr>");
		sb.append("</table>");
		sb.append("</p>\n");
		return sb.toString();
	}

	@Override
	public final
	String getFieldText(int fid)
	{
		// Out-of-range ids give "*Invalid*", and getFieldNumber gives 0, unlike the sibling
		// classes.
		if ((fid < 0) || (fid >= fields.length))
			return "*Invalid*";
		return fields[fid].toString();
	}

	@Override
	public final
	long getFieldNumber(int fid)
	{
		if ((fid < 0) || (fid >= fields.length))
			return 0;
		return fields[fid].longValue();
	}

	final
	boolean isDefault()
	{
		// Tests bit 0 only, so flags of 3 still count as default.
		if (0 != (fields[indexFlags].longValue() & 1))
			return true;
		else
			return false;
	}

	final
	void setDefault(boolean d)
	{
		// setValue replaces the whole value, so any other flag bits are cleared; flags 3 become 1
		// after setDefault(true).
		int val = d?1:0;
		((IntField) fields[indexFlags]).setValue(val);
	}

	@Override
	public final
	void logSummary()
	{
		Logger.log(
			100,
			ByteUtils.format(
				"DF User:%s = %s/%s",
				getFieldText(0),
				getFieldText(1),
				"********"
				)
			);
	}

	static
	String[] sortAccounts(String [] names)
	{
		// The first name whose entry is not type 6 is held aside and later such names are dropped;
		// the default is held aside and the rest are sorted. With {"b","None","a","d"}, where d is
		// default and None is not type 6, the result is {"d","None","a","b"}. With a default, that
		// name is sorted in with the rest; without one it goes first.
		if ((names == null) || (names.length < 2))
			return names;

		Vector <String> vs = new Vector<String>(names.length-1);
		String def = null;
		String none = null;
		for(String s : names)
		{
			SecurityInterface sc = SecurityRegistry.lookup(s);
			if (sc.getType() != 6)
			{
				if (none == null)
					none = s;
			}
			else if (((RemoteUserSecurity)sc).isDefault())
				def = s;
			else
				vs.add(s);
		}
		if ((def != null) && (none != null))
		{
			vs.add(none);
			none = null;
		}
		Collections.sort(vs);
		if (none != null)
			vs.add(0,none);
		if (def != null)
			vs.add(0,def);
		names = new String[vs.size()];
		return vs.toArray(names);
	}

	@Override
	public final
	void save(RandomAccessFile raf)
		throws IOException
	{
		for(int i = 0; i < indexCount; i++)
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
		// Only the password can be set this way; other ids are logged and ignored.
		if (field == indexPassword)
			fields[field].setText(value);
		else
			Logger.log(600,"(SecurityRemoteUser) storeField[" + field + "] Not Supported");
	}

	@Override
	public final
	int getType()
	{
		// Type code 6 is the value applyDefaultFlag and sortAccounts test for.
		return 6;
	}
}
