package hds.hitrack.dfmon;

/** A console JSON block (see XmlElement) under the name the device summaries use. */
final class JsonBuilder extends XmlElement
{
	JsonBuilder(String name)
	{
		super(name);
	}
}
