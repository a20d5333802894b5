package hds.hitrack.dfmon;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a console table as a JSON block: {"table":{"title", "class", "headers", "subHeaders",
 * "rows":[{"label", "cells":[...], "sub":[...]}], "notes"}}, with "id" and "border" when set. A
 * header may carry a type prefix such as "T:" (time) or "I:" (icon) for the page script. A cell
 * is {"text"} or {"text","code"} (and "link" for an action), a time cell {"time","code"}, a
 * number {"value"} or {"value","code"}, an icon {"icon","code"}.
 */
class HtmlTable
{
	private final String title;
	private String styleClass;
	private String id;
	private int border;
	private String[] headers;
	private String[] subHeaders;
	private final List<Row> rows = new ArrayList<Row>();
	private final List<String> notes = new ArrayList<String>();
	private Row current;
	private boolean inSubRows;

	private static final class Row
	{
		String label;
		int length;
		final List<XmlElement> cells = new ArrayList<XmlElement>();
		final List<XmlElement> sub = new ArrayList<XmlElement>();
	}

	HtmlTable(String title)
	{
		this.title = title;
	}

	HtmlTable setStyle(String cssClass)
	{
		styleClass = cssClass;
		return this;
	}

	final HtmlTable setClass(String cssClass) { return setStyle(cssClass); }
	final HtmlTable setClassName(String cssClass) { return setStyle(cssClass); }
	final HtmlTable setCssClass(String cssClass) { return setStyle(cssClass); }
	final HtmlTable setStyleClass(String cssClass) { return setStyle(cssClass); }

	final HtmlTable setId(String tableId)
	{
		id = tableId;
		return this;
	}

	final HtmlTable setBorder(int width)
	{
		border = width;
		return this;
	}

	HtmlTable setHeaders(String[] names)
	{
		headers = names;
		return this;
	}

	final void setHeadings(String[] names) { headers = names; }
	final void setHeader(String[] names) { headers = names; }
	final void setColumns(String[] names) { headers = names; }
	final void setColumnNames(String[] names) { headers = names; }
	final void addHeader(String[] names) { headers = names; }
	final void setSubHeaders(String[] names) { subHeaders = names; }

	/** Starts a new row; cells added before any row start one. */
	final HtmlTable newRow()
	{
		current = new Row();
		rows.add(current);
		inSubRows = false;
		return this;
	}

	final HtmlTable addRow() { return newRow(); }
	final HtmlTable startRow() { return newRow(); }
	final HtmlTable nextRow() { return newRow(); }
	final void finishHeader() { newRow(); }

	/** Starts a new row whose first column is the label. */
	final HtmlTable startRow(String label)
	{
		newRow().current.label = label;
		return this;
	}

	final HtmlTable addRowHeader(String label) { return startRow(label); }
	final HtmlTable addRowLabel(String label) { return startRow(label); }
	final HtmlTable addLabel(String label) { return startRow(label); }

	/** The current row is filled up with empty cells to this many columns, its label included. */
	final void setRowLength(int columns)
	{
		if (current == null) newRow();
		current.length = columns;
	}

	final void skipColumns(int columns) { setRowLength(columns); }

	/** Cells added after this go to the sub rows of the current row (see setSubHeaders). */
	final void startSubRows()
	{
		inSubRows = true;
	}

	private HtmlTable cell(XmlElement cell)
	{
		if (current == null) newRow();
		(inSubRows ? current.sub : current.cells).add(cell);
		return this;
	}

	final HtmlTable addCell(String text) { return cell(new HtmlBlock().add("text", text)); }
	final HtmlTable addText(String text) { return addCell(text); }
	final HtmlTable addTextCell(String text) { return addCell(text); }

	final HtmlTable addCell(String text, int code)
	{
		return cell(new HtmlBlock().add("text", text).add("code", code));
	}

	final HtmlTable addStatusCell(String text, int code) { return addCell(text, code); }
	final HtmlTable addStyledCell(String text, int code) { return addCell(text, code); }

	/** A cell with an action link (none when link is null). */
	final HtmlTable addCell(String text, int code, DumpLink link)
	{
		if (link == null) return addCell(text, code);
		return cell(new HtmlBlock().add("text", text).add("code", code).add("link", link.build()));
	}

	final HtmlTable addLinkCell(String text, int code, DumpLink link) { return addCell(text, code, link); }

	final HtmlTable addIconCell(String icon, int code)
	{
		return cell(new HtmlBlock().add("icon", icon).add("code", code));
	}

	final HtmlTable addCell(long number) { return cell(new HtmlBlock().add("value", number)); }
	final HtmlTable addNumber(long number) { return addCell(number); }

	final HtmlTable addValueCell(long number, int code)
	{
		return cell(new HtmlBlock().add("value", number).add("code", code));
	}

	final HtmlTable addNumberCell(long number) { return addCell(number); }

	final HtmlTable addCell(DataCell data) { return addCell(data.getText(), data.getCode()); }

	/** A time in milliseconds; the code tells the page script how to show it. */
	final HtmlTable addTime(long millis, int code)
	{
		return cell(new HtmlBlock().add("time", millis).add("code", code));
	}

	final HtmlTable addTimeCell(long millis, int code) { return addTime(millis, code); }

	final void addNote(String text) { notes.add(text); }
	final void addLine(String text) { notes.add(text); }

	/** Drops the rows and notes; title, class and headers stay. */
	final void clear()
	{
		rows.clear();
		notes.clear();
		current = null;
	}

	final void reset() { clear(); }

	private static HtmlBlock array(String name, String[] items)
	{
		HtmlBlock list = new HtmlBlock(name).setMode(1);
		for (String item : items) list.add(null, item);
		return list;
	}

	final HtmlBlock toBlock()
	{
		HtmlBlock table = new HtmlBlock("table");
		table.add("title", title);
		if (styleClass != null) table.add("class", styleClass);
		if (id != null) table.add("id", id);
		if (border != 0) table.add("border", border);
		if (headers != null) table.add(array("headers", headers));
		if (subHeaders != null) table.add(array("subHeaders", subHeaders));
		HtmlBlock rowList = new HtmlBlock("rows").setMode(1);
		for (Row row : rows)
		{
			HtmlBlock r = new HtmlBlock();
			if (row.label != null) r.add("label", row.label);
			HtmlBlock cells = new HtmlBlock("cells").setMode(1);
			for (XmlElement c : row.cells) cells.add(null, c);
			for (int n = row.cells.size() + (row.label != null ? 1 : 0); n < row.length; n++)
				cells.add(null, new HtmlBlock().add("text", ""));
			r.add(cells);
			if (!row.sub.isEmpty())
			{
				HtmlBlock sub = new HtmlBlock("sub").setMode(1);
				for (XmlElement c : row.sub) sub.add(null, c);
				r.add(sub);
			}
			rowList.add(null, r);
		}
		table.add(rowList);
		if (!notes.isEmpty()) table.add(array("notes", notes.toArray(new String[0])));
		return table;
	}

	final HtmlBlock toHtml() { return toBlock(); }
	final HtmlBlock toElement() { return toBlock(); }
	final HtmlBlock toXml() { return toBlock(); }
	final HtmlBlock build() { return toBlock(); }

	@Override
	public final String toString()
	{
		return toBlock().toString();
	}
}
