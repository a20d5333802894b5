package hds.hitrack.dfmon;

import java.util.Hashtable;

/** A server blade slot of a chassis, with its CPU, DIMM, mezzanine and HDD tables. */
final class BladeSlot extends SubModule {

	private static String[] statusKeys = { "power", "health" };

	private static String[] ledNames = { "LID", "PWR", "ALM" };

	private static String[] firmwareKeys = { "version" };

	/** Component tables by id: 1 CPUs and 2 DIMMs by socket, 3 mezzanine cards by socket, 4 HDDs by drive. */
	private final Hashtable[] components = { null, new Hashtable(), new Hashtable(), new Hashtable(), new Hashtable() };

	BladeSlot(int slot) {
		super(slot, statusKeys, ledNames, firmwareKeys, EMPTY_NAMES);
	}

	@Override
	final void report(AlarmReport report) {
		reportHealthFailure(report, "Blade Slot #" + slotNumber);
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
		default:
			return EMPTY_NAMES;
		}
	}

	/** Table 1 to 4 (see components), or null for any other id. */
	final Hashtable getComponentTable(int id) {
		return (id > 0 && id < components.length) ? components[id] : null;
	}

	@Override
	final void parseSubModule(XmlNode node) {
		super.parseSubModule(node);
		if (node == null) {
			return;
		}
		String[][] lists = { null, { "cpuList", "cpu", "socketNumber" }, { "dimmList", "dimm", "socketNumber" },
			{ "mezzanineList", "mezzanine", "socketNumber" }, { "hddList", "hdd", "driveNumber" } };
		for (int id = 1; id < lists.length; id++) {
			XmlNode list = node.getChild(lists[id][0]);
			if (list == null) {
				continue;
			}
			for (XmlNode item : list.getChildren(lists[id][1])) {
				int index = SubComponent.indexOf(item, lists[id][2]);
				if (index < 0) {
					Logger.log(90600, "Blade " + slotNumber + ": no " + lists[id][2] + " in " + lists[id][1]);
					continue;
				}
				// An entry seen again is updated in place, as the chassis does for its modules.
				Object entry = components[id].get(index);
				switch (id) {
				case 1:
					if (entry == null) entry = new CpuComponent(index);
					((CpuComponent) entry).loadFrom(item);
					break;
				case 2:
					if (entry == null) entry = new DimmComponent(index);
					((DimmComponent) entry).loadFrom(item);
					break;
				case 3:
					if (entry == null) entry = new MezzanineInfo(index);
					((MezzanineInfo) entry).loadFrom(item);
					break;
				default:
					if (entry == null) entry = new HddInfo(index);
					((HddInfo) entry).loadFrom(item);
					break;
				}
				components[id].put(index, entry);
			}
		}
	}
}
