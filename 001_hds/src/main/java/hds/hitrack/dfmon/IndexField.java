package hds.hitrack.dfmon;

/**
 * Table index or count reported by a device. It starts at its unset value (-1 unless given) until
 * a value arrives; width is the number of digits a page shows.
 */
final class IndexField extends IntField {
	private final int width;

	IndexField(String name) {
		this(name, 0, -1);
	}

	IndexField(String name, int width, int unset) {
		super(name, unset, 4);
		this.width = width;
	}

	@Override
	FieldType getFieldType() {
		return FieldType.typeIndex;
	}

	void resetIndex() {
		reset();
	}

	@Override
	public String toString() {
		if (!isSet())
			return "";
		String s = Long.toString(value);
		while (s.length() < width)
			s = " " + s;
		return s;
	}
}
