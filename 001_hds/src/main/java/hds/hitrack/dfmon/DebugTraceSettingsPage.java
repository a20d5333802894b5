package hds.hitrack.dfmon;

import java.util.Date;

/**
 * This CGI page shows and changes the DebugFlags bit mask. componentNames, componentFlags and
 * componentWeights are parallel arrays: index j gives the form field name, its bit and its weight.
 * The bits are not in ascending order; for example, DETAIL (index 12) is 1024, while SOFTMON and
 * BACKUP (10, 11) are 4096 and 8192.
 */
final class DebugTraceSettingsPage extends CgiPage
{
    /**
     * This array provides the labels for all of the debug/diagnostic component checkboxes
     */
    private static final String componentNames[] =
    {
        "GENERAL",
        "CALLHOME",
        "HTTP",
        "MONITOR",
        "DATASTORE",
        "SMTP",
        "SNMP",
        "SERIAL",
        "JLFILTERS",
        "SCRIPT",
        "SOFTMON",
        "BACKUP",
        "DETAIL",
        "HM850",
        "CDUMPFETCH"
    } ;

    /**
     * This array must be maintained in synchrony with 'componentNames'
     */
    private static final int componentFlags[] =
    {
        1,
        2,
        4,
        8,
        16,
        32,
        64,
        128,
        256,
        512,
        4096,
        8192,
        1024,
        262144,
        131072
    };

    /**
      * The array defining the costs/weights associated with each component, used by
      *  the JavaScript weight checks unless TraceWeight mode is enabled.
      */
    private static final int componentWeights[] =
    {
        10,     // GENERAL,
        20,     // CALLHOME,
        60,     // HTTP,
        30,     // MONITOR,
        60,     // DATASTORE,
        10,     // SMTP,
        70,     // SNMP,
        75,     // SERIAL,
        80,     // JLFILTERS,
        80,     // SCRIPT,
        20,     // SOFTMON,
        20,     // BACKUP,
        10,     // DETAIL
        10,     // HM850
        20      // CDUMPFETCH
    };

    // the setting used to configure the 'weight' logic
    //  in the JavaScript calls
    private static int weightMode;
    private static final Date baseDate = new Date(0L);

    /**
      * Constructor for the object - saves the HTTP request info.
      *  passed in, and determines the weight mode on first use.
      */
    DebugTraceSettingsPage(
        CgiRequest request)
    {
        super( request);

        // weightMode is static and set once, on the first construction, so later FeatureSet
        // changes are not picked up. The match ignores case and can be anywhere in the setting.
        if ( weightMode == WeightMode.UNSET)
        {
            if ( ConfigManager.getSetting( "FeatureSet", "").toLowerCase().indexOf( "traceweight") >= 0)
            {
                weightMode = WeightMode.TRACEWEIGHT;
                return;
            }
            weightMode = WeightMode.DEFAULT;
        }
    }

    /**
      * Method to simplify the creating of the set of checkboxes in 'write()'
      */
    private void writeCheckbox(
        int     onFlag,
        String  name,
        String  description)
    {
        // separate check boxes....
        write("<p><strong><input type=\"checkbox\" name=\"" + name + "\"");

        // for all checkboxes, add call to JavaScript validator
        write( " onChange=\"top.localWeight(this,weights,names)\"" );

        // add the 'checked' attribute when the flag is on
        if ( ConfigManager.hasFlags(onFlag) )
        {
            // name must be an entry of componentNames, because the submitted field is read back by
            // that name. Every box calls localWeight with the page's weights and names arrays.
            write( " checked>" );
        }
        else
        {
            write( " >" );
        }
        write( "</input>" + description + "</strong>\n" );

        return;
    }

    /**
      * Basic method to do all of the work when there is a configuration change made on this page.
      */
    private void applyDebugFlags()
    {
        // only take action if necessary to update the flags
        if ( !"PROCESS".equals( getParameter( "PROCESS") ) )
        {
            // Only a request carrying PROCESS=PROCESS, as sent by the page's hidden field, changes
            // the flags.
            return;
        }

        // collect flags as specified in the form parameters
        int     newFlags = 0;
        int     j;

        // DebugFlags is replaced by exactly the bits collected here. Bits with no entry in
        // componentFlags, and components with no checkbox on the page (SERIAL, JLFILTERS, SCRIPT),
        // end up cleared on any save.
        for (j = 0; j < componentNames.length; j += 1)
        {
            // A checked box arrives as "on", the browser default, and "true" is also accepted.
            // Unchecked boxes are not submitted, so their bits stay clear.
            String  string = getParameter( componentNames[j]);

            if ( string != null
                 && (string.equalsIgnoreCase("on") || string.equalsIgnoreCase("true")) )
            {
                newFlags |= componentFlags[j];
            }
        }

        // collect the values from the configuration manager to see if a change is needed
        int     allFlags;
        ConfigValue item = null;

        // attempt to fetch the current value of the DebugFlags
        try
        {
            // first attempt to fetch all of the flags that are set
            allFlags = Integer.parseInt(
                            (item = ConfigManager.getItem( "DebugFlags")).getValue());
        }
        catch( ConfigException cee)
        {
            // give up trying
            return;
        }
        catch( NumberFormatException nfe)
        {
            // also give up...
            allFlags = 0;
        }

        // A ConfigException leaves everything unchanged. An unparsable current value counts as 0,
        // so any checked box causes a save.
        if( newFlags == allFlags)
        {
            // no point to doing anything if there is no change
            return;
        }

        // first, provide the new value in a 'saveable' form...
        item.setValue( Integer.toString( newFlags));

         // second, update the guts of the debug mechanism
          ConfigManager.setDebugFlags( newFlags);

        // finally, save the updated configuration
        ConfigManager.saveConfig();

        return;
    }

    @Override
    protected final String getPageTitle()
    {
        return "Debug/Trace";
    }

    /**
     * Static method used to construct the XML DOM used to return the current settings to the caller
     *
     * @return a 'string' representing the settings for these options
     */
    static String buildConfigXml()
    {
        // build the root element 'ConfigDebug'
        XmlElement root = new XmlElement( "ConfigDebug");

        XmlElement opt;

        // Options are listed in the page's two-column order, not array order. Indices 7, 8 and 9
        // are not listed.
        XmlElement list = new XmlElement( "optionsList");
        list.setCount( 1);

        // build one list element per option
        opt = new XmlElement( componentNames[0]);

        opt.setAttribute( "DisplayName", "General");
        opt.setAttribute( "Value", ConfigManager.hasFlags( componentFlags[0]));

        // The doubled backslash puts a literal backslash-n pair in the attribute text, not a
        // newline.
        opt.setAttribute( "Description",
            "Main-Thread activity.\\n 'Expired' file deletion.\\nConfiguration.");

        list.addChild( new XmlElement().addChild(opt));

        opt = new XmlElement( componentNames[1]);

        opt.setAttribute( "DisplayName", "Transport Activity");
        opt.setAttribute( "Value", ConfigManager.hasFlags( componentFlags[1]));

        opt.setAttribute( "Description",
            "All transport activity (fault reporting or daily reports).\\n"
            + "HTTPS transport.\\n"
            + "FTP(S) transport.\\n"
            + "Polling for Dump Fetch Requests from Center");

        list.addChild( new XmlElement().addChild(opt));

        opt = new XmlElement( componentNames[2]);

        opt.setAttribute( "DisplayName", "HTTP Server Activity");
        opt.setAttribute( "Value", ConfigManager.hasFlags( componentFlags[2]));

        opt.setAttribute( "Description",
            "HTTP Server activity, including CGIs\\n"
            + "All data received by the server.\\n"
            + "All data transmitted by the server.\\n"
            + "Note: This does NOT show activity for the HTTPS Transport client.");

        list.addChild( new XmlElement().addChild(opt));

        opt = new XmlElement( componentNames[4]);

        opt.setAttribute( "DisplayName", "Data Store");
        opt.setAttribute( "Value", ConfigManager.hasFlags( componentFlags[4]));

        opt.setAttribute( "Description",
            "Data transfers to/from the data store.");

        list.addChild( new XmlElement().addChild(opt));

        opt = new XmlElement( componentNames[5]);

        opt.setAttribute( "DisplayName", "Email Interface");
        opt.setAttribute( "Value", ConfigManager.hasFlags( componentFlags[5]));

        opt.setAttribute( "Description",
            "Activity between this monitor and the email server.");

        list.addChild( new XmlElement().addChild(opt));

        opt = new XmlElement( componentNames[14]);

        opt.setAttribute( "DisplayName", "Central Dump Fetch Polling");
        opt.setAttribute( "Value", ConfigManager.hasFlags( componentFlags[14]));

        opt.setAttribute( "Description",
            "Polling for Central Dump Fetch.");

        list.addChild( new XmlElement().addChild(opt));

        opt = new XmlElement( componentNames[3]);

        opt.setAttribute( "DisplayName", "DF Monitor");
        opt.setAttribute( "Value", ConfigManager.hasFlags( componentFlags[3]));

        opt.setAttribute( "Description",
            "Additional log entries for DF Storage products.");

        list.addChild( new XmlElement().addChild(opt));

        opt = new XmlElement( componentNames[13]);

        opt.setAttribute( "DisplayName", "VSP G/F130, G/F350, G/F370, G/F700, G/F900, E990");
        opt.setAttribute( "Value", ConfigManager.hasFlags( componentFlags[13]));

        opt.setAttribute( "Description",
               "Polling and dump collection for these storage products.");

        list.addChild( new XmlElement().addChild(opt));

        opt = new XmlElement( componentNames[6]);

        opt.setAttribute( "DisplayName", "SNMP Polling");
        opt.setAttribute( "Value", ConfigManager.hasFlags( componentFlags[6]));

        opt.setAttribute( "Description",
            "SNMP activity between this monitor and SNMP-polled devices. "
            + "Will be turned off automatically after 7 days.");

        list.addChild( new XmlElement().addChild(opt));

        opt = new XmlElement( componentNames[10]);

        opt.setAttribute( "DisplayName", "Server Polling");
        opt.setAttribute( "Value", ConfigManager.hasFlags( componentFlags[10]));

        opt.setAttribute( "Description",
            "Polling of monitored server products.");

        list.addChild( new XmlElement().addChild(opt));

        opt = new XmlElement( componentNames[12]);

        opt.setAttribute( "DisplayName", "Detail");
        opt.setAttribute( "Value", ConfigManager.hasFlags( componentFlags[12]));

        opt.setAttribute( "Description",
                 "Provide full detail when combined with other trace options.");

        list.addChild( new XmlElement().addChild(opt));

        opt = new XmlElement( componentNames[11]);

        opt.setAttribute( "DisplayName", "Backup");
        opt.setAttribute( "Value", ConfigManager.hasFlags( componentFlags[11]));

        opt.setAttribute( "Description",
            "Trace activity of backup or primary processes.");

        list.addChild( new XmlElement().addChild(opt));

        root.addChild( list);

        return root.toString();
    }

    /**
      * Method invoked to perform the action associated with this page
      */
    @Override
    final void render()
    {
        // Nothing is done, not even the flag update, unless checkAccess(256) passes.
        if ( !checkAccess(256)) return;

        // attempt to handle any 'request' parameter(s) contained in the URL
        debugFlags:
        if ( "PROCESS".equals( getParameter( "PROCESS") ) )
        {
            // This is the same update as applyDebugFlags(), but a ConfigException only breaks out
            // of the labeled block, so the page is still produced.
            int     newFlags = 0;
            int     j;

            for (j = 0 ; j < componentNames.length ; j += 1)
            {
                String  val = getParameter( componentNames[j]);

                if ( val != null
                     && (val.equalsIgnoreCase("on") || val.equalsIgnoreCase("true")) )
                {
                    newFlags |= componentFlags[j];
                }
            }

            // collect the values from the configuration manager to see if a change is needed
            int     allFlags;
            ConfigValue item = null;

            try
            {
                // first attempt to fetch all of the flags that are set
                allFlags = Integer.parseInt(
                                (item = ConfigManager.getItem( "DebugFlags")).getValue());
            }
            catch( ConfigException cee)
            {
                // continue on with processing this request (but
                //  no configuration changes will be saved).
                break debugFlags;
            }
            catch( NumberFormatException nfe)
            {
                // also give up...
                allFlags = 0;

            }

            // item is not null here: a ConfigException leaves the block first, and a
            // NumberFormatException can only come from getValue() after item is assigned.
            if ( newFlags != allFlags)
            {
                // first, provide the new value in a 'saveable' form...
                item.setValue( Integer.toString( newFlags));

                // second, update the guts of the debug mechanism
                ConfigManager.setDebugFlags( newFlags );

                // finally, save the updated configuration
                ConfigManager.saveConfig();
            }
        }

        // if this is a POST that did not come from this page's form, then this is a
        //  request from JavaScript only, so return the current debug flags as XML
        if ( request.isPost() && getParameter( "HTMLFORM") == null )
        {
            // The XML is built after the update above, so it reflects any flags just saved.
            request.setStatus( 200 ) ;

            write( "\r\n\r\n" );
            write( buildConfigXml() + "\r\n");

            return;
        }

        request.setStatus( 200 ) ;

        // html start
        write("\r\n");

        write("\n<html><head>\n");

        // JavaScript to control the adding-up of the 'weights'...
        write("<script type=\"text/javascript\">\n");
        write("  <!--\n");
        write("    var weights = new Array( ");
        // weights and names are written index for index from the parallel arrays. In TraceWeight
        // mode every weight is written as 1.
        for ( int j = 0; j < componentFlags.length; j += 1)
        {
            if ( j > 0)
            {
                write( ", ");
            }

            write( String.valueOf(( weightMode == WeightMode.TRACEWEIGHT)
                        ? 1
                        : componentWeights[j]));
        }
        write( " );\n");

        write("    var names   = new Array( ");
        for (int j = 0 ; j < componentFlags.length ; j += 1)
        {
            if ( j > 0)
            {
                write( ", ");
            }

            write( "\"" + componentNames[j] + "\"");
        }
        write( " );\n");

        write("  //-->\n");
        write("</script>\n");

        write("<title>Acme Remote Ops Monitor Agent: Debug / Trace Settings");
        write("</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n</head><body>\n");

        write("<h3>Debug / Trace Settings</h3>\n");
        write("<p>All debug/trace options should be disabled for normal use.\n"
            + "Each option should be enabled only when requested by "
            + "Acme Storage Technical Support.\n"
            + "Output from the debug/trace calls is output to the regular log files.</p>\n");
        // The form posts back to this page, and the hidden PROCESS field is what makes a
        // submission apply the checkboxes.
        write("<FORM METHOD=\"POST\" ACTION=\"/CGI-DEBUG" );

        // always add in the 'checkWeight()' call to validate the debug/trace settings
        write("\" onSubmit=\"return top.checkWeight(this,weights,names)\">\n");

        write("<INPUT TYPE=\"HIDDEN\" NAME=\"PROCESS\" VALUE=\"PROCESS\"></INPUT>\n");
        write("<INPUT TYPE=\"HIDDEN\" NAME=\"HTMLFORM\" VALUE=\"1\"></INPUT>\n");

        // html for each flag enable/disable set
        write("<table cellspacing=\"12\"><tr><td style=\"background-color:white\">");
        writeCheckbox( componentFlags[0], componentNames[0], "General");
        write( "<br><ul>\n"
                    + "<li> Main-Thread activity.\n"
                    + "<li> 'Expired' file deletion.\n"
                    + "<li> Configuration.\n"
                    + "</ul></p>\n");

        writeCheckbox( componentFlags[1], componentNames[1], "Transport Activity");
        write( "<br><ul>\n"
                    + "<li> All transport activity (fault reporting or daily reports)."
                    + "<li> HTTPs transport"
                    + "<li> FTP(s) transport"
                    + "</ul>\n"
                    + "<br>Polling for Dump Fetch Requests from Center</p>\n");

        writeCheckbox( componentFlags[2], componentNames[2], "HTTP Server Activity");
        write( "<br>HTTP Server activity, including 'CGI's\n<ul>\n<li>All data received by the server."
                    + "\n<li>All data transmitted by the server.\n"
                    + "</ul></p>\n<p>Note: This does NOT show activity for the HTTPs Transport client.</p>");

        writeCheckbox( componentFlags[4], componentNames[4], "Data Store");
        write("<br>Data transfers to/from the Data-Store.</p>\n");

        writeCheckbox( componentFlags[5], componentNames[5], "Email Interface");
        write("<br>Activity between this monitor and the Email server.</p>\n");

        writeCheckbox( componentFlags[14], componentNames[14], "Central Dump Fetch");
        write("<br>Polling for Central Dump Fetch.</p>\n");

        write("</td><td style=\"background-color:white\">");

        writeCheckbox( componentFlags[3], componentNames[3], "DF Monitor");
        write("<br>Additional log entries for DF Storage products.\n</ul></p>\n");

        writeCheckbox( componentFlags[13], componentNames[13],
                "VSP G/F130, G/F350, G/F370, G/F700, G/F900, E990");
        write("<br>Polling and Dump Collection for these Storage Products.<p>\n");

        writeCheckbox( componentFlags[6], componentNames[6], "Fibre-Channel SNMP");
        write( "<br>SNMP activity between this monitor and SNMP-polled devices. "
                    +"Will be turned off automatically after 7 days.</p>\n");

        writeCheckbox( componentFlags[10], componentNames[10], "Software Monitor");
        write("<br>Polling of Monitored Acme Software(Server) Products.</p>");

        writeCheckbox( componentFlags[12], componentNames[12], "Detail");
        write("<br>Provide full detail when combined with other trace options.</p>");

        writeCheckbox( componentFlags[11], componentNames[11], "Backup");
        write("<br>Trace Activity of Backup or Primary processes.</p>");

        write("</td></tr></table>\r\n");

        write( "<INPUT TYPE=\"SUBMIT\" VALUE=\"Modify\" </INPUT>\n");
        write( "<INPUT TYPE=\"RESET\" VALUE=\"Reset\"></INPUT>\n");

        write( "</FORM>\n");

        // html end
        write( "</p><hr>\n" );
        write("</body></html>\n");

    }

    /**
      * Unused method that returns the current settings as XML.
      */
    private void writeConfigXml()
    {
        request.setStatus( 200 ) ;

        write( "\r\n\r\n" );
        write( buildConfigXml() + "\r\n");

        return;
    }
};
