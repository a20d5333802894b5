/*
 * Holds one monitor logon user as an array of typed fields indexed by the FIELD_ constants, with
 * slot 0 holding the security name. An instance is built either from a name and password, or by
 * reading the fields in index order from a RandomAccessFile; saveTo writes them back in the same
 * order. Both paths finish by filling in a default LDAP group. getConfigHtml and applyParams
 * render and apply the web form and also pass through to the shared LDAP directory object in
 * SecurityRegistry. Other helpers walk every registry entry of type 2 to reset passwords or move
 * the forced-change bit.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

final class LogonUserSecurity implements Credentials {

    private static final int LOG_CODE_BASE = 90000;

    private static int FLAG_BIT_0 = 1;
    private static int FLAG_BIT_4 = 16;
    private static int FLAG_BIT_8 = 256;
    private static int FLAG_BIT_12 = 4096;
    private static int FLAG_BIT_13 = 8192;
    private static int FLAG_BIT_16 = 65536;
    private static int FLAG_BIT_17 = 131072;
    private static int FLAG_BIT_18 = 262144;
    private static int FLAG_BIT_19 = 524288;
    private static int FLAG_BIT_20 = 1048576;
    private static int FLAG_BIT_21 = 2097152;

    private static int FIELD_USER_NAME = 1;
    private static int FIELD_PASSWORD = 2;
    private static int FIELD_ALLOWED_ADDRESSES = 3;
    private static int FIELD_LAST_CHANGED = 4;
    private static int FIELD_VALID_TILL = 5;
    private static int FIELD_VALID_FOR = 6;
    private static int FIELD_MAX_SESSIONS = 7;
    private static int FIELD_RIGHTS = 8;
    private static int FIELD_LDAP_GROUP = 9;
    /**
     * The member-of and LDAP group names share one slot, so FIELD_COUNT is 10: slot 0 for the
     * security name plus slots 1 to 9.
     */
    private static int FIELD_MEMBER_OF = FIELD_LDAP_GROUP;
    private static int FIELD_COUNT = FIELD_MEMBER_OF + 1;

    private static String[] TIME_UNIT_NAMES = {"Minutes", "Hours", "Infinite"};
    private static String[] RIGHT_NAMES = {"Device Management", "Summary", "Change Config.", 
        "Transport Control", "Transport Display", "Security Management", "Default Choice"};
    private static int[] RIGHT_MASKS;

    private static boolean loaded = false;

    FieldSet[] fields;

    LogonUserSecurity(String name, String password) {
        createFields();
        // The security name in slot 0 and the user name in slot 1 start with the same value.
        fields[0].setValue(name);
        fields[FIELD_USER_NAME].setValue(name);
        fields[FIELD_PASSWORD].setValue(password);
        ((DateField) (fields[FIELD_LAST_CHANGED])).setValue(new Date());
        ((IntField) (fields[FIELD_MAX_SESSIONS])).setValue(1);
        // Runs after slot 0 is set, because the default group depends on the security name.
        applyDefaultLdapGroup();
    }

    LogonUserSecurity(RandomAccessFile raf) throws IOException {
        createFields();
        int count;
        // Stores older than version 1002 have no group field, so only 9 fields (slots 0 to 8) are
        // read. The group keeps what createFields gave it until the default is applied below.
        if (SecurityRegistry.getVersion(false) < 1002) {
            count = FIELD_MEMBER_OF;   // Old Objectstore
        } else {
            count = FIELD_COUNT;
        }
        // Fields must be read in the same index order that saveTo writes them.
        for (int i = 0; i < count; i++) {
            if (fields[i] != null) {
                fields[i].readFrom(raf);
            }
        }
        // Without this step, a record saved with a blank group would load with no group even for
        // the Administrator and Monitor names.
        applyDefaultLdapGroup();    // Done after loading from RandomAccess
    }

    private void createFields() {
        // All 10 slots are filled here, so the read and save loops handle every slot.
        fields = new FieldSet[FIELD_COUNT];
        fields[0] = new StringField("Security Name", 40);
        fields[FIELD_USER_NAME] = new StringField("User Name", 40);
        PasswordField pf = new PasswordField("Password", 40);
        pf.setHidden(true);
        fields[FIELD_PASSWORD] = pf;
        fields[FIELD_ALLOWED_ADDRESSES] = new StringField("Allowed Addresses", 40);
        DateField df = new DateField("Last Changed");
        df.setFormat(StringUtil.DATE_FORMAT_SHORT);
        fields[FIELD_LAST_CHANGED] = df;
        df = new DateField("Password Valid Till");
        df.setFormat(StringUtil.DATE_FORMAT_LONG);
        fields[FIELD_VALID_TILL] = df;
        fields[FIELD_VALID_FOR] = new IntField("Valid For");
        fields[FIELD_MAX_SESSIONS] = new IntField("Max Concurrent Session");
        fields[FIELD_RIGHTS] = new AddressField("Rights");
        fields[FIELD_LDAP_GROUP] = new StringField("LDAP Group Name", 40, 2);
    }

    private void applyDefaultLdapGroup() {
        // Only a blank group (after trimming) is replaced, and only for the exact, case-sensitive
        // names Administrator and Monitor. Any other name keeps a blank group.
        if (fields[FIELD_MEMBER_OF].toString().trim().length() <= 0) {
            if (fields[0].toString().equals("Administrator")) {
                fields[FIELD_MEMBER_OF].setValue("HiTrack_Administrator");
            } else if (fields[0].toString().equals("Monitor")) {
                fields[FIELD_MEMBER_OF].setValue("HiTrack_Monitor");
            }
        }
    }

    final boolean hasPrivilege(int right) {
        return hasRight(right);
    }

    final boolean hasRight(int right) {
        // True only when every bit of right is present in the stored mask. With stored rights
        // 0x10, asking for 0x11 gives false; asking for 0 always gives true.
        if ((right & fields[FIELD_RIGHTS].getValue()) == right) {
            return true;
        }
        return false;
    }

    private static boolean isSupported() {
        return true;
    }

    final boolean checkPassword(String password) {
        // The password comparison is left entirely to PasswordField.matches.
        PasswordField pf = (PasswordField) fields[FIELD_PASSWORD];
        return pf.matches(password);
    }

    static String getHelpText() {
        return "<p>Each user of the monitor must logon as one of these users.<p>";
    }

    @Override
    public final String getConfigHtml() {
        StringBuffer sb = new StringBuffer();

        sb.append("To change the <strong>Password</strong>, enter the same data into both");
        sb.append(" fields and click 'Refresh'.</p>");
        sb.append("<p><table border>");
        // The user name is added as a display-only row, while password and group use editable
        // rows.
        sb.append(((StringField) (fields[FIELD_USER_NAME])).htmlDisplayRow());
        sb.append((fields[FIELD_PASSWORD]).htmlRow());
        sb.append((fields[FIELD_LDAP_GROUP]).htmlRow());
        sb.append((fields[FIELD_LAST_CHANGED]).htmlRow());
        sb.append("</table></p>\n");
        // LDAP Directory Settings
        LdapDirectory ldap = null;
        try {
            // The LDAP object is made on the first showing, so its settings can be entered.
            ldap = (LdapDirectory) SecurityRegistry.put(12, "Hi-Track Monitor LDAP Object");
        } catch (Exception e) {
            // ignore exception if LDAP Directory Object not initialized/existing
        }
        // If the registry call throws, the exception is swallowed and the LDAP section is left out
        // of the page.
        if (ldap != null) {
            sb.append("<p> To allow authorisation via LDAP (AD) enter the following entries.");
            sb.append("<br>The 'Monitor User' logon names will be disabled if an LDAP");
            sb.append(" server is defined.");
            sb.append("<br>A secure (HTTPS) should be used for this option");
            sb.append(" so that user passwords are encoded during transmission");
            sb.append(" between the user agent (browser) and Remote Ops Monitor Agent.");
            sb.append("<br><a href=\"HttpsSetup.html\" target=\"_blank\"> Instructions </a> on setting up a secure (HTTPS) server.</p>");
            sb.append(ldap.getConfigHtml());
        }
        return sb.toString();
    }

    @Override
    public final String getFieldValue(int i) {
        // Index 2 is the password slot and always yields an empty string, because it is checked
        // before the range test, so the password text never leaves through this accessor. Indexes
        // outside 0 to 9 give *Invalid*.
        if (i == 2) {
            return "";
        } else if (i < 0 || i >= FIELD_COUNT) {
            return "*Invalid*";
        } else {
            return fields[i].toString();
        }
    }

    @Override
    public final long getFieldLong(int i) {
        // Out-of-range indexes give 0 instead of throwing.
        if (i < 0 || i >= FIELD_COUNT) {
            return 0;
        } else {
            return fields[i].getValue();
        }
    }

    final long getSessionTimeoutMillis() {
        // Valid For is treated as minutes. A value of 30 gives 60 * 1000 * 30 = 1,800,000 ms.
        return 60L * 1000L * fields[FIELD_VALID_FOR].getValue();
    }

    final String getSecurityName() {
        return fields[0].toString();
    }

    private int getMaxSessions() {
        return (int) fields[FIELD_MAX_SESSIONS].getValue();
    }

    @Override
    public final void writeTo(XmlElement xtmp) {
        // Only the user name and group are exported; the password is not.
        xtmp.add("UserName", getFieldValue(FIELD_USER_NAME));
        xtmp.add("MemberOf", getFieldValue(FIELD_LDAP_GROUP));
    }

    @Override
    public final boolean applyParams(CgiRequest request) {
        boolean updated = false;
        // The two fields are applied in separate tests, so a password change does not stop the
        // group from being applied too.
        if ((fields[FIELD_PASSWORD]).applyParams(request)) {
            updated = true;
        }
        if ((fields[FIELD_LDAP_GROUP]).applyParams(request)) {
            updated = true;
        }
        // Last Changed is stamped only for password or group edits. LDAP directory edits below set
        // updated but do not move the date.
        if (updated) {
            ((DateField) fields[FIELD_LAST_CHANGED]).setValue(new Date());
        }
        // LDAP Directory Settings
        LdapDirectory ldap = null;
        try {
            // Uses get, not put, so applying a form never creates the LDAP object; only
            // getConfigHtml does.
            ldap = (LdapDirectory) SecurityRegistry.get("Hi-Track Monitor LDAP Object");
        } catch (Exception e) {
            // ignore exception if LDAP Directory Object not initialized/existing
        }
        if (ldap != null && ldap.applyParams(request)) {
            updated = true;
        }
        return updated;
    }

    final boolean isPasswordMissing() {
        if (!((PasswordField) (fields[FIELD_PASSWORD])).isSet()) {
            return true;
        }
        return false;
    }

    static void resetAllPasswords() {
        String name;
        LogonUserSecurity lus;
        // Every entry of type 2 is cast to LogonUserSecurity, which is the type this class reports
        // from getType.
        String[] keys = SecurityRegistry.keysOfType(2);
        // Change Logon user passwords
        for (String key : keys) {
            name = key;
            lus = (LogonUserSecurity) SecurityRegistry.get(name);
            // Field 2 is the password slot, the only slot that setFieldValue accepts.
            lus.setFieldValue(FIELD_PASSWORD, "changeme");
        }
        // Disable LDAP Authorization
        LdapDirectory ldap = null;
        try {
            ldap = (LdapDirectory) SecurityRegistry.get("Hi-Track Monitor LDAP Object");
        } catch (Exception e) {
            // Do nothing
        }
        if (ldap != null) {
            // Turning the directory off is part of the same reset and is saved by the flush below.
            ldap.setEnabled(false);
        }
        // Save changes
        SecurityRegistry.flush();
        //  log it.
        Logger.log(LOG_CODE_BASE + 100, "Logon User passwords reset");
    }

    final void setFieldLong(int i, long value) {
        switch (i) {
            // Only slots 6, 7 and 8 can be set here; any other index is ignored.
            case 8:  // FIELD_RIGHTS
                // Rights with bit 0 also get bit 4
                if ((value & FLAG_BIT_0) != 0) {
                    // For example, 0x1 is stored as 0x11. A mask without bit 0 is stored
                    // unchanged.
                    value |= FLAG_BIT_4;
                }
                ((AddressField) (fields[FIELD_RIGHTS])).setValue(value);
                break;
            // Max sessions and Valid For are narrowed to int, so any bits above the low 32 are
            // dropped.
            case 7:  // FIELD_MAX_SESSIONS
            case 6:  // FIELD_VALID_FOR
                ((IntField) (fields[i])).setValue((int) value);
                break;
        }
    }

    final boolean forcePasswordChange() {
        // set flag & clear from other user.
        long rights;
        // Bit 21 (2097152) marks the user who must change password. If this user already has it,
        // nothing else is touched and false is returned.
        if (((rights = getFieldLong(FIELD_RIGHTS)) & FLAG_BIT_21) != 0) {
            return false;  // already set for this user
        }
        setFieldLong(FIELD_RIGHTS, (rights | FLAG_BIT_21));
        // The bit is then cleared from every other type-2 registry entry, leaving it set only on
        // this user among those entries.
        String[] keys = SecurityRegistry.keysOfType(2);
        LogonUserSecurity fromUser;
        for (int i = 0; i < keys.length; i++) {
            // The entry whose key equals this user's security name is skipped, because it was
            // updated just above.
            if (fields[0].toString().equals(keys[i])) {
                continue;   // already updated
            }
            fromUser = (LogonUserSecurity) SecurityRegistry.get(keys[i]);
            if (((rights = fromUser.getFieldLong(FIELD_RIGHTS)) & FLAG_BIT_21) != 0) {
                fromUser.setFieldLong(FIELD_RIGHTS, (rights & ~FLAG_BIT_21));
            }
        }
        return true;
    }

    @Override
    public final void logStatus() {
        // The password column prints empty, because getFieldValue returns an empty string for slot
        // 2.
        Logger.log(100,
                StringUtil.format("Logon User:%s = %s/%s",
                        getFieldValue(0), getFieldValue(FIELD_USER_NAME), getFieldValue(FIELD_PASSWORD)));
    }

    @Override
    public final void saveTo(RandomAccessFile raf) throws IOException {
        int i;
        // Writes all 10 slots in index order, which is the layout the reading constructor expects
        // for store version 1002 and later.
        for (i = 0; i < FIELD_COUNT; i++) {
            if (fields[i] != null) {
                fields[i].writeTo(raf);
            }
        }
    }

    @Override
    public final void setFieldValue(int i, String value) {
        // Only the password slot can be set through this method; other indexes are ignored without
        // any message.
        if (i == 2) {
            fields[2].setValue(value);
        }
    }

    @Override
    public final int getType() {
        // Type 2 is the value that resetAllPasswords and forcePasswordChange pass to keysOfType to
        // find logon users.
        return 2;
    }
}
