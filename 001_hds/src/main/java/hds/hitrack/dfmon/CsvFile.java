package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A CSV file read or written a row at a time. Reading opens the file at the first readRow;
 * writing creates it at the first writeRow (or appends, after setAppend(true)). A field that
 * holds a comma, a quote or a line break is written in quotes with its quotes doubled, and read
 * back the same way. I/O errors are logged: reading then ends, writing drops the row.
 */
class CsvFile
{
	private final String fileName;
	private boolean append;
	private BufferedReader reader;
	private Writer writer;
	private String line;

	CsvFile(String fileName)
	{
		this.fileName = fileName;
	}

	final void setAppend(boolean append)
	{
		this.append = append;
	}

	/** The next row's fields, or null at the end of the file or when it cannot be read. */
	final String[] readRow()
	{
		try
		{
			if (reader == null) reader = new BufferedReader(new FileReader(fileName));
			if ((line = reader.readLine()) == null) return null;
			while (openQuote(line))
			{
				String more = reader.readLine();
				if (more == null) break;
				line = line + "\n" + more;
			}
		}
		catch (IOException e)
		{
			Logger.log(603, "CSV read failed: " + fileName + " - " + e);
			return null;
		}
		return split(line);
	}

	final String[] nextRow() { return readRow(); }

	private static boolean openQuote(String text)
	{
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) if (text.charAt(i) == '"') quoted = !quoted;
		return quoted;
	}

	/** The text of the row last read. */
	final String currentLine()
	{
		return line;
	}

	static String[] split(String text)
	{
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			if (quoted && ch == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') field.append(text.charAt(++i));
			else if (ch == '"') quoted = !quoted;
			else if (ch == ',' && !quoted)
			{
				fields.add(field.toString());
				field.setLength(0);
			}
			else field.append(ch);
		}
		fields.add(field.toString());
		return fields.toArray(new String[0]);
	}

	static String join(String[] row)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < row.length; i++)
		{
			String f = row[i] == null ? "" : row[i];
			if (i > 0) sb.append(',');
			if (f.indexOf(',') >= 0 || f.indexOf('"') >= 0 || f.indexOf('\n') >= 0 || f.indexOf('\r') >= 0)
				sb.append('"').append(f.replace("\"", "\"\"")).append('"');
			else sb.append(f);
		}
		return sb.toString();
	}

	final void writeRow(String[] row)
	{
		try
		{
			if (writer == null) writer = new FileWriter(fileName, append);
			writer.write(join(row));
			writer.write("\r\n");
		}
		catch (IOException e)
		{
			Logger.log(604, "CSV write failed: " + fileName + " - " + e);
		}
	}

	final void close()
	{
		try
		{
			if (reader != null) reader.close();
			if (writer != null) writer.close();
		}
		catch (IOException e)
		{
			Logger.log(605, "CSV close failed: " + fileName + " - " + e);
		}
		reader = null;
		writer = null;
	}
}
