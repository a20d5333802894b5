package hds.hitrack.dfmon;

/** A console JSON block (see XmlElement) with the short setters of the device reports. */
final class MultiHtml extends XmlElement
{
	MultiHtml(String name)
	{
		super(name);
	}

	MultiHtml attr(String key, String value)
	{
		add(key, value);
		return this;
	}

	MultiHtml flag(String key, boolean value)
	{
		add(key, value);
		return this;
	}
}
