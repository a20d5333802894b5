/*
 * Models a disk-drive submodule that tracks a single status, "health", with no LEDs, firmware or
 * licenses, and reports failures through the shared SubModule check.
 */
package hds.hitrack.dfmon;

final class HddModule extends SubModule {

	private static String[] healthKeys = { "health" };

	private String healthValue;

	HddModule(int slot) {
		super(slot, healthKeys, EMPTY_NAMES, EMPTY_NAMES, EMPTY_NAMES);
	}

	@Override
	final void report(AlarmReport report) {
		reportHealthFailure(report, "HDD Module");
	}

	@Override
	final String getField(String key) {
		String lcaseKey = key.toLowerCase();
		if ("fieldnames".equals(lcaseKey))
			return "productname productmodel productserial manufacture frunumber";
		return super.getField(lcaseKey);
	}

	@Override
	final String[] getNames(int id) {
		// Only group id 1 (status) has fields for this module.
		return (id == 1 ? healthKeys : EMPTY_NAMES);
	}

	@Override
	final void parseSubModule(XmlNode node) {
		super.parseSubModule(node);
		healthValue = "unknown";
		// Re-scans the statusList after the base parse; the last health entry wins, and
		// healthValue stays "unknown" if the list is absent or unreadable.
		try {
			for (XmlNode statusNode : node.getChild("statusList").getChildren("status")) {
				String type = statusNode.getAttribute("type");
				String value = statusNode.getAttribute("value");
				if ("health".equalsIgnoreCase(type)) {
					healthValue = value;
				}
			}
		} catch (Exception ex) {
			// ignore a missing or bad statusList
		}
	}

}
