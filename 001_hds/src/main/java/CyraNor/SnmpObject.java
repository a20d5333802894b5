package CyraNor;

/**
 * Base of the SNMP value objects: they copy with clone, sharing their value arrays.
 */
public class SnmpObject implements Cloneable {
	static final byte[] EMPTY_VALUE = new byte[0];

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
