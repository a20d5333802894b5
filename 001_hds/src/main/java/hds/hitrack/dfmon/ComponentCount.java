package hds.hitrack.dfmon;

/**
 * Size of one component grid of a DF array's status page: units (rows) by slots (columns) and
 * the number of cells. The pages read it under several names.
 */
final class ComponentCount {
	final int units, rows, unitCount;
	final int slots, columns;
	final int itemCount;

	ComponentCount(int units, int slots) {
		this.units = this.rows = this.unitCount = units;
		this.slots = this.columns = slots;
		this.itemCount = units * slots;
	}
}
