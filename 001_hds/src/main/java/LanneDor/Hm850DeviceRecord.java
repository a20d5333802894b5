/*
 * Reads one association end at the reader's current node: the Role and Type attributes, the
 * Multiplicity attribute and an optional OnDelete child, then restores the XPath. Multiplicity is
 * stored as 1 for "1", 2 for "*" and 0 for any other text, including a missing attribute. getType
 * returns the type with the schema prefix stripped.
 */
package LanneDor;

/**
 * Holds one end of a parsed association.
 */
class Hm850DeviceRecord extends DeviceFibreRecord {
    private String role = "";
    private String type = "";
    private int multiplicity = 0;
    private int onDelete = 0;

    public String getRole() {
        return role;
    }

    public String getType() {
        return stripPrefix(type);
    }

    public int getMultiplicity() {
        return multiplicity;
    }

    public int getOnDelete() {
        return onDelete;
    }

    public Hm850DeviceRecord(String prefix, ComponentReader reader) {
        super(prefix, reader, 1);
        String path = reader.getXPath();
        role = reader.getAttribute("Role");
        type = reader.getAttribute("Type");
        String count = reader.getAttribute("Multiplicity");
        if (DeviceLookup.sameText(count, "1")) {
            multiplicity = 1;
        } else if (DeviceLookup.sameText(count, "*")) {
            multiplicity = 2;
        } else {
            multiplicity = 0;
        }
        String onDeletePath = reader.getXPath() + "/OnDelete";
        // The Action attribute is read only when an OnDelete child exists. Only "Cascade" sets 1;
        // in every other case onDelete stays 0.
        if (reader.tryXPath(onDeletePath)) {
            String action = reader.getAttribute("Action");
            if (DeviceLookup.sameText(action, "Cascade")) {
                onDelete = 1;
            } else {
                onDelete = 0;
            }
        }
        reader.setXPath(path);
    }
}
