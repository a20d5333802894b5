package hds.hitrack.dfmon;

/**
 * Holds the values parsed from the XML node of a Speed Module.
 */
final class SpeedModule extends StatusBase 
{
	// ======== VARIABLES ========
	/** Value of the 'maxSpeed' attribute of 'subModule' */
	String maxSpeed;
	/** Value of the 'value' attribute of a subelement of 'statusList' with a 'type' attribute valued 'health' (optional) */
	String health;
	/** Value of the 'value' attribute of a subelement of 'statusList' with a 'type' attribute valued 'speed' (optional) */
	int speed;

	// ======== CONSTRUCTOR ========
	/**
	 * Constructor for Speed Module; the node is parsed later by loadFrom
	 * @param slotNumber int slot number of this instance
	 */
	SpeedModule(int slotNumber)
	{
		super(slotNumber);
	}

	// ======== LOADFROM ========
	/** 
	 * Load data from a 'subModule' node
	 */
	@Override
	final void loadFrom(XmlNode node)
	{
		super.loadFrom(node);
		maxSpeed = node.getAttribute("maxSpeed");
		fru = node.getAttribute("fruPartNumber");

		// Any exception here, such as a missing statusList or a non-numeric speed, ends the loop.
		// Values read before it are kept, and speed keeps its prior value (0 if never set).
		try
		{
			// read statusList/health and statusList/speed
			XmlNode[] children = node.getChild("statusList").getChildren("status");
			for (XmlNode child : children) 
			{
				// 'health', 'speed'
				String type = child.getAttribute("type");
				String value = child.getAttribute("value");
				// Type matching ignores case. A later entry of the same type overwrites an earlier
				// one.
				if ("health".equalsIgnoreCase(type)) health = value;
				else if ("speed".equalsIgnoreCase(type)) speed = Integer.parseInt(value);
			}
		}
		catch (Exception ex)
		{
			// ignore bad statusList entry, go OK
		}
	}
}
