package hds.hitrack.dfmon;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class RpcStruct extends RpcValue {

    // Internal Constants

    private static String TYPE_NAME = "RpcStruct";

    // Message Data

    private List members;
    private Hashtable membersByName;

    /**
     * Create to be filled in by method calls.
     */
    RpcStruct(String name) {
	super(name);

	this.members = new LinkedList();
	this.membersByName = new Hashtable();
    } // end constructor

    /**
     * Create from an Xml Node.
     */
    RpcStruct(XmlNode node, String name) {
	super(name);

	this.members = new LinkedList();
	this.membersByName = new Hashtable();

	try {
	    XmlNode[] members = node.getChildren("member");

	    for (XmlNode memberNode : members) {
		XmlNode nameNode = memberNode.getChild("name");
		XmlNode valueNode = memberNode.getChild("value");

		RpcMessage.parseValues(valueNode, this.members, nameNode.text);
	    } // end for all members
	} // end try

	catch (Exception e) {
	    Logger.log(90600, "Failed to Decode struct - " + e);
	    node.dump();
	}

	for (Iterator i = this.members.iterator(); i.hasNext();) {
	    RpcValue value = (RpcValue) i.next();

	    if ((value.name != null) && value.name.length() > 0) {
		this.membersByName.put(value.name, value);
	    } // end if there is a name field
	} // end for all RpcValue members
    } // end constructor

    /**
     * Add an RpcValue into a Struct being constructed.
     */
    final void addMember(RpcValue value) {
	this.members.add(value);

	if (value.name != null) {
	    this.membersByName.put(value.name, value);
	}
    } // end addMember

    /**
     * Get a Base64 value from the struct; returns NOT_BASE64 if it is not base64.
     */
    final String getBase64(String name) {
	RpcValue value = (RpcValue) this.membersByName.get(name);

	if ((value == null) || (!"RpcBase64".equals(value.getType()))) {
	    return "NOT_BASE64";
	}

	return ((RpcBase64) value).getValue();
    } // end getBase64

    /**
     * Get the type of this RpcStruct.
     */
    @Override
    final String getType() {
	return TYPE_NAME;
    } // end getType

    /**
     * Get an Integer from the struct; returns -1 if it is not an int.
     */
    final int getInt(String name) {
	RpcValue value = (RpcValue) this.membersByName.get(name);

	if ((value == null) || (!"RpcI4".equals(value.getType()))) {
	    return -1;
	}

	return ((RpcInt4) value).getValue();
    } // end getInt

    /**
     * Get a String from the struct; returns NOT_STRING if it is not a string.
     */
    final String getString(String name) {
	RpcValue value = (RpcValue) this.membersByName.get(name);

	if ((value == null) || (!"RpcString".equals(value.getType()))) {
	    return "NOT_STRING";
	}

	return ((RpcString) value).getValue();
    } // end getString

    /**
     * Get a nested RpcStruct from an RpcStruct.
     */
    final RpcStruct getStruct(String name) {
	RpcValue value = (RpcValue) this.membersByName.get(name);

	if ((value == null) || (!"RpcStruct".equals(value.getType()))) {
	    return null;
	} // end if not this type

	return (RpcStruct) value;
    } // end getStruct

    /**
     * Convert to an XML Sub Stream.
     */
    @Override
    final String toXml() {
	StringBuilder buffer = new StringBuilder();

	buffer.append(toNameXml());
	buffer.append("<value>\r\n<struct>");

	for (Iterator i = this.members.iterator(); i.hasNext();) {
	    RpcValue value = (RpcValue) i.next();

	    buffer.append("<member>\r\n");
	    buffer.append(value.toXml());
	    buffer.append("</member>\r\n");
	} // end for all values

	buffer.append("</struct>\r\n</value>\r\n");

	return buffer.toString();
    } // end toXml
} // end class RpcStruct
