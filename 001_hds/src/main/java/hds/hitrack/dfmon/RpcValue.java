package hds.hitrack.dfmon;

abstract class RpcValue {

    private static int baseCode = 90000;

    // Private Data

    protected String name;

    /**
     * Internal constructor Defines the field name for the Data field to follow.
     */
    RpcValue(String name) {
	this.name = name;
    } // end constructor

    /**
     * Convert the name portion of an RpcValue to an Xml Substring.
     */
    final String toNameXml() {
	StringBuilder buffer = new StringBuilder();

	buffer.append("<name>");
	buffer.append(this.name);
	buffer.append("</name>\r\n");

	return buffer.toString();
    } // end toNameXml

    /**
     * Get the type of this RpcValue.
     */
    abstract String getType();

    /**
     * Convert to an XML Sub Stream.
     */
    abstract String toXml();
} // end class RpcValue
