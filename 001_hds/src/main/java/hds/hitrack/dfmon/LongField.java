package hds.hitrack.dfmon;

/** Whole number stored in eight bytes. */
final class LongField extends IntField {
	LongField(String name) {
		super(name, 0L, 8);
	}

	@Override
	FieldType getFieldType() {
		return FieldType.typeLong;
	}
}
