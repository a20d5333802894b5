/*
 * Reads the Name attribute of the reader's current node. Below level 2 it also reads the
 * Documentation Summary and LongDescription texts under that node. It then sets the reader back to
 * the saved XPath. Each subclass constructor follows the same pattern: save the path, probe with
 * tryXPath or setXPath, and set the path back before returning.
 */
package LanneDor;

/**
 * Base for parsed schema records with a Name and, for low levels,
 * a documentation summary and long description.
 */
abstract class DeviceFibreRecord extends DataObject {
    private String prefix = "";
    private String name = "";
    private String longDescription = "";
    private String summary = "";
    /**
     * Records built with level 2 or higher skip reading the documentation.
     */
    protected int level = 1;

    public DeviceFibreRecord() {
    }

    public DeviceFibreRecord(String prefix, ComponentReader reader, int level) {
        this.prefix = prefix;
        name = reader.getAttribute("Name");
        if (level < 2) {
            String path = reader.getXPath();
            if (reader.tryXPath(path + "/Documentation/Summary")) {
                summary = reader.getText();
            }
            if (reader.tryXPath(path + "/Documentation/LongDescription")) {
                longDescription = reader.getText();
            }
            // Puts the reader back on the record's own node so the subclass constructor, which
            // runs after this, reads from it.
            reader.setXPath(path);
        }
        this.level = level;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    protected String stripPrefix(String value) {
        // Removes the prefix plus one following character, the separator. Example: prefix "NS"
        // with value "NS.Order" gives "Order". A value equal to the prefix, or one that does not
        // start with it, is returned unchanged.
        if (!DeviceLookup.isBlank(value) && !prefix.isEmpty() && value.length() > prefix.length() && value.startsWith(prefix)) {
            value = value.substring(prefix.length() + 1);
        }
        return value;
    }
}
