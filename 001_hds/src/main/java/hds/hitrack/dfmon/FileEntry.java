/*
 * Lists the names in a directory as FileEntry objects and decodes each name on demand into a date
 * and, for the long form, prefix, device, site and suffix fields. decode caches its outcome in
 * flags: FLAG_DECODED marks that decoding ran, and FLAG_SHORT_NAME or FLAG_FULL_NAME records which
 * form matched. Decoding logs its steps only when Settings flag 4096 is set.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

final class FileEntry
{
	private static final int LOG_CODE_BASE = 45000;

	private static int FLAG_FULL_NAME = 1;
	private static int FLAG_SHORT_NAME = 2;
	private static int FLAG_OTHER = FLAG_FULL_NAME | FLAG_SHORT_NAME;
	private static int FLAG_DECODED = 4;

	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd HHmmssSSS");

	private String rawName = null;
	private String name;
	private int flags;
	private String prefix;
	private String device;
	private String site;
	private Date date;
	private String suffix;
	
	private String getSite()
	{
		return this.site;
	}
	
	final String getSuffix()
	{
		return this.suffix;
	}
	
	final Date getDate()
	{
		return this.date;
	}
	
	final String getName()
	{
		return this.name;
	}
	
	final int getFlags()
	{
		return this.flags;
	}
	
	private String getDevice()
	{
		return this.device;
	}
	
	final String getPrefix()
	{
		return this.prefix;
	}
			
	/**
	 * datFileName is not stored; only the endpoint name is kept, and every decoded field stays
	 * null until decode fills it.
	 */
	private FileEntry(String datFileName, String endpointName)
	{
		this.name = endpointName;
		this.flags = 0;
		this.prefix = null;
		this.device = null;
		this.site = null;
		this.date = null;
		this.suffix = null;
	}
		
	/**
	 * Returns null rather than an empty array when the path is not a directory; otherwise it
	 * returns one entry for each name from File.list, in that order.
	 */
	static FileEntry[] listEntries(String directoryName)
	{	
		if(Settings.hasFlags(4096) )
			Logger.log(LOG_CODE_BASE + 404, "FileEntry.readDirectory: " + directoryName);
														
		File dir = new File(directoryName);
		
		if(!dir.isDirectory())
		{
			Logger.log(LOG_CODE_BASE + 605, "DIRECTORY " + directoryName + " NOT A DIRECTORY!");
			return null;
		}
		
		String[] xfers = dir.list();
		FileEntry[] entries = new FileEntry[xfers.length];
		
		for(int n = 0; n < xfers.length; ++n)
		{
			entries[n] = new FileEntry(null, xfers[n]);
		}
		
		return entries;
	}
	
	final boolean decode()
	{
		String dateString;
		StringTokenizer st;
		
		// A repeated call returns the cached outcome, which is true only if a name form was
		// recorded.
		if((this.flags & FileEntry.FLAG_DECODED) != 0)
		{
			if((this.flags & FileEntry.FLAG_OTHER) != 0)
			{
				return true;
			}
			
			return false;
		}
		
		this.flags = FLAG_DECODED;		
		st = new StringTokenizer(this.name, "_");
		
		switch(st.countTokens())
		{
		case 2:
			dateString = st.nextToken() + " " + st.nextToken();
			this.flags |= FLAG_SHORT_NAME;
			break;
		case 5:
			this.prefix = st.nextToken().toUpperCase();
			this.device = st.nextToken().toUpperCase();
			this.site = st.nextToken().toUpperCase();
			// Adding '.' to the delimiters splits the last underscore token. A name
			// P_D_S_DATE_TIME.EXT gives DATE and TIME for the date and EXT as the suffix. Without
			// a dot there is no sixth token, so decoding fails with only FLAG_DECODED set.
			dateString = st.nextToken("_.") + " " + st.nextToken();
			if(!st.hasMoreTokens())
				return false;
			this.flags |= FLAG_FULL_NAME;
			this.suffix = st.nextToken().toUpperCase();
			break;
		default:
			if(Settings.hasFlags(4096) )
				Logger.log(LOG_CODE_BASE + 401, "decodeName() fails: " + this.name +
					" has " + st.countTokens() + " tokens");
			return false;
		}
		
		this.date = DATE_FORMAT.parse(dateString, new ParsePosition(0));
		
		if(this.date == null)
		{
			if(Settings.hasFlags(4096) )
				Logger.log(LOG_CODE_BASE + 402, "decodeName() fails: Invalid Date: " + dateString);
			// Clears the name-form bit set above, so that later calls also report failure.
			this.flags = FLAG_DECODED;
			return false;
		}
		
		if(Settings.hasFlags(4096) )
			Logger.log(LOG_CODE_BASE + 403, "decodeName() OK: name=" + this.name + ", flags=" + this.flags + 
				", date=" + ByteUtils.formatDate(this.date, ByteUtils.DISPLAY_DATE_FORMAT));
		
		return true;
	}
}
