package hds.hitrack.dfmon;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document into XmlNode elements with the JDK's parser: from a file name, from XML
 * text (a string that starts with '<') or from bytes. Element names lose their namespace prefix;
 * the text of an element is its trimmed character data. A document that cannot be read leaves
 * getRoot() null and is logged unless quiet is set.
 */
class XmlFile
{
	private final String source;
	private final boolean quiet;
	private XmlNode root;

	XmlFile(String fileOrXml)
	{
		this(fileOrXml, false);
	}

	XmlFile(String fileOrXml, boolean quiet)
	{
		this.source = fileOrXml;
		this.quiet = quiet;
		if (fileOrXml == null) return;
		if (fileOrXml.trim().startsWith("<")) read(new InputSource(new StringReader(fileOrXml)));
		else if (new File(fileOrXml).isFile()) read(new InputSource(new File(fileOrXml).toURI().toString()));
		else if (!quiet) Logger.log(601, "XML file not found: " + fileOrXml);
	}

	XmlFile(byte[] xml)
	{
		this.source = "(data)";
		this.quiet = false;
		read(new InputSource(new ByteArrayInputStream(xml)));
	}

	private void read(InputSource in)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			root = convert(builder.parse(in).getDocumentElement());
		}
		catch (Exception e)
		{
			if (!quiet) Logger.log(602, "XML parse failed: " + source + " - " + e);
		}
	}

	private static XmlNode convert(Element e)
	{
		String n = e.getTagName();
		XmlNode node = new XmlNode(n.substring(n.indexOf(':') + 1));
		for (int i = 0; i < e.getAttributes().getLength(); i++)
		{
			Node a = e.getAttributes().item(i);
			node.setAttribute(a.getNodeName(), a.getNodeValue());
		}
		StringBuilder text = new StringBuilder();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
		{
			if (c instanceof Element) node.add(convert((Element) c));
			else if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) text.append(c.getNodeValue());
		}
		node.setText(text.toString().trim());
		return node;
	}

	final XmlNode getRoot()
	{
		return root;
	}

	final XmlNode root() { return root; }
	final XmlNode parse() { return root; }

	/** True when the document was read. */
	final boolean isValid()
	{
		return root != null;
	}

	final boolean exists() { return isValid(); }
	final boolean hasRoot() { return isValid(); }
	final boolean isLoaded() { return isValid(); }
	final boolean isParsed() { return isValid(); }
	final boolean parsedOk() { return isValid(); }
	final boolean succeeded() { return isValid(); }
	final boolean load() { return isValid(); }
}
