package hds.hitrack.dfmon;

/**
 * The web console as the page filters see it: where filtered page text goes. init() starts the
 * console: the framed one (HttpService), or the new one (NewUiHttpService) when FeatureSet holds "newui";
 * both take HTMLservicePort.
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
		if (ConfigManager.getStringOrDefault("FeatureSet", "").toLowerCase().indexOf("newui") >= 0)
			NewUiHttpService.loadConfig();
		else
			HttpService.initConfig();
	}
}
