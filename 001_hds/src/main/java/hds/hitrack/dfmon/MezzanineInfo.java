package hds.hitrack.dfmon;

/** A mezzanine card of a blade, read from a 'mezzanine' element. */
final class MezzanineInfo
{
	int socket;
	boolean present;
	String productName;
	String model;
	String serial;
	String fruNumber;

	MezzanineInfo(int socket)
	{
		this.socket = socket;
	}

	void loadFrom(XmlNode node)
	{
		present = "true".equalsIgnoreCase(node.getAttribute("exist"));
		productName = node.getAttribute("productName");
		model = node.getAttribute("productModelNumber");
		serial = node.getAttribute("productSerialNumber");
		fruNumber = node.getAttribute("fruPartNumber");
	}
}
