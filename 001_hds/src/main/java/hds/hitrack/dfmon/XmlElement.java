package hds.hitrack.dfmon;

import java.util.ArrayList;
import java.util.List;

/**
 * A named JSON block built for the console (pages, tables, status answers). Members are added in
 * order: a named value, an unnamed value (for arrays) or a child block under its own name. Mode
 * bit 1 makes the block an array, mode bit 4 keeps it on one line. toString() gives the JSON
 * text; a named top block is wrapped as {"name":...}.
 */
class XmlElement
{
	final String name;
	private int mode;
	private final List<Object[]> members = new ArrayList<Object[]>();

	XmlElement()
	{
		this(null);
	}

	XmlElement(String name)
	{
		this.name = name;
	}

	/** Adds a named value: a String, a number, a boolean or null. A null name adds an array item. */
	XmlElement add(String key, Object value)
	{
		members.add(new Object[]{key, value});
		return this;
	}

	/** A null child (a builder that attached its parts itself) adds nothing. */
	XmlElement add(XmlElement child)
	{
		return child == null ? this : add(child.name, child);
	}

	XmlElement addAttribute(String key, Object value) { return add(key, value); }
	XmlElement addText(String key, Object value) { return add(key, value); }
	XmlElement addValue(String key, Object value) { return add(key, value); }
	XmlElement put(String key, Object value) { return add(key, value); }
	XmlElement putAttribute(String key, Object value) { return add(key, value); }
	XmlElement set(String key, Object value) { return add(key, value); }
	XmlElement setAttribute(String key, Object value) { return add(key, value); }
	XmlElement setBoolean(String key, Object value) { return add(key, value); }
	XmlElement setFlag(String key, Object value) { return add(key, value); }
	XmlElement addField(String key, Object value) { return add(key, value); }
	XmlElement addFlag(String key, Object value) { return add(key, value); }
	XmlElement addProperty(String key, Object value) { return add(key, value); }

	/** Adds an unnamed text item (for arrays). */
	XmlElement addText(String text) { return add(null, text); }

	XmlElement addChild(XmlElement child) { return add(child); }
	XmlElement addElement(XmlElement child) { return add(child); }
	XmlElement append(XmlElement child) { return add(child); }
	XmlElement appendChild(XmlElement child) { return add(child); }

	/** Sets mode bits: 1 array, 4 one line. */
	XmlElement setLevel(int bits)
	{
		mode |= bits;
		return this;
	}

	XmlElement setMode(int bits) { return setLevel(bits); }
	XmlElement setFormat(int bits) { return setLevel(bits); }
	XmlElement setIndent(int bits) { return setLevel(bits); }
	XmlElement setDepth(int bits) { return setLevel(bits); }
	XmlElement withIndent(int bits) { return setLevel(bits); }
	XmlElement withLevel(int bits) { return setLevel(bits); }
	XmlElement setCount(int bits) { return setLevel(bits); }
	XmlElement setSize(int bits) { return setLevel(bits); }

	/** Escapes text for use inside a JSON string. */
	static String escape(String text)
	{
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			switch (ch)
			{
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
				else sb.append(ch);
			}
		}
		return sb.toString();
	}

	private void appendBody(StringBuilder sb)
	{
		boolean array = (mode & 1) != 0;
		sb.append(array ? '[' : '{');
		appendMembers(sb, array, true);
		sb.append(array ? ']' : '}');
	}

	/**
	 * An unnamed block inside an object gives its members to the object; a named member of an
	 * array is written as {"name":value}.
	 */
	private boolean appendMembers(StringBuilder sb, boolean array, boolean first)
	{
		for (Object[] m : members)
		{
			Object value = m[1];
			if (!array && m[0] == null && value instanceof XmlElement && (((XmlElement) value).mode & 1) == 0)
			{
				first = ((XmlElement) value).appendMembers(sb, false, first);
				continue;
			}
			if (!first) sb.append((mode & 4) != 0 ? "," : ",\n");
			first = false;
			boolean wrap = array && m[0] != null;
			if (wrap) sb.append('{');
			if (!array || wrap) sb.append('"').append(m[0] == null ? "" : escape((String) m[0])).append("\":");
			if (value instanceof XmlElement) ((XmlElement) value).appendBody(sb);
			else if (value == null || value instanceof Number || value instanceof Boolean)
				sb.append(value);
			else sb.append('"').append(escape(value.toString())).append('"');
			if (wrap) sb.append('}');
		}
		return first;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		if (name != null) sb.append("{\"").append(escape(name)).append("\":");
		appendBody(sb);
		if (name != null) sb.append('}');
		return sb.toString();
	}
}
