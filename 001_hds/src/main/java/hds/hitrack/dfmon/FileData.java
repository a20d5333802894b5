/*
 * Holds the tracked state of one file: name, optional subdirectory, timestamp text, group, flags,
 * size and check date. toXml writes these as a FileData element, and the XmlNode constructor reads
 * the same element names back. updateFromEntry compares the stored timestamp with a directory
 * entry's file time and records whether it changed.
 */
package hds.hitrack.dfmon;

import melbevan.DirEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

final class FileData
{
	private String name;
	String subDir;
	private String timestamp;
	private int groupNumber;
	private boolean changed;
	int flags;
	long size;
	Date checkDate;

	private void initialize(String fileName, int groupNumber)
	{
		this.name = fileName;
		this.timestamp = "unknown";
		this.groupNumber = groupNumber;
		this.changed = false;
		this.flags = 0;
		this.size = 0;
		this.checkDate = new Date(0);
	}

	/**
	 * The timestamp is kept as text, so anything that does not match month/day/two-digit-year and
	 * 24-hour time yields the epoch, including the initial "unknown".
	 */
	final Date parseTimestamp()
	{
		try
		{
			return new SimpleDateFormat("MM/dd/yy HH:mm:ss").parse(this.timestamp);
		}
		catch(ParseException e)
		{
			return new Date(0);
		}
	}

	final int getGroup()
	{
		return this.groupNumber;
	}

	final String getName()
	{
		return this.name;
	}

	final String getTimestamp()
	{
		return this.timestamp;
	}

	final boolean isChanged()
	{
		return this.changed;
	}

	private void setName(String value)
	{
		this.name = value;
	}

	final void setTimestamp(String value)
	{
		this.timestamp = value;
	}

	/**
	 * changed is overwritten on every call, and the timestamp is replaced only when the entry's
	 * time differs from it.
	 */
	final boolean updateFromEntry(DirEntry entry)
	{
		this.changed = !this.timestamp.equals(entry.getFileTime());

		if(this.changed)
		{
			this.timestamp = entry.getFileTime();
		}

		return this.changed;
	}

	final String toXml()
	{
		StringBuilder xml = new StringBuilder();
		xml.append("<FileData>\r\n");
		xml.append(ByteUtils.xmlElement("name", this.name));

		// subDir is written only when set, which matches the constructor reading it with
		// findChild, so the element may be absent.
		if(this.subDir != null)
		{
			xml.append(ByteUtils.xmlElement("subDir", this.subDir));
		}

		xml.append(ByteUtils.xmlElement("timestamp", this.timestamp));
		xml.append(ByteUtils.xmlElement("group", Integer.toString(this.groupNumber)));
		xml.append(ByteUtils.xmlElement("flags", Integer.toString(this.flags)));
		xml.append(ByteUtils.xmlElement("size", Long.toString(this.size)));
		xml.append(ByteUtils.xmlElement("checkDate", ByteUtils.formatDate(this.checkDate, ByteUtils.DATE_FORMAT)));
		xml.append("</FileData>\r\n");
		return xml.toString();
	}

	FileData(String fileName)
	{
		this.initialize(fileName, 0);
	}

	FileData(String fileName, int groupNumber)
	{
		this.initialize(fileName, groupNumber);
	}

	FileData(XmlNode node)
	{
		XmlNode item;
		this.name = node.getChild("name").value;

		if((item = node.findChild("subDir")) != null)
		{
			this.subDir = item.value;
		}

		this.timestamp = node.getChild("timestamp").value;

		// All four fields share one try. A bad number resets the group to 0 and skips the fields
		// after it, which leaves checkDate null, while a bad date sets checkDate to the epoch.
		try
		{
			this.groupNumber = Integer.parseInt(node.getChild("group").value);
			this.flags = Integer.parseInt(node.getChild("flags").value);
			this.size = Long.parseLong(node.getChild("size").value);
			this.checkDate = ByteUtils.DATE_FORMAT.parse(node.getChild("checkDate").value);
		}
		catch(NumberFormatException e)
		{
			this.groupNumber = 0;
		}
		catch(ParseException e)
		{
			this.checkDate = new Date(0);
		}

		this.changed = false;
	}
}
