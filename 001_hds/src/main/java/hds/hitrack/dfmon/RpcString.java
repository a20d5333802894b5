package hds.hitrack.dfmon;

final class RpcString extends RpcValue {

    // Internal Constants

    private static String TYPE_NAME = "RpcString";

    // Message Data

    private String value;

    /**
     * Create to be filled in by method calls.
     */
    RpcString(String name, String value) {
	super(name);
	this.value = value;
    } // end constructor

    /**
     * Create from an Xml Node.
     */
    RpcString(XmlNode node, String name) {
	super(name);
	this.value = node.text;
    } // end constructor

    /**
     * Get the type of this RpcString.
     */
    @Override
    final String getType() {
	return TYPE_NAME;
    } // end getType

    /**
     * Get the value of the data.
     */
    final String getValue() {
	return this.value;
    } // end getValue

    /**
     * Convert to an XML Sub Stream.
     */
    @Override
    final String toXml() {
	StringBuilder buffer = new StringBuilder();

	buffer.append(toNameXml());
	buffer.append("<value><string>");
	buffer.append(this.value == null ? null : StringUtil.escapeXml(this.value));
	buffer.append("</string></value>\r\n");

	return buffer.toString();
    } // end toXml
} // end class RpcString
