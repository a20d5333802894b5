/*
 * Runs one background poller that asks a configured primary server for a status document at a set
 * interval, and takes over polling locally when the primary stops answering. startThread moves the
 * shared state to BACKUP and starts run on a daemon thread. run loops while the state is not IDLE:
 * each pass re-reads configuration, sleeps, sends one HTTP GET and moves the state between BACKUP,
 * TAKENOVER, RECOVERED and IDLE according to the result. The accessors expose that state and the
 * takeover, restore and start times. setPrimaryUrl starts polling again when a new URL arrives
 * while the poller is idle.
 */
package hds.hitrack.dfmon;

import ipworks.Http;
import ipworks.IPWorksException;

import java.util.Date;

final class AppContext implements RpcTask
{
	/**
	 * Single shared instance; the constructor is private, so all callers go through this field.
	 */
	static AppContext instance = new AppContext();
	/**
	 * Written both by the poller thread and by callers of reset, claimPrimary, setPrimaryUrl and
	 * startThread; run keeps looping only while it is not IDLE.
	 */
	private AppMode state = AppMode.IDLE;
	private Thread pollerThread;
	private Http http;

	private String lastError = null;
	/**
	 * Takeover, restore and start times stay at epoch 0 until the event happens, and run resets
	 * the first two on each start; a zero value goes to the primary as 0.
	 */
	private Date takeOverTime = new Date(0);
	private Date restoreTime = new Date(0);
	private Date startTime = new Date(0);
	private Date lastRefreshTime = new Date(0);
	/**
	 * Configuration values are static and shared by every caller; loadConfiguration refreshes them
	 * and configReadTime records when it last did.
	 */
	private static Date configReadTime = new Date(0);
	/**
	 * Poll period in seconds; run multiplies it by 1000, so the default 150 gives 150000 ms
	 * between poll starts.
	 */
	private static int queryInterval = 150;
	private static String siteId = "NOT_SET";
	private static String primaryUrl = "";

	private static final int port = 57000;

	private static final int maxRetries = 3;
	/**
	 * Three hours in milliseconds (3 × 60 × 60 × 1000 = 10,800,000), the minimum gap between
	 * cleanup timestamp refreshes while in BACKUP or RECOVERED.
	 */
	private static final long backupRefreshInterval = 3 * 60 * 60 * 1000;
	private static final String threadName = "PPOL";

	private AppContext()
	{
	}

	/**
	 * Succeeds only from IDLE or ISPRIMARY, so a backup that is polling or has taken over cannot
	 * also become primary; repeated claims keep returning true.
	 */
	final boolean claimPrimary()
	{
		if(state == AppMode.IDLE || state == AppMode.ISPRIMARY)
		{
			state = AppMode.ISPRIMARY;
			return true;
		}
		else return false;
	}
	
	@Override
	public final boolean isRunning()
	{
		return false;
	}

	@Override
	public final boolean isReady()
	{
		if(state != AppMode.IDLE) return false;
		if(pollerThread == null || !pollerThread.isAlive()) return true;
		return false;
	}

	/**
	 * Returns an empty string rather than null when the child is missing, so callers can log or
	 * compare the result directly.
	 */
	private static String getElementText(XmlNode parent, String name)
	{
		XmlNode node;
		
		if((node = parent.getChild(name)) == null) return "";
		return node.text;
	}

	final String getFailureReason()
	{
		return lastError;
	}

	final Date getRecoveredDate()
	{
		return restoreTime;
	}

	final Date getBackupSince()
	{
		return startTime;
	}

	final AppMode getState()
	{
		return state;
	}

	final AppMode getBackupState() { return state; }
	final AppMode getMode() { return state; }

	final Date getTakeoverDate()
	{
		return takeOverTime;
	}

	@Override
	public final long getId()
	{
		return 2097152L;
	}

	static String getPrimaryUrl()
	{
		return primaryUrl;
	}

	final boolean isPrimary() {
		if(state == AppMode.ISPRIMARY) return true;
		return false;
	}
	
	private static void loadConfiguration()
	{
		// Re-reads settings only when ConfigManager.isBeforeLoad accepts the last read time, which
		// is then set to now, so the same configuration is not read again on every pass.
		if(ConfigManager.isBeforeLoad(configReadTime))
		{
			configReadTime = new Date();

			Logger.log(57106, "Reading Configuration");

			queryInterval = ConfigManager.getIntOrDefault(
					"QueryInterval", queryInterval);

			siteId = ConfigManager.getStringOrDefault("SiteId", siteId);

			primaryUrl = ConfigManager.getStringOrDefault("primaryUrl",
					primaryUrl).trim();
			
			// Ensures the URL ends with a slash so the request path can be appended directly, e.g.
			// "abc" becomes "abc/"; values of two characters or fewer are left unchanged.
			if(primaryUrl.length() > 2 && !primaryUrl.endsWith("/"))
				primaryUrl += "/";
		}
	}

	@Override
	public final void run()
	{
		int failureCount = 0;
		// waitTime is the gap in ms between poll starts: failures set it to 0 for fast retries,
		// and success sets it back to queryInterval * 1000. lastResponse stays 0 until the first
		// answer.
		long lastStart = 0, lastResponse = 0, waitTime = queryInterval * 1000;
		boolean firstTime = true;

		takeOverTime = new Date(0);
		restoreTime = new Date(0);

		startTime = new Date();

		lastRefreshTime = DataStore.getCleanUpTimestamp();

		// Registered before the try, so both the normal exit and the catch block remove the
		// thread.
		HitDFmon.instance.registerThread(this);

		Logger.log(57101, "PrimaryPoller Thread Starting");
		try
		{
			http = new Http();
			http.setRuntimeLicense(ConfigManager.buildKey(1));

			http.addHttpEventListener(new HttpEventHandler(port, 8192));

			// We don't want this instance of HTTP storing in a disk file, but
			// in a buffer instead.
			http.setLocalFile(null);
			http.setTimeout(20);

			// Each pass is one poll; the loop ends when the state becomes IDLE (blank URL, error
			// reply or reset) or when the application is stopping.
			while(state != AppMode.IDLE)
			{
				if(HitDFmon.stopping)
				{
					break;
				}

				loadConfiguration();

				if(!firstTime)
				{
					long now, sleepTime;

					// Sleeps for what is left of the interval, measured from the previous start,
					// and never less than 3 s. With waitTime 150000 and a start 20000 ms ago it
					// sleeps 130000 ms; after a failure waitTime is 0, so it sleeps the 3000 ms
					// floor.
					if((sleepTime = waitTime - ((now = new Date().getTime()) - lastStart)) < 3000) sleepTime = 3000;
					StringUtil.sleep((int) sleepTime);
				}

				firstTime = false;
				lastStart = new Date().getTime();
			// Runs at most once per outer pass; each break ends the current poll and returns to
			// the outer loop, so this acts as a block that can be left early.
			for(; ;) {
			    // A blank URL cannot be polled, so the poller goes idle and the outer loop exits.
			    if( (primaryUrl == null) || (primaryUrl.length() <= 0) ) {
				state = AppMode.IDLE;
				Logger.log(57109, "Primary URL blank");
				break;
				}
				
				// The query reports this server's URL, the current time, and the poller start,
				// last reply, takeover and restore times as epoch ms, plus the site ID and the
				// period.
				String request = "CGI-PRIMARY?type=BASIC&callUrl=" + StringUtil.urlEncode(HttpService.getServerUrl())
						+ "&callTime=" + new Date().getTime() + "&start="
						+ startTime.getTime() + "&lastResponse="
						+ lastResponse + "&takeOver=" + takeOverTime.getTime()
						+ "&restore=" + restoreTime.getTime() + "&siteId="
						+ siteId + "&period=" + queryInterval;

				// Config flag 8192 turns on logging of the request URL and of the parsed reply.
				if(ConfigManager.hasFlags(8192))
				{
					Logger.log(57413, "Request Data: " + primaryUrl + request);
				}

				byte[] trialResponse;
				try
				{
					http.get(primaryUrl + request);
					trialResponse = http.getTransferredData();
				}
				catch(IPWorksException e)
				{
					// The first three failures retry after the 3 s floor. The fourth (failureCount
					// == 3) switches to TAKENOVER, enables local polling and sends an alert. Later
					// failures only log and wait the normal interval, and every path breaks to the
					// next pass.
					if(failureCount < maxRetries)
					{
						failureCount++;
						waitTime = 0;
						Logger.log(57508, "(Fail=" + failureCount
						        + ") NO RESPONSE: " + e);
					}
					else if(failureCount == maxRetries)
					{
						failureCount++;
						waitTime = queryInterval * 1000;
						Logger.log(57508, "(Starting Backup) NO RESPONSE: " + e);
						state = AppMode.TAKENOVER;
						takeOverTime = new Date();

						PollControl.enableAll();

						AlertMailer mailer = new AlertMailer(4);
						mailer.send();
					}
					else
					{
						waitTime = queryInterval * 1000;
						Logger.log(57508, "(Backup Running) NO RESPONSE: " + e);
					}
					break;
				}

				// Any answer resets the failure count and the interval, even before the document
				// is checked.
				lastResponse = new Date().getTime();
				failureCount = 0;
				waitTime = queryInterval * 1000;

				XmlParser parser;
				// A reply that does not parse ends this pass without changing the state or local
				// polling.
				if(!(parser = new XmlParser(trialResponse)).isValid())
				{
					Logger.log(57500, "Primary did not return a valid document");
					break;
				}

				// A valid reply means the primary is up, so local polling is switched off, in
				// BACKUP as well as after a takeover.
				PollControl.disableAll();

				// Coming back from TAKENOVER moves the state to RECOVERED, records restoreTime and
				// sends the same alert type as the takeover.
				if(state == AppMode.TAKENOVER)
				{
					state = AppMode.RECOVERED;
					Logger.log(57110, "Primary has Recovered");
					restoreTime = new Date();

					AlertMailer mailer = new AlertMailer(4);
					mailer.send();
				}

				XmlNode root = parser.getRoot();

				if(ConfigManager.hasFlags(8192))
				{
					root.print();
				}

				// A wrong root name is only logged; processing still goes on to read the Type
				// attribute.
				if(!"Primary".equals(root.name))
				{
					Logger.log(57500, "Primary did not return correct document");
				}

				root.getAttribute("SiteID ");

				// The type is compared in lower case, so "Basic" and "BASIC" both match.
				String responseType = root.getAttribute("Type").toLowerCase();
				if("basic".equals(responseType))
				{
					getElementText(root, "StartedAt");
					getElementText(root, "CurrentTime");

				}
				else if("error".equals(responseType))
				{
					// An error reply stores its text for getFailureReason and sets IDLE, which
					// ends the outer loop once this pass finishes.
					lastError = getElementText(root, "ErrorText");
					Logger.log(57512, "Primary Rejects This Backup: " + lastError);
					state = AppMode.IDLE;
				}
				else
				{
					Logger.log(57607, "Primary Response'" + responseType
					        + "' not recognised");
				}

				// While in BACKUP or RECOVERED, the cleanup timestamp is pushed to DataStore at
				// most once per backupRefreshInterval.
				if(state == AppMode.BACKUP || state == AppMode.RECOVERED)
				{
					Date newTime;

					if((newTime = new Date()).getTime()
					        - lastRefreshTime.getTime() > backupRefreshInterval)
					{
						lastRefreshTime = newTime;
						DataStore.setCleanUpTimestamp(newTime);
					}
				}

				break;
			}
			}

			HitDFmon.instance.removeThread();

		}
		catch(Exception e)
		{
			Logger.log(57602, e, "PrimaryPoller THREAD FAILED: " + e);
			HitDFmon.instance.removeThread();
			state = AppMode.IDLE;
		}

		// Runs after both the normal exit and the exception path, so local polling is turned back
		// on whenever the poller stops.
		PollControl.enableAll();

		Logger.log(57103, "PrimaryPoller Thread Ending");
		http = null;
	}

	final void reset()
	{
		// Setting IDLE makes the running poller leave its loop at its next state check; it does
		// not interrupt a sleep or a request in progress.
		state = AppMode.IDLE;
	}

	/**
	 * An unchanged URL is ignored. A new one clears the last error and starts the poller only when
	 * idle; a running poller picks the new value up on its next pass.
	 */
	void setPrimaryUrl(String newUrl)
	{
		if(primaryUrl.equals(newUrl)) return;
		
		primaryUrl = newUrl;
		lastError = null;
		
		if(state == AppMode.IDLE)
		{
			startThread();
		}
	}

	/**
	 * Sets the URL without clearing lastError or starting the poller.
	 */
	static void forcePrimaryUrl(String newUrl) {
		primaryUrl = newUrl;
	}
	
	@Override
	public final boolean startThread()
	{
		// State is set to BACKUP before the thread starts so that run's loop condition holds on
		// its first check; as a daemon, the thread does not keep the JVM alive.
		state = AppMode.BACKUP;

		try
		{
			pollerThread = new Thread(this, threadName);
			pollerThread.setDaemon(true);
			pollerThread.start();
			Logger.log(57104, "Created PrimaryPoller Thread [" + threadName + "]");
			return true;
		}
		catch(IllegalThreadStateException e)
		{
			// If the thread cannot start, the state goes back to IDLE so isReady and setPrimaryUrl
			// can try again.
			Logger.log(57605, "FAILED TO START PrimaryPoller SERVICE THREAD " + e);
			state = AppMode.IDLE;
			return false;
		}
	}

}
