/*
 * Carries one flattened property between DataStoreRecord's readers and its writers. The JSON and
 * XML readers fill it, and toAtomXml and buildPayload read it back. The value and the null flag
 * are coupled through their setters, so the order of the set calls decides the final state.
 */
package LanneDor;

/**
 * Holds one property of an entry: its name, value, type, path and attributes.
 */
public class DeviceDfRecord extends DataObject {
    private String attributes;
    private String name;
    private String value;
    private String path;
    private boolean isNull;
    private String type;

    public DeviceDfRecord() {
    }

    public DeviceDfRecord(String name, String value) {
        setName(name);
        setValue(value);
    }

    public DeviceDfRecord(String name, String value, String type) {
        setName(name);
        setValue(value);
        setType(type);
    }

    public String getAttributes() {
        return attributes;
    }

    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        // A blank value marks the property null; a later setNull call can override that.
        isNull = DeviceLookup.isBlank(value);
    }

    public String getPath() {
        return path;
    }

    void setPath(String path) {
        this.path = path;
    }

    public boolean isNull() {
        return isNull;
    }

    /**
     * Setting true also empties the value, so setValue("x") followed by setNull(true) leaves "".
     */
    public void setNull(boolean isNull) {
        this.isNull = isNull;

        if (isNull) {
            value = "";
        }

    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Substring tests, so "Edm.Int32", "Edm.Int64" and "Edm.Double" give 3 and "Edm.Boolean" gives
     * 4. "Edm.String", "Edm.Decimal", a null type or an empty type give 2.
     */
    public int getKind() {
        if (!ByteUtils.isEmpty(type)) {
            if (type.indexOf("Edm.Double") >= 0
                    || type.indexOf("Edm.Float") >= 0
                    || type.indexOf("Edm.Int") >= 0) {
                return (3);
            }

            if (type.indexOf("Edm.Boolean") >= 0) {
                return (4);
            }

        }

        return (2);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
