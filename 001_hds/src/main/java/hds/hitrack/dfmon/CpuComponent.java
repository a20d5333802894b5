package hds.hitrack.dfmon;

/** A processor socket of a chassis or blade, read from a 'cpu' element keyed by socketNumber. */
final class CpuComponent extends SubComponent
{
	String name;
	String fru;
	int frequency;
	int stepping;
	int coreCount;

	CpuComponent(int socket)
	{
		super(socket);
	}

	@Override
	void loadFrom(XmlNode node)
	{
		super.loadFrom(node);
		name = node.getAttribute("name");
		fru = node.getAttribute("fruPartNumber");
		frequency = number(node, "frequency");
		stepping = number(node, "stepping");
		coreCount = number(node, "coreCount");
	}

	/** Leading digits of the attribute ("2400MHz" gives 2400); 0 when missing or not numeric. */
	static int number(XmlNode node, String attribute)
	{
		String text = node.getAttribute(attribute);
		int value = 0;
		for (int i = 0; text != null && i < text.length() && Character.isDigit(text.charAt(i)) && value < 100000000; i++)
			value = value * 10 + (text.charAt(i) - '0');
		return value;
	}
}
