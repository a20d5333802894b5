package hds.hitrack.dfmon;

/**
 * The web console as the page filters see it: where filtered page text goes. init() starts the
 * console (HttpService).
 */
interface HtmlEscaper
{
	void write(String text);

	default void append(String text)
	{
		write(text);
	}

	static void init()
	{
		HttpService.initConfig();
	}
}
