package hds.hitrack.dfmon;

final class RpcInt4 extends RpcValue {

    // Internal Constants

    private static String TYPE_NAME = "RpcI4";

    // Message Data

    private int value;

    /**
     * Create to be filled in by method calls.
     */
    RpcInt4(String name, int value) {
	super(name);

	this.value = value;
    } // end constructor

    /**
     * Create from an Xml Node.
     */
    RpcInt4(XmlNode node, String name) {
	super(name);

	try {
	    this.value = Integer.parseInt(node.text == null ? null : node.text.trim());
	} // end try

	catch (NumberFormatException e) {
	    Logger.log(90600, "FAILED TO DECODE RPC-CML(I4): " + node.text);
	    throw e;
	} // end catch NumberFormatException
    } // end constructor

    /**
     * Get the type of this RpcInt4.
     */
    @Override
    final String getType() {
	return TYPE_NAME;
    } // end getType

    /**
     * Get the value of the RpcInt4.
     */
    final int getValue() {
	return this.value;
    } // end getValue

    /**
     * Convert to an XML Sub Stream.
     */
    @Override
    final String toXml() {
	StringBuilder buffer = new StringBuilder();

	buffer.append(toNameXml());
	buffer.append("<value><i4>");
	buffer.append(this.value);
	buffer.append("</i4></value>\r\n");

	return buffer.toString();
    } // end toXml
} // end class RpcInt4
