package hds.hitrack.dfmon;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A simple HTML table formatter that converts a table to fixed-width text. This features
 * no content wrapping at all, when content is too long, it truncates it.
 */
final class HtmlTableFormatter
{

	private static final String TABLE_TAGS[] = { "table", "caption", "tr", "th", "td", "br"};

	private String html;
	private StringBuilder textBuffer;
    private boolean insideTag;
    private boolean skipText;
	private boolean closingTag;
	private boolean inHeaderRow;
	private String cellText;
	private List currentRow;
	private List rows;
	private String headers[];
	private int columnWidths[];
	private int maxColumnWidth;
	private String caption;

	HtmlTableFormatter(String sourceHtml)
	{
		html = sourceHtml;
		maxColumnWidth = 30;
		parse();
	}

	private void setCaption()
	{
		caption = cellText;
	}

	private void addCell()
	{
		currentRow.add(cellText);
	}

	private void addHeaderCell()
	{
		inHeaderRow = true;
		currentRow.add(cellText);
	}

	/**
	 * A row containing any <th> becomes the header row. That resets headers and zeroes every
	 * column width. A data row arriving before any header row grows the initially empty width
	 * array.
	 */
	private void endRow()
	{
		if(inHeaderRow)
		{
			// process completed header
			int index = 0;
			headers = new String[currentRow.size()];
			columnWidths = new int[currentRow.size()];
			for(Iterator iter = currentRow.iterator(); iter.hasNext();)
			{
				headers[index++] = (String)iter.next();
			}
		}
		else
		{
			// process completed row
			int index = 0;
			// make sure array is large enough
			if(currentRow.size() > columnWidths.length)
			{
				int tmpWidths[] = new int[currentRow.size()];
				for(int ii = 0; ii < columnWidths.length; ii++)
				{
					tmpWidths[ii] = columnWidths[ii];
				}
				columnWidths = tmpWidths;
			}
			// copy row to new array, also update column max width.
			String currentArray[] = new String[currentRow.size()];
			for(Iterator iter = currentRow.iterator(); iter.hasNext();)
			{
				currentArray[index] = (String)iter.next();
				if(currentArray[index].length() > columnWidths[index])
				{
					columnWidths[index] = currentArray[index].length();
				}
				index++;
			}
			rows.add(currentArray);
		}
		currentRow.clear();
	}

	/**
	 * Converts html source code to a text table
	 *
	 * @return string containing text interpretation of table
	 */
	final String toText()
	{
		StringBuilder sb = new StringBuilder();
		StringBuilder topline = new StringBuilder();
		StringBuilder dropped = new StringBuilder();
		try
		{
			if(caption != null && caption.length() > 0)
			{
				sb.append("              " + caption + "\r\n");
			}
			// make top line and count columns
			topline.append('+');
			for(int ii = 0; ii < columnWidths.length; ii++)
			{
				if(columnWidths[ii] == 0)
				{
					if(dropped.length() > 0)
					{
						dropped.append(", ");
					}
					else
					{
						dropped.append("Columns Not Displayed: ");
					}
					dropped.append(headerAt(ii));
				}
				else
				{
					if(columnWidths[ii] < headerAt(ii).length())
					{
						columnWidths[ii] = headerAt(ii).length();
					}
					if(columnWidths[ii] > maxColumnWidth)
					{
						columnWidths[ii] = maxColumnWidth;
					}
					for(int jj = 0; jj < columnWidths[ii]; jj++)
					{
						topline.append('-');
					}
					topline.append('+');
				}
			}
			topline.append("\r\n");
			sb.append(topline);
			if(dropped.length() > 0)
			{
				dropped.append("\r\n");
			}
			sb.append('|');
			for(int ii = 0; ii < columnWidths.length && ii < headers.length; ii++)
			{
				if(columnWidths[ii] == 0)
				{
					continue;
				}
				if(headers[ii].length() >= columnWidths[ii])
				{
					sb.append(headers[ii].substring(0, columnWidths[ii]));
				}
				else
				{
					sb.append(' ');
					sb.append(headers[ii]);
					for(int jj = headers[ii].length() + 1; jj < columnWidths[ii]; jj++)
					{
						sb.append(' ');
					}
				}
				sb.append('|');
			}
			sb.append("\r\n");
			sb.append(topline);
			// output data
			for(Iterator iterator = rows.iterator(); iterator.hasNext();)
			{
				int cellCounter = -1;
				sb.append('|');
				for(String cell : (String[])iterator.next())
				{
					cellCounter++;
					if(columnWidths[cellCounter] == 0)
					{
						continue;
					}
					if(cell.length() > columnWidths[cellCounter])
					{
						sb.append(cell.substring(0, columnWidths[cellCounter]));
					}
					else if(cell.length() == columnWidths[cellCounter])
					{
						sb.append(cell);
					}
					else
					{
						sb.append(' ');
						sb.append(cell);
						for(int jj = cell.length() + 1; jj < columnWidths[cellCounter]; jj++)
						{
							sb.append(' ');
						}
					}
					sb.append('|');
				}
				sb.append("\r\n");
			}
			sb.append(topline);
			if(dropped.length() > 0)
			{
				sb.append(dropped);
			}
			sb.append("\r\n");
		}
		catch(Exception e)
		{
			Logger.log(600, "Error in producing Text Table - " + e);
			Logger.log(600, sb.toString());
		}
		return sb.toString();
	}

	/**
	 * A single pass over the characters. Text gathered before each '<' becomes cellText, so a cell
	 * holds only the text after the last tag inside it. The tag name ends at the first space, and
	 * a '/' anywhere inside a tag marks it as closing. CR/LF are dropped everywhere.
	 */
	private void parse()
	{
		textBuffer = new StringBuilder();
		insideTag = false;
		skipText = false;
		closingTag = false;
		inHeaderRow = false;
		headers = new String[0];
		columnWidths = new int[0];
		currentRow = new LinkedList();
		rows = new LinkedList();

	    for(int ii = 0; ii < html.length(); ii++)
	    {
	        char ch = html.charAt(ii);
	        switch(ch)
	        {
	            case '<':
	                insideTag = true;
					skipText = false;
					closingTag = false;
					cellText = textBuffer.toString();
					textBuffer.setLength(0);
	                break;

	            case '>':
	                insideTag = false;
	                skipText = false;
					handleTag();
	                break;

				case '\r':
	            case '\n':
	                break;

	            case ' ':
	                if(insideTag)
	                {
	                    skipText = true;
	                }
					else
					{
						textBuffer.append(ch);
					}
	                break;

				case '/':
					if(insideTag)
					{
						closingTag = true;
					}
					else
					{
						textBuffer.append(ch);
					}
					break;

	            default:
	                if(!skipText)
	                {
	                    textBuffer.append(ch);
	                }
	        }
	    }
	}

	/**
	 * Only closing caption, th and td tags store cellText. An opening <tr> clears the header flag
	 * and a closing </tr> ends the row. Unknown tags are ignored.
	 */
	private void handleTag()
	{
	    String tag = textBuffer.toString().toLowerCase();
	    textBuffer.setLength(0);
	    for(int ii = 0; ii < 6; ii++)
	    {
	        if(TABLE_TAGS[ii].equals(tag))
	        {
				switch(ii)
		        {
					case 0: // <table>
						break;
					case 1: // <caption>
						if(this.closingTag)
						{
							this.setCaption();
						}
		                break;
		            case 2: // <tr>
						if(this.closingTag)
						{
							this.endRow();
						}
						else
						{
							this.clearHeaderFlag();
						}
		                break;
		            case 3: // <th>
						if(this.closingTag)
						{
							this.addHeaderCell();
						}
		                break;
		            case 4: // <td>
						if(this.closingTag)
						{
							this.addCell();
						}
		                break;
					case 5: // <br>
						// The text before a <br> has already been taken as cellText and is
						// discarded here. Only the text after the last <br> in a cell survives.
						cellText = "";
						break;
		            default:
		                Logger.log(600, "TagCode [" + ii + "] unknown");
		        } // end switch()
		    }
	    }
	}

	private void clearHeaderFlag()
	{
		inHeaderRow = false;
	}

	private String headerAt(int index)
	{
		return index < headers.length ? headers[index] : "";
	}

}
