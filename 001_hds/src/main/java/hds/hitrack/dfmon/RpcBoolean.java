package hds.hitrack.dfmon;

final class RpcBoolean extends RpcValue {

    // Internal Constants

    private static String TYPE_NAME = "RpcBoolean";

    // Message Data

    private boolean value;

    /**
     * Create to be filled in by method calls.
     */
    RpcBoolean(String name, boolean value) {
	super(name);
	this.value = value;
    } // end constructor

    /**
     * Create from an Xml Node.
     */
    RpcBoolean(XmlNode node, String name) {
	super(name);
	this.value = !("0".equals(node.text));
    } // end constructor

    /**
     * Get the type of this RpcBoolean.
     */
    @Override
    final String getType() {
	return TYPE_NAME;
    } // end getType

    /**
     * Convert to an XML Sub Stream.
     */
    @Override
    final String toXml() {
	StringBuilder buffer = new StringBuilder();

	buffer.append(toNameXml());
	buffer.append("<value><boolean>");
	buffer.append((this.value ? '1' : '0'));
	buffer.append("</boolean></value>\r\n");

	return buffer.toString();
    } // end toXml
} // end class RpcBoolean
