/*
 * Serves the form for listing, creating, renaming, deleting and selecting security objects held in
 * SecurityRegistry, grouped by type. The session carries the chosen display type and the selected
 * object name between submissions, and the constructor seeds both from it. render first applies
 * the request: a GET may pick a type from the "id" parameter. A POST applies deletions, edits to
 * the selected object, a new selection or new user and a type change, then saves the registry once
 * if anything changed. It then writes the type selector, which resolves typeName and typeId, then
 * the object or user table, which resolves selectedObject, and finally that object's detail form.
 */
package hds.hitrack.dfmon;

final class UserManagementPage extends CgiPage {

    /**
     * Session key for the chosen type id, which the constructor reads with 2 as the default
     * argument.
     */
    private static final String DISPLAY_TYPE_KEY = "UM displayType";
    /**
     * Session key for the name of the object shown in the detail section.
     */
    private static final String DETAIL_USER_KEY = "UM detailUser";
    /**
     * Default text of the new-name field; a POST that still carries exactly this text creates
     * nothing.
     */
    private static final String ADD_NEW_USER_LABEL = "-Add New User Here-";

    /**
     * Set only by writeObjectTable or writeUserTypeTable when a listed name matches selectedName;
     * it stays null when nothing matches.
     */
    private Credentials selectedObject;
    private String selectedName;
    private WebSession session;

    /**
     * typeName and typeId are resolved from displayType by writeTypeSelector, which must run
     * before the tables that print or query by them.
     */
    private String typeName = "";
    private int typeId = 0;
    private int displayType;

    UserManagementPage (CgiRequest req) {
        super(req);
        session = req.getSession();
        if (session != null) {
            // Without a session, displayType stays 0 and selectedName stays null.
            displayType = (int) session.getLong(DISPLAY_TYPE_KEY, 2);
            selectedName = session.getString(DETAIL_USER_KEY, null);
        }
    }

    /** decode a name encoded by encodeName
     */
    private static String decodeName (String encoded) {
        // Precondition: encoded comes from encodeName. A trailing 'U' or 'L' with no following
        // character makes charAt throw StringIndexOutOfBoundsException.
        StringBuffer b = new StringBuffer(encoded.length());
        for (int i=0; i<encoded.length(); i++) {
            // Each 'U' or 'L' marker consumes the next character: after 'U' it is kept uppercase,
            // after 'L' it is lowercased, and any other character is copied as is. Example:
            // "UALB1" gives 'A', then 'b', then '1', so "Ab1".
            switch (encoded.charAt(i)) {
                case 'U':
                    i += 1;
                    b.append(encoded.charAt(i));
                    break;
                case 'L':
                    i += 1;
                    b.append(Character.toLowerCase(encoded.charAt(i)));
                    break;
                default:
                    b.append(encoded.charAt(i));
            }
        }
        return b.toString();
    }

    /** encode plain text for inclusion in html content or attribute values
     */
    private static String escapeHtml (String s) {
        // Null passes through as null, so callers that concatenate the result write the text
        // "null".
        if (s == null) {
            return null;
        }
        // Sixteen spare characters leave room for a few entity expansions before the builder
        // grows.
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i=0; i<s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** convert name to encoded form
     */
    private static String encodeName (String s) {
        // Capacity is doubled because each cased letter can add one marker character.
        StringBuffer b = new StringBuffer (s.length() << 1);
        for (int i=0; i<s.length(); i++) {
            char c = s.charAt(i);
            // Every cased letter gets a marker and is then uppercased, so the output holds no
            // lowercase letters yet keeps the original case: "Ab1" becomes "UALB1". Uncased
            // characters such as digits are copied without a marker. Because 'U' and 'L' are
            // themselves cased and always get a marker, decodeName never mistakes a copied
            // character for a marker.
            if (Character.isUpperCase(c)) {
                b.append('U');
            }
            if (Character.isLowerCase(c)) {
                b.append('L');
            }
            b.append(Character.toUpperCase(c));
        }
        return b.toString();
    }

    /** get the html title for this page
     */
    @Override
    protected final String getTitle () {
        return "User Management";
    }

    /** write out the page fragment for this page
     */
    @Override
    final void render () {
        boolean changed = false;
        // A GET changes the type only when its "id" matches a type name with spaces turned into
        // underscores; the matched id replaces both typeId and displayType.
        if (request.getMethod().equalsIgnoreCase("get")) {
            // get request doesn't need params analysis - all other inputs will always be fresh unchecked boxes
            String id;
            if ((id = request.getParameter("id")) != null) {
                for (int i=0; i<SecurityRegistry.typeNames.length; i++) {
                    // For example, a type name "A B" matches the id "A_B".
                    if (id.equals(SecurityRegistry.typeNames[i].replace(' ', '_'))) {
                        typeId = SecurityRegistry.typeIds[i];
                        displayType = typeId;
                        break;
                    }
                }
            }
        } else {
            // check for object deletions posted
            String[] deleteParams = request.getMatchingParameters("delete_");
            // The null check sits in the loop condition, so when no parameter matches the loop
            // does not run.
            for (int i=0; deleteParams != null && i<deleteParams.length; i++) {
                // Only the exact word "delete", in any letter case, typed into the box removes the
                // object; any other text is ignored.
                boolean del = "delete".equalsIgnoreCase(request.getValue(deleteParams[i]));
                if (del) {
                    // substring(7) strips the seven-character "delete_" prefix, leaving the
                    // encodeName form that writeObjectTable wrote into the field name.
                    String name = decodeName(deleteParams[i].substring(7));
                    SecurityRegistry.removeObject(name);
                    changed = true;
                }
            }

            // check for object details changes
            String oldName = selectedName;
            Credentials obj;
            // Edits always go to the object selected on the previous page; applyParams reports
            // whether any field changed.
            if ((obj = SecurityRegistry.getObject(selectedName)) != null) {
                if (obj.applyParams(request)) {
                    changed = true;
                    // Field 0 holds the name. When an edit changes it, the object is removed under
                    // its old name and saved again, so the registry finds it under the new one,
                    // and the session follows the new name.
                    if (!selectedName.equals(obj.getFieldValue(0))) {
                        // have to re-store object if name has changed
                        SecurityRegistry.removeObject(selectedName);
                        SecurityRegistry.saveObject(obj);
                        selectedName = obj.getFieldValue(0);
                        session.put(DETAIL_USER_KEY, selectedName);
                    }
                }
            }

            // check for selected detail display change
            String sel = request.getValue("detail");
            // add a new user - do not replace with selection until user name has been entered.
            String nu = request.getValue("newUser");
            // This compares with the name held before any rename. The posted radio button still
            // carries the old name, so it does not replace the renamed selection with a name that
            // is no longer stored.
            if (sel != null && !sel.equals(oldName)) {
                selectedName =  sel;
                session.put(DETAIL_USER_KEY, selectedName);
            }
            // The new entry is created in the displayed type and becomes the selection; because
            // this runs after the radio check, a new name wins over a changed radio choice.
            if (nu != null && !nu.equals(ADD_NEW_USER_LABEL)) {
                SecurityRegistry.addObject(displayType, nu);
                selectedName = nu;
                session.put(DETAIL_USER_KEY, selectedName);
                changed = true;
            }

            // check for selected display type change
            int nt = (int) StringUtil.parseLongValue(request.getValue("typelist"));
            // Zero or a negative parse result leaves the type as it is; only a different positive
            // id switches it and stores it in the session.
            if (nt > 0 && nt != displayType) {
                // change type without saving changes
                displayType = nt;
                session.put(DISPLAY_TYPE_KEY, new Long(displayType));
            }

            // The registry is saved at most once per request, after all deletions, edits and
            // additions.
            if (changed) {
                // persist any changes
                SecurityRegistry.save();
            }
        }

        // When the request is suppressed, its changes still apply but no page is written.
        if (request.isSuppressed())
            return;

        writeTitle("User Management");
        write("<p><form name=\"userform\" method=\"post\" action=\"/CGI-USERMANAGE\"");
        write("onSubmit=\"return top.passwordCheck(this)\">\n");
        // Must run first, because it sets typeName and typeId from displayType, which the table
        // choice below and both table writers rely on.
        writeTypeSelector();
        // type 2 holds the monitor users
        if (typeId == 2) {
            writeUserTypeTable();
        } else {
            writeObjectTable();
        }
        // selectedObject is set only by the table just written, when one of its listed names
        // equals selectedName.
        if (selectedObject == null) {
            write("<p>No User has been selected for the detail display.</p>\n");
        } else {
            // Storing the name again keeps the session in step when the table writer fell back to
            // the first name in its list.
            session.put(DETAIL_USER_KEY, selectedName);
            write("<h3>Detail for " + typeName + " '" + escapeHtml(selectedObject.getFieldValue(0)) + "'</h3>\n");
            write(selectedObject.getConfigHtml());
            write("<input type=\"submit\" value=\"Refresh\"></input> \n");
        }

        write("</form><hr>\n");
        write("</body></html>\n");
    }


    /** process any posted request
     */
    private void processRequest () {
        boolean changed = false;
        // Handles the request like the first part of render, with two differences. A GET sets only
        // typeId, not displayType, and a rename stores the object again while selectedName keeps
        // the old name.
        if (request.getMethod().equalsIgnoreCase("get")) {
            // get request doesn't need params analysis - all other inputs will always be fresh unchecked boxes
            String id;
            if ((id = request.getParameter("id")) == null) {
                return;
            }
            for (int i=0; i<SecurityRegistry.typeNames.length; i++) {
                if (id.equals(SecurityRegistry.typeNames[i].replace(' ', '_'))) {
                    typeId = SecurityRegistry.typeIds[i];
                    return;
                }
            }
            return;
        }
        // check for object deletions posted
        String[] dp = request.getMatchingParameters("delete_");
        for (int i=0; dp != null && i<dp.length; i++) {
            boolean del = "delete".equalsIgnoreCase(request.getValue(dp[i]));
            if (del) {
                String name = decodeName(dp[i].substring(7));
                SecurityRegistry.removeObject(name);
                changed = true;
            }
        }

        // check for object details changes
        Credentials obj;
        if ((obj = SecurityRegistry.getObject(selectedName)) != null) {
            if (obj.applyParams(request)) {
                changed = true;
                if (!selectedName.equals(obj.getFieldValue(0))) {
                    // have to re-store object if name has changed
                    SecurityRegistry.removeObject(selectedName);
                    SecurityRegistry.saveObject(obj);
                }
            }
        }

        // check for selected detail display change
        String sel = request.getValue("detail");
        // add a new user - do not replace with selection until user name has been entered.
        String nu = request.getValue("newUser");
        // Here the posted radio is compared with selectedName as it stands.
        if (sel != null && !sel.equals(selectedName)) {
            selectedName =  sel;
            session.put(DETAIL_USER_KEY, selectedName);
        }
        if (nu != null && !nu.equals(ADD_NEW_USER_LABEL)) {
            SecurityRegistry.addObject(displayType, nu);
            selectedName = nu;
            session.put(DETAIL_USER_KEY, selectedName);
            changed = true;
        }

        // check for selected display type change
        int nt = (int) StringUtil.parseLongValue(request.getValue("typelist"));
        if (nt > 0 && nt != displayType) {
            // change type without saving changes
            displayType = nt;
            session.put(DISPLAY_TYPE_KEY, new Long(displayType));
        }

        if (changed) {
            // persist any changes
            SecurityRegistry.save();
        }
    }

    /** write out the user management table
     */
    private void writeObjectTable () {
        String[] headings = {"Detail", "Security Name", "Delete?" };
        write("<h3>Currently Defined '" + typeName + "' Security Objects</h3>\n");
        write("<p>The table displayed below shows all Security Objects of type '" + typeName+"'.");
        write("<br>All Security Objects are identified by a <strong>Security Name</strong>, ");
        write("which must be unique amongst all Security Objects.");
        write("<br>The table allows new Security Objects (" + typeName +") to be defined, ");
        write("and current objects to be deleted.  The object selected by the <strong>Detail</strong>");
        write(" column may be configured in tables lower down this page.");
        write("<br>The Security Name cannot be changed in this table - it may be changed in the");
        write(" detail display for a Security Object.</p>");

        // Help text for the type, taken from the registry, precedes the table.
        write(SecurityRegistry.describeType(typeId));

        write("<p><table border>");
        writeHeaderRow(headings);

        String[] names = SecurityRegistry.listNames(typeId);
        boolean found = false;
        // Stops at the first match; a name from another type or a deleted object is not found, so
        // the selection is reset.
        for (int i=0; !found && i<names.length; i++) {
            if (names[i].equals(selectedName)) {
                found = true;
            }
        }
        if (!found) {
            // current selection not found in list
            selectedName = null;
        }
        // An empty list leaves selectedName null, so the row loop below does not run and
        // selectedObject stays null.
        if (selectedName == null && names.length > 0) {
            // no valid selection supplied to page yet - use the first in the list
            selectedName = names[0];
        }
        for (int i=0; i<names.length; i++) {
            Credentials obj = SecurityRegistry.getObject(names[i]);
            String select = "<input type=\"radio\" name=\"detail\" value=\""+escapeHtml(names[i])+"\"";
            // At this point selectedName is non-null whenever names is non-empty, so calling
            // equals on it is possible.
            if (selectedName.equals(names[i])) {
                select += " checked ";
                selectedObject = obj;
            }
            select += "></input>";
            String nameStr = escapeHtml(obj.getFieldValue(0));
            // The delete box name carries the encoded object name, which render decodes after
            // stripping "delete_"; maxLength=6 fits the word "delete".
            String delBox = "<input type=\"text\" name=\"delete_" + escapeHtml(encodeName(names[i])) + "\" maxLength=6></input>";
            write("<tr><td>"+select+"</td><td>"+nameStr+"</td><td>"+delBox+"</td></tr>");
        }
        // add a row to create a new user
        String select = "<input type=\"text\" name=\"newUser\" value=\""+ADD_NEW_USER_LABEL+"\"" + "maxLength=40></input>";
        // Extra row whose text field is posted as "newUser".
        write("<tr><td><br></td><td>"+select+"</td><td></td></tr>");
        write("</table></p>\n");
        write("To Delete an entry, enter 'delete' in the entry's delete field, and click 'refresh'.</p>\n");
        write("<p><input type=\"submit\" value=\"Refresh\"></input></p>\n");
        write("<hr>\n");
    }

    /** write out the detail for the currently selected object
     */
    private void writeDetail () {
        // Writes the same output as the detail block in render.
        if (selectedObject == null) {
            write("<p>No User has been selected for the detail display.</p>\n");
            return;
        }
        session.put(DETAIL_USER_KEY, selectedName);
        write("<h3>Detail for " + typeName + " '" + escapeHtml(selectedObject.getFieldValue(0)) + "'</h3>\n");
        write(selectedObject.getConfigHtml());
        write("<input type=\"submit\" value=\"Refresh\"></input> \n");
    }

    /** write out the type selection box
     */
    private void writeTypeSelector () {
        write("<h3> Select type of Security Object to display </h3>\n");
        write("<p>The Monitor manages several different types of Security Object.\n");
        write("<br>Select the type from the list and click 'Refresh'.</p>\n");
        write("<select name=\"typelist\">\n");
        // typeNames and typeIds are read in parallel by the same index, so typeIds must be at
        // least as long as typeNames.
        for (int i=0; i<SecurityRegistry.typeNames.length; i++) {
            write("  <option value=\"" + SecurityRegistry.typeIds[i] + "\"");
            // Only the option matching displayType is marked selected and sets typeName and
            // typeId; if none matches, both keep their earlier values.
            if (SecurityRegistry.typeIds[i] == displayType) {
                write(" selected ");
                typeName = SecurityRegistry.typeNames[i];
                typeId = SecurityRegistry.typeIds[i];
            }
            write(">" + SecurityRegistry.typeNames[i] + "</option>\n");
        }
        write("</select>\n");
        write("<input type=\"submit\" value=\"Refresh\"></input> \n");
        write("<hr>\n");
    }

    /** write the user management table for the monitor users.
     */
    private void writeUserTypeTable () {
        String[] userHeadings = {"Detail", "User Name"};
        write("<h3>Defined Monitor User Types</h3>\n");
        write("<p>The table displayed below shows all Monitor User Types");
        write("<br>Select the user to be displayed in the 'detail' table");
        write(" by clicking its <strong>Detail</strong> button and click 'Refresh'.</p>");
        write("<p><table border>");
        writeHeaderRow(userHeadings);

        String[] names = SecurityRegistry.listNames(typeId);
        // Unlike writeObjectTable, this does not check a stored name against the list. A name that
        // is not in the list leaves no row checked and selectedObject null.
        if (selectedName==null && names.length > 0) {
            // no valid selection supplied to page yet - use the first in the list
            selectedName = names[0];
        }
        for (int i=0; i<names.length; i++) {
            Credentials obj = SecurityRegistry.getObject(names[i]);
            String select = "<input type=\"radio\" name=\"detail\" value=\""+escapeHtml(names[i])+"\"";
            // When names is empty the loop does not run, so a null selectedName is never
            // dereferenced here.
            if (selectedName.equals(names[i])) {
                select += " checked ";
                selectedObject = obj;
            }
            select += "></input>";
            String nameStr = escapeHtml(obj.getFieldValue(0));
            write("<tr><td>"+select+"</td><td>"+nameStr+"</td></tr>");
        }
        write("</table></p>\n");
        write("<p><input type=\"submit\" value=\"Refresh\"></input></p>\n");
        write("<hr>\n");
    }

}
