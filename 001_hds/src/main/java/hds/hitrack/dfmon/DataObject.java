/*
 * Base for data-store records whose contents live in an array of FieldSet slots. The same array
 * feeds alarm reports, record writes, XML config loading, summaries and indexed lookups. Each
 * object is registered with its parent PollingDevice under slotIndex when loaded (onLoaded), and
 * removed from it when markDirty runs. Indexed readers return sentinels for bad indexes instead of
 * throwing, and the many alias methods delegate to a few core accessors. Subclasses supply the
 * fields, the field index list and the XML form.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

abstract class DataObject extends DataStoreEntry {
    /**
     * Slots may be null; the indexed readers below report that case rather than fail.
     */
    protected FieldSet[] fields;
    protected PollingDevice parent;
    protected String name;
    protected Integer ifIndex;
    /**
     * Slot under which the parent holds this object; the same value is used for both add and
     * remove.
     */
    protected int slotIndex;
    /**
     * Set when a field changes; read and cleared together by takeDirty.
     */
    protected boolean dirty;

    DataObject(char recordTypeId) {
        super(recordTypeId);
    }

    void writeTo(AlarmReport report) {
        FieldSet.writeFields(report, fields, name);
    }

    @Override
    void dataStoreWrite(RandomAccessFile f) throws IOException {
        FieldSet.writeRecord(fields, f);
    }

    /**
     * Removes the record from its parent before the base marking. With no parent it only logs and
     * leaves the record unmarked.
     */
    @Override
    void markDirty() {
        if(parent == null) {
            Logger.log(600, "(FibreSubObject) PARENT IS NULL - CANNOT DELETE !");
        } else {
            parent.removeSubObject(slotIndex, this);
            super.markDirty();
        }
    }

    /**
     * Marks the record through the base class without the parent removal that markDirty does.
     */
    final void deleteBase() {
        super.markDirty();
    }

    /**
     * An out-of-range index gives "NO FIELD: n", an empty slot gives "NULL: n", and any other slot
     * gives the field's own text.
     */
    String describeField(int index) {
        return index >= 0 && index < fields.length ? (fields[index] == null ? "NULL: " + index : fields[index].toString()) : "NO FIELD: " + index;
    }

    /**
     * Returns -2 for an out-of-range index, -1 for an empty slot, and otherwise the field's long
     * value narrowed to int, which keeps only the low 32 bits, so 0x100000005 becomes 5.
     */
    int setDefaultType(int index) {
        return index >= 0 && index < fields.length ? (fields[index] == null ? -1 : (int)fields[index].asLong()) : -2;
    }

    abstract int[] getFieldIndexes();

    /**
     * Joins the summaries of non-null fields whose summary is present. A null label replaces each
     * text with toString(), a label ending in a space is joined directly, and any other label gets
     * a space, so "Port" and "Down" give "Port Down". Returns null, not an empty string, when no
     * field contributed. The parameter hides the parent field.
     */
    String formatAll(String parent) {
        StringBuilder buf = null;
        int length = fields.length;

        for(int i = 0; i < length; ++i) {
            FieldSet field;
            ErrorReport fmt;
            if ((field = fields[i]) != null && (fmt = field.getSummary()).present) {
                if (parent == null) {
                    fmt.text = toString();
                } else if (parent.endsWith(" ")) {
                    fmt.text = parent + fmt.text;
                } else {
                    fmt.text = parent + " " + fmt.text;
                }

                if (buf == null) {
                    buf = new StringBuilder();
                }

                buf.append(fmt.format());
            }
        }

        return buf == null ? null : buf.toString();
    }

    /**
     * An empty slot or bad index maps to one of the shared DataCell sentinels, while a real field
     * gets a new cell on each call.
     */
    DataCell getProperty(int index) {
        return index >= 0 && index < fields.length ? (fields[index] == null ? DataCell.NULL_FIELD : new DataCell(fields[index])) : DataCell.NO_FIELD;
    }

    // Names other callers use for the accessors above.
    DataCell getCell(int index) {
        return getProperty(index);
    }

    int[] getFieldIds() {
        return getFieldIndexes();
    }

    String getText(int index) {
        return describeField(index);
    }

    String getField(int index) {
        return describeField(index);
    }

    int getValue(int index) {
        return setDefaultType(index);
    }

    int getPart(int index) {
        return setDefaultType(index);
    }

    int getNumber(int index) {
        return setDefaultType(index);
    }

    int fieldValue(int index) {
        return setDefaultType(index);
    }

    String getName() {
        return name;
    }

    String getLabel() {
        return name;
    }

    String getDescription() {
        return name;
    }

    /** Hands the record's WWN fields to the scanner under the record's name. */
    void scanWwn(PdbScanner scanner) {
        FieldSet.scanWwn(scanner, fields, name + " ");
    }

    String toReportXml() {
        return toXml();
    }

    String buildXml() {
        return toXml();
    }

    int[] getIndexes() {
        return getFieldIndexes();
    }

    int[] getFieldIdList() {
        return getFieldIndexes();
    }

    int[] getKey() {
        return getFieldIndexes();
    }

    int[] getRootPath() {
        return getFieldIndexes();
    }

    int[] getRecordIndex() {
        return getFieldIndexes();
    }

    int[] getAllFieldIndexes() {
        return getFieldIndexes();
    }

    int[] getHeaders() {
        return getFieldIndexes();
    }

    /** Renews the display name from the current field values. */
    void refresh() {
        name = toString();
    }

    final PollingDevice getParent() {
        return parent;
    }

    /**
     * Uses the parent that is already set, so parent must be non-null before this runs.
     */
    @Override
    void onLoaded() {
        parent.addSubObject(slotIndex, this);
    }

    Integer getIndex() {
        return ifIndex;
    }

    /**
     * Matches each field's name, converted by StringUtil.toTagName, against a child of the node
     * and sets the trimmed child value. The index and parent address fields are skipped (compared
     * case-insensitively) and keep their stored values. Fields with no matching child are left
     * unchanged.
     */
    final void applyConfig(XmlNode node) {
        for(int index = 0; index < fields.length; ++index) {
            String tagName;
            if (fields[index] != null && !(tagName = fields[index].getName().toLowerCase()).equals("index") && !tagName.equals("parent datastore address")) {
                XmlNode child = node.getChild(StringUtil.toTagName(fields[index].getName()));
                if (child != null) {
                    setField(index, child.value.trim());
                }
            }
        }
    }

    abstract String toXml();

    abstract byte[] getRawData();

    /**
     * Read-and-clear, so each change is reported once to whoever polls it.
     */
    protected boolean takeDirty() {
        boolean dirty = this.dirty;
        this.dirty = false;
        return dirty;
    }

    /**
     * The slot must be non-null; this method checks neither range nor null.
     */
    final void setField(int index, String value) {
        fields[index].setValue(value);
    }

    protected final void onFieldChanged(int fieldIndex, int enumValue) {
    }
}
