package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A version of the Security object that is special just for handling
 * Symphony Blade Server Dump files. It holds two userid/password combinations,
 * one for Telnet and one for FTP.
 * <p>
 * Field 0 = Name
 * Field 1 = Telnet userId
 * Field 2 = Telnet pwd
 * Field 3 = FTP userId
 * Field 4 = FTP pwd
 * Field 5 = type flag 0 = predefined, 1 = custom
 */
final class SecuritySymphony implements Credentials {
    /**
     * The INDEX_ values are positions in fields and also the order in which the fields are read
     * from and written to the file, so renumbering them changes the stored layout.
     */
    private static int INDEX_0 = 0; // Name
    private static int INDEX_1 = 1; // Telnet userId
    private static int INDEX_2 = 2; // Telnet password or equivalent
    private static int INDEX_3 = 3; // FTP userId
    private static int INDEX_4 = 4; // FTP password or equivalent
    private static int INDEX_5 = 5; // Type
    private static int INDEX_COUNT = 6; // Number of fields

    /**
     * These values must equal the positions of "Predefined" and "Custom" in typeNames, because the
     * type field's getLong() is compared against them.
     */
    private static int MODE_PREDEFINED = 0; // Not editable, define special accounts
    private static int MODE_CUSTOM = 1; // Defined by user

    private static int STATE_OFF = 0;
    private static int STATE_ON = 1;

    private static String[] typeNames = {"Predefined", "Custom"};

    /**
     * getCredentials returns these arrays themselves, not copies, so a caller that changes an
     * element changes it for every later call.
     */
    private static String[] ceCredentials = {"service-user", "<service-password>"}; // Telnet login
    private static String[] ceCredentialsAlt = {"service-user", "<service-password>"}; // FTP login
    private static String[] oemCredentials = {"vendor-user", "<vendor-password>"}; // OEM Service login
    private static String[] traceCredentials = {"log-user", "<log-password>"}; // Trace login
    private static String[] emptyCredentials = {"", ""};

    private FieldSet[] fields;

    /**
     * Both user-id fields get the same value; the type field is not set here.
     */
    private SecuritySymphony(String name, String userId) {
        initFields();
        fields[INDEX_0].setValue(name);
        fields[INDEX_1].setValue(userId);
        fields[INDEX_3].setValue(userId);
    }

    /**
     * The type is set by its display name, so instances built this way are always custom.
     */
    SecuritySymphony(String name) {
        initFields();
        fields[INDEX_0].setValue(name);
        fields[INDEX_5].setValue(typeNames[MODE_CUSTOM]);
    } // end of SecuritySymphony

    /**
     * Read in the fields from disk file.
     */
    SecuritySymphony(RandomAccessFile raf) throws IOException {
        initFields();
        // Get all of the fields
        for (int index = 0; index < 6; ++index) {
            if (fields[index] != null) { // Check for deleted feature
                fields[index].read(raf);
            }
        }
    } // end of SecuritySymphony


    /**
     * Instantiate all of the fields.
     * The fields much be instantiated in the correct order!
     */
    private void initFields() {
        // Instantiate all of the fields
        // Must be done in order!

        fields = new FieldSet[6];

        // Generic fields
        fields[INDEX_0] = new StringField("Security Name", 40);

        // Telnet and FTP account fields
        fields[INDEX_1] = new StringField("Telnet UserID", 40);
        fields[INDEX_2] = new PasswordField("Telnet Password", 40);
        fields[INDEX_3] = new StringField("FTP UserID", 40);
        fields[INDEX_4] = new PasswordField("FTP Password", 40);
        fields[INDEX_5] = new EnumField("Type", typeNames);

    } // end of initFields

    /***********************************************************************************************
     * Credentials Implementation
     **********************************************************************************************/
    /***********************************************************************************************
     * Return a help text string describing the use of the fields.
     * This should be returned as an HTML fragment containing only 'p' type formatting elements
     * The string should be compact and NOT contains newline characters.
     */
    static String getHelpText() {
        return "<p>Authorization for Dump file access to Northwind Symphony Blade Server." +
                "<br>Normal access will use Northwind-reserved accounts which are defined by a special instance of this type." +
                "<br>The user may generate custom examples of this Security type which may then be attached to a Symphony Blade Server device definition.</p>";
    } // end of getHelpText

    /***********************************************************************************************
     * Retrieve the HTML text representation of all the fields combined. This is used in
     * a 'status' display.
     */
    @Override
    public final String getFieldsHtml() {
        StringBuffer sb;

        // A predefined instance shows only this notice and none of its fields.
        if (fields[INDEX_5].getLong() == MODE_PREDEFINED) {
            return "<p>This instance cannot be modified." +
                    "<br>Create a new instance of this type if any changes are required.</p>";
        }

        sb = new StringBuffer();
        sb.append("<p>The <strong>Security Name</strong> is used to display this object in all selection lists and must be unique amongst all Security names.");
        sb.append("<br>Two user-Id / password combinations must be defined - even if the two combinations are identical.</p>");
        sb.append("<p><table border>");

        // The type field is not rendered in this table.
        sb.append(fields[INDEX_0].getHtml());
        sb.append(fields[INDEX_1].getHtml());
        sb.append(fields[INDEX_2].getHtml());
        sb.append(fields[INDEX_3].getHtml());
        sb.append(fields[INDEX_4].getHtml());
        sb.append("</table></p>\n");


        return sb.toString();
    } // end of getFieldsHtml

    /***********************************************************************************************
     * Return the string representation of one field.
     */
    @Override
    public final String getFieldText(int index) {
        // Out-of-range indexes give a message string rather than an exception, so callers get text
        // in place of a value.
        if (index < 0 || index >= 6) return "Invalid Field Select: " + index;
        return fields[index].toString();
    } // end of getFieldText

    /***********************************************************************************************
     * Return all the field values in a String array.
     */
    private String[] getFieldValues() {
        String[] list;
        int index;

        // Get all of the fields into string form
        list = new String[6];
        for (index = 0; index < 6; ++index) {
            list[index] = fields[index].toValueString();
        }
        return list;
    } // end of getFieldValues

    /***********************************************************************************************
     * Return the long representation of one field, or -1 for an invalid index.
     */
    @Override
    public final long getFieldLong(int index) {
        // Any index outside 0 to 5 returns -1 without logging.
        if (index < 0 || index >= 6) {
            String message = "Invalid Field Select: " + index;
            return -1L;
        }
        return fields[index].getLong();
    } // end of getFieldLong

    /***********************************************************************************************
     * Retrieve a user-Id and password pair used to login.
     * A custom instance returns its own Telnet or FTP pair; a predefined instance
     * returns built-in service accounts selected by the model.
     *
     * @param kind  - The kind of access being performed
     *              <ul>
     *              <li> 0 = Telnet
     *              <li> 1 = FTP
     *              </ul>
     * @param model The model ID of the system being handled.
     */
    final String[] getCredentials(int kind, int model) {
        // Any type value other than custom, including predefined, falls through to the built-in
        // accounts below.
        if (fields[INDEX_5].getLong() == MODE_CUSTOM) {
            String[] rts;
            rts = new String[2];
            // An unknown kind for a custom instance returns the shared empty pair without logging,
            // unlike the predefined path.
            switch (kind) {
                case 0:
                    // Field values are returned through toString(), as in getFieldText.
                    rts[0] = fields[INDEX_1].toString();
                    rts[1] = fields[INDEX_2].toString();
                    break;
                case 1:
                    rts[0] = fields[INDEX_3].toString();
                    rts[1] = fields[INDEX_4].toString();
                    break;
                default:
                    return emptyCredentials;
            }
            return rts;
        }
        // Built-in types....
        switch (model) {
            // Models 500, 2000 and 2500 share one set of accounts; every other model, including
            // unknown ones, gets the second set.
            case 500:
            case 2000:
            case 2500:
                switch (kind) {
                    case 0:
                        return ceCredentials;
                    case 1:
                        return ceCredentialsAlt;
                    default:
                        break;
                } // end of switch
                break;
            default:
                switch (kind) {
                    case 0:
                        return oemCredentials;
                    case 1:
                        return traceCredentials;
                    default:
                        break;
                } // end of switch
                break;
        } // end of switch
        // Reached only when kind is neither 0 nor 1.
        Logger.log(90600, "Illegal getId(" + kind + "," + model + ")");
        return emptyCredentials;
    } // end of getCredentials

    /***********************************************************************************************
     * Store this object's defining attributes into a new XML element that represents the XML form
     * of this object.
     */
    @Override
    public final void storeTo(XmlElement el) {
        // Only the two user ids and the type are stored; the name and passwords are not written to
        // the element.
        el.setAttribute("TelnetUserId", getFieldText(INDEX_1));
        el.setAttribute("FtpUserId", getFieldText(INDEX_3));
        el.setAttribute("Type", getFieldText(INDEX_5));
    } // end storeTo

    /***********************************************************************************************
     * Set fields from CGI request. Return true only if an actual change is noticed and processed.
     */
    @Override
    public final boolean match(CgiRequest request) {
        boolean dirty = false;
        // update() is called on every field even after one reports a change; a short-circuit form
        // such as dirty = dirty || update(...) would leave the later fields unchanged.
        for (int index = 0; index < 6; ++index) {
            if (fields[index] != null) {
                if (fields[index].update(request))
                    dirty = true;
            } // end if
        } // end for
        return dirty;
    } // end match

    /**
     * Set a field value. This is a bypass from the normal request handling
     * to allow for specific field settings directly.
     */
    private void setFieldAt(int index, String value) {
        // Out-of-range indexes and missing fields are ignored silently.
        if (index < 0 || index >= 6) return;
        if (fields[index] == null) return;
        fields[index].setValue(value);
    }//end setField

    /***********************************************************************************************
     * Force this instance to be a predefined instance of the specific type.
     */
    final void resetType(int model) {
        ((EnumField) fields[INDEX_5]).select(MODE_PREDEFINED);
    } // end of resetType

    /***********************************************************************************************
     * Log a description line for this object. Passwords are masked.
     */
    @Override
    public final void logDescription() {
        // Passwords are replaced by a fixed mask, so neither their values nor their lengths reach
        // the log.
        Logger.log(100, StringUtil.format("Symphony(CB-Dump):%s = Telnet:%s/%s FTP:%s/%s",
                getFieldText(INDEX_0), // Name
                getFieldText(INDEX_1), // Telnet UserId
                "********", // Telnet password
                getFieldText(INDEX_3), // FTP UserId
                "********" // FTP password
        ));
    } // end of logDescription

    /***********************************************************************************************
     * Write this Id into a random access file.
     */
    @Override
    public final void write(RandomAccessFile raf) throws IOException {
        // Same order as the reading constructor; the two loops must stay in step.
        for (int index = 0; index < 6; ++index) {
            if (fields[index] != null) {
                fields[index].write(raf);
            } // end if
        } // end for
    } // end write

    /***********************************************************************************************
     * Store a field directly. Not supported for this type.
     */
    @Override
    public final void storeField(int fieldId, String value) {
        // The value is discarded; only the log entry is made.
        Logger.log(600, "(SecuritySymphony) storeField Not Supported");
    } //end storeField(int,String)

    /**
     * Return a printable representation of this object.
     */
    @Override
    public final String toString() {
        return "SecuritySymphony: " + fields[INDEX_0].toString();
    } // end of toString

    /***********************************************************************************************
     * Return the type ID for this type of Credentials
     */
    @Override
    public final int getTypeId() {
        // Each Credentials class returns its own number; SecurityTelnet uses 10.
        return 9;
    } // end getTypeId

} // end of class SecuritySymphony
