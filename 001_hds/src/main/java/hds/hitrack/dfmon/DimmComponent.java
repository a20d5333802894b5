package hds.hitrack.dfmon;

/** A memory module socket of a chassis or blade, read from a 'dimm' element keyed by socketNumber. */
final class DimmComponent extends SubComponent
{
	String type;
	String fru;
	int capacity;
	int frequency;

	DimmComponent(int socket)
	{
		super(socket);
	}

	@Override
	void loadFrom(XmlNode node)
	{
		super.loadFrom(node);
		type = node.getAttribute("type");
		fru = node.getAttribute("fruPartNumber");
		capacity = CpuComponent.number(node, "capacity");
		frequency = CpuComponent.number(node, "frequency");
	}
}
