package telbeno;

// Stand-in for the component library's SNMPObject: one variable binding. The value is the raw
// octets of an OCTET STRING and the text of any other type (numbers, OIDs, addresses); the type is
// the ASN.1 tag (2 INTEGER, 4 OCTET STRING, 5 NULL, 6 OID, 64-70 application types, 128-130 the
// exceptions). Smi turns it into snmp4j's VariableBinding and back.
public class SNMPObject {
  private final String oid;
  private final byte[] value;
  private final int objectType;

  public SNMPObject(String oid) {
    this(oid, new byte[0], 5);
  }

  public SNMPObject(String oid, byte[] value, int objectType) {
    this.oid = oid;
    this.value = value == null ? new byte[0] : value;
    this.objectType = objectType;
  }

  public String getOid() {
    return oid;
  }

  public byte[] getValue() {
    return value;
  }

  public int getObjectType() {
    return objectType;
  }
}
