package CyraNor;

/**
 *
 * VarBind defines a variable binding: an object name (an OID), a type and a value.
 *
 **/
public class VarBind
extends SnmpObject {
	String oid;
	int type;
	byte[] value;

	/**
	 * Creates empty NULL var bind.
	 */
	public VarBind() {
		// Type 5 is Null, as named in getTypeName.
		this("", EMPTY_VALUE, 5);
	}

	/**
	 * Creates a NULL variable binding for the given OID.
	 *
	 **/
	public VarBind(String varPath) {
		this(varPath, EMPTY_VALUE, 5);
	}

	/**
	 * Creates a NULL-typed variable binding with the specified value.
	 *
	 **/
	public VarBind(String varPath, byte[] varValue) {
		this(varPath, varValue, 5);
	}

	/**
	 * Creates the variable binding with the value and type.
	 *
	 **/
	public VarBind(String varPath, byte[] varValue, int varType) {
		setOid(varPath);
		setType(varType);
		setValue(varValue);
	}

	/**
	 * Examines the object ID for this var bind.
	 *
	 **/
	public String getOid() {
		return oid;
	}

	/**
	 * Determines the type of the variable binding.
	 *
	 **/
	public int getType() {
		return type;
	}

	/**
	 * Examines the value for this var bind.
	 *
	 **/
	public byte[] getValue() {
		return value;
	}

	/**
	 * Returns a textual description of the type.
	 *
	 **/
	public String getTypeName() {
		// Any code not listed gives "".
		switch (type) {
		case 2:
			return "Integer";
		case 1:
			return "Boolean";
		case 4:
			return "OctetString";
		case 5:
			return "Null";
		case 6:
			return "ObjectId";
		case 64:
			return "IpAddress";
		case 65:
			return "Counter32";
		case 66:
			return "Gauge32";
		case 67:
			return "TimeTicks";
		case 68:
			return "Opaque";
		case 69:
			return "NSAP";
		case 70:
			return "Counter64";
		case 71:
			return "UnsignedInteger32";
		case 128:
			return "noSuchObject";
		case 129:
			return "noSuchInstance";
		case 130:
			return "endOfMibView";
		}

		return "";
	}

	public void setOid(String varPath) {
		// The OID is stored in normalized form, so getOid may not return the exact text that was
		// passed in.
		oid = SnmpUtil.normalize(varPath);
	}

	/**
	 * Sets the variable binding type.
	 *
	 **/
	public void setType(int varType) {
		type = varType;
	}

	/**
	 * Sets the variable binding value.
	 *
	 **/
	public void setValue(byte[] varValue) throws SnmpException {
		// A null value is passed on with a count of 0.
		setValue(varValue, 0, varValue != null ? varValue.length : 0);
	}

	public void setValue(byte[] data, int offset, int count) throws SnmpException {
		value = SnmpUtil.copy(data, offset, count);
	}
}
