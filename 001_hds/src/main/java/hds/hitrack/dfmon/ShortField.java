package hds.hitrack.dfmon;

/** Whole number stored in two bytes. */
final class ShortField extends IntField {
	ShortField(String name) {
		super(name, 0L, 2);
	}

	@Override
	FieldType getFieldType() {
		return FieldType.typeShort;
	}
}
