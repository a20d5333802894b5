/*
 * Builds both ends from the End[1] and End[2] children after the base constructor reads the name,
 * then restores the reader's XPath. endFor checks end1 first, so a role shared by both ends
 * returns end1. It returns null when neither end matches.
 */
package LanneDor;

/**
 * Holds a parsed association with its two ends.
 */
class DeviceKind extends DeviceFibreRecord {
    private Hm850DeviceRecord end1;
    private Hm850DeviceRecord end2;

    public DeviceKind(String prefix, ComponentReader reader) {
        super(prefix, reader, 1);
        String path = reader.getXPath();
        reader.setXPath(path + "/End[1]");
        end1 = new Hm850DeviceRecord(getPrefix(), reader);
        reader.setXPath(path + "/End[2]");
        end2 = new Hm850DeviceRecord(getPrefix(), reader);
        reader.setXPath(path);
    }

    public Hm850DeviceRecord endFor(String role) {
        if (DeviceLookup.sameText(role, end1.getRole())) {
            return end1;
        } else {
            return DeviceLookup.sameText(role, end2.getRole()) ? end2 : null;
        }

    }

}
