/*
 * Holds the settings for talking to an SMTP mail server as eleven fields: a security name, login,
 * password, host, SSL and authorization modes, local interface, recipient list, sender, subject
 * and HELO text. The fields are read from and written to a RandomAccessFile in index order and
 * updated from CGI requests through applyParams. exportTo turns ten of them into one configuration
 * block each, using three parallel arrays to pair an export key, a field index and a display
 * label, and attaches option lists for enum settings and for the local interface. The interface
 * options come from listNetworkInterfaces, which scans the host's network interfaces on each
 * export. The password is exported empty and masked in logSummary.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;

final
class EmailSecurity
	implements Credentials
{
	private static int indexName = 0;
	private static int indexUser = 1;
	private static int indexPassword = 2;
	private static int indexHost = 3;
	private static int indexSsl = 4;
	private static int indexAuth = 5;
	private static int indexInterface = 6;
	private static int indexUserList = 7;
	private static int indexSender = 8;
	private static int indexSubject = 9;
	private static int indexHelo = 10;
	private static int indexCount = 11;

	private FieldSet [] fields;

	/**
	 * The mail host starts as "NOT_SET" so a new entry shows a placeholder; the other fields keep
	 * their TextField or EnumField starting values.
	 */
	EmailSecurity(String scName)
	{
		initFields();
		fields[indexName].setText(scName);
		fields[indexHost].setText("NOT_SET");
	}

	/**
	 * Reads slots 0 through 10 in the same order save writes them.
	 */
	EmailSecurity(RandomAccessFile raf)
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
	 * Eleven slots match indexName through indexHelo (0 to 10); SSL and authorization take their
	 * option names from AlertMailer, and the password uses PasswordField.
	 */
	private void initFields()
	{
		fields = new FieldSet[11];
		fields[indexName] = new TextField("Security Name",40);
		fields[indexUser] = new TextField("User Name",40);
		fields[indexPassword] = new PasswordField("Password",40);
		fields[indexHost] = new TextField("Mail Host",40);
		fields[indexSsl] = new EnumField("SSL Enabled",AlertMailer.sslModeNames);
		fields[indexAuth] = new EnumField("Authorization Scheme",AlertMailer.authMechanismNames);
		fields[indexInterface] = new TextField("Local Interface",40);
		fields[indexUserList] = new TextField("User List",250);
		fields[indexSender] = new TextField("Sender Address",40);
		fields[indexSubject] = new TextField("Subject",40);
		fields[indexHelo] = new TextField("HELO/ELHO",40);
	}

	static
	String getDescription()
	{
		return
			"<p>Email Server." +

			"<br>This control should be handled only from the" +
			" 'Configuration->Basic' page." +

			"</p>";
	}

	@Override
	public final
	String describeHtml()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<p>The <strong>Security Name</strong> is used to display this object in all");
		sb.append(" selection lists.");
		sb.append("<br>The remaining parameters control communication to the email server.</p>");
		sb.append("<p>");
		sb.append("<table border>");
		sb.append(fields[indexName].toHtml());
		sb.append(fields[indexUser].toHtml());
		sb.append(fields[indexPassword].toHtml());
		sb.append(fields[indexHost].toHtml());
		sb.append(fields[indexSsl].toHtml());
		sb.append(fields[indexAuth].toHtml());
		sb.append(fields[indexInterface].toHtml());
		sb.append(fields[indexUserList].toHtml());
		sb.append(fields[indexSender].toHtml());
		sb.append(fields[indexSubject].toHtml());
		sb.append(fields[indexHelo].toHtml());
		sb.append("</table>");
		sb.append("</p>\n");
		return sb.toString();
	}

	/**
	 * Out-of-range ids return a message string rather than throwing.
	 */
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

	/**
	 * Out-of-range ids return -1.
	 */
	@Override
	public final
	long getFieldNumber(int fid)
	{
		if ((fid < 0) || (fid >= fields.length))
			return -1;
		return fields[fid].longValue();
	}

	@Override
	public final
	void exportTo(final HtmlBlock hb)
	{
		// fnames, fieldMap and pname are parallel: entry i of each describes one exported setting,
		// for example i = 0 exports field indexHost under "MailUser_Destination" with the label
		// "Destination". The loop runs over pname.length, so all three must keep the same length
		// and order; the security name has no entry and is not exported.
		final String fnames[] =
		{
				"MailUser_Destination",
				"MailUser_LocalIface",
				"MailUser_UserList",
				"MailUser_Source",
				"MailUser_sslMode",
				"MailUser_authMode",
				"MailUser_smtpUser",
				"MailUser_smtpPass",
				"MailUser_Hello",
				"MailSubject",
		};
		final int fieldMap[] =
		{
				EmailSecurity.indexHost,
				EmailSecurity.indexInterface,
				EmailSecurity.indexUserList,
				EmailSecurity.indexSender,
				EmailSecurity.indexSsl,
				EmailSecurity.indexAuth,
				EmailSecurity.indexUser,
				EmailSecurity.indexPassword,
				EmailSecurity.indexHelo,
				EmailSecurity.indexSubject
		};
		final String pname[] = 
		{
				"Destination",
				"Local Interface",
				"User List",
				"Source",
				"SSL Mode",
				"Authentication Mode",
				"SMTP User",
				"SMTP Password",
				"HELO/EHLO parameter",
				"Subject Line"
		};
		for(int i = 0; i < pname.length; i++)
		{
			try
			{
				FieldSet fs = fields[fieldMap[i]];
				HtmlBlock item = new HtmlBlock(fnames[i]);
				item.addText("name",pname[i]);
				// The local interface is stored as free text but exported as an enum so the client
				// gets a pick list, which is filled further down from the live interface list.
				if ("MailUser_LocalIface".equals(fnames[i]))
					item.addText("type","typeEnum");
				else
					item.addText("type",fs.getFieldType().toString());
				// Password fields export an empty value, so the stored password never appears in
				// the export.
				if (fs.getFieldType().toString().equals("typePassword"))
					item.addText("value","");
				else
					item.addText("value",fields[fieldMap[i]].toString());
				// Enum options are copied from the field's own option array, skipping null
				// entries.
				if (fs.getFieldType().toString().equals("typeEnum"))
				{
					String values[] = ((EnumField)fs).options;
					HtmlBlock elist = new HtmlBlock("options");
					elist.setFormat(1);
					for(int j = 0; j < values.length; j++)
					{
					   if (values[j] == null)
						   continue;
					   elist.addText(null,values[j]);
					}
					item.addChild(elist);
				}
				else if ("MailUser_LocalIface".equals(fnames[i]))
				{
					// The local interface's options are computed from the host's interfaces at
					// export time, not from stored options.
					String values[] = listNetworkInterfaces();
					HtmlBlock elist = new HtmlBlock("options");
					elist.setFormat(1);
					for(int j = 0; j < values.length; j++)
					{
					   if (values[j] == null)
						   continue;
					   elist.addText(null,values[j]);
					}
					item.addChild(elist);
				}
				// Each item is wrapped in its own unnamed HtmlBlock before being added to hb.
				HtmlBlock block = new HtmlBlock();
				block.addChild(item);
				hb.addChild(block);
			}
			catch(Exception x)
			{
				// A failure on one setting is logged and skipped, so the remaining settings are
				// still exported.
				Logger.log(600,"FAILED TO CREATE CONFIG: " + fnames[i]);
			}
		}
		
	}

	/**
	 * For each interface with a non-loopback address, adds the bare interface name once, then one
	 * "name:address" entry per such address; an interface eth0 with two addresses yields "eth0",
	 * "eth0:addr1", "eth0:addr2". Interfaces with only loopback addresses are left out, and a
	 * SocketException is logged and whatever was gathered so far is returned.
	 */
	private static
	String[] listNetworkInterfaces()
	{
		LinkedList<String> list = new LinkedList<String>();
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				boolean foundAddress = false;
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress())
					{
						// foundAddress makes the bare name appear only before the first
						// non-loopback address of an interface.
						if (!foundAddress)
						{
							foundAddress = true;
							String name = intf.getName();
							list.add(name);
						}
						String name = (intf.getName() + ":" + inetAddress.getHostAddress());
						list.add(name);
					}
				}
			}
		}
		catch (SocketException x)
		{
			Logger.log(400,"error in creating NIC list");
		}
		return list.toArray(new String[list.size()]);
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

	@Override
	public final
	void logSummary()
	{
		// The password is replaced by a fixed mask, so the log never holds the stored value.
		Logger.log(
			100,
			ByteUtils.format(
				"Email Server:%s = %s/%s Host %s Auth:%s",
				getFieldText(indexName),
				getFieldText(indexUser),
				"********",
				getFieldText(indexHost),
				getFieldText(indexAuth)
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
	 * Unlike its sibling classes, this writes any field by index; a bad index or a failed setText
	 * is caught and logged, so the caller gets no error.
	 */
	@Override
	public final
	void setField(int field,String value)
	{
		try
		{
			fields[field].setText(value);
		}
		catch(Exception x)
		{
			Logger.log(600,"(SecurityEmail) Unable to set " + field + " to " + value);
		}
	}

	@Override
	public final
	String toString()
	{
		return "SecurityEmail: " + fields[indexName].toString();
	}
	
	/**
	 * Type code 14 identifies the mail server credential.
	 */
	@Override
	public final
	int getType()
	{
		return 14;
	}
}
