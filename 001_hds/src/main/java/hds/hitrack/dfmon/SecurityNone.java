/*
 * Acts as a security object of type 3 with a single Name field. It can show and apply that field
 * through the web form, but it saves nothing, exports nothing to XML and answers every
 * setFieldValue call only with a log entry. ProxySettings treats a handler of this type as one to
 * replace, because it has no proxy fields.
 */
package hds.hitrack.dfmon;

import java.io.RandomAccessFile;

final class SecurityNone implements Credentials {

    /**
     * Highest accepted field index, so the accessors and the form loop work on index 0 only.
     */
    private static int NO_VALUE = 0;
    private static int ONE_FIELD = 1;
    private FieldSet fields[];

    SecurityNone(String name) {
        createFields();
        fields[0].setValue(name);
    }

    SecurityNone() {
        createFields();
    }

    private void createFields() {
        fields = new FieldSet[ONE_FIELD];
        fields[0] = new StringField("Name", 40);
    }

    private static String getHelpText() {
        return "<p>Null Security Control.</p>";
    }

    @Override
    public final String getConfigHtml() {
        StringBuffer sb = new StringBuffer();
        sb.append("<p><table border>");
        sb.append(fields[0].htmlRow());
        sb.append("</table></p>\n");
        return sb.toString();
    }

    @Override
    public final String getFieldValue(int i) {
        // Any index other than 0 returns an error text instead of throwing.
        if (i >= 0 && i <= NO_VALUE) {
            return fields[i].toString();
        } else {
            return "Invalid Field Select: " + i;
        }
    }

    private static int[] getFieldIndexes() {
        int[] idx = {0};
        return idx;
    }

    private String[] getFieldValues() {
        String[] ans = new String[fields.length];
        for (int i = 0; i <= NO_VALUE; i++) {
            ans[0] = fields[0].getText();
        }
        return ans;
    }

    @Override
    public final long getFieldLong(int i) {
        // Other indexes give -1.
        if (i >= 0 && i <= NO_VALUE) {
            return fields[i].getValue();
        }
        String err = "Invalid Field Select: " + i;
        return -1;
    }

    private FieldSet getFieldSet(int i) {
        if (i >= 0 && i < fields.length) {
            return fields[i];
        } else {
            return null;
        }
    }

    @Override
    public final void writeTo(XmlElement xtmp) {
    }

    @Override
    public final boolean applyParams(CgiRequest request) {
        boolean updated = false;
        int i;
        // Runs exactly once, applying the posted form to the Name field.
        for (i = 0; i <= NO_VALUE; i++) {
            if (fields[0] != null) {
                if (fields[0].applyParams(request)) {
                    updated = true;
                }
            }
        }
        return updated;
    }

    @Override
    public final void logStatus() {
        Logger.log(100,
                StringUtil.format("None:%s", getFieldValue(0)));
    }

    @Override
    public final void saveTo(RandomAccessFile raf) {
        // nothing to save
    }

    @Override
    public final void setFieldValue(int i, String value) {
        // The value is discarded; only the log entry at code 600 records the attempt.
        Logger.log(600,
                "(SecurityNone) storeField Not Supported");
    }

    @Override
    public final String toString() {
        return "SecurityNone: " + fields[0].toString();
    }

    @Override
    public final int getType() {
        // Type 3 is the value ProxySettings.loadFromHandler treats as having nothing to load.
        return 3;
    }
}
