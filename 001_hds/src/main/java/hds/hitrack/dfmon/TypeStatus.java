/*
 * Status record that adds the node's 'type' attribute to StatusBase's fields.
 */
package hds.hitrack.dfmon;

final class TypeStatus extends StatusBase {

	String type;

	TypeStatus(int slot) {
		super(slot);
	}

	@Override
	final void loadFrom(XmlNode node) {
		super.loadFrom(node);
		type = node.getAttribute("type");
	}

}
