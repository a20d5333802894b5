package hds.hitrack.dfmon;

/** The HTML test for testing email access.
 */
final class TestEmailCgi extends CgiPage {

    /** The email timeout.
     */
    private static final int timeoutMillis = 90000; // 90 Seconds

    /** The device instance number.
     */
    private long deviceRef;

    /** The device to use for the test.
     */
    private Device device;

    /** Build an instance of the class.
     * @param request the request object.
     */
    TestEmailCgi(final CgiRequest request) {
        // A ref parameter that is not a decimal long makes parseLong throw NumberFormatException
        // out of this constructor.
        super(request);

        // Extract the device reference.
        this.deviceRef = Long.parseLong(getParameter("ref"));

        // Any value up to 20 find its own email settings.
        this.device = null;
        // Refs above 20 name a stored device. Lower refs leave device null and are passed to the
        // mailer as a number.
        if ( this.deviceRef > 20 ) {
            this.device = (Device) DataStore.getSpecific2(this.deviceRef);
        }
    }

    /** Get the page title.
     * @return the page title.
     */
    @Override
    protected final String getTitle() { return "Email Test"; }

    /** {@inheritDoc} */
    @Override
    final void render() {

        // Do basic header work.
        request.setStatus(200);
        write("\r\n");
        write("\n<html><head>\n<title>Example Remote Ops Monitor Agent:");
        write("Test Email");
        write("</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n</head><body>\n");
        write("<h2>Testing EMail Interface</h2>\n");

        // Validate parameters.
        if ( this.device == null ) {
            // Without a device, only refs 1 through 19 reach the mailer, so the int cast cannot
            // overflow. Any other ref is reported as not valid, including one above 20 whose
            // lookup gave null.
            if ( this.deviceRef > 0 && this.deviceRef < 20L ) {
                final AlertMailer mailer;
                mailer = new AlertMailer((int) this.deviceRef);
                mailer.send();
                write("<p>" + mailer.getStatusMessage() + "</p>\n");
            } else {
                Logger.log(90601, "Cgi_TestEmail: Device Reference (" + this.deviceRef + ") not valid!");
                write("<p>Device reference was not valid!</p>\n");
            }
        } else {
            // Field 6 is set to "User Request" only for this send and then put back, so the device
            // keeps its previous value afterwards.
            final String oldMessage;
            oldMessage = device.getFieldString(6);
            device.setFieldValue(6, "User Request");
            final AlertMailer mailer;
            mailer = new AlertMailer(this.device);
            mailer.send();
            device.setFieldValue(6, oldMessage);
            write("<p>" + mailer.getStatusMessage() + "</p>\n");
        }
    }

    /** Run the email test and write the result as XML.
     */
    private void writeEmailResult() {

        // Do basic header work.
        write("\r\n");

        // Validate parameters.
        if ( this.device == null ) {
            // Same rules as writePage, but the result goes out as an EmailTestResult XML element.
            // The status is 200 for both a sent and a rejected ref.
            if ( this.deviceRef > 0 && this.deviceRef < 20L ) {
                final AlertMailer mailer;
                mailer = new AlertMailer((int) this.deviceRef);
                mailer.send();
                final XmlElement xml = new XmlElement("EmailTestResult");
                xml.addValue("response", mailer.getStatusMessage());
                // Write the page buffer.
                request.setStatus(200);
                write("\r\n\r\n");
                write(xml + "\r\n");
            } else {
                Logger.log(90601, "Cgi_TestEmail: Device Reference (" + this.deviceRef + ") not valid!");
                final XmlElement xml = new XmlElement("EmailTestResult");
                xml.addValue("response", "Device reference was not valid!");
                // Write the page buffer.
                request.setStatus(200);
                write("\r\n\r\n");
                write(xml + "\r\n");
            }
        } else {
            final String oldMessage;
            oldMessage = this.device.getFieldString(6);
            this.device.setFieldValue(6, "User Request");
            final AlertMailer mailer;
            mailer = new AlertMailer(this.device);
            mailer.send();
            this.device.setFieldValue(6, oldMessage);
            final XmlElement xml = new XmlElement("EmailTestResult");
            xml.addValue("response", mailer.getStatusMessage());
            // Write the page buffer.
            request.setStatus(200);
            write("\r\n\r\n");
            write(xml + "\r\n");
        }
    }
}
