package hds.hitrack.dfmon;

/** A chassis slot component (PCI card, fan) with a FRU part number. */
abstract class StatusBase extends SubComponent {
	String fru;

	StatusBase(int slot) {
		super(slot);
	}
}
