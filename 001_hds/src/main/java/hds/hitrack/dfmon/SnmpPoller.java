/*
 * Polls SNMP devices one at a time, each instance running as its own polling thread with its own
 * SNMP manager bound to a local UDP port. onDevice drives each device through a fixed sequence:
 * resetPollState, validateDevice and probeAddresses, then a loop gated by checkPollLimits, then a
 * final step that turns the collected values into alarms and a status line. While the device type
 * is unknown, the loop walks the MIB with GET-NEXT in fetchNextOid; once a type is known,
 * processGetResponse lets the type issue requests and parse the replies. The library's event
 * callbacks (response, badPacket) write fields such as lastRequestId, engineTimeUnknown and
 * pollActive, which the loop then reads. Static settings are shared by every poller and are
 * refreshed through loadConfig.
 */
package hds.hitrack.dfmon;

import telbeno.TelbeNoException;
import telbeno.SNMPObject;
import telbeno.SNMPObjectList;
import telbeno.Snmpmgr;
import telbeno.SnmpmgrBadPacketEvent;
import telbeno.SnmpmgrDiscoveryRequestEvent;
import telbeno.SnmpmgrDiscoveryResponseEvent;
import telbeno.SnmpmgrErrorEvent;
import telbeno.SnmpmgrEventListener;
import telbeno.SnmpmgrHashPasswordEvent;
import telbeno.SnmpmgrInformRequestEvent;
import telbeno.SnmpmgrPacketTraceEvent;
import telbeno.SnmpmgrReadyToSendEvent;
import telbeno.SnmpmgrReportEvent;
import telbeno.SnmpmgrResponseEvent;
import telbeno.SnmpmgrTrapEvent;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.TooManyListenersException;

//
//  SnmpPoller - SNMP polling thread.
//
//  Polls one device at a time using the SNMP manager
//  from the IPWorks library.
//
final class SnmpPoller extends DevicePoller
	implements	SnmpmgrEventListener
	{

	//	Static resources referenced from the various classes:
	
	private static final int POLL_TIMEOUT_MS = 30 * 1000;

	//  Map the SNMP errors to printable text

	private static String snmpErrorNames[] = {
		"Okay",					//  0
		"Too Big",				//  1
		"No Such Name",			//  2
		"Bad Value",			//  3
		"Read Only",			//  4
		"General Error",		//  5
		"No Access",			//  6
		"Wrong Object Type",	//  7
		"Wrong Length",			//  8
		"Wrong Encoding",		//  9
		"Wrong Value",			// 10
		"No Creation",			// 11
		"Inconsistent Value",	// 12
		"Resource Unavailable",	// 13
		"Commit Failed",		// 14
		"Undo Failed",			// 15
		"Authorization Error",	// 16
		"Not Writable",			// 17
		"Inconsistent Name"		// 18
		};

	
	
	//  Default configuration
	
	private static final DecimalFormat pollIdFormat = new DecimalFormat( "SP00" );
	/**
	 * Session timeout in seconds; processGetResponse also uses it as its wait bound, so 3 gives a
	 * 3000 ms wait.
	 */
	private static int snmpTimeout      = 3;	//  default timeout
	/**
	 * Consecutive-failure budget: checkPollLimits ends the poll once timeoutCount exceeds it, so
	 * with 5 the poll stops when the count reaches 6.
	 */
	private static int snmpIterations   = 5;	//  default limit
	/**
	 * Seconds allowed for one device poll; 600 sets pollDeadline ten minutes after resetPollState,
	 * and zero or less turns the check off.
	 */
	private static int snmpMaxPeriod    = 600;	//  default MAX poll time
	private static int snmpRetryLimit   = 0;
	/**
	 * Port base: each thread binds this plus its thread id, so thread 3 uses 6164.
	 */
	private static int snmpPollPort     = 6161;	//  default port-base
	/**
	 * Operations allowed per poll; zero or less turns the limit off, and checkPollLimits
	 * multiplies it by ten for certain device types.
	 */
	private static int snmpOpLimit		= 999;
	/**
	 * Timeouts are logged only from this count on; with 3, timeouts #1 and #2 update the status
	 * field but are not logged.
	 */
	private static int snmpToReport		= 3;
	/**
	 * SNMP version used with community security while no device type is known; loadConfig can only
	 * change it to 1.
	 */
	private static int defaultSnmpVersion = 2;
	/**
	 * When false, configureSnmpSession tells the manager to skip its message-origin check.
	 */
	private static boolean checkMessageOrigin = true;
	/**
	 * Copied into each bad-packet event's report flag.
	 */
	private static boolean reportEnabled      = false;
	/**
	 * When set, badPacket lets the poll continue on error code 318.
	 */
	private static boolean ignore318          = false;
	/**
	 * Starts at the epoch and is replaced with the load time on each reload; loadConfig hands it
	 * to ConfigManager.isBeforeLoad to decide whether to read again.
	 */
	private static Date configLoadedAt = new Date(0);
	/**
	 * Placeholder for lastStatus; checkPollLimits compares lastStatus with the same text so it
	 * does not write this placeholder into the status field.
	 */
	private static String unknownName = "*unknown";


	/**
	 * Refreshes the shared static settings; each key keeps its current value when the
	 * configuration omits it.
	 */
	private static void loadConfig()
		{
		// Skips the reload whenever ConfigManager.isBeforeLoad reports false for the stored stamp.
		if (!ConfigManager.isBeforeLoad(configLoadedAt)) {
			return;
		}
		synchronized (configLoadedAt) {
			Logger.log ( 30145, "Reading Configuration" );
			// The stamp is set before the values are read, so later calls compare against this
			// load.
			configLoadedAt = new Date();
			snmpTimeout      = ConfigManager.getIntOrDefault ( "SnmpTimeout", snmpTimeout );
			snmpIterations   = ConfigManager.getIntOrDefault ( "Snmpiterations", snmpIterations );
			snmpMaxPeriod    = ConfigManager.getIntOrDefault ( "SnmpMaxPeriod", snmpMaxPeriod );
			snmpPollPort     = ConfigManager.getIntOrDefault ( "SnmpPollPort", snmpPollPort );
			snmpOpLimit      = ConfigManager.getIntOrDefault ( "SnmpOpLimit", snmpOpLimit );
			snmpToReport     = ConfigManager.getIntOrDefault ( "SNMPtoReport", snmpToReport );
			// Matched by lower-cased substring, so "SNMPv1,Report" turns on both version 1 and
			// reportEnabled; a value that lacks "report" or "ignore318" clears that flag.
			final String tune = ConfigManager.getStringOrDefault("TuneSNMPcontrol", "").toLowerCase();
			if( tune.indexOf("snmpv1") >= 0 ) {
				defaultSnmpVersion = 1;
			}
			reportEnabled = (tune.indexOf("report") >= 0);
			ignore318 = (tune.indexOf("ignore318") >= 0);
			checkMessageOrigin = ConfigManager.getStringOrDefault("SnmpCheckMessageOrigin", "yes").equalsIgnoreCase("yes");
		}    // end synchronized
	}	// loadConfig


	/**
	 * Send a report; when it was sent, the device type is notified as well.
	 */
	@Override
	protected final boolean sendReport ( final int severity, final String oneLiner, final String longMsg ) {
		// The device type's onReset runs only when the parent reports that the report was sent and
		// a type is known.
		boolean ok = super.sendReport ( severity, oneLiner, longMsg );
		if ( ok && deviceType!=null ) {
			deviceType.onReset(fibreDevice);
		}
		return ok;
	}

	//  State information:

	private FibreDevice	 fibreDevice;

	/**
	 * Per-thread SNMP session, created once in the constructor and reconfigured for each device.
	 */
	private Snmpmgr			snmpManager;
	/**
	 * Null while the device type is unknown; onDevice uses it to choose between the GET-NEXT walk
	 * and type-driven fetching.
	 */
	private PollingDevice	  deviceType;
	/**
	 * Security entry found by validateDevice; its type (1 community, 4 v3) selects how the session
	 * is configured and probed.
	 */
	private Credentials		securityEntry;
	/**
	 * Interface 1 of the current device; probeAddresses resolves it and its flags record the poll
	 * outcome.
	 */
	private NetworkAddress		address;	//  Fibre-Channel device network address

	private byte	[]	lastRawValue;

	/**
	 * OID of the latest object; in walk mode it is also the next GET-NEXT start point.
	 */
	private String	  currentOid;
	private String	  lastValue;
	/**
	 * Copy of status field 5 taken when a failure streak begins, written back when the device
	 * answers again.
	 */
	private String	  lastStatus;

	private String	  deviceTypeName;

	//	 Polling metrics and status:
	private boolean		 pollSucceeded;
	private boolean		 pollActive;
	/**
	 * Set when field 0 of the device is "mibwalk"; fetchNextOid then logs each object and never
	 * tries to identify the type.
	 */
	private boolean		 mibWalk;
	/**
	 * Set on any answer; onDevice skips alarm evaluation when nothing ever responded.
	 */
	private boolean  	  responded;
	/**
	 * Set by badPacket on error code 327 in direct-fetch mode, so that iteration does not count as
	 * a timeout.
	 */
	private boolean 	  engineTimeUnknown;

	/**
	 * Failures in the current streak; resetStatus sets it to 1 and the main loop adds one each
	 * pass.
	 */
	private int		 timeoutCount;
	private int		 maxTimeoutSeen;
	private int		 timeoutTotal;
	private int localPort;
	private long   operationCount;
	/**
	 * Written by the response callback; processGetResponse waits until it reaches the id it sent.
	 */
	private int lastRequestId;		//	set by the response handler

	private Date   pollDeadline;

	private long   totalFetchTime;
	private long   shortestFetch;
	private long   longestFetch;

	private String snmpVersionLabel;		//  --- used in tracing
	private String securityLabel;

	//------------------------------------------------------------
	//	SnmpPoller - constructor.
	//------------------------------------------------------------

	SnmpPoller (int   threadId	 ) // Construct a new SNMP-polling thread.
		{
		// Static settings are refreshed before the port and thread name are derived from them.
		super ( threadId );
		loadConfig();				//  updates static settings from the configuration

		// "SP00" pads the thread id to two digits, so thread 7 is named SP07.
		threadName = pollIdFormat.format ( threadId );	//  activate name in parent class
		sink = PollControl.sctlInstance;

		//------------------------------------------
		//  construct a SnmpMgr instance & set listener to this class
		//------------------------------------------

		try {
			snmpManager = new Snmpmgr ( );
			// The listener must be registered before any request is sent, or the callbacks that
			// release processGetResponse's wait never arrive.
			snmpManager.addSnmpmgrEventListener ( this );	//	throws TooManyListenersException
			snmpManager.setRuntimeLicense ( ConfigManager.buildKey(2) );
			//	throws TelbeNoException
			localPort = snmpPollPort + threadId;
			snmpManager.setLocalPort ( localPort );
				//  throws TelbeNoException
			snmpManager.config ( "ShareLocalPort=true" );
			snmpManager.config ( "GuiAvailable=false" );

			lastActivity = threadId + 327680;  // unique identifier for each thread

			// Runs only after the manager is fully configured; on either exception the constructor
			// returns without starting the thread.
			startThread();	//  create object resource
		}
		catch ( TelbeNoException e ) {
			Logger.log ( 30601, "UNABLE TO START SNMP SERVICE: " + e );
			return;
		}
		catch ( TooManyListenersException e ) {
			Logger.log ( 30602, "TOO MANY LISTENERS !" );
			return;
		}

	}	// Construct New SnmpPoller Thread


	/**
	 * Counts one more failure and reports whether the budget is used up: with snmpIterations 5 and
	 * a count of 5, the count becomes 6 and the result is true.
	 */
	boolean timeoutsExceeded() {
		timeoutCount++;
		if( timeoutCount > snmpIterations ) {
			return true;
		}
		return false;
	}

	/**
	 * Gate for the main polling loop: it returns true only while the poll is active, inside the
	 * deadline, under the timeout budget and under the operation limit; each failing check also
	 * ends the poll.
	 */
	private boolean checkPollLimits() {
		if( ! pollActive ) {
			return false;
		}
		// Deadline check comes first, so a poll past its time reports "Poll Time Exceeded" even if
		// timeouts are also exhausted.
		if( snmpMaxPeriod > 0 && new Date().after(pollDeadline) ) {
			pollActive = false;
			pollSucceeded = false;
			sendReport(
				2,
				"Poll Time Exceeded",
				"Poll Time Exceeded" );
			Logger.log(30640, "Device: "+fibreDevice.toString()+" - max Poll Time Exceeded");
			return false;
		}
		// Restores the pre-failure status text unless no status was ever saved, and the report
		// text depends on whether the device answered at least once.
		if( timeoutCount > snmpIterations ) {
			pollActive = false;
			pollSucceeded = false;
			Logger.log( 30508, "Poll "+snmpManager.getRemoteHost()+" ended after excessive timeouts" );
			if( ! lastStatus.equals("*unknown") ) {
				fibreDevice.setFieldValue( 5, lastStatus );
			}
			if( responded ) {
				sendReport(
					2,
					"Timed Out",
					"Timeout Count Exhausted" );
			} else {  //  no response received, ever
				sendReport(
					2,
					"No Response",
					"Timed Out With No Response" );
			}
			return false;
		}

		// For a "cisco" type whose model property contains 9513, 9710 or 9718, or is empty, the
		// limit grows tenfold: 999 becomes 9990.
		long maxOpls = snmpOpLimit;
		if( deviceType!=null && deviceType.getProperty(-1).equalsIgnoreCase("cisco")
			&& (deviceType.getProperty(-2).indexOf("9513") >= 0
			 	|| deviceType.getProperty(-2).indexOf("9710") >= 0
			 	|| deviceType.getProperty(-2).indexOf("9718") >= 0
				|| deviceType.getProperty(-2).length() <= 0
				)
			) {
			maxOpls *= 10;
		}
		if( snmpOpLimit > 0 && operationCount > maxOpls ) {
			final StringBuilder b = new StringBuilder();
			b.append("<p>Too many SNMP operations have been performed in the current poll.");
			b.append("<br>The poll has been terminated after "+operationCount+" operations.");
			b.append("<br>This limit is defined by 'SNMPopLimit' in the configuration file.</p>");
			failPoll( "Max Poll Count Exceeded", b.toString() );
			return false;
		}
		return true;
	}

	final boolean isPollActive() {
		return pollActive;
	}

	final int getTimeoutTotal() {
		return timeoutTotal;
	}

	/**
	 * @param msg Name of the error message, one of "Timeout.", "Bad packet" or "RemoteEngineTime must be known".
	 * @param count Number of the error so far.
	 * @return <code>false</code> for unknown errors; otherwise, interpret and act on them, return true, i.e. the error is well-known.
	 */
	private boolean handleSnmpError ( String msg, final int count ) {
		// Only timeouts, bad packets and unknown engine time count as known errors; any other
		// message returns false so the caller can fail the poll.
		if ( msg.equals("Timeout.") || msg.indexOf("Bad packet")>=0 || msg.indexOf("RemoteEngineTime must be known")>=0 ) {
		}
		else {
			return false;
		}
		
		// While badPacket has flagged unknown engine time, the error is accepted without logging
		// or status changes.
		if( engineTimeUnknown ) {
			return true;
		}

		String objId = "*unknown*";
		// Names the first request object in the log, or "*unknown*" when the list is empty.
		if( snmpManager.getObjects().size() > 0 )
			objId = snmpManager.getObjects().item(0).getOid();

		boolean reportIt = true;
		if( msg.equals("Timeout.") ) {
			timeoutTotal++;
			if( count > maxTimeoutSeen ) {
				maxTimeoutSeen = count;
			}
			// Timeouts update the totals and the per-streak maximum, but are logged only from
			// snmpToReport on; other known errors are always logged.
			reportIt = (count >= snmpToReport);
		}
		if( reportIt ) {
			Logger.log ( 30113, msg+" #"+count+", "+fibreDevice.toString()+" ObjId: "+objId );
		}
		// On the first failure of a streak, the current status text is kept so flushStatus or
		// resetTimeouts can restore it after "Timeout. #n" overwrites it.
		if( count==1 ) {
			lastStatus = fibreDevice.getFieldString(5);
		}
		fibreDevice.setFieldValue ( 5, msg+" #"+count );
		return true;		//  Well known ....
	}	// handleSnmpError


	//-------------------------------------------------------------
	//	fetchNextOid - load and process the next (MIB) object.
	//-------------------------------------------------------------

	private void fetchNextOid()
		{
		// Performs one GET-NEXT step from currentOid, used while the device type is unknown; each
		// step either advances the walk, identifies the type, or ends the poll.
		boolean newObject = false;	//  set when a new OID was found
		String prevOid;					//  used to detect loops

		if( ConfigManager.hasFlags( 1088 ) ) {
			Logger.log ( 30409, "Fetching OID: " +currentOid );
		}
		prevOid = currentOid;						//  reference value

		try {
			// The request id follows operationCount, and the request list is rebuilt to hold the
			// single start OID.
			snmpManager.setRequestId( (int) operationCount );
			snmpManager.getObjects().clear();
			snmpManager.getObjects().add(new SNMPObject(currentOid));
			snmpManager.sendGetNextRequest();

			// With an empty reply, the method returns without counting an operation, and the main
			// loop retries from the same OID.
			if( snmpManager.getObjects().isEmpty() ) {
				Logger.log ( 30210, "Received No Objects" );
				return;		//  will retry
			}

			// GET-NEXT replaces the request object with the next one, so this OID becomes the
			// start of the following step.
			currentOid = snmpManager.getObjects().item(0).getOid();
			lastRawValue = snmpManager.getObjects().item(0).getValue();
			newObject = true;
		}
		catch ( TelbeNoException e ) {
			// Known errors leave the poll active for another pass; any other failure disables
			// monitoring of the device.
			if( handleSnmpError(e.getMessage(),timeoutCount) )
				return;	//  okay - it's known, and polling will be retried
			else
			{
				//  not a recognized error !
				Logger.log ( 30614, "IP WORKS FAILURE: " + e );
				sendReport (
					2,
					"SNMP Command Failed",
					"SNMP Command Failed"
					);

				//  Fatal error: can't continue this poll. 
				final StringBuilder b = new StringBuilder();
				b.append("<p>An SNMP operation has failed during the poll.");
				b.append("<br>Polling has has been disabled on this device. ");
				b.append("<br>Investigate the cause of the failure (see today's logfile)");
				b.append(" before re-enabling this device.</p>");
				failPoll( "SNMP Command Failed", b.toString() );
				return;
			}
		}	// end exception handler
			
		// A successful reply ends a failure streak and restores the saved status text.
		flushStatus();
	
		//  --- set value and maybe exit if it's repeating itself !
		if (lastRawValue == null || !newObject)
			lastRawValue = new byte[1];		// for text conversion, avoid null!

		// Without a new object the value is a single zero byte, so this conversion always has
		// input.
		lastValue = new String ( lastRawValue );
		// GET-NEXT returning the OID it was given means the walk cannot advance.
		if ( (newObject || mibWalk) && currentOid.equals(prevOid) ) {
			pollActive = false;
			final StringBuilder b = new StringBuilder();
			b.append("<p>The data sequence requested is repeating.");
			b.append("<br>Investigate the cause of the failure (see today's logfile)");
			b.append(" before re-enabling this device.</p>");
			failPoll( "SNMP Loop Detected", b.toString() );
		}

		//  --- bump count and mark as polled

		operationCount++;
		// The count rises even after loop detection; the loop still ends, because pollActive is
		// now false.
		responded = true;

		//  --- check for MIB-walk !!

		if ( mibWalk ) {
			// Walk mode stores each OID in field 1 and logs octet strings (object type 4) as
			// printable text of at most 128 bytes, then returns before type detection.
			fibreDevice.setFieldValue(1, currentOid);
			SNMPObject singleton = snmpManager.getObjects().item(0);
			if(singleton.getObjectType() == 4)		//  octet string
				lastValue = StringUtil.toPrintable(singleton.getValue(), 0, 128, false);
			Logger.log ( 30111, "MW: "+currentOid+" = "+lastValue );
			return;
		}

		//  check if device type has been recognized or guessed

		if ( ! fibreDevice.detectDeviceType(lastValue) ) {
			pollActive = false;	//  -- device finished with ! --
			pollSucceeded = false;
		}

		//  check if correct SNMP version is being used if it's been deduced

		deviceType = fibreDevice.getSystemData();

		// With no type known, monitoring is disabled unless the low four status bits equal 3;
		// either way the method returns before the version check.
		if ( deviceType == null ) {

			int deviceStatus = fibreDevice.getStatusBits () & 0xf;

			if ( deviceStatus != 3 ) {
				final StringBuilder b = new StringBuilder();
				b.append("<p>Remote Ops Monitor Agent has not been able poll this device because");
				b.append(" the device type cannot be identified.</p>");
				failPoll( "Failed to Determine Type", b.toString() );
			}

			return;
		}

		// Only v1/v2c sessions are switched to the type's version; a v3 session is left as it is.
		if ( snmpManager.getSNMPVersion() < 3
		&&   snmpManager.getSNMPVersion() != deviceType.getSnmpVersion() ) {
			Logger.log ( 30142,
				"SNMP Version was: " + snmpManager.getSNMPVersion()
				+ ",  will be: " + deviceType.getSnmpVersion()
				);
			try {
				snmpManager.setSNMPVersion ( deviceType.getSnmpVersion() );
				}
			catch ( TelbeNoException e ) {
				// error setting SNMP version.
				Logger.log ( 30643, "Failed to set SNMP " + deviceType.getSnmpVersion() + " - " + e );
			}
		}

		// Once the type is configured, the next pass of onDevice uses processGetResponse.
		deviceType.configure(this);

	}	// fetchNextOid



	/**
	 * Let the device type issue its next request, wait for the
	 * response and hand every returned object to the device type.
	 */
	private void processGetResponse() {
		// byteCount starts at 128 and grows per object by OID length, value length and 3; for
		// example, a 17-character OID with a 10-byte value gives 158 for adjustFetchLimit.
		int byteCount = 128;
		long startTime = (new Date()).getTime();
		SNMPObjectList objects;
		try {
			// The id of this request, compared with lastRequestId from the response callback to
			// detect the reply.
			int reqId = (int) operationCount;
			snmpManager.setRequestId( reqId );
			// When fetch issues nothing, the mapped code decides the outcome: 1 and 2 keep
			// polling, 3 completes successfully, 4 reports failure, and 3 and 4 mark the address
			// flags.
			if ( ! deviceType.fetch(snmpManager) ) {
				// The type's result is 1-based; a value outside PollStateMap.codes raises
				// ArrayIndexOutOfBoundsException, which onDevice handles.
				switch ( PollStateMap.codes[ deviceType.getDeviceType() - 1 ] ) {
					case 1:
						return;				//  next time, it'll be processed
					case 2:
						return;
					case 3:
						pollSucceeded = true;
						pollActive = false;
						fibreDevice.setDate2( 9 );
						if( address != null ) {
							address.updateFlags( 16, 0 );
						}
						return;
					case 4:
						sendReport(
							2,
							"Poll Failed",
							"SNMP Poll Failure"
							);
						pollSucceeded = false;
						if( address != null )
							address.updateFlags( 240, 16 );
						break;
					default:
						break;
				}
				pollActive = false;
				return;
			}
			// A successful fetch must leave request objects behind; an empty list ends the poll as
			// unsuccessful.
			if(snmpManager.getObjects().size() <= 0) {
				sendReport(
					2,
					"No Request",
					"NO SNMP REQUEST ISSUED: " + deviceType.getDescription()
					);
				pollSucceeded = false;
				pollActive = false;		//  stop polling this one !
				return;
			}

			int send = 0;
			// Pumps library events until the response callback raises lastRequestId to reqId or
			// snmpTimeout seconds pass, sleeping one second between passes after the first.
			while ( lastRequestId < reqId )
			{
				snmpManager.doEvents();
				if ( ((new Date()).getTime() - startTime) > (snmpTimeout*1000) ) {
					break;
				}
				if (send > 0) {
					StringUtil.sleep(1000);	//  throttle a bit
				}
				send++;
			}

			long endTime = (new Date()).getTime();
			long fetchMS = endTime - startTime;
			responded = true;
			// Records fetch timing for the debug summary in onDevice; the longest and shortest
			// figures come from the measured wait.
			if( operationCount==0 ) {
				shortestFetch = fetchMS;
			}
			operationCount++;
			totalFetchTime += fetchMS;
			if( fetchMS > longestFetch )
				longestFetch = fetchMS;
			if( fetchMS < shortestFetch )
				shortestFetch = fetchMS;

			// A reply ends any failure streak and restores the saved status text.
			flushStatus();
			fibreDevice.setDate2( 8 );

			objects = snmpManager.getObjects();

			int limit = objects.size();
			for( int nextObj=0; nextObj < limit; nextObj++ ) {
				SNMPObject oneObj = objects.item( nextObj );
				currentOid = oneObj.getOid();
				lastRawValue = oneObj.getValue();
				String oid = oneObj.getOid();

				// Each object adds its OID length, value length and 3 to the running byte total.
				byteCount += currentOid.length() + lastRawValue.length + 3;

				if( ConfigManager.hasFlags( 64 ) ) {
					final StringBuilder b = new StringBuilder();
					b.append('[');
					b.append(reqId);
					if (lastRequestId != reqId) {
						b.append('/');
						b.append(lastRequestId);
					}
					b.append("] Storing OID: ");
					b.append(currentOid);
					b.append(" = ");
					b.append(new String(lastRawValue));
					Logger.log(30412, b.toString());
				}

				//  --- Process the value ---
				switch ( PollStateMap.codes[ deviceType.parseResponse(oid,lastRawValue) - 1 ] ) {
					// Code 1 keeps polling, 3 completes successfully, 4 reports failure and then
					// falls into default; any other code, including 2, ends the poll.
					case 1:
					break;
					case 3:
						pollSucceeded = true;
						pollActive = false;
						fibreDevice.setDate2( 9 );
						if( address != null )
							address.updateFlags( 16, 0 );
					break;
					case 4:
						sendReport(
							2,
							"Poll Failed",
							"SNMP Poll Failure"
							);
						pollSucceeded = false;
						if( address != null )
							address.updateFlags( 240, 16 );
						//  falls through
					default:
						pollActive = false;
					break;
				}
				
				// Each object is handed to parseResponse even after a code has ended the poll.
				responded = true;		//  force active
			};	// save ALL received objects

		}
		catch ( TelbeNoException e ) {
			// After a known error, a session timeout of zero is set back to snmpTimeout before the
			// next attempt.
			if( handleSnmpError(e.getMessage(),timeoutCount) )
			{
				//  okay - it's known, and polling will be retried
				try {
					if( snmpManager.getTimeout() == 0 )
						snmpManager.setTimeout( snmpTimeout );
					}
				catch ( TelbeNoException ee ) {
					Logger.log ( 30500, "Failed to reset Timeout!" );
					}		// end exception handler
				return;
			}
			else
			{
				//  not a recognized error !
				Logger.log ( 30614, "IP WORKS FAILURE: " + e );
				sendReport (
					2,
					"SNMP Command Failed",
					"SNMP Command Failed"
					);

				//  Fatal error: can't continue this poll. 
				final StringBuilder b = new StringBuilder();
				b.append("<p>An SNMP operation by Remote Ops Monitor Agent has failed.");
				b.append("<br>Polling has been disabled on this device. ");
				b.append("<br>Investigate the cause of the failure (see today's logfile)");
				b.append(" before re-enabling this device.</p>");
				failPoll( "SNMP Command Failed", b.toString() );
				return;
			}
		}	// end exception handler
		// Reports the object count and estimated byte size so the device type can size its next
		// request.
		if (objects != null) {
			deviceType.adjustFetchLimit(objects.size(), byteCount);
		}
	}	// processGetResponse



	/**
	 * Failures left in the budget; with 5 iterations and a count of 2, this gives 3.
	 */
	final int getRemainingTimeouts() {
		return snmpIterations - timeoutCount;
	}

	/**
	 * Starts a new streak at 1 and puts the saved status text back into field 5.
	 */
	final void resetTimeouts() {
		timeoutCount = 1;
		fibreDevice.setFieldValue ( 5, lastStatus );
	}

	/**
	 * Starts a new streak at 1 and saves the current status text for later restoration.
	 */
	private void resetStatus() {
		timeoutCount = 1;
		lastStatus = fibreDevice.getFieldString(5);
	}

	/**
	 * Only a count above 1 means failures happened since the last reset, so a clean reply leaves
	 * the status untouched.
	 */
	private void flushStatus() {
		if( timeoutCount > 1 ) {
			fibreDevice.setFieldValue ( 5, lastStatus );
			resetStatus();
		}
	}

	/**
	 * Puts all per-poll state into its starting form; it must run before validateDevice, since
	 * checks and reports read the device and these fields.
	 */
	private void resetPollState() {
		loadConfig();	// ensure that any modified parameters are applied
		timeoutCount   = 0;		//  then set initial state
		// Starting at 1 keeps the average-time division in onDevice away from zero.
		operationCount = 1;
		lastRequestId = 1;
		totalFetchTime = 0;
		shortestFetch  = 0;
		longestFetch   = 0;
		maxTimeoutSeen = 0;
		timeoutTotal   = 0;
		engineTimeUnknown = false;
		mibWalk	   = false;
		responded	 = false;
		pollSucceeded = false;
		pollActive    = true;
		currentOid    = null;
		lastValue	 = null;
		lastRawValue  = null;
		//--------------------------------------------------
		pollDeadline = new Date( (new Date()).getTime() + (snmpMaxPeriod*1000) );
		// Reads any type already recorded on the device, so a known device goes straight to
		// type-driven fetching.
		deviceType = fibreDevice.getSystemData();	//  without creating !
		deviceTypeName = (deviceType==null
			  ? "unknown"
			  : deviceType.getProperty(-1)
			  );
		securityLabel = "*unknown*";
		lastStatus = unknownName;
	}


	@Override
	public final void onDevice(Device device) {
		// Any ArrayIndexOutOfBoundsException or RuntimeException from the whole poll is caught
		// below, so the thread survives a failing device.
		try {
		this.fibreDevice = (FibreDevice) device;
		resetPollState();

		//  --- initial tests: Site-ID, IP and security
		if (validateDevice() && probeAddresses()) {
			// When no type is known, the walk starts from the device's detail value; otherwise the
			// type sets up its own first request.
			mibWalk = fibreDevice.getFieldString(0).equalsIgnoreCase("mibwalk");
			if (deviceType==null) {
				currentOid = fibreDevice.getDetail();
			} else {
				deviceType.configure(this);
			}
			resetStatus();

			//-----------------------------
			//  Main polling loop for this device.
			//-----------------------------

			while( checkPollLimits() ) {
				// Cleared before each pass so only a badPacket code 327 during this pass can
				// exempt it from the timeout count.
				engineTimeUnknown = false;

				if (deviceType == null)
					fetchNextOid();		// -- will mark pollActive=false at end!
				else
					processGetResponse();
				// The count rises on every normal pass; fetches that succeed drop it back through
				// flushStatus, so only consecutive failures pile up toward snmpIterations.
				if( ! engineTimeUnknown )
					timeoutCount++;
			}	//  end while polling for this device

		}	// validateDevice & probeAddresses

			//----------------------------------------
			//  Completed poll sequence - logout etc.
			//----------------------------------------

			try {
				// The session is deactivated after every poll, including one that failed
				// validation or probing.
				snmpManager.setActive ( false );
			}
			catch ( TelbeNoException e ) {
				Logger.log ( 30600, "FAILED TO DEACTIVATE SERVICE: " + e );
			}

			// Logs total timeouts and the longest streak, such as "TO:4/3".
			if( timeoutTotal > 0 ) {
				appendLog( "TO:" + timeoutTotal + "/" + maxTimeoutSeen );
			}

			if( snmpVersionLabel != null ) {
				appendLog( snmpVersionLabel );
			}
			if( deviceType != null) {
				deviceType.onRead(fibreDevice);
			}

			// Evaluation is done under this object's lock and stops early if the device's low four
			// status bits are 0 or 3.
			synchronized (this) {
				if( (fibreDevice.getStatusBits() & 0xf) == 0 || (fibreDevice.getStatusBits() & 0xf) == 3 ) {
					Logger.log ( 30146, "Device No Longer Active" );
					return;
				}	// check polling status

				fibreDevice.onStart();

				//----------------------------------------
				//  Check if device responded to all queries.
				//----------------------------------------

				if( ! responded ) {
					// A device that never answered gets no alarm evaluation or status update.
					appendLog("No Objects");		//  will retry
					return;
				}

				// operationCount is at least 1 after resetPollState, so the average never divides
				// by zero.
				if( ConfigManager.hasFlags( 1088 ) ) {
					Logger.log ( 30116,
						"Average Fetch Time: " + totalFetchTime/operationCount
						+ " mSec"
						+ ",  Longest: " + longestFetch + " mSec"
						+ ",  Shortest: " + shortestFetch + " mSec"
						);
				}

				//  Allow the device type (driver) to scan the collected
				//   values into a set of specific alarms.

				if( deviceType != null && pollSucceeded ) {

					// Alarm evaluation needs both a known type and a poll that completed
					// successfully.
					deviceType.discardUnscanned();	//  does derived values

					if (pollSucceeded) {
						fibreDevice.pollTimer.adjust(-1);
					}


					//  Check the calculated values for exceptions

					if ( ! deviceType.isValidData(fibreDevice) ) {
						sendReport(
							2,
							"Invalid Data",
							"Invalid Data"
							);
						fibreDevice.allocatePosition();	//  force to end of list
						return;
					}

					//  check for errors, warnings etc

					AlarmReport alarm = deviceType.collectErrors(fibreDevice);

					// Status is read again after collectErrors and evaluation stops if it became 0
					// or 3.
					int deviceStatus = fibreDevice.getStatusBits() & 0xf;

					if (deviceStatus == 3 ||
										 deviceStatus == 0)
						return;	//  safety test only

					String opStatus;
					int    severity = 1;
					StringBuffer statusParts = new StringBuffer ( );

					// For example, 2 errors and 1 warning give "2 Errors, 1 Warning" with severity
					// 4.
					appendCount(alarm.errors,statusParts,"Error");

					appendCount(alarm.warnings,statusParts,"Warning");

					if( alarm.errors > 0 ) {
						severity = 4;
					}

					// A single error is shown by its detail text instead of the count.
					if( alarm.errors == 1 ) {
						statusParts.setLength(0);
						statusParts.append(alarm.detail.toString());
					}

					// With no errors or warnings, the status is "Okay" at severity 1.
					if ( statusParts.length() == 0 ) {
						statusParts.append ( "Okay" );
					}

					opStatus = statusParts.toString();

					// A device alarm sends a severity 4 report with the detail text; otherwise a
					// severity 1 report goes out without a long message.
					if (alarm.deviceAlarm)
						sendReport (
							4,
							opStatus,
							alarm.detail.toString()
							);
					else
						sendReport (
							1,
							opStatus,
							null );

					fibreDevice.updateStatus(
							15,
							severity );

					fibreDevice.setFieldValue ( 5, opStatus );

					// As after invalid data, the device is moved to the end of the list.
					fibreDevice.allocatePosition();		//  force to end of list
				}	// if poll completed

			}	// synchronized

		}	// --  protect entire body with exception handler  --
		catch ( ArrayIndexOutOfBoundsException e ) {
			// Logs the device type's description to locate the failing state, then deactivates,
			// reports and requeues the device.
			Logger.log ( 30600, "Thread Failure: ArrayBoundsException in state: "
				+ (deviceType!=null ? deviceType.getDescription() : "null") + " - " + e.getMessage() );
			try { snmpManager.setActive ( false ); }
			catch ( final TelbeNoException e2 ) {
			}
			sendReport(
				2,
				"Poll Failed",
				"Poll Failed"
				);
			fibreDevice.allocatePosition();		//  force to end of list
			return;
		}
		catch ( RuntimeException e ) {
			// Other runtime failures are logged and passed to ErrorReport; the device is not
			// requeued here.
			Logger.log ( 30600, "THREAD FAILURE: SnmpPoll: " + e );
			try { snmpManager.setActive (false); }
			catch ( TelbeNoException e2 ) { }
			new ErrorReport ( e );
		}

	}	// onDevice


	//---------------------------------------------------------
	//  Append non-zero counters with description
	//---------------------------------------------------------

	private static void appendCount (
			int		count,
			StringBuffer   list,
			String		 type
			)
		{
		// Adds "n type" with a comma separator and plural "s" above one: 1 Warning, 3 Errors.
		if ( count > 0 ) {
			if ( list.length() > 0 )
				list.append ( ", " );
			list.append ( count );
			list.append ( ' ' );
			list.append ( type );
			if ( count > 1 )
				list.append ( "s" );
		}
	}	// appendCount


	/**
	 * Points the session at the device's host on port 161 through the given local address and
	 * applies the security entry; it returns true only with the session active again.
	 */
	private boolean configureSnmpSession (
		InetAddress attemptAddress
		)
		{
		try {
			String theHost = address.getHost();
			IpAddressPort ipaddr = new IpAddressPort( theHost, 161 );

			// Deactivated first so host, port and security settings are all applied before
			// reactivation.
			snmpManager.setActive ( false );
			snmpManager.setRemoteHost(
				InetAddress.getByName(ipaddr.host).getHostAddress()
				);
			snmpManager.setRemotePort ( ipaddr.port );
			
			snmpManager.setLocalHost ( attemptAddress.getHostAddress());
			
			snmpManager.setLocalPort ( localPort );
			
			snmpManager.setTimeout ( snmpTimeout );

			snmpManager.config( "ContextName=\"\"" );

			if (! checkMessageOrigin) {
				snmpManager.config( "CheckMessageOrigin=false" );
			}

			// Type 1 uses community access with the device type's version or the default; type 4
			// uses v3 with auth protocol from number 3 and encryption from number 4; any other
			// type disables monitoring.
			switch ( securityEntry.getType() ) {
			case 1:		// snmp community security type
				if( deviceType != null )
					snmpManager.setSNMPVersion( deviceType.getSnmpVersion() );
				else
					snmpManager.setSNMPVersion( defaultSnmpVersion );
				snmpManager.setCommunity ( securityEntry.getField(1) );
				securityLabel = "V1:"+securityEntry.getField(0)+" ("+securityEntry.getField(1)+")";
				break;
			case 4:		// snmp v3 security type
				snmpManager.setSNMPVersion ( 3 );
				int prot_ord = (int) securityEntry.getNumber(3);
				snmpManager.setAuthenticationProtocol( prot_ord );
				snmpManager.setUser ( securityEntry.getField(1) );
				snmpManager.setAuthenticationPassword ( securityEntry.getField(2) );
				int enc_alg = (int) securityEntry.getNumber(4);
				// An encryption algorithm of 0 means none: the encryption password is blanked
				// instead of set.
				if (enc_alg != 0) {
					snmpManager.setEncryptionAlgorithm(enc_alg);
					snmpManager.setEncryptionPassword(securityEntry.getField(5));
				} else {
					snmpManager.setEncryptionPassword ( "" );
				}
				securityLabel = "V3:"+securityEntry.getField(0)+" ("+securityEntry.getField(1)+")";
				break;
			default:
				final StringBuilder b = new StringBuilder();
				b.append("<p>The Security type is invalid - this is used to select");
				b.append(" the SNMP version.  The Security Type is selected in");
				b.append(" 'User Management' and must be either 'SNMP Community'");
				b.append(" or 'SNMP v3'.</p>");
				failPoll( "Invalid Security Type", b.toString() );
				return false;
			
			}
			// The resulting version label is appended to the device log after the poll.
			switch (snmpManager.getSNMPVersion()) {
			case 1: snmpVersionLabel = "v1"; break;
			case 2: snmpVersionLabel = "v2c"; break;
			case 3: snmpVersionLabel = "v3"; break;
			default: snmpVersionLabel = "v?"+snmpManager.getSNMPVersion();
			}

			snmpManager.setActive ( true );
			return true;

		}	// try
		catch ( UnknownHostException e ) {
			//  invalid or unresolved IP address
			final StringBuilder b = new StringBuilder();
			// An unresolvable host disables monitoring, while setup exceptions from the library
			// only return false.
			b.append("<p>The IP address is not valid, or cannot be resolved.");
			b.append("<br>Modify the device IP address, then re-enable the device.</p>");
			failPoll("Cannot Resolve IP Address", b.toString() );
			return false;
		}
		catch ( TelbeNoException e ) {
			Logger.log ( 30627, "SNMP Port " + snmpManager.getLocalPort()
				+ " Service Setup Failed: " + e.getMessage() );
			try {
				snmpManager.setActive ( false );
			}
			catch ( TelbeNoException e2 ) {
				Logger.log ( 30627, "Failed to DeActivate: " + e2 );
			}
			return false;
		}
		catch ( NumberFormatException m ) {
			// A number parse failure during setup disables monitoring; reading the OID for the log
			// may fail too, and that failure is ignored.
			String theOid = "*unknown*";
			try {
				theOid = snmpManager.getObjects().item(0).getOid();
			}
			catch ( Exception ee ) {
				//  ignore all secondary errors
			}
			Logger.log ( 30500, "(setup) SNMP Id Error: ["
				+ theOid
				+ "] - " + m.getMessage() );
			final StringBuilder b = new StringBuilder();
			b.append("<p>Remote Ops Monitor Agent is not able to match the incoming responses from");
			b.append(" the device to the outgoing requests.</p>");
			failPoll( "SNMP Id Error", b.toString() );
			return false;
		}
	}	// configureSnmpSession

	/**
	 * Try every local address until the selected device (Fibre-Channel switch)
	 * answers, and mark the address that worked.
	 * @return False if no address worked or the device was disabled.
	 */
	private boolean probeAddresses()
		{
		// Each local address gets up to five attempts (count 1 through 5) until the device
		// answers; the first address that works is stored as the resolved one.
		boolean found = false;		//  no valid address yet !

		InetAddress [] allAddresses = address.getAddresses();
		for( int ipTry = 0; !found && ipTry < allAddresses.length; ipTry++ ) {
			// Each address starts a fresh streak at 1 with the current status saved.
			resetStatus();
			//  remove any 'soft' timeouts before next attempt !
			while( !found && timeoutCount <= 5 )
			{
				if( ConfigManager.hasFlags( 64 ) ) {
					Logger.log ( 30403, "Testing Local Interface: "
						+ (allAddresses[ipTry].getHostAddress())
						+ ",  Iteration " + timeoutCount
						);
				}


				// A failed setup stops attempts on this address, but the outer loop still tries
				// the next one.
				if ( ! configureSnmpSession(allAddresses[ipTry]) ) {
					break;		//  give up on this device
				}

				try {
					switch ( securityEntry.getType() ) {
					case 1:		// snmp community security type
						snmpManager.getObjects().clear();
						// Community access counts as reachable when a GET-NEXT from "1.3.6"
						// returns any object.
						snmpManager.getObjects().add( new SNMPObject("1.3.6") );
						snmpManager.sendGetNextRequest();
						if (snmpManager.getObjects().size() > 0) {
							found = true;
							address.setResolvedAddress(allAddresses[ipTry]);
						}
						break;
					case 4:		// snmp v3 security type
						// For v3, a discovery that completes without an exception counts as
						// success.
						snmpManager.discover ( );
						if( ConfigManager.hasFlags( 64 ) ) {
							Logger.log ( 30104, "Discovery Complete");
						}
						found = true;
						address.setResolvedAddress(allAddresses[ipTry]);
						break;
					}
				}
				catch( TelbeNoException e ) {
					//  Evaluate the failure: give up on anything but a known error
					if( handleSnmpError(e.getMessage(),timeoutCount) )
						;	//  okay - it's known, and polling will continue
					else {
						//  not a recognized error !
						if( ConfigManager.hasFlags( 64 ) ) {
							Logger.log ( 30405, "IP Works Exception: "+e );
						}
						// Setting 10 (11 after the increment below) ends attempts on this address
						// at once.
						timeoutCount	  = 10;		//  give up, very fatal
					}
				}

				// Every attempt uses one of the five tries, including attempts that ended in a
				// known error.
				timeoutCount++;

			}	//  end while polling for this device

			// Restores the saved status if failures happened on this address.
			flushStatus();

		}		// end of address list

		//  Abandon if device has been disabled.
		int deviceStatus = fibreDevice.getStatusBits () & 0xf;

		// Status bits 0 or 3 end the poll with false whether or not an address worked.
		if (   deviceStatus != 0
		   &&  deviceStatus != 3 ) {
			if ( ! found ) {	//  device is unresolved!
				appendLog( "No-Path:" + address.getInterfaceName() );
				sendReport ( 2, "No SNMP Response",
					"No communication with Device" );

				//  With a second address, swap the two addresses;
				//  with only one, mark it as bad.
				if (fibreDevice.getInterface(2) != null) {
					// When a second interface exists, the hosts of interfaces 1 and 2 are swapped
					// so the next poll tries the other host first.
					NetworkAddress nextAddr = fibreDevice.getInterface(1);
					NetworkAddress oldAddr  = fibreDevice.getInterface(2);
					String tmp = oldAddr.getHost();
					oldAddr.setHost(nextAddr.getHost());
					nextAddr.setHost (tmp);
					Logger.log ( 30100, "Swapped Port Addresses" );
				}
				else {		//  account for only ONE address
					// With only one interface, the address gets the same flag update as a failed
					// poll.
					if( address != null )
						address.updateFlags( 240, 16 );
						//  mark it as BAD even though it's really unresolved!
				}
			}
			else {							//  successful contact
				if( address != null ) {
					address.updateFlags ( 16, 0 );
				}
			}
		} else {										//  device is already disabled !
			Logger.log ( 30146, "Device No Longer Active" );
			return false;		//  end polling
		}
		return found;
	}

	/**
	 * Ends the poll as failed and marks the device unmonitored with the reason and HTML detail;
	 * monitoring stays off until the device is re-enabled.
	 */
	private void failPoll ( String reason, String longMsg ) {
		Logger.log ( 30528, reason );
		pollActive = false;
		pollSucceeded = false;
		fibreDevice.setNotMonitored( reason, longMsg );
	}

	private static void noOp(int v) {
	}

	/**
	 * Resets the session timeout to the configured value.
	 * @param parameter Only reported when the timeout cannot be set.
	 */
	final void applyTimeout(int parameter) {
		// Reapplies snmpTimeout; the argument only appears in the log if the call fails.
		try {
			snmpManager.setTimeout ( snmpTimeout );
		} catch (TelbeNoException e) {
			Logger.log(30600,
				StringUtil.format("Unable to setTimeout=%d - %s", parameter, e));
		}
	}

	/**
	 * Checks the Site-ID, the first interface and the security entry in order; each failure but a
	 * null device disables monitoring with its own message.
	 */
	private boolean validateDevice() {
		// A null device returns without failPoll, since failPoll writes to the device.
		if (fibreDevice == null) {
			return false;
		}

		final String siteId = fibreDevice.getFieldString ( 4 );
		// An empty Site-ID or the text "NOT_SET" counts as missing.
		if ( siteId.length() <= 0 || siteId.equals("NOT_SET") ) {
			final StringBuilder b = new StringBuilder();
			b.append( "<p>Each device must have a valid Site-ID defined." );
			b.append("<br>Modify the device entry to include a Site-ID and" );
			b.append(" re-enable the device.</p>");
			failPoll( "Invalid Site-ID", b.toString() );
			return false;
		}
		// Sets the shared address used by probing, session setup and flag updates.
		address = fibreDevice.getInterface(1);
		if ( address == null ) {
			final StringBuilder b = new StringBuilder();
			b.append("<p>Each device must have at least one IP address defined.");
			b.append("<br>Modify the device entry to include an IP address and");
			b.append(" re-enable the device.</p>");
			failPoll( "No Port Defined", b.toString() );
			return false;
		}

		// Field 19 names the security entry; the message quotes the name only when it is not
		// empty.
		String secId = fibreDevice.getFieldString ( 19 );

		//  --- FIND THE SECURITY ENTRY
		securityEntry = SecurityRegistry.find( secId );

		if ( securityEntry == null ) {
			final StringBuilder b = new StringBuilder();
			b.append( "<p>Each SNMP (Fibre-Channel) device must have a" );
			b.append(" Security ID (or SNMP Access ID) defined." );
			if (secId != null && secId.length() > 0) {
				b.append("<br>The name " + secId + " does not match any Security IDs.");
			}
			b.append( "</p>" );
			failPoll( "No Security Id", b.toString() );
			return false;
		}
		return true;
	}


	@Override
	public final void badPacket( SnmpmgrBadPacketEvent e ) {
		e.report = reportEnabled;
		// Code 327 is logged only with debug flag 64, while every other code is always logged.
		if( e.errorCode != 327		// - when engineTime unknown
				|| ConfigManager.hasFlags( 64 ) ) {
			Logger.log ( 30631, StringUtil.format(
				"BAD PACKET %d=%s From %s:%s Report? %b Msg: %s",
				e.errorCode,
				e.errorDescription,
				e.sourceAddress,
				e.sourcePort,
				e.report,
				StringUtil.toPrintable(e.packet,0,30,false)) );
		}
		switch( e.errorCode ) {
			case 317:
			case 320:
				// Codes 317 and 320 go to the device type's setDefaultType, and are ignored while
				// no type is known.
				if( deviceType != null )	// none yet while probing or walking
					deviceType.setDefaultType( e.errorCode );
				break;
			case 327:	// remoteEngineTime must be known first
				// Only a known type in direct-fetch mode sets the flag and reapplies the timeout;
				// otherwise the pass counts as a failure.
				engineTimeUnknown = deviceType != null && deviceType.isDirectFetch();
				if( engineTimeUnknown ) {
					applyTimeout ( 0 );
				}
				break;
			case 318:	// Request ID does not match
				// A mismatched request id ends the poll with a report unless ignore318 is
				// configured.
				if( ! ignore318 ) {
					pollActive = false;
					sendReport(
						2,
						"Bad Request Id",
						"Request Id did not match"
					);
				}
				break;
		}
	}

	@Override
	public final void discoveryRequest( SnmpmgrDiscoveryRequestEvent e ) {
		if( ConfigManager.hasFlags( 64 ) ) {
			Logger.log ( 30432, "SNMPv3 Discovery Request"
				+ " Boots: "+e.engineBoots
				+ " Respond? "+e.respond
				+ " Security: "+e.securityLevel
				+ " Source: "+e.sourceAddress
				+ " Port: "+e.sourcePort
				+ " User: "+e.user
				);
		}
	}

	@Override
	public final void discoveryResponse( SnmpmgrDiscoveryResponseEvent e ) {
		// Only logs: security level 0 or lower is reported as unauthenticated, and the details
		// appear with debug flag 64.
		if( e.securityLevel <= 0
		&&  ConfigManager.hasFlags( 64 ) ) {
			Logger.log ( 30133, "Discovery Request NOT authenticated" );
		}
		if( ConfigManager.hasFlags( 64 ) ) {
			// The engine id is a byte array, so only its length is logged.
			Logger.log ( 434, "Boots: "+e.engineBoots
				+", engineId: "+e.engineId.length	//  really a byte array
				+", engineTime: "+e.engineTime
				+", security: "+e.securityLevel
				+", source: "+e.sourceAddress
				+", port: "+e.sourcePort
				+", user: "+e.user
				);
		}
	}

	@Override
	public final void error( SnmpmgrErrorEvent e ) {
		// Library errors are logged with their code; the polling loop learns of failures through
		// the exceptions instead.
		final String eMsg = "("+e.errorCode+") "+e.description;
		Logger.log ( 30735, "SNMP ERROR: "+eMsg );
	}
	@Override
	public final void hashPassword( SnmpmgrHashPasswordEvent e ) {
	}
	@Override
	public final void informRequest( SnmpmgrInformRequestEvent e ) {
		Logger.log ( 30436, "*** Inform Request" );
	}

	@Override
	public final void packetTrace( SnmpmgrPacketTraceEvent e ) {
		// Packet dumps need debug flags 1088; each byte is written as two hex digits after a
		// space, hence three characters per byte in the buffer size.
		if( ! ConfigManager.hasFlags( 1088 ) )
			return;
		StringBuffer buff = new StringBuffer(e.packet.length*3 + 30);
		// Direction 1 is labelled incoming and any other value outgoing.
		buff.append(e.direction == 1 ? "incoming " : "outgoing ");
		buff.append(
			StringUtil.format(
				"(%s:%d) ",
				e.packetAddress,
				e.packetPort ) );
		for( int b = 0; b < e.packet.length; b++ ) {
			buff.append( ' ' );
			buff.append( StringUtil.hex(e.packet[b],2) );
		}
		Logger.log ( 30437, "Packet Trace " + buff.toString() );
	}

	@Override
	public final void readyToSend( SnmpmgrReadyToSendEvent e ) {
		if( ConfigManager.hasFlags( 1088 ) ) {
			Logger.log ( 30447, "Ready To Send" );
		}
	}
	@Override
	public final void report( SnmpmgrReportEvent e ) {
		// Reports are logged when debug flag 64 is set or the description is anything but
		// "noerror".
		if( ConfigManager.hasFlags( 64 )
				|| ! "noerror".equalsIgnoreCase(e.errorDescription) ) {
			Logger.log ( 30438, "*** Report"
				+ "  Community: " + e.community
				+ ", Description: " + e.errorDescription
				+ ", Index: " + e.errorIndex
				+ ", Status: " + e.errorStatus
				+ ", Request: " + e.requestId
				+ ", Security: " + e.securityLevel
				+ ", SNMP-version: " + e.SNMPVersion
				+ ", Source: " + e.sourceAddress
				+ ", Port: " + e.sourcePort
				+ ", User: "+e.user
				);
		}
	}
	@Override
	public final void response( SnmpmgrResponseEvent e ) {
		// Releases processGetResponse's wait loop once this id reaches the id it sent.
		lastRequestId = e.requestId;
		if( ConfigManager.hasFlags( 1088 ) ) {
			Logger.log ( 30407, "*** Response"
				+ " [" + e.requestId +"]"
				+ " Error Status " + e.errorStatus
				+ " Security Level " + e.securityLevel
				+ " SNMP version " + e.SNMPVersion
				+ " Source addr. " + e.sourceAddress
				+ " User " + e.user
				);
		}
	}
	@Override
	public final void trap( SnmpmgrTrapEvent e ) {
		// Traps are only logged.
		Logger.log ( 30439, "*** Trap" );
	}

	}		//  end class SnmpPoller
