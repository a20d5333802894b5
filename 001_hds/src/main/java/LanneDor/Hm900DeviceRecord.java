/*
 * Adds the entity key and the navigation properties of the reader's current node on top of the
 * inherited Property list. Key/PropertyRef names are read by index until the first gap, in
 * document order. NavigationProperty children are read the same way into HmDevice objects, and the
 * reader's XPath is restored at the end.
 */
package LanneDor;

import java.util.Vector;

/**
 * Holds a parsed entity type with its key names and navigation properties.
 */
class Hm900DeviceRecord extends DevicePropertiesRecord {
    private String[] keyNames = null;
    private Vector navigationProperties = new Vector();

    public String[] getKeyNames() {
        return keyNames;
    }

    public Vector getNavigationProperties() {
        return navigationProperties;
    }

    public Hm900DeviceRecord(String prefix, ComponentReader reader, int level) {
        super(prefix, reader, level);
        int index = 1;
        String path = reader.getXPath();
        Vector names = new Vector();

        while (reader.tryXPath(path + "/Key/PropertyRef["
                + index + "]")) {
            names.add(reader.getAttribute("Name"));
            ++index;
        }

        // With no PropertyRef found, keyNames stays null rather than an empty array, so callers
        // must check for null.
        if (names.size() > 0) {
            keyNames = new String[names.size()];

            for (int i = 0; i < names.size(); ++i) {
                keyNames[i] = (String) names.get(i);
            }

        }

        // Numbering restarts at 1 for the NavigationProperty children.
        index = 1;

        while (reader.tryXPath(path
                + "/NavigationProperty[" + index + "]")) {
            HmDevice navigation = new HmDevice(
                    getPrefix(), reader, level);
            navigationProperties.add(navigation);
            ++index;
        }

        reader.setXPath(path);
    }

}
