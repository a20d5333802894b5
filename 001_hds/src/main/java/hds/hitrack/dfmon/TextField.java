package hds.hitrack.dfmon;

/** Free text reported by a device (descriptions, locations); stored like StringField. */
class TextField extends StringField {
	TextField(String name, int maxChars) {
		super(name, maxChars);
	}

	TextField(String name, int maxChars, int charWidth) {
		super(name, maxChars, charWidth);
	}

	@Override
	final FieldType getFieldType() {
		return FieldType.typeText;
	}
}
