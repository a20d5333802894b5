package hds.hitrack.dfmon;

import java.util.Hashtable;

/**
 * A filter that page templates (.jlml) pass through one character at a time. A template marks a
 * place to fill as ${n} (n a digit: filter argument n, as set by setFilterArg) or ${name} (the
 * request parameter of that name, HTML-escaped). An unknown or unset name gives nothing; a '$'
 * not followed by '{' is kept. Everything else goes to emit unchanged.
 */
abstract class CharFilter
{
	/** The next filter of the chain, if any. */
	CharFilter next;
	/** The filter arguments. */
	String[] tags;
	/** The request parameters. */
	Hashtable table;
	private StringBuilder pending;

	abstract void put(char ch);

	abstract void emit(char ch);

	final void process(char ch)
	{
		if (pending == null)
		{
			if (ch == '$') pending = new StringBuilder("$");
			else emit(ch);
		}
		else if (pending.length() == 1 && ch != '{')
		{
			pending = null;
			emit('$');
			process(ch);
		}
		else if (ch != '}')
		{
			pending.append(ch);
		}
		else
		{
			String key = pending.substring(2);
			pending = null;
			String value = lookup(key);
			for (int i = 0; value != null && i < value.length(); i++) emit(value.charAt(i));
		}
	}

	private String lookup(String key)
	{
		if (key.length() == 1 && Character.isDigit(key.charAt(0)))
		{
			int n = key.charAt(0) - '0';
			return tags != null && n < tags.length ? tags[n] : null;
		}
		Object value = table == null ? null : table.get(key);
		return value == null ? null : HttpService.htmlEscape(value.toString());
	}
}
