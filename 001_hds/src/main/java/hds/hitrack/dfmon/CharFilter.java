package hds.hitrack.dfmon;

import java.util.Hashtable;

/**
 * A filter that page templates (.jlml) pass through one character at a time. A template marks a
 * place to fill as ${n} (n a digit: filter argument n, as set by setArgument), ${CheckValue} (the
 * configuration forms' check id), ${Channel} (the settings of the transport agent named by argument
 * 1), or ${name} (the request parameter of that name, else field n of the "Email" settings for
 * Email.n, else the setting of that name; HTML-escaped). An unknown or unset name gives nothing; a
 * '$' not followed by '{' is kept. Everything else goes to emit unchanged.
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
		if (key.equals("CheckValue")) return ConfigManager.getCurrentId();
		if (key.equals("Channel"))
		{
			// The agent shown is the number at the start of argument 1.
			Transport agent = tags == null || tags.length < 2 || tags[1] == null ? null
				: Transport.getChannel(Integer.parseInt(tags[1].split(" ")[0]));
			StringBuffer sb = new StringBuffer();
			if (agent != null) agent.writeConfigHtml(sb);
			return sb.toString();
		}
		Object value = table == null ? null : table.get(key.toUpperCase());
		if (value == null && key.startsWith("Email."))
		{
			Credentials mail = SecurityRegistry.get("Email");
			value = mail == null ? null : mail.getFieldText(Integer.parseInt(key.substring(6)));
		}
		if (value == null) value = ConfigManager.getStringOrDefault(key, null);
		return value == null ? null : HttpService.htmlEscape(value.toString());
	}
}
