package hds.hitrack.dfmon;

/** Data store address (file offset) of another record; 0 when none. */
class AddressField extends IntField {
	AddressField(String name) {
		super(name, 0L, 8);
	}

	@Override
	FieldType getFieldType() {
		return FieldType.typeAddress;
	}

	@Override
	public String toString() {
		String hex = Long.toHexString(value).toUpperCase();
		while (hex.length() < 8)
			hex = "0" + hex;
		return "x" + hex;
	}

	/** Takes "x" + hex as toString gives it, besides the number forms of IntField. */
	@Override
	void setFromString(String text) {
		if (text != null && text.trim().startsWith("x"))
			text = "0" + text.trim();
		super.setFromString(text);
	}
}
