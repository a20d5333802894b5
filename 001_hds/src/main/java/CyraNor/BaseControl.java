package CyraNor;

/**
 * Base of the socket controls: the lock their state changes hold, configuration settings through
 * config, and the count of bytes sent and received. Settings it answers itself: UseDaemonThreads
 * (whether receive threads are daemons) and BytesTransferred (query only).
 */
public abstract class BaseControl {
	protected final Object lock = new Object();
	protected final byte[] emptyBuffer = new byte[0];
	protected boolean useDaemonThreads = true;
	private long bytesTransferred = 0;

	/** trace is the owner that created the control; the control does not call it. */
	protected BaseControl(Object trace) {
	}

	/** Sets ("Name=Value") or queries ("Name") a setting; a set returns "". */
	public String config(String setting) throws ConfigException {
		return getOption(new SnmpParams(setting));
	}

	protected String getOption(SnmpParams params) throws ConfigException {
		if (params.isName("UseDaemonThreads")) {
			if (params.isGet()) {
				return "" + useDaemonThreads;
			}
			useDaemonThreads = params.getBoolean();
		} else if (params.isName("BytesTransferred") && params.isGet()) {
			synchronized (lock) {
				return "" + bytesTransferred;
			}
		} else {
			throw new ConfigException(202, "Unknown configuration setting: " + params.getName());
		}
		return "";
	}

	protected void onBytesTransferred(int count) {
		synchronized (lock) {
			bytesTransferred += count;
		}
	}

	/** Reports an error to the control's listener. */
	public abstract void notifyError(int errorCode, String message);

	/** Releases the control: subclasses close what they hold. */
	public void dispose() {
		shutdown();
	}

	/** Wakes every thread that waits on the control's lock. */
	void shutdown() {
		Monitors.wakeAll(lock);
	}
}
