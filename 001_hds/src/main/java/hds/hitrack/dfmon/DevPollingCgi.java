/*
 * Serves the device-polling configuration page. render acts only when checkFlags(256) passes. When
 * the PROCESS parameter is set, it first hands the page to DeviceKind.applyConfig. It then answers
 * either with the raw block from buildPollingConfig or with an HTML form whose table comes from
 * DeviceKind.buildHtmlTable. Both outputs derive the maximum polling multiple from QueryInterval.
 * The form posts back to this same page with PROCESS and HTMLFORM hidden fields, so each submit
 * applies the changes and then redraws the form.
 */
package hds.hitrack.dfmon;

final class DevPollingCgi extends CgiPage {
    private static final String pollingCgiName = "CGI-DEVPOLLING";

    DevPollingCgi(CgiRequest request) {
        super(request);
    }

    /**
     * Applies the submitted settings only when PROCESS holds the literal value PROCESS; any other
     * value, or no value, leaves the configuration untouched.
     */
    private void handleProcessAction() {
        if (!"PROCESS".equals(param("PROCESS"))) {
            return;
        }
        DeviceKind.applyConfig(this);
    }

    @Override
    protected final String getTitle() {
        return "Device Polling";
    }

    /**
     * Package-visible wrapper around param, so code that is handed this page can read request
     * fields.
     */
    final String getParameter(String key) {
        return param(key);
    }

    /**
     * Produces the ConfigDevPolling block holding MaxMultiple and the device tree. It is the body
     * of the response to a POST that lacks HTMLFORM.
     */
    static String buildPollingConfig() {
        HtmlBlock block = new HtmlBlock("ConfigDevPolling");
        int qInterval = ConfigManager.getIntOrDefault("QueryInterval", 60);
        // A multiple of the interval must fit within an hour. For example, a 60-second
        // QueryInterval, which is also the default, gives 3600/60 = 60.
        int maxMultiple = 3600 / qInterval;
        block.add("MaxMultiple", maxMultiple);
        block.add(DeviceKind.buildDeviceTree());
        return block.toString();
    }

    @Override
    final void render() {
        if (checkFlags(256))
        {
            // Changes are applied before anything is written, so either response is produced after
            // the update.
            if ("PROCESS".equals(param("PROCESS")))
            {
                DeviceKind.applyConfig(this);
            }
            
            // A POST that did not come from this page's form answers with the raw config block.
            if (request.isPost() && param("HTMLFORM") == null)
            {
                this.writePollingConfig();
            }
            else
            {            
                request.setStatus(200);
                write("\r\n");
                write("\n<html><head>\n");
                write("<title>Acme Remote Ops Monitor Agent: Debug / Trace Settings");
                write("</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n</head><body>\n");

                int qInterval = ConfigManager.getIntOrDefault("QueryInterval", 60);
                // Same derivation as buildPollingConfig; a 300-second interval, for example, gives
                // 3600/300 = 12.
                int maxMultiple = 3600 / qInterval;
                write("<p>Current Polling Interval is " + qInterval + " seconds.<br>");
                write("Maximum multiple is " + maxMultiple + ".</p>");
                // The hidden HTMLFORM field makes the resubmitted POST take the HTML branch rather
                // than the raw-block branch.
                write("<form method=post action=\"CGI-DEVPOLLING\">\r\n");
                write("<INPUT TYPE=\"HIDDEN\" NAME=\"PROCESS\" VALUE=\"PROCESS\"></INPUT>\n");
                write("<INPUT TYPE=\"HIDDEN\" NAME=\"HTMLFORM\" VALUE=\"1\"></INPUT>\n");
                write("<h3>Polling Multiples</h3>");
                write("<a Href=\"HelpCfg_DevPolling.html\" target=\"_blank\">Help on this table's entries</a>\r\n");
                write(DeviceKind.buildHtmlTable(maxMultiple));
                write("</table>\r\n");
                write("<p><input type=\"submit\" value=\"Modify\"><input type=\"reset\"></p>");
                write("</form>\r\n");
            }
        }
    }

    private void writePollingConfig() {
        // Two CRLFs go out before the block itself.
        request.setStatus(200);
        write("\r\n\r\n");
        write(buildPollingConfig() + "\r\n");
    }
}
