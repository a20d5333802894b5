package hds.hitrack.dfmon;

/**
 * /CGI-TCPIP of the new console: applies the posted cfg_ values of the TCP/IP settings, saves
 * the configuration when one changed, and answers with the settings as JSON.
 */
final class ConfigSavePage extends CgiPage {
	private static final String[] ITEMS = {"HTMLservicePort", "SNMPpollPort", "DFsslPort", "ActivePortStart",
			"ActivePortEnd", "SftpdInterface", "DefaultIFace"};

	ConfigSavePage(CgiRequest request) {
		super(request);
	}

	@Override
	void render() {
		if (!isAllowed(256))
			return;
		if (!ConfigManager.checkId(getParam("cfg_CheckValue"))) {
			session.serveForm("configCheck");
			return;
		}
		boolean changed = false;
		for (String name : ITEMS) {
			String value = getParam("cfg_" + name);
			if (value == null)
				continue;
			try {
				ConfigValue item = ConfigManager.getItem(name);
				if (!value.trim().equals(item.getValue())) {
					item.setValue(value);
					changed = true;
				}
			} catch (ConfigException e) {
				Logger.log(4403, "No Configuration Item: " + name);
			}
		}
		if (changed)
			ConfigManager.saveConfig();
		else
			ConfigManager.restoreCheckId();
		session.sendStatus(200);
		session.writeHeader("Content-Type", "application/json");
		write("\r\n");
		write(StatusReport.buildConfigTcpIp());
	}
}
