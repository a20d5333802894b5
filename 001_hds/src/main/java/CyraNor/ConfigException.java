package CyraNor;

import java.io.IOException;

/**
 * Error of a control: a numeric code and a message. A wrapped I/O error becomes code 700,
 * "System error: " and its message; a wrapped ConfigException keeps its code and message.
 */
public class ConfigException extends IOException {
	private final int code;

	public ConfigException(int code, String message) {
		super(message);
		this.code = code;
	}

	public ConfigException(Throwable cause) {
		super(cause instanceof ConfigException ? cause.getMessage() : "System error: " + cause.getMessage(), cause);
		this.code = cause instanceof ConfigException ? ((ConfigException) cause).code : 700;
	}

	public int getCode() {
		return code;
	}
}
