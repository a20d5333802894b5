package hds.hitrack.dfmon;

/** A console table (see HtmlTable) under the name the device pages use. */
final class TableBuilder extends HtmlTable
{
	TableBuilder(String title)
	{
		super(title);
	}

	@Override
	TableBuilder setHeaders(String[] names)
	{
		super.setHeaders(names);
		return this;
	}

	@Override
	TableBuilder setStyle(String cssClass)
	{
		super.setStyle(cssClass);
		return this;
	}
}
