/*
 * Switch submodule with power and health statuses, one LID LED and one firmware version entry. It
 * adds the module type name from the 'others' child to the base fields.
 */
package hds.hitrack.dfmon;

final class SwitchModule extends SubModule {

	private static final int MAX_SUBMODULE_CODE = 90000;

	// Mapping specialized data to shown list
	private static String[] ledNames = { "LID" };

	private static String[] statusKeys = { "power", "health" };

	private static String[] firmwareKeys = { "version" };

	private static String[] licenseKeys = new String[0];

	private String moduleName;

	SwitchModule(int slot) {
		super(slot, statusKeys, ledNames, firmwareKeys, licenseKeys);
	}

	@Override
	final void report(AlarmReport report) {
		reportHealthFailure(report, "Switch Module");
	}

	@Override
	final String getField(String key) {
		String lkey = key.toLowerCase();
		// Adds modulename to the field list; the key is lowercased before it reaches the base
		// lookups.
		if ("fieldnames".equals(lkey))
			return "productname productmodel productserial manufacture frunumber modulename boardproduct boardserial boardmanufacture";
		if ("modulename".equals(lkey))
			return moduleName;
		return super.getField(lkey);
	}

	@Override
	final String[] getNames(int id) {
		switch (id) {
		case 1:
			return statusKeys;
		case 2:
			return ledNames;
		case 3:
			return firmwareKeys;
		case 4:
			return licenseKeys;
		default:
			return EMPTY_NAMES;
		}
	}

	@Override
	final void parseSubModule(XmlNode node) {
		super.parseSubModule(node);
		// The base method returns early on a null node, so this check keeps the 'others' lookup
		// from running on null.
		if (node == null) {
			return; // no Top Elem so invalid format
		}
		XmlNode child = node.getChild("others");
		if (child != null) {
			moduleName = child.getAttribute("moduleTypeName");
		}
	}

}
