/*
 * Logs events from the Json parser that HttpRequest registers it on. Logging of parse events
 * depends on Settings.hasFlags, while parse errors are always logged with their code and
 * description.
 */
package hds.hitrack.dfmon;

import ipworks.JsonCharactersEvent;
import ipworks.JsonEndElementEvent;
import ipworks.JsonErrorEvent;
import ipworks.JsonEventListener;
import ipworks.JsonIgnorableWhitespaceEvent;
import ipworks.JsonJSONEvent;
import ipworks.JsonStartElementEvent;

final class JsonLogListener implements JsonEventListener
{
	private int port = 68_000;
	private int logFlags = 4096;

	// the arguments are not used; the fields keep their defaults
	JsonLogListener(int port, int logFlags)
	{
	}

	//////////////////////////////////////
	//	Jsons Event Handlers
	//////////////////////////////////////
	@Override
	public final void characters(JsonCharactersEvent ex)
	{
		// Character, start and end events check logFlags combined with 0x400. The JSON event
		// checks logFlags alone.
		if (Settings.hasFlags(logFlags|0x400))
			Logger.log(401, "Jsons.characters: " + new String(ex.text));
	}

	@Override
	public final void endElement(JsonEndElementEvent json)
	{
		if (Settings.hasFlags(logFlags|0x400))
			Logger.log(401, "Jsons.endElement: " + json.element);
	}

	@Override
	public final void error(JsonErrorEvent ex)
	{
		Logger.log(501, "Jsons.error: [" + ex.errorCode + "] " + ex.description);
	}

	@Override
	public final void JSON(JsonJSONEvent ex)
	{
		if (Settings.hasFlags(logFlags))
			Logger.log(401, "JSON: " + ex.text);
	}

	@Override
	public final void ignorableWhitespace(JsonIgnorableWhitespaceEvent ex)
	{
	}

	@Override
	public final void startElement(JsonStartElementEvent json)
	{
		if (Settings.hasFlags(logFlags|0x400))
			Logger.log(401, "Jsons.startElement: " + json.element);
	}
}
