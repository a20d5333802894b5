/*
 * Builds the menu frame page: a script block, styles, a logo heading and a form holding one row of
 * buttons. A button is shown only when the user from the request has the matching rights bit. The
 * user is taken from the request in the constructor. render writes nothing unless that user is
 * present, then writes the status, the head, the buttons and finally the log-off cell. That cell
 * closes the tables and form opened by writeHeader. Clicking a button runs the generated
 * menuSelect script, which highlights that button and loads its URL into the second frame.
 */
package hds.hitrack.dfmon;

final class MenuPage extends CgiPage
{
    private LogonUserSecurity rights;

    //-------------------------------------------------------------------------
    @Override
    protected final String getTitle() { return "Menu Head"; }

    //-------------------------------------------------------------------------
    MenuPage( CgiRequest cr )
    {
        super( cr );
        // Read once here; render treats a null value as "no user" and returns without output.
        rights = cr.getUser();
    }

    //-------------------------------------------------------------------------
    private void addMenuButton( String label, String cgiCall, String desc )
    {
        // The button name is the label in lower case, for example "Summary" becomes "summary".
        writeMenuButton( label.toLowerCase(), label, cgiCall, desc );
    }

    //-------------------------------------------------------------------------
    private void writeMenuButton( String name, String value, String call, String desc )
    {
        // Emits one table cell. The call target is passed to menuSelect on click, and the
        // description is shown in the browser status bar while the pointer is over the button.
        write( "<TD><Input type=\"button\", Name=\"" + name + "\" Value=\"" + value + "\"\n" );
        write( "onClick=\"menuSelect( this, '" + call + "' );\"\n" );
        write( "onMouseOver=\"window.status='" + desc + "'; return true\"\n" );
        write( "onMouseOut=\"window.status='';return true\"></TD>\n" );
        write( " \n" );
    }

    //-------------------------------------------------------------------------
    private void writeLogoff()
    {
        // Closes the left button table and its cell opened in writeHeader, adds a right-aligned
        // Log Off button, then closes the outer table, form, body and html. It must therefore come
        // after the last menu button.
        write( "</TABLE> </TD>\n" );
        write( "<TD> <TABLE ALIGN=RIGHT >\n" );
        write( "<TR><TD><Input Type=\"button\" Name=\"logoff\" Value=\"Log Off\"\n" );
        write( "onClick=\"termSession()\"\n" );
        write( "onMouseOver=\"window.status='Log Off / Change User ID.'; return true\"\n" );
        write( "onMouseOut=\"window.status=''; return true\"> </TD></TR>\n" );
        write( "</TABLE> </TD></TR>\n" );
        write( "</TABLE></FORM>\n" );
        write( "</body></html>\n" );
    }

    //-------------------------------------------------------------------------
    private void writeHeader()
    {
        write( "\n<html><head>\n" );
        write( "<TITLE>Hitachi Remote Ops Monitor Agent: Page Manager</TITLE>\n" );
        write( "<script language=\"JavaScript\">\n" );
        write( "<!--\n" );

        write( "var currentSelect = null\n" );

        // The Log Off button calls this to send the whole window, not just a frame, back to
        // CGI-LOGON.
        write( "function termSession() {\n" );
        write( "  top.location.href = 'CGI-LOGON'\n" );
        write( "}\n" );

        write( "function menuSelect"  );
        write( "( menuItem" );
        write( ", url )\n" );
        write( "{\n" );

        // Only one button stays highlighted: the earlier one is reset to the default grey before
        // the new one is coloured.
        write( "  if ( currentSelect != null )\n" ); // Clear old selection
        write( "    currentSelect.style.backgroundColor = \"#d0d0d0\"\n" );

        write( "  menuItem.style.backgroundColor = \"#CCFFFF\"\n" ); // Set new selection
        write( "  currentSelect = menuItem;\n" );

        write( "  parent.frames[1].location.href = url;\n" ); // Select page in Navigator
        write( "}\n" );

        // Script text from DeviceKind is placed inside the same script block, before the closing
        // comment marker.
        write( DeviceKind.buildDevTypeScript() );

        write( "//-->\n" );
        write( "</script>\n" );

        write( "<style type=\"text/css\">\n" ); // Standard Style Sheet Defs.
        write( "  a{ text-decoration:none; }\n" );
        write( "  Input{ background-color:#d0d0d0; border-style: none;  }\n" );
        write( "  .mainTab {font-family:verdana; font-size:10pt; position: absolute; top:52; }\n" );
        write( "  h1 {color:red; text-align:center; }\n" );

        write( "</style>\n" );
        write( "</head><body>\n" );

        write( "<h1><img src=\"hdslogo.gif\" height=41 width=78>\n" );
        write( "&nbsp;&nbsp;&nbsp;Hitachi Remote Ops Monitor Agent</H1>\n" );
        write( "<FORM name=\"me\">\n" );

        // The outer table and the inner left table's row are left open here so render can add
        // button cells to them.
        write( "<TABLE class=\"mainTab\" WIDTH=100% CellPadding=\"0\">\n" );
        write( "<TR><TD> <TABLE ALIGN=\"LEFT\" CellPadding=\"3\" CellSpacing=\"0\" > <TR>\n" );
    }

    //-------------------------------------------------------------------------
    @Override
    final void render()
    {
        // Without a user not even the HTTP status is sent; the event is only logged.
        if ( rights == null )
        {
            Logger.log( 190, "CGI_MenuHead: No User Defined !" );
            return;
        }

        request.sendStatus( 200 );
        write( "\r\n" ); // End of header

        writeHeader();

        // Each right is tested as a single bit value: 16, 256, 8192 and 131072.
        if ( rights.hasRight( 16 ) )
            addMenuButton( "Summary", "CGI-SUMMARY", "Status Summary for ALL Devices" );

        if ( rights.hasRight( 256 ) )
            addMenuButton( "Configuration", "configFrame.html",
                "Display / Edit Configuration Variables" );

        // writeMenuButton is called directly because the button name here differs from the
        // lowercased label.
        if ( rights.hasRight( 8192 ) )
            writeMenuButton( "callhome", "Transport History", "CGI-CALLHOMEHISTORY",
                "History of Transport Events" );

        if ( rights.hasRight( 131072 ) )
            writeMenuButton( "userManage", "User Management", "CGI-USERMANAGE",
                "Add / Modify Delete User Accounts" );

        write( "<TD> | </TD>\n" ); // Vertical Divider
        // About is shown to every user, after a divider cell.
        addMenuButton( "About", "aboutFrame.html",
            "About Hitachi Remote Ops Monitor Agent" );

        writeLogoff();
    }

}
