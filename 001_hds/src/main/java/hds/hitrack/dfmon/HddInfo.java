package hds.hitrack.dfmon;

/** A disk drive of a blade, read from an 'hdd' element. */
final class HddInfo
{
	int drive;
	boolean present;
	String model;
	String serial;
	String fruNumber;

	HddInfo(int drive)
	{
		this.drive = drive;
	}

	void loadFrom(XmlNode node)
	{
		present = "true".equalsIgnoreCase(node.getAttribute("exist"));
		model = node.getAttribute("productModelNumber");
		serial = node.getAttribute("productSerialNumber");
		fruNumber = node.getAttribute("fruPartNumber");
	}
}
