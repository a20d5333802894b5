/*
 * Builds a one-element System XML fragment whose Polling attribute holds a semicolon-separated
 * list of the sections enabled by bits in level.
 */
package hds.hitrack.dfmon;

final class SystemXml {
    private static final int ERROR_CODE_BASE = 90000;
    private static int FLAG_BIT_1 = 1;
    private static int FLAG_BIT_2 = 2;
    private static int FLAG_BIT_4 = 4;
    private static int FLAG_BIT_8 = 8;
    private static int FLAG_BIT_16 = 16;
    private static int FLAG_BIT_32 = 32;
    private static int FLAG_BIT_64 = 64;
    private String serial;
    private String deviceType;
    private String polling;
    private int level;

    private SystemXml() {}

    /**
     * Appends name only when bit is set in level, adding a semicolon first unless sb is empty, so
     * the list never starts with a separator.
     */
    private void appendSection(StringBuilder sb, int bit, String name) {
        if ((this.level & bit) == 0) {
            return;
        }

        if (sb.length() > 0) {
            sb.append(';');
        }
        sb.append(name);
    }

    private String buildSectionsText() {
        StringBuilder sb = new StringBuilder();
        // With level 3 the result is Dump;Microcode, with level 2 it is Microcode, and with level
        // 0 it is empty.
        this.appendSection(sb, 1, "Dump");
        this.appendSection(sb, 2, "Microcode");
        return sb.toString();
    }

    private String buildSystemXml() {
        return StringUtil.format("<System Serial=\"%s\" DeviceType=\"%s\" Polling=\"%s\" />",
        new Object[]{null, null, this.buildSectionsText()});
    }
}
