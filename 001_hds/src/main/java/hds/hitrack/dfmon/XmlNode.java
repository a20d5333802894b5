package hds.hitrack.dfmon;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * One element of the XML that devices answer and that the agent stores and sends: a name,
 * attributes, text and child elements. XmlFile reads it; toString() writes it. The callers use
 * several names for the element name (name, tagName, tag, label) and for the text (text,
 * value); one that a caller changed wins when the element is written.
 */
class XmlNode
{
	String name;
	String tagName;
	String tag;
	String label;
	String text;
	String value;
	XmlNode parent;
	private String firstName;
	private String firstText;
	/** Markup added by addText(..., true), written as it is. */
	private String markup;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final List<XmlNode> children = new ArrayList<XmlNode>();

	XmlNode(String name)
	{
		rename(name);
		setText("");
	}

	private void rename(String newName)
	{
		name = tagName = tag = label = firstName = newName;
	}

	/** The element name; one changed under any of its names wins. */
	final String getName()
	{
		return name != firstName ? name : tagName != firstName ? tagName : tag != firstName ? tag : label;
	}

	final String getTextValue()
	{
		return text != firstText ? text : value;
	}

	final void setText(String newText)
	{
		text = value = firstText = newText;
	}

	// ---- attributes

	final String getAttribute(String key)
	{
		return attributes.get(key);
	}

	final String attribute(String key) { return getAttribute(key); }
	final String getValue(String key) { return getAttribute(key); }
	final String getText(String key) { return getAttribute(key); }
	final String getString(String key) { return getAttribute(key); }

	/** The attribute as a number; 0 when it is absent or not a number. */
	final long getLong(String key)
	{
		try
		{
			return Long.parseLong(getAttribute(key).trim());
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}

	final int getInt(String key) { return (int) getLong(key); }
	final int getIntAttribute(String key) { return getInt(key); }
	final int getIntValue(String key) { return getInt(key); }

	final XmlNode setAttribute(String key, String newValue)
	{
		attributes.put(key, newValue);
		return this;
	}

	final XmlNode add(String key, String newValue) { return setAttribute(key, newValue); }
	final XmlNode put(String key, String newValue) { return setAttribute(key, newValue); }
	final XmlNode setValue(String key, String newValue) { return setAttribute(key, newValue); }
	final XmlNode replaceAttribute(String key, String newValue) { return setAttribute(key, newValue); }
	final XmlNode replace(String key, String newValue) { return setAttribute(key, newValue); }
	final XmlNode updateAttribute(String key, String newValue) { return setAttribute(key, newValue); }

	final void removeAttribute(String key)
	{
		attributes.remove(key);
	}

	final String[] attributeNames()
	{
		return attributes.keySet().toArray(new String[0]);
	}

	// ---- children

	final XmlNode add(XmlNode child)
	{
		child.parent = this;
		children.add(child);
		return this;
	}

	final XmlNode addChild(XmlNode child) { return add(child); }
	final XmlNode addElement(XmlNode child) { return add(child); }

	/**
	 * Adds the child itself whatever the flag: the callers fill a child after adding it (the SOAP
	 * envelopes, EventFetcher), so it is never a copy.
	 */
	final XmlNode add(XmlNode child, boolean copy)
	{
		return add(child);
	}

	final XmlNode addChild(XmlNode child, boolean copy) { return add(child, copy); }
	final XmlNode appendChild(XmlNode child, boolean copy) { return add(child, copy); }
	final XmlNode attach(XmlNode child, boolean copy) { return add(child, copy); }

	/** Adds the child inside a new element named wrapper. */
	final XmlNode attachChild(XmlNode child, String wrapper, boolean copy)
	{
		return add(new XmlNode(wrapper).add(child, copy));
	}

	/** Adds text; with asMarkup it is XML that is written as it is. */
	final void addText(String more, boolean asMarkup)
	{
		if (asMarkup) markup = markup == null ? more : markup + more;
		else setText(getTextValue() + more);
	}

	/** Whether the element has that name, with or without its namespace prefix ("soapenv:Body" is "Body"). */
	private boolean isNamed(String childName)
	{
		String n = getName();
		return n.equals(childName) || n.substring(n.indexOf(':') + 1).equals(childName);
	}

	/** The first direct child of that name (a prefixed one too), or null. */
	final XmlNode getChild(String childName)
	{
		for (XmlNode c : children)
			if (c.isNamed(childName)) return c;
		return null;
	}

	final XmlNode child(String childName) { return getChild(childName); }
	final XmlNode getChildNode(String childName) { return getChild(childName); }

	/** The first element of that name below this one, at any depth, or null. */
	final XmlNode findChild(String childName)
	{
		XmlNode found = getChild(childName);
		for (int i = 0; found == null && i < children.size(); i++)
			found = children.get(i).findChild(childName);
		return found;
	}

	final XmlNode find(String childName) { return findChild(childName); }

	/** Like getChild, but a missing child throws. */
	final XmlNode requireChild(String childName)
	{
		XmlNode c = getChild(childName);
		if (c == null) throw new NoSuchElementException("No <" + childName + "> in <" + getName() + ">");
		return c;
	}

	final XmlNode requiredChild(String childName) { return requireChild(childName); }

	final String getChildValue(String childName)
	{
		XmlNode c = getChild(childName);
		return c == null ? null : c.getTextValue();
	}

	final XmlNode[] getChildren(String childName)
	{
		List<XmlNode> list = new ArrayList<XmlNode>();
		for (XmlNode c : children)
			if (c.isNamed(childName)) list.add(c);
		return list.toArray(new XmlNode[0]);
	}

	final XmlNode[] children(String childName) { return getChildren(childName); }
	final XmlNode[] childrenNamed(String childName) { return getChildren(childName); }
	final XmlNode[] getChildrenNamed(String childName) { return getChildren(childName); }
	final XmlNode[] findChildren(String childName) { return getChildren(childName); }

	final XmlNode[] getChildren()
	{
		return children.toArray(new XmlNode[0]);
	}

	final XmlNode[] allChildren() { return getChildren(); }

	final boolean hasChildren()
	{
		return !children.isEmpty();
	}

	/** The distinct names of the children, in order. */
	final String[] getChildNames()
	{
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		for (XmlNode c : children) names.add(c.getName());
		return names.toArray(new String[0]);
	}

	final String[] childNames() { return getChildNames(); }
	final String[] getChildTags() { return getChildNames(); }
	final String[] metricNames() { return getChildNames(); }

	/** The names of all children in order, one for each child. */
	final String[] getTextValues()
	{
		String[] names = new String[children.size()];
		for (int i = 0; i < names.length; i++) names[i] = children.get(i).getName();
		return names;
	}

	final void removeChild(XmlNode child)
	{
		children.remove(child);
	}

	final void detach(XmlNode child) { removeChild(child); }

	final void removeChild(String childName)
	{
		children.remove(getChild(childName));
	}

	final void removeChildren(String childName)
	{
		for (XmlNode c : getChildren(childName)) children.remove(c);
	}

	final void delete(String childName) { removeChildren(childName); }

	/** Drops the children, attributes and text. */
	final void clear()
	{
		children.clear();
		attributes.clear();
		markup = null;
		setText("");
	}

	final void close() { clear(); }

	/**
	 * Puts child in place of the first child of its name, or adds it. A child of this node is
	 * replaced by its own children (TelemetryReporter.flattenNodes passes an emptied one to drop it).
	 */
	final void replaceChild(XmlNode child)
	{
		int at = children.indexOf(child);
		if (at >= 0)
		{
			children.remove(at);
			for (XmlNode c : child.children) c.parent = this;
			children.addAll(at, child.children);
			return;
		}
		XmlNode old = getChild(child.getName());
		child.parent = this;
		if (old == null) children.add(child);
		else children.set(children.indexOf(old), child);
	}

	final void insertBefore(XmlNode child, XmlNode before)
	{
		int at = children.indexOf(before);
		child.parent = this;
		children.add(at < 0 ? children.size() : at, child);
	}

	final void mergeChild(XmlNode child, XmlNode before) { insertBefore(child, before); }

	/**
	 * Inserts child before the first child whose attribute key sorts after it (before, when not
	 * ascending), comparing numbers as numbers.
	 */
	final void insertSorted(XmlNode child, String key, boolean ascending)
	{
		for (XmlNode c : children)
		{
			int cmp = compare(child.getAttribute(key), c.getAttribute(key));
			if (ascending ? cmp < 0 : cmp > 0)
			{
				insertBefore(child, c);
				return;
			}
		}
		add(child);
	}

	private static int compare(String a, String b)
	{
		if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
		try
		{
			return Long.compare(Long.parseLong(a.trim()), Long.parseLong(b.trim()));
		}
		catch (NumberFormatException e)
		{
			return a.compareTo(b);
		}
	}

	/** Adds other as a child; with replace it takes the place of the child of its name. */
	final void merge(XmlNode other, boolean replace)
	{
		if (other == null) return;
		if (replace) replaceChild(other);
		else add(other);
	}

	final void mergeFrom(XmlNode other, boolean replace) { merge(other, replace); }
	final void mergeInto(XmlNode other, boolean replace) { merge(other, replace); }

	/** Puts node (or a copy of it) in place of the child of its name. */
	final void setIdentity(XmlNode node, boolean copy)
	{
		replaceChild(copy ? node.copy() : node);
	}

	final XmlNode copy()
	{
		XmlNode c = new XmlNode(getName());
		c.setText(getTextValue());
		c.markup = markup;
		c.attributes.putAll(attributes);
		for (XmlNode k : children) c.add(k.copy());
		return c;
	}

	final XmlNode getRoot()
	{
		XmlNode top = this;
		while (top.parent != null) top = top.parent;
		return top;
	}

	// ---- templates and files

	/**
	 * Renames elements of tree after template, a tree of the same shape: a template element with a
	 * rename attribute renames the elements of its name at that place, then its children apply to
	 * theirs. Returns false when the tops do not match.
	 */
	static boolean applyTemplate(XmlNode template, XmlNode tree)
	{
		if (template == null || tree == null || !template.getName().equals(tree.getName())) return false;
		applyChildren(template, tree);
		return true;
	}

	private static void applyChildren(XmlNode template, XmlNode tree)
	{
		XmlNode[] kids = tree.getChildren();
		String[] names = new String[kids.length];
		for (int i = 0; i < kids.length; i++) names[i] = kids[i].getName();
		for (XmlNode t : template.children)
		{
			String newName = t.getAttribute("rename");
			for (int i = 0; i < kids.length; i++)
			{
				if (!names[i].equals(t.getName())) continue;
				if (newName != null) kids[i].rename(newName);
				applyChildren(t, kids[i]);
			}
		}
	}

	static boolean applyTemplateFile(String templateFile, XmlNode tree)
	{
		return applyTemplate(new XmlFile(templateFile).getRoot(), tree);
	}

	/** Removes, at any depth, the elements that have no text, attributes or children. */
	static void removeEmpty(XmlNode node)
	{
		for (XmlNode c : node.getChildren())
		{
			removeEmpty(c);
			String t = c.getTextValue();
			if (c.children.isEmpty() && c.attributes.isEmpty() && c.markup == null && (t == null || t.trim().isEmpty()))
				node.children.remove(c);
		}
	}

	/** Writes the element as an XML document; false when the file cannot be written. */
	static boolean save(String fileName, XmlNode node)
	{
		try (Writer w = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"))
		{
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
			w.write(node.toXml());
			w.write("\r\n");
			return true;
		}
		catch (Exception e)
		{
			Logger.log(600, "XML save failed: " + fileName + " - " + e);
			return false;
		}
	}

	final void dump()
	{
		Logger.log(400, toXml());
	}

	final void print() { dump(); }

	// ---- writing

	static String escape(String s)
	{
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	private void write(StringBuilder sb)
	{
		String n = getName();
		sb.append('<').append(n);
		for (Map.Entry<String, String> a : attributes.entrySet())
			if (a.getValue() != null) sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
		String t = getTextValue();
		if (children.isEmpty() && markup == null && (t == null || t.isEmpty()))
		{
			sb.append("/>");
			return;
		}
		sb.append('>');
		if (t != null) sb.append(escape(t));
		if (markup != null) sb.append(markup);
		for (XmlNode c : children) c.write(sb);
		sb.append("</").append(n).append('>');
	}

	final String toXml()
	{
		StringBuilder sb = new StringBuilder(256);
		write(sb);
		return sb.toString();
	}

	@Override
	public String toString()
	{
		return toXml();
	}
}
