package hds.hitrack.dfmon;

/** Fibre Channel connectivity unit type as the FA-MIB numbers it (connUnitType). */
final class ConnTypeField extends EnumField {
	private static final String[] TYPES = { null, "Unknown", "Other", "Hub", "Switch", "Gateway", "Converter", "HBA",
			"Proxy Agent", "Storage Device", "Host", "Storage Subsystem", "Module", "Software Driver",
			"Storage Access Device", "WDM", "UPS", "NAS" };

	ConnTypeField(String name) {
		super(name, TYPES);
	}

	@Override
	FieldType getFieldType() {
		return FieldType.typeConnType;
	}
}
