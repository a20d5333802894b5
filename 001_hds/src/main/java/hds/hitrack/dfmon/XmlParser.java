package hds.hitrack.dfmon;

/** An XML document reader (see XmlFile) under the name the pollers use. */
final class XmlParser extends XmlFile
{
	XmlParser(String fileOrXml)
	{
		super(fileOrXml);
	}

	XmlParser(String fileOrXml, boolean quiet)
	{
		super(fileOrXml, quiet);
	}

	XmlParser(byte[] xml)
	{
		super(xml);
	}
}
