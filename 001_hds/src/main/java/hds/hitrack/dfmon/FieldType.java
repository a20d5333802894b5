package hds.hitrack.dfmon;

/** Kind of a FieldSet column, shown on the record formats page and checked by the mail settings. */
enum FieldType {
	typeString, typeText, typePassword, typeEnum, typeCode, typeInt, typeShort, typeLong, typeIndex,
	typeAddress, typeParentAddress, typeDate, typeId, typeConnType, typeBitField, typeBitSet
}
