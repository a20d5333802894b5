package hds.hitrack.dfmon;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class RpcMessage {

    // Internal Constants

    private static final int maxLength = 65000;

    // Private Data

    private String methodName;
    private List values;
    private boolean valid;
    private static final ThreadLocal<Boolean> parseFailed = new ThreadLocal<Boolean>();

    /**
     * Create an RpcMessage ready to send to the appropriate RPC Server to invoke a specific RPC Method.
     */
    RpcMessage(String methodName) {
	this.methodName = methodName;
	this.values = new LinkedList();
	this.valid = true;
    }

    /**
     * Create an RpcMessage received from a remote RPC Server in response to an RPC Method request.
     */
    RpcMessage(byte[] xmlContent) {
	this.valid = false;

	XmlParser reader = new XmlParser(xmlContent);
	XmlNode table = reader.parse();

	try {
	    if (!"methodResponse".equals(table.tagName)) {
		Logger.log(65503, "Invalid Response: " + table.tagName);
		return;
	    }

	    this.values = new LinkedList();

	    XmlNode fault = table.getChild("fault");

	    if (fault != null) {
		parseValues(fault.getChild("value"), this.values, null);

		RpcStruct errorStruct = getFirstStruct();

		Logger.log(65503, "Fault: (" + errorStruct.getInt("faultCode") + ") "
			+ errorStruct.getString("faultString"));

		this.valid = false;
		return;
	    }

	    parseFailed.remove();
	    parseValues(table.getChild("params").getChild("param")
		    .getChild("value"), this.values, null);

	    this.valid = !Boolean.TRUE.equals(parseFailed.get());
	    parseFailed.remove();
	} // end try

	catch (Exception e) {
	    Logger.log(65602, "FAILED TO DECODE RPC XML: " + e);

	    if (table != null) {
		table.dump();
	    }
	} // end catch Exception
    } // end RpcMessage constructor (for response type messages)

    /**
     * Add an RpcValue into a Message being constructed.
     */
    final void addValue(RpcValue value) {
	this.values.add(value);
    } // end addValue

    /**
     * Recursive procedure to construct an RPC Message from an XML structure.
     */
    static void parseValues(XmlNode parent, List list, String parentName) {
	try {
	    String[] types = parent.getChildTags();

	    for (String tag : types) {

		XmlNode[] nodes = parent.getChildren(tag);

		for (XmlNode node : nodes) {
		    if ("struct".equals(tag)) {
			list.add(new RpcStruct(node, parentName));
		    } // end if struct
		    else if ("string".equals(tag)) {
			list.add(new RpcString(node, parentName));
		    } // end if string
		    else if ("i4".equals(tag)) {
			list.add(new RpcInt4(node, parentName));
		    } // end if RPC Int4
		    else if ("base64".equals(tag)) {
			list.add(new RpcBase64(node, parentName));
		    } // end if base64
		    else if ("boolean".equals(tag)) {
			list.add(new RpcBoolean(node, parentName));
		    } // end if boolean
		    else if ("array".equals(tag)) {
			// arrays are not decoded
		    } // end if array
		    else {
			Logger.log(65500, "RPC Type " + tag + " Unknown");
		    } // end else could not process data type
		} // end for all elements of type
	    } // end for all the types at this node
	} // end try

	catch (Exception e) {
	    parseFailed.set(Boolean.TRUE);
	    Logger.log(65602, "FAILED TO DECODE RPC XML: " + e);

	    parent.dump();

	} // end catch Exception
    } // end parseValues

    /**
     * Get the method name for which this message is.
     */
    final String getMethodName() {
	return this.methodName;
    } // end getMethodName

    /**
     * Get a named RpcStruct from the message.
     */
    private RpcStruct getStruct(String name) {
	for (Iterator i = this.values.iterator(); i.hasNext();) {
	    RpcValue value = (RpcValue) i.next();

	    if (name.equals(value.name) && value.getType().equals("RpcStruct")) {
		return (RpcStruct) value;
	    } // end if found with this name
	} // end for all values

	return null;
    } // end getStruct

    /**
     * Get the first available RpcStruct from the message.
     */
    final RpcStruct getFirstStruct() {
	for (Iterator i = this.values.iterator(); i.hasNext();) {
	    RpcValue value = (RpcValue) i.next();

	    if (value.getType().equals("RpcStruct")) {
		return (RpcStruct) value;
	    } // end if struct
	} // end for all values

	return null;
    } // end getFirstStruct

    /**
     * Check to see if the Message was constructed from a valid XML block.
     */
    final boolean isValid() {
	return this.valid;
    } // end isValid

    /**
     * Get the message as an XML Stream ready to transmit.
     **/
    final String toXml() {
	StringBuilder buffer = new StringBuilder();

	buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n<methodCall>\r\n<methodName>");
	buffer.append(this.methodName);
	buffer.append("</methodName>\r\n");
	buffer.append("<params><param><value><struct>\r\n");

	for (Iterator i = this.values.iterator(); i.hasNext();) {
	    RpcValue value = (RpcValue) i.next();

	    buffer.append("<member>");
	    buffer.append(value.toXml());
	    buffer.append("</member>\r\n");
	}

	buffer.append("</struct></value></param></params></methodCall>\r\n");

	return buffer.toString();
    } // end toXml()
} // end class RpcMessage
