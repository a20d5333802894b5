package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A remote user-id and password combination for Telnet/SSH type services.
 */
final class SecurityTelnet implements Credentials {
    /**
     * These indexes are also the file order of the fields.
     */
    private static int INDEX_0 = 0; // Name
    private static int INDEX_1 = 1; // UserId
    private static int INDEX_2 = 2; // Password or equivalent
    private static int unusedIndex = 3;

    private FieldSet[] fields;

    SecurityTelnet(String name, String userId) {
        initFields();
        fields[INDEX_0].setValue(name);
        fields[INDEX_1].setValue(userId);
    }

    /**
     * The user id starts out equal to the name until it is edited.
     */
    SecurityTelnet(String name) {
        initFields();
        fields[INDEX_0].setValue(name);
        fields[INDEX_1].setValue(name); // Init to same name
    } // end of SecurityTelnet

    /**
     * Read in the fields from disk file.
     */
    SecurityTelnet(RandomAccessFile raf) throws IOException {
        // Reads the three fields in the order write uses.
        initFields();
        // Get all of the fields
        for (int index = 0; index < 3; ++index) {
            if (fields[index] != null) { // Check for deleted feature
                // Older files store the name in a shorter field
                if (SecurityRegistry.getFileVersion(false) < 1005 && index == INDEX_0) {
                    Logger.log(400, "Read Short Name: " + SecurityRegistry.getFileVersion(false));
                    StringField tempName;
                    tempName = new StringField("TempName", 40);
                    tempName.read(raf);
                    fields[INDEX_0].setValue(tempName.toString());
                } else {
                    fields[index].read(raf);
                }
            }
        }
    } // end of SecurityTelnet


    /**
     * Instantiate all of the fields.
     * The fields much be instantiated in the correct order!
     */
    private void initFields() {
        // Instantiate all of the fields
        // Must be done in order!

        fields = new FieldSet[3];

        // Generic fields
        fields[INDEX_0] = new StringField("Security Name", 60);

        // Account fields
        fields[INDEX_1] = new StringField("Remote UserID", 40);
        fields[INDEX_2] = new PasswordField("Remote Password", 40);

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
        return "<p>Defines a Remote User-ID and password combination which may be used to access any Telnet/SSH type service.</p>";
    } // end of getHelpText

    /***********************************************************************************************
     * Retrieve the HTML text representation of all the fields combined. This is used in
     * a 'status' display.
     */
    @Override
    public final String getFieldsHtml() {
        StringBuffer sb;

        sb = new StringBuffer();
        sb.append("<p>The <strong>Security Name</strong> is used to display this object in all selection lists and must be unique amongst all Security names.");
        sb.append("<br>Both the UserID and Password should be defined.</p>");
        sb.append("<p><table border>");

        sb.append(fields[INDEX_0].getHtml());
        sb.append(fields[INDEX_1].getHtml());
        sb.append(fields[INDEX_2].getHtml());
        sb.append("</table></p>\n");


        return sb.toString();
    } // end of getFieldsHtml

    /***********************************************************************************************
     * Return the string representation of one field.
     */
    @Override
    public final String getFieldText(int index) {
        // Indexes outside 0 to 2 give a message string rather than an exception.
        if (index < 0 || index >= 3) return "Invalid Field Select: " + index;
        return fields[index].toString();
    } // end of getFieldText

    /***********************************************************************************************
     * Return all the field values in a String array.
     */
    private String[] getFieldValues() {
        String[] list;
        int index;

        // Get all of the fields into string form
        list = new String[3];
        for (index = 0; index < 3; ++index) {
            list[index] = fields[index].toValueString();
        }
        return list;
    } // end of getFieldValues

    /***********************************************************************************************
     * Return the long representation of one field, or -1 for an invalid index.
     */
    @Override
    public final long getFieldLong(int index) {
        // Returns -1 for an out-of-range index, without logging.
        if (index < 0 || index >= 3) {
            String message = "Invalid Field Select: " + index;
            return -1L;
        }
        return fields[index].getLong();
    } // end of getFieldLong

    /***********************************************************************************************
     * Store this object's defining attributes into a new XML element that represents the XML form
     * of this object.
     */
    @Override
    public final void storeTo(XmlElement el) {
        // Only the user id is stored; the name and password are not.
        el.setAttribute("RemoteUserId", getFieldText(INDEX_1));
    } // end storeTo

    /***********************************************************************************************
     * Set fields from CGI request. Return true only if an actual change is noticed and processed.
     */
    @Override
    public final boolean match(CgiRequest request) {
        boolean dirty = false;
        // Every field's update() runs even after a change is seen, so this must not be turned into
        // a short-circuit test.
        for (int index = 0; index < 3; ++index) {
            if (fields[index] != null) {
                if (fields[index].update(request))
                    dirty = true;
            } // end if
        } // end for
        return dirty;
    } // end match

    /**
     * Set the password field directly.
     */
    final void setPassword(int index, String passwd) {
        // Always sets the Remote Password field.
        if (fields[INDEX_2] == null) return;
        fields[INDEX_2].setValue(passwd);
    }//end setPassword

    /***********************************************************************************************
     * Log a description line for this object. The password is masked.
     */
    @Override
    public final void logDescription() {
        // The password is masked with a fixed string, which hides its length too.
        Logger.log(100, StringUtil.format("RemoteUser(Telnet):%s = %s/%s",
                getFieldText(INDEX_0), // Name
                getFieldText(INDEX_1), // UserId
                "********" // Password
        ));
    } // end of logDescription

    /***********************************************************************************************
     * Write this Id into a random access file.
     */
    @Override
    public final void write(RandomAccessFile raf) throws IOException {
        // Writes in the order the reading constructor expects; the name always goes out in the
        // 60-length field, whatever version the file was read from.
        for (int index = 0; index < 3; ++index) {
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
        // The value is discarded.
        Logger.log(600, "(SecurityTelnet) storeField Not Supported");
    } //end storeField(int,String)

    /**
     * Return a printable representation of this object.
     */
    @Override
    public final String toString() {
        return "SecurityTelnet: " + fields[INDEX_0].toString();
    } // end of toString

    /***********************************************************************************************
     * Return the type ID for this type of Credentials
     */
    @Override
    public final int getTypeId() {
        // Type id 10; SecuritySymphony uses 9.
        return 10;
    } // end getTypeId

} // end of class SecurityTelnet
