/*
 * Subclass of XmlElement whose setter-style methods all route through setLevel and return this
 * object typed as HtmlBlock, keeping chained calls on this class.
 */
package hds.hitrack.dfmon;

/** A console JSON block (see XmlElement) under the name the report pages use. */
class HtmlBlock extends XmlElement
{
	HtmlBlock()
	{
	}

	HtmlBlock(String name)
	{
		super(name);
	}

	@Override
	HtmlBlock setLevel(int bits)
	{
		super.setLevel(bits);
		return this;
	}

	/**
	 * Each alias passes its bits unchanged to setLevel, so they all behave identically.
	 */
	@Override HtmlBlock setMode(int bits) { return setLevel(bits); }
	@Override HtmlBlock setIndent(int bits) { return setLevel(bits); }
	@Override HtmlBlock setDepth(int bits) { return setLevel(bits); }
	@Override HtmlBlock withLevel(int bits) { return setLevel(bits); }
	HtmlBlock setColumns(int bits) { return setLevel(bits); }
	HtmlBlock setFlags(int bits) { return setLevel(bits); }
	HtmlBlock indent(int bits) { return setLevel(bits); }
}
