/*
 * Pushes one file's characters through a CharFilter chain and appends the characters emitted to an
 * HtmlEscaper; the constructor opens the file, and filterFile reads it to the end and then closes
 * it.
 */
package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;

final class FileCharFilter extends CharFilter
{
	private File file;
	private BufferedReader reader;
	private HtmlEscaper sink;

	@Override
	final void put(char ch)
	{
		if(this.next != null)
		{
			this.next.put(ch);
		}
		else
		{
			this.process(ch);
		}
	}

	final void filterFile()
	{
		char ch;

		// Reading stops at end of file, where read() returns -1 (0xffff as a char).
		do
		{
			try
			{
				ch = (char)this.reader.read();
			}
			catch(Exception e)
			{
				Logger.log(600, "FileJLFilter: error reading file");
				break;
			}

			// Any character above 0xff stops the loop and is not passed on, not only the
			// end-of-file value.
			if((ch & 0xff00) == 0)
			{
				put(ch);
			}
		}
		while((ch & 0xff00) == 0);

		try
		{
			this.reader.close();
		}
		catch(Exception e)
		{
			Logger.log(600, "FileJLFilter: error closing file");
		}
	}

	@Override
	final void emit(char ch)
	{
		this.sink.append(String.valueOf(ch));
	}

	/**
	 * Any failure to open the reader becomes a ConfigException, not only a missing file.
	 */
	FileCharFilter(File dfmonFile, HtmlEscaper htmlEscaper, String[] tags, Hashtable map) throws ConfigException
	{
		this.file = dfmonFile;
		this.sink = htmlEscaper;
		this.tags = tags;
		this.table = map;

		try
		{
			this.reader = new BufferedReader(new FileReader(this.file));
		}
		catch(Exception e)
		{
			throw new ConfigException("File " + this.file + " does not exist");
		}
	}
}
