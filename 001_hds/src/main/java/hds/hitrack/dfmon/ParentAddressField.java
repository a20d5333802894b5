package hds.hitrack.dfmon;

/** Data store address of the record that owns this one; onLoaded finds the parent through it. */
final class ParentAddressField extends AddressField {
	ParentAddressField(String name) {
		super(name);
	}

	@Override
	FieldType getFieldType() {
		return FieldType.typeParentAddress;
	}
}
