package hds.hitrack.dfmon;

/**
 * One command of a DF array session: the request packet, its command code for the trace, and the
 * parse of its reply. The commands name the first two either way, so each pair falls back on the
 * other name.
 */
interface DeviceCommand {
	default byte[] getRequestBytes() {
		return buildRequest();
	}

	default byte[] buildRequest() {
		return getRequestBytes();
	}

	default int getCommandCode() {
		return getCommandId();
	}

	default int getCommandId() {
		return getCommandCode();
	}

	boolean parseResponse(byte[] response, byte flags);
}
