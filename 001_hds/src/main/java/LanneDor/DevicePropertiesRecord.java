/*
 * Reads Property[1], Property[2] and so on into Monitor objects, stopping at the first missing
 * index, so the list keeps document order. It then restores the XPath for subclass constructors.
 */
package LanneDor;

import java.util.Vector;

/**
 * A parsed schema record that also holds its Property children.
 */
class DevicePropertiesRecord extends DeviceFibreRecord {
    private Vector properties = new Vector();

    public Vector getProperties() {
        return properties;
    }

    public DevicePropertiesRecord(String prefix, ComponentReader reader, int level) {
        super(prefix, reader, level);
        int index = 1;
        String path = reader.getXPath();

        while (reader.tryXPath(path + "/Property[" + index + "]")) {
            Monitor property = new Monitor(
                    getPrefix(), reader, level);
            properties.add(property);
            ++index;
        }

        reader.setXPath(path);
    }

}
