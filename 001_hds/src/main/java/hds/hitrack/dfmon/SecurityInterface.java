package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A security object kept by SecurityRegistry: a name (field 0), a type id and its fields.
 * The Security* classes were written against different names for the same members; each
 * group below is a ring of defaults, so a class overrides one name of a group and every name
 * of that group reaches it.
 */
interface SecurityInterface {

    default String getFieldValue(int i) { return getField(i); }
    default String getField(int i) { return getFieldText(i); }
    default String getFieldText(int i) { return getFieldValue(i); }
    default String getValue(int i) { return getFieldValue(i); }
    default String get(int i) { return getFieldValue(i); }
    default String getPart(int i) { return getFieldValue(i); }

    default long getFieldLong(int i) { return getFieldNumber(i); }
    default long getFieldNumber(int i) { return getFieldLong(i); }
    default long getNumber(int i) { return getFieldLong(i); }

    /** The type id (1 community ... 14 email); some classes name it getFieldCount or getTypeId. */
    default int getType() { return getFieldCount(); }
    default int getFieldCount() { return getTypeId(); }
    default int getTypeId() { return getType(); }
    default int getKind() { return getType(); }
    default int getSecurityType() { return getType(); }
    default int getAuthType() { return getType(); }
    default int getLevel() { return getType(); }

    default String getConfigHtml() { return getHelpHtml(); }
    default String getHelpHtml() { return getFieldsHtml(); }
    default String getFieldsHtml() { return describeHtml(); }
    default String describeHtml() { return getConfigHtml(); }

    default void writeTo(XmlElement e) { writeParams(e); }
    default void writeParams(XmlElement e) { storeTo(e); }
    default void storeTo(XmlElement e) {
        if (e instanceof HtmlBlock) {
            exportTo((HtmlBlock) e);
        } else {
            HtmlBlock b = new HtmlBlock();
            exportTo(b);
            e.add(b);
        }
    }
    default void fill(HtmlBlock b) { exportTo(b); }
    default void exportTo(HtmlBlock b) { writeTo(b); }

    default boolean applyParams(CgiRequest r) { return matchesFilter(r); }
    default boolean matchesFilter(CgiRequest r) { return match(r); }
    default boolean match(CgiRequest r) { return applyParams(r); }

    default void logStatus() { logSettings(); }
    default void logSettings() { logDescription(); }
    default void logDescription() { logSummary(); }
    default void logSummary() { logStatus(); }

    default void saveTo(RandomAccessFile f) throws IOException { writeTo(f); }
    default void writeTo(RandomAccessFile f) throws IOException { write(f); }
    default void write(RandomAccessFile f) throws IOException { save(f); }
    default void save(RandomAccessFile f) throws IOException { saveTo(f); }

    default void setFieldValue(int i, String v) { storeField(i, v); }
    default void storeField(int i, String v) { setField(i, v); }
    default void setField(int i, String v) { setFieldValue(i, v); }
}
