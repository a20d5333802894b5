package hds.hitrack.dfmon;

/**
 * A component of a chassis (CPU, DIMM, PCI slot, fan) read from its XML element; the index is its
 * socket or slot number and the "exist" attribute says whether it is fitted.
 */
abstract class SubComponent {
	private final int index;
	boolean present;

	SubComponent(int index) {
		this.index = index;
	}

	final int getIndex() {
		return index;
	}

	void loadFrom(XmlNode node) {
		String exist = node.getAttribute("exist");
		present = exist != null && exist.equalsIgnoreCase("true");
	}

	/** The number in the item's key attribute, or -1 when it is missing or not a number. */
	static int indexOf(XmlNode item, String key) {
		try {
			return Integer.parseInt(item.getAttribute(key).trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}
}
