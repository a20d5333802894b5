package hds.hitrack.dfmon;

final class RpcBase64 extends RpcValue {

    // Internal Constants

    private static String TYPE_NAME = "RpcBase64";

    // Message Data

    private String value;

    /**
     * Create to be filled in by method calls.
     */
    RpcBase64(String name, String value) {
	super(name);
	this.value = value;
    }

    /**
     * Create from an Xml Node.
     */
    RpcBase64(XmlNode node, String name) {
	super(name);

	this.value = node.text.trim();
    }

    /**
     * Get the type of this RpcBase64.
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
	buffer.append("<value><base64>");
	buffer.append(this.value);
	buffer.append("</base64></value>\r\n");

	return buffer.toString();
    } // end toXml
} // end class RpcBase64
