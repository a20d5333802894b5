/*
 * Monitors one storage array through its GUM interface and its REST interface. A poll cycle runs
 * prepareForPoll, then pollSystem and pollDumpSims, then finishPoll; these share the GUM and REST
 * clients, the failure log and the poll result. pollSystem gathers configuration sections into
 * configTree, writes them to config.xml in the device's FileStore folder and then empties the
 * tree, so reports read the saved file back through loadConfig. pollSims keeps per-category alert
 * (SIM) state in sims.xml, turns new alerts into incident reports and can start an automatic dump.
 * Dumps, daily config backups, performance statistics and microcode updates each fetch files from
 * the primary address over HTTPS or through external tools and package them with DumpWriter.
 */
package hds.hitrack.dfmon;

import ipworks.Header;
import ipworks.HeaderList;
import ipworks.Http;
import ipworks.IPWorksException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.TooManyListenersException;

/**
 * Subclasses supply getDeviceCode and getJsonDetail; polling, reporting, dumps and microcode
 * updates for these models are all done here.
 */
abstract class DkcMonitor extends Device
{
	/**
	 * Timeout handed to every HttpEventHandler created for the backup, dump and performance
	 * downloads.
	 */
	private static final int      	listenerTimeout = 90000;

	/**
	 * Field slot count passed to setDefaultType in initStatusEntries. The five indices below come
	 * out as 19 to 23, the slots that initStatusEntries fills with the two access ids, the SVP IP
	 * and the two dates; the methods index those slots with the literal numbers.
	 */
	private static int				sessionIndex = 24;
	private static int				gumAccessIndex = sessionIndex - 5;
	private static int				svpAccessIndex = sessionIndex - 4;
	private static int				svpIpIndex = sessionIndex - 3;
	private static int				lastConfigIndex = sessionIndex - 2;
	private static int				lastPerfIndex = sessionIndex - 1;
	
	/**
	 * getFieldString and resolvePath switch on these literal values, so the two must stay equal.
	 */
	private static int				PATH_STORAGE = -11;
	/**
	 * The other path codes work the same way: -101 and -102 give formatted times, -201 the
	 * FileStore folder, and -202 and -203 the two XML files inside it.
	 */
	private static int				PATH_LAST_CONFIG = -101;
	private static int				PATH_LAST_POLL = -102;
	private static int				PATH_FILESTORE_DIR = -201;
	private static int				PATH_CONFIG_XML = -202;
	private static int				PATH_SIMS_XML = -203;
	
	private static String[]   		pathLabels;
	
	static String					gumModelList = "VSP G/F130, G/F350, G/F370, G/F700, G/F900 GUM";
	/**
	 * Written into field 20 of new entries by the first constructor.
	 */
	static String					svpModelList = "VSP G/F130, G/F350, G/F370, G/F700, G/F900 SVP";
	private static long				retentionHours = 24;
	/**
	 * Upper bound on the getCount of one getList2 request in pollSims; it caps both catch-up
	 * fetches and resynchronization fetches.
	 */
	private static int				MAX_SIMS_PER_FETCH = 30;
	
	/**
	 * deviceModel names the FileStore and Firmware subfolders and appears in report and dump file
	 * names.
	 */
	private String					deviceName;
	private String					deviceModel;
	/**
	 * siteTag is placed in the names of the dump, config and performance zips.
	 */
	private String					siteTag;
	
	private static int				sixteen = 16;
	private static int				thirtyTwo = 32;
	/**
	 * The static settings below are shared by every instance and refreshed together by
	 * reloadSettings when the configuration changes.
	 */
	private	static String			fileStoreRoot = "FileStore";
	private static boolean			hideIpAddresses = false;
	private static String			hiddenIpText = "(masked)";
	private static Date				settingsLoaded = new Date(0);
	private static boolean			everyPoll = false;	                  //  true=every poll, false=once an hour
	private static boolean			jsonHwEnabled = false;
	private static boolean			fcgsEnabled = true;	                  //  Capture FC-GS and symbolic name data
	private static boolean			extVolEnabled = true;	              //  Capture external volume data - only for >= 88-04-01-00/00
	private static String			libraryDir = "library";
	private static String			autoDumpListFile = "SimAutoDumps.csv";        //  Folder = library

	static
	{
		String[] labels = { null, "DKC", "GUM", "OtherGUM" };
	}

	/**
	 * Cached addresses. A null value makes getInterface reload the address from DataStore by the
	 * id in field 14 or 15, which callApi relies on after it swaps those ids.
	 */
	private NetworkAddress			primaryAddress;
	private NetworkAddress			secondaryAddress;
	private HmMonitor				pollStatus;
	
	/**
	 * Both clients exist only between prepareForPoll and finishPoll; the collectors use them
	 * without null checks.
	 */
	private GumClient				sessionClient;
	private RestSession             restClient;
	
	/**
	 * Built fresh by each pollSystem, written to config.xml and then reset to an EMPTY Config
	 * node; readers outside a refresh use loadConfig.
	 */
	private XmlNode					configTree;
	private XmlNode					simsTree;
	Date							busyUntil;                           //  Set by backup/dump
	/** Where the report id went in the last report header, and that id (see DumpWriter.setHeader). */
	private int headerOffset;
	private char reportId;
	private int						statusFlags;
	private boolean					gumSwapped;                           //  When GUMs swapped, don't swap back in same poll
	private boolean                 forceRelease;
	private String					category; 
	private String					subCategory; 
	/**
	 * GUM session key carried from one poll or backup to the next. callApi sets it to null on a
	 * 401 or after a GUM swap, so the retry opens a new session.
	 */
	private String					sessionKey;
	/**
	 * Text that finishPoll puts in field 5 when no failures were logged; pollSims sets it from the
	 * number of active SIMs.
	 */
	private String					statusMessage;
	/**
	 * Comma-separated reasons gathered by appendFailure during one cycle; prepareForPoll clears
	 * it.
	 */
	private StringBuilder			failureLog;
	/**
	 * Values used here: 1 ok, 2 failure, 4 active SIMs, 6 new SIMs. markFailure leaves 4 and 6 in
	 * place.
	 */
	private int						pollResult;
	/**
	 * Parses SIM datetime strings and formats lastPoll timestamps and log entries.
	 */
	private SimpleDateFormat		timeFormat = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" );
	private Random                  random;
	/**
	 * Random offsets in seconds. pollJitter and configJitter lie in 0 to 1799; perfJitter lies in
	 * 41400 to 43199, which is 11 h 30 min to just under 12 h. Zero means no value has been drawn
	 * yet.
	 */
	private int                     pollJitter;
	private int						perfJitter;
	private int                     configJitter;
	private int						singleShotState;       //  -1=done, 0=inactive, 1=requested
	
	private ArrayList               autoDumpSerials;                     //  Set when SimAutoDumps.csv is processed
	private boolean                 autoDumpActive = false;              //  Disables auto-dumps until current dump completes
	private String                  autoDumpSerial = null;               //  Set in pollSims() and used in performDumpFetch2()
	private int						autoDumpCount = 0;                   //  Incremented in shouldAutoDump(), zeroed in pollSystem()
	
	/**
	 * Returned for field code -31. It starts as deviceModel and becomes the model name read from
	 * sysInfo.
	 */
	private String					systemName;
	private boolean					svpRequired = false;                 //  Set in pollSystem()
	/**
	 * pollDone turns on the hourly window check after the first refresh; polledOnce blocks a
	 * second refresh within the same window.
	 */
	private boolean                 pollDone = false;
	private boolean                 polledOnce = false;

	private boolean					backupDone = false;
	private boolean					backupRan = false;

	private boolean					useAuth = true;                      //  Set false when remoteMicrocodeUpdate > 0
	
	/**
	 * Result of SvpUpdater.upgrade, split on ';' into a status and a text; it stays empty when no
	 * SVP update ran.
	 */
	private	String					svpUpdateResult;
	/**
	 * State left by the last external tool run: lastFwOutput is its final output line, fwErrorList
	 * and fwErrorCount are the error codes runFwupTool gathered, fwStatus is the last reported
	 * update status, and exitCode is the process exit value.
	 */
	private	String					lastFwOutput;
	private	String					fwErrorList;
	private	int						fwErrorCount;
	private String					fwStatus;
	private int						exitCode;
	private static char				reportChar;

	//************************************************************************************************************************
    //    Constructor(s)
    //------------------------------------------------------------------------------------------------------------------------
	DkcMonitor(
			String 					siteName,			//  SiteName
			String					siteLocation,		//  SiteLocation
			String					siteId,				//  SiteID
			String					primaryAddress,		//  GUM1-IP
			String					secondaryAddress,	//  GUM2-IP
			String					credentialId,		//  GUM-Access-ID
			String					name,				//  DeviceName
			String					type,				//  DeviceType
			char					reportType,			//  ReportType
			String					siteTag,			//  SiteTag
			int						feature				//  Device feature flags
			)
	{
		super( reportType );
		this.deviceName = name;
		this.deviceModel = type;
		this.siteTag = siteTag;
		
		// Blank addresses get the NOT_SET placeholder, so both NetworkAddress objects exist and
		// have ids to store in fields 14 and 15.
		if ( primaryAddress == null || primaryAddress.trim().length() <= 0 )
		   primaryAddress = "NOT_SET";
		this.primaryAddress = new NetworkAddress( primaryAddress, 1 );  
		if ( secondaryAddress == null || secondaryAddress.trim().length() <= 0 )
		   secondaryAddress = "NOT_SET";
		this.secondaryAddress = new NetworkAddress( secondaryAddress, 1 );
		
		// initStatusEntries has to run before the field writes, because it creates slots 19 to 23
		// and the per-instance state; the slot lookup and the writes happen while DataStore.lock
		// is held.
		synchronized (DataStore.lock)
		{
		    position = DataStore.findSpace( entryType );
			initStatusEntries();						//  Load common field headings and common class data
	
			fieldTable[0].setText( siteName );			//  SiteName
			fieldTable[1].setText( siteLocation );		//  SiteLocation
			fieldTable[4].setText( siteId );			//  SiteID
			// A serial of TMP followed by the device id marks a new entry. getTransport and
			// supportsType skip such entries until checkSerialNumber replaces the serial with the
			// one the array reports.
			fieldTable[3].setText( "TMP" + getDeviceId() );	//  Temporary serial number
			fieldTable[5].setText( "New Entry" );		//  Device Identifier
			fieldTable[19].setText( credentialId );
			fieldTable[20].setText( DkcMonitor.svpModelList );
			fieldTable[21].setText( "" );
			((AddressField)fieldTable[14]).setLong( this.primaryAddress.getId() );
			((AddressField)fieldTable[15]).setLong( this.secondaryAddress.getId() );
			((AddressField)fieldTable[16]).setLong( 0L );
			((IntField)fieldTable[7]).setInt( 0x4005 | feature );
		}

		// New entries get a fixed first delay of 1200; the loading constructor uses the delay
		// stored in field 18 instead.
		pollTimer.schedule( this, 1200 );
		
		DataStore.saveDevice( this );
	}

	//------------------------------------------------------------------------------------------------------------------------
	DkcMonitor(
			RandomAccessFile fr,
			String deviceName,
			String deviceModel,
			char reportType,
			String siteTag
			) throws IOException
	{
		super( reportType );
		this.deviceName = deviceName;
		this.deviceModel = deviceModel;
		this.siteTag = siteTag;
		// Every slot must exist before the reads, so initStatusEntries runs first. Each field then
		// reads its own value from fr in table order.
		initStatusEntries();                       //  Load common field headings and common class data
	
		for (int i = 0; i < fieldTable.length; ++i)
			fieldTable[i].read( fr );
		
		// The first poll is scheduled from the value read into field 18.
		pollTimer.schedule( this, (int)fieldTable[18].longValue() );
		setStatus( 16777216, 0 );
	}

	//************************************************************************************************************************
	//    Methods
	//-----------
	
	//------------------------------------------------------------------------------------------------------------------------
	// ABSTRACT METHODS
	//------------------------------------------------------------------------------------------------------------------------
	@Override
	abstract int getDeviceCode();
	@Override
	protected abstract String getJsonDetail(boolean failure);
	
	//------------------------------------------------------------------------------------------------------------------------
	// POLLING METHODS
	//------------------------------------------------------------------------------------------------------------------------
	
	private boolean appendFailure(String reason)
	{
		// Returns false so callers can record a failure in one statement. Entries are joined with
		// a comma and a space, so 'A' followed by 'B' gives 'A, B'.
		if ( failureLog.length() > 0 )
			failureLog.append( ", " );
		failureLog.append( reason );
		return false;
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	// Add, update or delete the secondary GUM IP address 
	//------------------------------------------------------------------------------------------------------------------------
	final void setSecondaryAddress(String ipv4)
	{
		// Null and blank input both remove the secondary address and clear field 15. Otherwise the
		// existing address object is updated in place, or a new one is created and its id stored.
		if ( ipv4 == null )
			ipv4 = "";
		String address;
		if ( (address = ipv4.trim()).length() <= 0 )
		{
			if ( secondaryAddress != null )
				secondaryAddress.remove();
			secondaryAddress = null;
			((AddressField)fieldTable[15]).setLong( 0L );
			DataStore.saveDevice( this );
			return;
		}
		// getInterface(2) loads the stored address by field 15's id when none is cached, so an
		// existing entry keeps its id.
		secondaryAddress = getInterface( 2 );  
		if ( secondaryAddress == null )
		{
			secondaryAddress = new NetworkAddress( address, 1 );
			((AddressField)fieldTable[15]).setLong( secondaryAddress.getId() );
		}
		else
			secondaryAddress.setAddress( address );       //  Update with existing address number
		DataStore.saveDevice( this );
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	// Merge new SIMs younger than one day into the active SIMs
	//------------------------------------------------------------------------------------------------------------------------
	private void mergeNewSims( XmlNode newSims, XmlNode activeSims )
	{
		// htmCreate holds local epoch milliseconds (see fetchSims), so alerts created more than
		// 86,400,000 ms ago are logged and discarded instead of merged.
		Long oneDayAgo = new Date().getTime() - 1000 * 60 * 60 * 24;
		
		XmlNode[] activeList = activeSims.children( "SIM" );
		
		simLoop:
		for ( XmlNode sim : newSims.children( "SIM" ) )
		{
			long alertDate;
			if ( (alertDate = parseTimestamp( sim.getText("htmCreate") )) >= oneDayAgo )
			{
				// Compared against the active list as it stood before this merge; a match means
				// the alert is already held.
				for ( XmlNode active : activeList )
					if ( sameSimRecord( active, sim ) )
						continue simLoop;    //  Already known
				// insertSorted keeps ActiveSIMs ordered by htmCreate.
				activeSims.insertSorted( sim, "htmCreate", true );
			}
			else if ( ConfigManager.isTraceEnabled( 262144 ) )
				Logger.log( 90101, "Discard: [" + timeFormat.format( new Date(alertDate) ) + "] " + describeSim( sim ) );
		}
	}

	private int fetchSimCount(int cat)
	{
		// Returns the total alert count for a category, -1 when the call fails even after
		// callApi's retry, or -2 when totalCount is not an integer. pollSims treats any negative
		// value as a failure.
		if ( !callApi( "Alert", "getTotalCount", StringUtil.format( "{\"category\": \"%d\"}", Integer.valueOf( cat ) ) ) )
			return -1;
		
		try { return Integer.parseInt( sessionClient.result.child("totalCount").value ); }
		catch (NumberFormatException e)
		{
			Logger.log( 90602, "Failed to get Total SIM Count: " + e );
			return -2;
		}
	}
	
	private static boolean sameSimRecord( XmlNode lastRecord, XmlNode sim )
	{
		// Two nulls count as equal. Otherwise both nodes must be SIM nodes with equal alertID,
		// datetime, referenceCode and errorSectionE; this is the identity used to skip alerts
		// already held.
		if ( lastRecord == null && sim == null )
			return true;
		if ( lastRecord == null || sim == null
				|| !lastRecord.name.equals("SIM") || !sim.name.equals("SIM")
				|| !lastRecord.getText("alertID").equals( sim.getText("alertID") )
				|| !lastRecord.getText("datetime").equals( sim.getText("datetime") )
				|| !lastRecord.getText("referenceCode").equals( sim.getText("referenceCode") )
				|| !lastRecord.getText("errorSectionE").equals( sim.getText("errorSectionE") ) )
		{
			return false;
		}
		return true;
	}
	
	private XmlNode fetchSims(int cat, String catName, int start, int SIMcount)
	{
		// Request body for getList2 with the category, a 1-based start index and a count, for
		// example category 2, start 40, count 6.
		String where = "{ \"category\": \"%d\", \"startIndex\": \"%d\", \"getCount\": \"%d\"}";
		XmlNode simsXml;
		
		// On failure a node named lastPoll is returned instead of a SIMs list. pollSims tells the
		// two apart by the node name and stores this node as the category's poll status.
		if ( !callApi( "Alert", "getList2", StringUtil.format( where, Integer.valueOf( cat ), Integer.valueOf( start ), Integer.valueOf( SIMcount ) ) ) )
		{
			appendFailure( "SIMs Fetch Failed for "+catName );
			simsXml = new XmlNode( "lastPoll" );
			simsXml.put( "status", "Failed: " );
			simsXml.put( "timestamp", StringUtil.formatDate( new Date(), timeFormat ) );
			return simsXml;
		}
		
		// The response header timestamp is read as epoch seconds. A value that fails to parse
		// gives 0, and the local clock is used in its place.
		long systemTime = parseTimestamp( sessionClient.header.child("timestamp").value ) * 1000L;
		if ( systemTime == 0 )
			 systemTime = new Date().getTime();
		simsXml = new XmlNode( "SIMs" );
		XmlNode[] simList = sessionClient.result.child( "alertIDList" ).children( "Element" );
		String[] simElements = new String[] { "alertID", "datetime", "referenceCode", "errorLevel", "locationE",
											 "errorSectionE", "errorDetailE" };
		for ( XmlNode element : simList )
		{
			XmlNode sim = new XmlNode( "SIM" );
			for ( String key : simElements )
				sim.put( key, element.child( key ).value );
			
			XmlNode alerts = element.find( "errorData" );
			if ( alerts != null )
				sim.add( alerts );
			
			//  Adjust the timestamp in case the two systems are not in sync
			String timestring = element.child( "datetime" ).value;
			long timestamp;
			try { timestamp = timeFormat.parse( timestring ).getTime(); }
			catch (ParseException e) 
			{
				Logger.log( 90503, "Invalid Alert TimeStamp: " + timestring );
				timestamp = new Date().getTime();
			}  
			// htmCreate moves the alert time onto the local clock using the alert's age on the
			// array. With array time 12:00:00 and alert time 11:50:00, htmCreate is local now
			// minus 600,000 ms, so expiry does not depend on the two clocks agreeing.
			sim.put( "htmCreate", Long.toString( new Date().getTime() + (timestamp - systemTime) ) );
			sim.put( "htmStatus", "new" );
			
			// The concerned alert ids are joined with single spaces, so ids 3 and 7 become '3 7'.
			XmlNode ids = new XmlNode( "ConcernedAlertIDs" );
			for ( XmlNode t : element.child( "consernedAlertIDs" ).children( "Element" ) )
			{
				if ( ids.value.length() == 0 )
					ids.value = t.value;
				else
					ids.value = ids.value + " " + t.value;
			}
			sim.add( ids );
			
			XmlNode codes = new XmlNode( "actionCodes" );
			for ( XmlNode t : element.child( "actioncCodes" ).children( "Element" ) )
			{
				XmlNode code = new XmlNode( "actionCode" );
				for ( String key : t.childNames() )
					code.put( key, t.child( key ).value );
				// Action-code entries whose actionCode is ffffffff are left out of actionCodes.
				if ( !code.getText("actionCode").equals("ffffffff") )
					codes.add( code );
			}
			sim.add( codes );
	
			simsXml.add( sim );
		}
		
	    if ( ConfigManager.isTraceEnabled( 262144 ) )
			Logger.log( 90400, "SIMS:\r\n" + simsXml );
		
		return simsXml;
	}
	
	private static long parseTimestamp( String aString )
	{
		// Returns 0 for text that is not numeric. A SIM with such an htmCreate is placed at the
		// epoch, so mergeNewSims discards it and the expiry pass removes it.
		try { return Long.parseLong( aString ); }
		catch (NumberFormatException e)
		{
			Logger.log( 90504, "Timestamp '" + aString + " invalid" );
			return 0;
		}
	}

	//------------------------------------------------------------------------------------------------------------------------
	// SIMs-polling method
	//------------------------------------------------------------------------------------------------------------------------
	private int pollSims()
	{
		// status follows the pollResult codes: 1 when no SIMs are active, 4 when some remain
		// active, 6 when new ones were reported. The method returns 2 when no category was
		// fetched.
		int status = 1, newSims = 0, activeCount = 0;
		boolean fetched = false;
		String firstDetail = "";
		// Categories come from sims.xml, or from the three-category default that loadSimState
		// builds on the first run or when the file does not parse.
		XmlNode modelsTree = loadSimState();
		XmlNode[] categories = modelsTree.children( "category" );
		for ( XmlNode device : categories )
		{
			int total = device.getInt("total");
			String name = device.getText("name");
			device.getText("ip");
			int category;
			// Category names map to API category numbers: DKC is 1, GUM-1 is 2, and any other
			// name, such as GUM-2, is 3.
			if ( name.equals("DKC") )
				category = 1;
			else if ( name.equals("GUM-1") )
				category = 2;
			else
				category = 3;
			
			int SIMcount;
			// A count failure marks only this category and moves on, so the other categories are
			// still fetched.
			if ( (SIMcount = fetchSimCount(category)) < 0 )
			{
				Logger.log( 90505, "Unable to update " + name + " Alerts [SIMs]" );
				XmlNode lastPoll = device.child("lastPoll");
				lastPoll.put( "status", "Failed: " + SIMcount  );
				appendFailure( "SIM Count Fetch Failed for " + name );
				continue;
			}
			
			int fetchCount = 1;
			XmlNode revList;
			// New alerts since the last poll. The fetch starts at the last known index, so that
			// alert is fetched again along with the new ones. With total 40 and SIMcount 45 this
			// asks for 6 entries from index 40; with total 0 and SIMcount 50 it starts at 1, and
			// the count of 51 is cut to 30.
			if ( SIMcount > total )
			{
				int start = total;
				fetchCount = SIMcount - total + 1;
				if ( start <= 0 )
					start = 1;
				if ( fetchCount > MAX_SIMS_PER_FETCH )
					fetchCount = MAX_SIMS_PER_FETCH;
				Logger.log( 90100, StringUtil.format( "alertsFetch( %s, %d, %d ) (c/New=%d/%d)", name, Integer.valueOf( start ),
						Integer.valueOf( fetchCount ), Integer.valueOf( total ), Integer.valueOf( SIMcount ) ) );
				revList = fetchSims( category, name, start, fetchCount );
			}
			else if ( SIMcount < total )
			{
				// A count below the stored total means the array's list shrank, so the newest
				// alerts are fetched again: SIMcount 100 gives start 71 and 30 entries, and
				// SIMcount 10 gives start 1 and 10 entries.
				int start;
				if ( SIMcount > MAX_SIMS_PER_FETCH )
				{
					start = SIMcount - MAX_SIMS_PER_FETCH + 1;
					fetchCount = MAX_SIMS_PER_FETCH;
				}
				else
				{
					start = 1;
					fetchCount = SIMcount;
				}
				revList = fetchSims( category, name, start, fetchCount );
			}
			else
				revList = fetchSims( category, name, SIMcount, 1 );
			   
			// fetchSims returns a lastPoll node on failure. The category's stored total is left
			// unchanged, so the same range is tried on the next poll.
			if ( revList.name.equals( "lastPoll" ) )
			{
				//  Replace the previous poll status with the failure
				device.removeChild( device.find( "lastPoll" ) );
				device.add( revList );
			}
			else
			{
				fetched = true;
				XmlNode lastPoll = device.child("lastPoll");
				lastPoll.put( "timestamp", timeFormat.format( new Date() ) );
				lastPoll.put( "status", "Success-Fetch: " + fetchCount );
				// Merging keeps the alerts already held. LatestSim is replaced with the last SIM
				// of this fetch together with the current count.
				mergeNewSims( revList, device.child("ActiveSIMs") );
				device.removeChildren("LatestSim");
				XmlNode[] latestSim = revList.children("SIM");
				if ( latestSim.length > 0 )
				{
					XmlNode latestSims = new XmlNode("LatestSim");
					latestSims.put( "count", Integer.toString(SIMcount) );
					latestSims.add( latestSim[latestSim.length-1] );
					device.add( latestSims );
				}
				// The stored total only moves after a successful fetch.
				if ( SIMcount != total )
					device.put( "total", Integer.toString( SIMcount ) );
			}
   
			//  Remove SIMs older than one day, count the remaining ones
			long oneDayAgo = new Date().getTime() - 1000 * 60 * 60 * 24;
			XmlNode activeSims = device.child( "ActiveSIMs" );
			XmlNode[] sims = activeSims.children( "SIM" );
			for ( XmlNode sim : sims )
			{
				// Runs for failed categories too, so old alerts still expire while their category
				// cannot be fetched.
				if ( parseTimestamp( sim.getText("htmCreate") ) <= oneDayAgo )
				{
					Logger.log( 90106, "Expired: " + describeSim( sim ) );
					activeSims.removeChild( sim );
				}
				else
				{
					status = 4;
					if ( ++activeCount == 1 )
						firstDetail = sim.getText("errorDetailE");
					// Field 6 gets the detail of the first new SIM; when more than one SIM is new,
					// a count replaces it further down.
					if ( sim.getText("htmStatus").equalsIgnoreCase("new") && ++newSims == 1 )
						setField( 6, sim.getText("errorDetailE") );
				}
			}
		}

		// When no category was fetched, nothing is reported and sims.xml is not rewritten, so the
		// failure entries put into lastPoll during this cycle are not saved.
		if ( !fetched )
			return 2;

		// Status text: 0 active SIMs gives Okay, 1 gives that SIM's errorDetailE, and 3 gives '3
		// Current SIMs'.
		switch (activeCount)
		{
			case 0:
				statusMessage = "Okay";
				break;
			case 1:
				statusMessage = firstDetail;
				break;
			default:
				statusMessage = Integer.toString( activeCount ) + " Current SIMs";
				break;
		}
		// Each new SIM is copied into the incident snapshot under its category name and marked
		// reported. It stays active but is not reported again on the next poll.
		if ( newSims > 0 )
		{
			XmlNode snapshot = new XmlNode( "SIMs" );
			boolean autoDump = false;
			
			for ( XmlNode model : categories )
			{
				XmlNode system = new XmlNode( model.getText("name") );
				snapshot.add( system );
				
				for ( XmlNode sim : model.child("ActiveSIMs").children("SIM") )
				{
					if ( sim.getText("htmStatus").equalsIgnoreCase("new") )
					{
						system.add( sim.copy() );
						sim.put( "htmStatus", "reported" );
						// autoDumpSerial keeps the upper-cased reference code of the last matching
						// SIM; performDumpFetch2 uses it to name the dump.
						if ( shouldAutoDump( sim.getText("referenceCode") ) )
						{
							autoDump = true;
							autoDumpSerial = sim.getText("referenceCode").toUpperCase();
						}
					}
				}
			}
			
			// autoDumpActive is set before the fetch starts, so shouldAutoDump refuses further
			// matches until performDumpFetch2 clears the flag.
			if ( autoDump )
			{
				Logger.log( 90143, "Auto-Dump Starting" );
				autoDumpActive = true;
				setDumpType( "system", "" );
				GenericDumpFetch.start( this );
			}
			
			// Incident report. appendUnitHeader writes into htm first and sets headerOffset and
			// reportId to point into the text handed to write; setHeader is called after write.
			DumpWriter rw = new DumpWriter(this, "<siteid>_<serial>_<timestamp>_<unique>_" + deviceModel + "_incident.zip", 'I' );
			try
			{
				String rz = "<siteid>_<serial>_<timestamp>_<unique>_" + deviceModel + "_incident.xml";
				rw.addEntry( rz, null );
				StringBuilder htm = new StringBuilder();
				htm.append( "<Report>\r\n" );
				appendUnitHeader( htm, hideIpAddresses, 'I' );
				htm.append( snapshot.toString() );
				htm.append( "</Report>\r\n" );
				rw.write( htm.toString().getBytes() );
				rw.setHeader( headerOffset, reportId, 0 );
			} catch ( IOException e ) { Logger.log( 90607, "FAILED TO WRITE REPORT - " + e); }
		    // The writer is closed after the catch, whether or not the write succeeded.
		    rw.close();

			if ( newSims > 1 )
				setField( 6, Integer.toString( newSims ) + " New Sims" );
			
			setDate2( 12 );
			status = 6;
		}
	
		// ensureDirectory reloads settings and creates the FileStore folder before sims.xml is
		// written. The whole category tree is saved, including this poll's lastPoll entries,
		// totals and SIM states.
		ensureDirectory();
		String output = getString(PATH_SIMS_XML);
		try ( BufferedWriter writer = new BufferedWriter( new FileWriter( output ) ) )
		{
			writer.write( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" );
			writer.write( modelsTree.toString() );
			writer.close();
		}
		catch (IOException e)
		{
			Logger.log( 90608, "FAILED TO WRITE PROPERTIES: '" + output + "' - " + e );
		}
		return status;
	}
	
	private static String describeSim( XmlNode sim )
	{
		// Formats one SIM for log lines; a node with any other name is reported by that name.
		if ( !sim.name.equals("SIM") )
			return "NOT SIM ! (" + sim.name + ")";
		return StringUtil.format("Id: %s RefCode: %s Detail: %s Location: %s Time: %s", sim.getText("alertID"), sim.getText("referenceCode"),
				sim.getText("errorDetailE"), sim.getText("locationE"), sim.getText("datetime") );
	}

	//------------------------------------------------------------------------------------------------------------------------
	// Initialize status entries (each GUM device)
	//------------------------------------------------------------------------------------------------------------------------
	private void initStatusEntries()
	{
		// Sets 24 field slots and then fills 19 to 23 with this class's own fields; both
		// constructors call this before touching those slots.
		super.setDefaultType( 24 );
		fieldTable[19] = new StringField( "GUM Access Id", 60, 2 );
		fieldTable[20] = new StringField( "SVP Access Id", 60, 2 );
		fieldTable[21] = new StringField( "SVP IP Address", 40, 2 );
		fieldTable[22] = new DateField( "Last Config", 0L );
		fieldTable[23] = new DateField( "Last Perf", 0L );
		
		pollTimer = new PollStats();
		resetConfigTree();

		// Runtime state starts with no dump in progress, dump category quick, no single-shot
		// request, no forced release and an empty auto-dump prefix list.
		statusFlags = 0;
		busyUntil = new Date( 0 );
		category = "quick";
		subCategory = null;
		systemName = deviceModel;
		failureLog = new StringBuilder();   //  Init log for this poll cycle
		random = new Random();
		pollJitter = 0;
		perfJitter = 0;
		configJitter = 0;
		singleShotState = 0;
		forceRelease = false;
		autoDumpSerials = new ArrayList();
	}
	
	private static void noop(){}
	
	//------------------------------------------------------------------------------------------------------------------------
	// Check SimAutoDumps.csv for a reference code prefix that requests an automatic dump
	//------------------------------------------------------------------------------------------------------------------------
	private boolean shouldAutoDump( String referenceCode )
	{
		// The cap is checked before the file is read. autoDumpCount is reset to 0 by each
		// pollSystem refresh and raised here only when a dump is approved.
		if ( autoDumpCount > 5 )
		{
			Logger.log( 90244, "AutoDump skipped because 5 AutoDumps have been generated since the last config poll.");
			return false;
		}
		// SimAutoDumps.csv is read again on every call, so edits take effect with the next new
		// SIM. Rows whose first column equals deviceModel, ignoring case, add their second column,
		// lowercased and trimmed, as a reference-code prefix. Reading stops when nextRow gives
		// null or an empty row.
		String ad = libraryDir + File.separator + autoDumpListFile;
		CsvFile csv = new CsvFile( ad );
		String[] token = null;
		
		autoDumpSerials.clear();
		token = csv.nextRow();
		while ( token != null && token.length > 0 )
		{
			if ( token[0].equalsIgnoreCase( deviceModel ) )
			{
				if ( token[0].startsWith(";") )
				{
					token = csv.nextRow();
					continue;
				}
				if ( token.length > 1 )
				   autoDumpSerials.add( token[1].toLowerCase().trim() );
			}
			token = csv.nextRow();
		}
		
		boolean matched = false;
		// Prefixes match regardless of case: the prefix ab12 matches the reference code AB1234.
		for ( Iterator it = autoDumpSerials.iterator(); it.hasNext(); )
		{
			String t = it.next().toString();
			String s = referenceCode.toLowerCase();
			if ( s.startsWith(t) )
			{
				matched = true;
				break;
			}
		}
		
		if ( !matched )
			return false;
		
		// No new dump is approved while one started from here is still running.
		if ( autoDumpActive )
			return false;
		
		autoDumpCount = autoDumpCount + 1;
		return true;
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	// Flatten the PCB lists into PCB entries
	//------------------------------------------------------------------------------------------------------------------------
	private void flattenPcbs()
	{
		// Runs right after collectPcbs. Each list except SFPList, such as CtrlList holding Ctrl
		// entries, has its four-character List suffix cut off to give the item tag. Every item is
		// renamed PCB, given type Ctrl and moved up under PCBs, and the emptied list is removed.
		XmlNode pcbs = configTree.find( "PCBs" );
		if ( pcbs == null )
		{
			Logger.log( 90509, "Missing PCBs segment" );
			return;
		}
		for ( String name : pcbs.childNames() )
		{
			if ( "SFPList".equals( name ) )
				continue;
			int pos = name.length() - 4;   //  Strip "List"
			String title = name.substring( 0, pos );
			for ( XmlNode node : pcbs.child( name ).children( title ) )
			{
				node.put( "type", title );
				node.name = "PCB";
				pcbs.add( node );
			}
			pcbs.removeChildren( name );
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	// Poll system
	//------------------------------------------------------------------------------------------------------------------------
	final int pollSystem( HmMonitor status )
	{
		// pollStatus collects short codes, such as !HW for a failed collector or SW for a GUM
		// swap; pollSystem copies them into PollingErrors.
		pollStatus = status;
		
		Date now = new Date();
		// The jitter spreads the refresh of many devices over up to 30 minutes before the last
		// hour ahead of the next report.
		if ( pollJitter == 0 )
			pollJitter = random.nextInt( 1800 );
		
		// A pending single-shot request (state 1) is used up here. The state becomes -1, so the
		// request is not repeated, and the jitter is 0 for this check.
		if ( singleShotState > 0 )
		{
			singleShotState = -1;
			pollJitter = 0;
		}
		
		Date busy = HitDFmon.instance.getNextReportDate();
		// Refresh window: the refresh is skipped while the next report date lies more than one
		// hour beyond now plus jitter, once a first refresh has been done. With the report at
		// 12:00 and a jitter of 600 s, a poll at 10:30 is skipped (12:00 minus 10:40 is 80 min)
		// and one at 11:00 runs (50 min). Outside the window polledOnce is cleared, so one refresh
		// runs per window.
		long diff = now.getTime() + pollJitter * 1000L;

		//  Only refresh once an hour
		if ( busy.getTime() - diff > 60 * 60 * 1000L && !everyPoll && pollDone )
		{
			polledOnce = false;
			return 1;
		}
		if ( polledOnce )
			return 1;
		// A new jitter is drawn for the next window. Field 22 (Last Config) then records the start
		// of this refresh.
		pollJitter = random.nextInt( 1800 );
		
		((DateField)fieldTable[22]).setDate( now );
		autoDumpCount = 0;
		boolean problem = false;
		synchronized ( configTree )
		{
			// A fresh Config node replaces the EMPTY placeholder; every collector below adds its
			// section to this node.
			configTree = new XmlNode( "Config" );
		}
		
		// A forced release requested through performDumpFetch2 runs once, at the start of the next
		// refresh, and the flag is cleared first.
		if ( forceRelease )
		{
			forceRelease = false;
			Logger.log( 90100, "Starting FORCED DKC Release" );
			if ( !sessionClient.call( "DKC", "forceRelease", "{}" ))
				Logger.log( 90500, "DKC FORCE RELEASE ***FAILED***" );
			else
			   Logger.log( 90100, "DKC Forced Release SUCCESSFUL" );
		}
		
		// Order matters. sysInfo comes first, Firmware must exist before the DKCMAIN lookup and
		// addSvpFirmware, HostGroupList before collectPorts and collectLuns, and CLPRList before
		// collectSystemOptions. A failed step adds its code to pollStatus and marks the poll as
		// partial but does not stop the sequence.
		collectSysInfo();
		
		if ( !collectHardware() )
			{ problem = true; pollStatus.add("!HW"); }
		
		if ( !collectPcbs() )
			{ problem = true; pollStatus.add("!PC"); }
		flattenPcbs();
		
		if ( !collectSsd() )
			{ problem = true; pollStatus.add("!SD"); }
		
		if ( !refreshSysInfo() )
			{ problem = true; pollStatus.add("!SM"); }
		
		if ( !collectLicenses() )
			{ problem = true; pollStatus.add("!LI"); }
		
		if ( !collectFirmware() )
			{ problem = true; pollStatus.add("!FI"); }
		
		// DKCMAINCurrentFirmware holds the current version of the DKCMAIN entry in
		// Firmware/DetailList, or unknown. It is attached to sysInfo so that appendUnitHeader can
		// read it back from config.xml.
		XmlNode dkcMain = new XmlNode( "DKCMAINCurrentFirmware" );
		dkcMain.value = "unknown";
		XmlNode firmware = configTree.child( "Firmware" );
		for ( XmlNode detail : firmware == null ? new XmlNode[0] : firmware.child("DetailList").children( "Detail" ) )
			if ( "DKCMAIN".equals( detail.getText("type") ) )
			{
				dkcMain.value = detail.getText( "current" );
				break;
			}
		XmlNode sysInfo = configTree.find("sysInfo");
		if ( sysInfo != null )
			sysInfo.attach( dkcMain, false );
		
		// A missing sysInfo is counted as an SVP firmware failure as well.
		if ( sysInfo != null )
		{
			if ( !addSvpFirmware() )
				{ problem = true; pollStatus.add("!aFI"); }
		}
		else
			{ problem = true; pollStatus.add("!aFI"); }
		
		// Runs before config.xml is written, so the file goes into the folder named after the
		// serial just read.
		checkSerialNumber();
		
		if ( sysInfo != null )
		{
			// The text null marks an absent value in these results. Otherwise the model name, with
			// any model detail in parentheses, becomes systemName (field -31).
			String model = sysInfo.child( "storageSystemModelName" ).value;
			if ( !"null".equalsIgnoreCase( model ) )
			{
				XmlNode modelDetail = sysInfo.find( "storageSystemModelDetail" );
				if ( modelDetail != null )
					model = model + " (" + modelDetail.value + ")";
				systemName = model;
			}

			// remoteMicrocodeUpdate above 0 turns off useAuth, so runFwupTool leaves out -user and
			// -pass.
			String remote = sysInfo.child( "remoteMicrocodeUpdate" ).value;
			int remoteVal;
			if ( !"null".equalsIgnoreCase( remote ) && (remoteVal = Integer.parseInt(remote)) > 0 )
				useAuth = false;
			Logger.log( 90145, "useAuthForCli = " + useAuth );
			
			sysInfo.removeChildren( "contact" );         // Clear contact data from config XML

			// SVPAddress carries field 21 when that field holds more than one character.
			XmlNode svp = new XmlNode( "SVPAddress" );
			if ( getString(21).length() > 1 )
				svp.value = getString(21);
			// Versions are compared as strings, which orders this fixed-width NN-NN-NN-NN/NN form
			// by number. 83-05-00-00/00 sorts below 88-00-00-00/00, and every version from
			// 90-00-00-00/00 up to and including 93-00-00-00/00 also sets svpRequired.
			if ( dkcMain.value != null && dkcMain.value.length() > 2 && dkcMain.value.compareTo("88-00-00-00/00") < 0 )
				svpRequired = true;
			if ( dkcMain.value != null && dkcMain.value.length() > 2 && dkcMain.value.compareTo("90-00-00-00/00") >= 0
					&& dkcMain.value.compareTo("93-00-00-00/00") <= 0 )
				svpRequired = true;
			
			sysInfo.attach( svp, false );
		}
		
		if ( !collectPools() )
			{ problem = true; pollStatus.add("!SA"); }
		
		if ( !collectParityGroups() )
			{ problem = true; pollStatus.add("!PG"); }

		if ( !collectHostGroups() )
			{ problem = true; pollStatus.add("!HG"); }
			
		if ( !collectPorts() )
			{ problem = true; pollStatus.add("!HP"); }
	
		if ( !collectResourceGroups() )
			{ problem = true; pollStatus.add("!RG"); }
		
		if ( !collectLdevs() )
			{ problem = true; pollStatus.add("!LD"); }
		
		if ( !collectLuns() )
			{ problem = true; pollStatus.add("!LU"); }
		
		if ( !extPathGroups() )
			{ problem = true; pollStatus.add("!xPG"); }
		// External volumes are gathered only when that setting is enabled and DKCMAIN is at least
		// 88-04-01-00/00. A failure there is noted as !xSV but does not make the poll partial.
		if ( extVolEnabled && dkcMain.value != null && dkcMain.value.length() > 2 && dkcMain.value.compareTo("88-04-01-00/00") >= 0 )
		{
			if ( !collectExternalVolumes() )
				pollStatus.add("!xSV");
		}
		
		if ( !extEnv() )
			{ problem = true; pollStatus.add("!EN"); }
		
		if ( !collectListed( "/v1/objects/clprs", "CLPR") )
			{ problem = true; pollStatus.add("!CL"); }

		if ( !collectListed( "/v1/objects/local-clone-copygroups", "CopyGroup") )
			{ problem = true; pollStatus.add("!CG"); }
		
		if ( !collectConfigBackupList() )
			{ problem = true; pollStatus.add("!CB"); }

		if ( !collectSystemOptions() )
			{ problem = true; pollStatus.add("!SO"); }

		if ( fcgsEnabled && !collectFcGs() )
			{ problem = true; pollStatus.add("!FC"); }
		
		// The REST session is closed once all REST collectors are done; FC-GS is the last of them.
		restClient.close();
		
		// PollingErrors replaces any earlier entry with the codes gathered so far.
		if ( sysInfo != null )
			configTree.replace( "PollingErrors", pollStatus.getErrors() );
		
		ensureDirectory();
		synchronized ( configTree )
		{
			// config.xml is rewritten in full on each refresh; loadConfig reads it back for
			// reports.
			String configXML = getString( PATH_CONFIG_XML );
			try ( BufferedWriter out = new BufferedWriter( new FileWriter( configXML ) ) )
			{
				out.write( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" );
				out.write( configTree.toString() );
				out.close();
			}
			catch (IOException e)
			{
				Logger.log( 90608, "FAILED TO WRITE PROPERTIES: '" + configXML + "' - " + e );
			}
		}
		
		// CP followed by the jitter, for example CP742, records in the status that a config
		// refresh ran.
		pollStatus.add( "CP"+pollJitter );
		// The tree is emptied after saving; between refreshes configTree holds only the EMPTY
		// placeholder.
		resetConfigTree();
		pollDone = true;
		polledOnce = true;
		// Firmware in the SVP-only ranges checked above marks the device as not monitored.
		if ( svpRequired )
			setNotMonitored( "Invalid System", "SVP Agent must be used to monitor this product" );
		// A partial failure adds Partial Failure to the failure log and returns 2; finishPoll
		// shows the log in field 5.
		if ( problem )
		{
			appendFailure( "Partial Failure" );
			return 2;
		}
		return 1;
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	// Configuration helper
	//------------------------------------------------------------------------------------------------------------------------
	private void setTimeField( XmlNode node, String name )
	{
		// Replaces a numeric entry with the colon form from formatHms; negative values are left as
		// they are. It is used on ldev ids.
		int seconds = node.getInt( name );
		if ( seconds < 0 )
			return;
		node.delete( name );
		node.put( name, formatHms( seconds ) );
	}
	
	private static String formatHms( int seconds )
	{
		// Cuts the six characters returned by StringUtil.formatNumber into pairs joined by colons,
		// so the text 001234 becomes 00:12:34.
		String t = StringUtil.formatNumber( seconds, 6 );
		return t.substring( 0, 2 ) + ":" + t.substring( 2, 4 ) + ":" + t.substring(4, 6);
	}
	
	//************************************************************************************************************************
	//    Static support methods
	//------------------------------------------------------------------------------------------------------------------------
	static void notifyGroups( String detail )
	{
		// Collects field 3 of every device whose flags, masked with 0xf000, equal 16384. It passes
		// that list, or null when no device matches, together with detail to
		// DeviceBase.purgeDirectory.
		List groups = null;
		for ( Device dev = Device.first(); dev != null; dev = dev.next() )
		{
			if ( ( dev.getFlags() & 0xf000 ) == 16384 )
			{
				if ( groups == null )
					groups = new LinkedList();
				groups.add( dev.getString(3) );
			}
		}
		DeviceBase.purgeDirectory( groups, detail );
	}

	private void resetConfigTree()
	{
		// The first call, from initStatusEntries, finds no tree. Later calls replace the tree with
		// a new Config node whose value is EMPTY.
		if ( this.configTree == null )
		{
			this.configTree = new XmlNode( "Config" );
			this.configTree.value = "EMPTY";
			return;
		}
		synchronized ( this.configTree )
		{
			this.configTree = new XmlNode( "Config" );
			this.configTree.value = "EMPTY";
		}
	}

	//------------------------------------------------------------------------------------------------------------------------
	// Cleanup after polling
	//------------------------------------------------------------------------------------------------------------------------
	final void finishPoll()
	{
		// Keeps the GUM session key for the next prepareForPoll and backupConfig, then drops both
		// clients. It has to follow prepareForPoll, because it reads sessionClient without a null
		// check.
		sessionKey = sessionClient.getSessionKey();
		sessionClient = null;
		restClient = null;
		// Logged failures turn an otherwise ok result into 2. Failure text longer than 25
		// characters is shown as Multiple Failures. Results 4 and 6 keep their statusMessage.
		if ( pollResult == 1 && failureLog.length() > 0 )
		{
			if ( failureLog.length() > 25 )
				setField( 5, "Multiple Failures" );
			else
				setField( 5, failureLog.toString() );
			pollResult = 2;
		}
		else
			setField( 5, statusMessage );
		setStatus( 15, pollResult );
	}
	
	final boolean ensureDirectory()
	{
		// Settings are reloaded first because the FileStore root may have changed; the folder is
		// FileStoreRoot/deviceModel/serial.
		reloadSettings();
		String folder = getString( PATH_FILESTORE_DIR );
		File lf;
		if ( !(lf = new File(folder)).exists() )
		{
			// When the folder cannot be created, the device and its addresses are stored and the
			// device is marked not monitored.
			if ( !lf.mkdirs() )
			{
				Logger.log( 90612, "FAILED TO CREATE DIRECTORY: " + folder );
				onStart();
				setNotMonitored( "FileStore Not Accessible", "Unable to create FileStore Directories");
				return false;
			}
			Logger.log( 90111, "Created directory: " + folder );
		}
		return true;
	}

	//------------------------------------------------------------------------------------------------------------------------
	// Get device type
	//------------------------------------------------------------------------------------------------------------------------
	@Override
	final String getTypeName()
	{
		return "";
	}
	
	final XmlNode loadSimState()
	{
		// Falls back to a new tree when sims.xml is missing or does not parse. That also resets
		// every total to 0, so the next fetch starts again from index 1 with up to 30 alerts.
		XmlParser parser = new XmlParser( getString(PATH_SIMS_XML) );
		if ( parser.isValid() )
			return parser.getRoot();
		
		XmlNode devices = new XmlNode( "SIMs" );
		String[] names = new String[] { "DKC", "GUM-1", "GUM-2" };
		for ( String name : names )
		{
			XmlNode model = new XmlNode( "category" );
			model.put( "name", name );
			if ( name.equals("GUM-1") )
				model.put( "ip", getParameter( "ip1" ) );
			else if ( name.equals("GUM-2") )
				model.put( "ip", getParameter( "ip2" ) );
			else                 // DKC
				model.put( "ip", "none" );
			model.put( "total", "0" );
			XmlNode lastPoll = new XmlNode( "lastPoll" );
			lastPoll.put( "status", "new" );
			lastPoll.put( "timestamp", StringUtil.formatDate( new Date(), StringUtil.TIMESTAMP_FORMAT ) );
			model.add( lastPoll );
			model.add( new XmlNode( "ActiveSIMs" ) );
			devices.add( model );
		}
		
		return devices;
	}
	
	final XmlNode loadConfig()
	{
		// Reads back the last saved config.xml; an empty Config node stands in when the file is
		// absent or invalid.
		synchronized (configTree)
		{
			XmlParser parser = new XmlParser( getString( PATH_CONFIG_XML ) );
			if ( parser.isValid() )
				return parser.getRoot();
		}
		return new XmlNode( "Config" );
	}

	private boolean extEnv()
	{
		// Two calls, each turned into its own section. If the first call fails, the method returns
		// before the second and adds nothing.
		if ( !callApi( "System", "getEnvMonInfo", "{}" ) )
			return false;
		StringBuilder data = new StringBuilder();
		XmlNode tree = new XmlNode( "EnvironmentData" );
		XmlNode top = sessionClient.result.child( "info" );
		for ( XmlNode timestamp : top.children("Element") )
		{
			XmlNode ts = new XmlNode( "Data" );
			ts.put( "dateTime", timestamp.child("dateTime").value );
			tree.add( ts );
			XmlNode power = new XmlNode( "ElectricPower" );
			power.put( "average", timestamp.child("electricPowerAverage").value );
			power.put( "max", timestamp.child("electricPowerMaximum").value );
			power.put( "min", timestamp.child("electricPowerMinimum").value );
			ts.add( power );
			data.setLength( 0 );
			//  Collect the temperature sensor names
			for ( String key : timestamp.childNames() )
			{
				int pos;
				// Sensor names are the text before Temperature in each key, skipping the electric
				// power keys, so ambientTemperatureAverage gives ambient. Each name is appended
				// once, space-separated, for example ' ambient cpu'.
				if ( !key.startsWith("electric") && (pos = key.indexOf( "Temperature" )) >= 0 )
				{
					String sensor = key.substring( 0, pos );
					if ( data.indexOf( sensor ) < 0 )
					{
						data.append( ' ' );
						data.append( sensor );
					}
				}
			}
			// The leading space makes the first split token empty, and the length check skips it.
			for ( String key : data.toString().split( " " ) )
			{
				if ( key.length() < 2 )
					continue;
				XmlNode temper = new XmlNode( "DKCTemperature" );
				temper.put( "name", key );
				temper.put( "average", timestamp.child( key + "TemperatureAverage" ).value );
				temper.put( "max", timestamp.child( key + "TemperatureMaximum" ).value );
				temper.put( "min", timestamp.child( key + "TemperatureMinimum" ).value );
				ts.add( temper );
			}
		}
		configTree.add( tree );
		
		if ( !callApi( "System", "getDkuTempInfo", "{\"infoType\": \"0\"}" ) )
			return false;
		tree = new XmlNode( "TemperatureData" );
		top = sessionClient.result.child( "info" );
		for ( XmlNode timestamp : top.children("Element") )
		{
			XmlNode ts = new XmlNode( "Data" );
			ts.put( "dateTime", timestamp.child("dateTime").value );
			tree.add( ts );
			XmlNode temper, tempers = new XmlNode( "Temperature" );
			// Each drive-box entry becomes a DriveBox with its DB, DBPS and average, maximum and
			// minimum readings.
			for ( XmlNode box : timestamp.child( "temperature" ).children("Element") )
			{
				temper = new XmlNode( "DriveBox");
				temper.put( "DB", box.child("DB").value );
				temper.put( "DBPS", box.child("DBPS").value );
				temper.put( "average", box.child("average").value );
				temper.put( "max", box.child("maximum").value );
				temper.put( "min", box.child("minimum").value );
				tempers.add( temper );
			}
			ts.add( tempers );
		}
		configTree.add( tree );

		return true;
	}
	
	private boolean extPathGroups()
	{
		// Renames the REST element lists to named nodes and flattens leaf children into attributes
		// with cleanElements.
		XmlParser p = restClient.get( "/v1/objects/external-path-groups" );
		if ( p == null )
			return false;
		
		XmlNode externalPaths = toList( p, "ExternalPathGroups" );
		for ( XmlNode group : externalPaths.children("ExternalPathGroups") )
		{
			XmlNode externalList = group.find( "externalParityGroups" );
			if ( externalList != null )
			{
				externalList.name = "ExternalParityGroups";
				for ( XmlNode external : externalList.children("Element") )
				{
					// The externalLuns list is detached before cleanElements runs on its parent,
					// so it is not flattened into an attribute; it is added back afterwards.
					XmlNode lunList = external.find( "externalLuns" );
					if ( lunList != null )
					{
						lunList.name = "ExternalLuns";
						for ( XmlNode each : lunList.children("Element") )
						{
							each.name = "ExternalLun";
							cleanElements( each );
						}
						external.removeChild( lunList );
					}
					external.name = "ExternalParityGroup";
					cleanElements( external );
					external.delete( "ExternalLuns" );
					if ( lunList != null )
						external.add( lunList );
				}
			}

			externalList = group.find( "externalPaths" );
			if ( externalList != null )
			{
				externalList.name = "ExternalPaths";
				for ( XmlNode external : externalList.children("Element") )
				{
				   external.name = "ExternalPath";
				   cleanElements( external );
				}
				externalList.delete( "ExternalPaths" );
			}
		}
		configTree.add( externalPaths );
		return true;
	}
	
	private boolean collectExternalLuns()
	{
		boolean result = false;
		// Depends on the ExternalStoragePorts section that collectExternalPorts adds: each
		// ExternalPort's portId and externalWwn select one LUN query. Returns true when at least
		// one query answered; the section is added even when it is empty.
		XmlNode[] portLists = configTree.child( "ExternalStoragePorts" ).children( "ExternalPortList" );
		XmlNode luns = new XmlNode( "ExternalStorageLuns" );
		for ( XmlNode port : portLists )
		for ( XmlNode lun : port.children( "ExternalPort" ) )
		{
			String portId = lun.getText("portId");
			String externalWwn = lun.getText("externalWwn");
			XmlParser p = restClient.get( "/v1/objects/external-storage-luns?portId="+portId+"&externalWwn="+externalWwn );
			if ( p != null )
			{
				result = true;
				XmlNode list = toList( p, "ExternalLun" );
				list.put("portId", portId);
				list.put("externalWwn", externalWwn);
				luns.add( list );
			}
		}
		configTree.add( luns );
		return result;
	}
	
	private boolean collectExternalPorts()
	{
		boolean result = false;
		// Queries external storage ports for every Port in PortList, so collectPorts must have run
		// first. Returns true when any port answered.
		XmlNode[] ports = configTree.child( "PortList" ).children( "Port" );
		XmlNode externalPorts = new XmlNode( "ExternalStoragePorts" );
		for ( XmlNode port : ports )
		{
			String portId = port.getText("portId");
			XmlParser p = restClient.get( "/v1/objects/external-storage-ports?portId=" + portId );
			if ( p != null )
			{
				result = true;
				XmlNode list = toList( p, "ExternalPort" );
				list.put("portId", portId);
				externalPorts.add( list );
			}
		}
		configTree.add( externalPorts );
		return result;
	}
	
	private boolean collectExternalVolumes()
	{
		XmlParser p = restClient.get( "/v1/objects/external-volumes" );
		if ( p == null )
			return false;
		XmlNode volumes = toList( p, "ExternalVolumes" );
		configTree.add( volumes );
		
		return true;
	}
	
	private boolean collectFcGs()
	{
		restClient.setTimeout( 220 );
		String types[] = { "switch", "hba", "symbolic" };
		XmlNode base = new XmlNode( "FCGS" );
		XmlNode list = null;
		boolean result = true;
		// For each of switch, hba and symbolic: start a gather job, poll its status, then read the
		// gathered data. A type's list is added at the start of the next pass or after the loop,
		// so a failed type still appears, with its status.
		for ( String type : types )
		{
			if ( list != null )
				base.add( list );
			list = new XmlNode( StringUtil.capitalize( type ) );
			XmlParser t1 = restClient.invoke( "/v1/objects/fc-gs-gather-statuses/"+type+"/actions/gather/invoke" );
			if ( t1 == null )
			{
				Logger.log( 90500, "Unable to start FC-GS Gather [" + type + "]" );
				list.put( "status", "invoke failed" );
				result = false;
				continue;
			}
			XmlNode response = t1.getRoot();
			if ( response.find( "errorSource" ) != null )
			{
				Logger.log( 90500, "FC-GS Gather Failed [" + response.child("messageId").value + "] - " + response.child("message").value );
				list.put( "status", "gather failed" );
				result = false;
				continue;
			}
			response.child("jobId");
			String status = response.child("status").value;
			// Up to 15 status reads. A successful read is followed by a 10 s pause, about 150 s in
			// all. A failed read sets FAILED and waits 60 s when the status code is 503 or 412,
			// and the loop reads again.
			for ( int i = 0; i < 15 && !"Succeeded".equals(status); ++i)
			{
				XmlParser t2 = restClient.getAs( "/v1/objects/fc-gs-gather-statuses/"+type, "response");
				if ( t2 != null )
				{
					status = t2.getRoot().child("status").value;
					StringUtil.sleep( 10 * 1000 );
				}
				else
				{
					status = "FAILED";
					if ( restClient.getStatusCode() == 503
							|| restClient.getStatusCode() == 412 )
						StringUtil.sleep( 60 * 1000 );
				}
			}
			// The data is read whatever the final status is; a failed read just leaves the type
			// without a port list.
			list.put( "status", status );
			t1 = restClient.get( "/v1/objects/fc-gs?fcInfoTypeId="+type );
			if ( t1 == null )
				continue;
			XmlNode portList = new XmlNode( type + "PortList" );
			for ( XmlNode port : t1.getRoot().allChildren() )
			{
				// Each port is renamed for its type, for example switchPort. Its portNumber and
				// fcInfoTypeId move to attributes, and its info entries are flattened as
				// switchInfo nodes under switchInfoList.
				port.name = type + "Port";
				port.put( "portNumber", port.child("portNumber").value );
				port.put( "fcInfoTypeId", port.child("fcInfoTypeId").value );
			    port.delete( "index" );
				port.removeChildren( "portNumber" );
				port.removeChildren( "fcInfoTypeId" );
				XmlNode infoList = port.child( type + "Info" );
				infoList.name = type + "InfoList";
				for ( XmlNode info : infoList.allChildren() )
				{
					info.name = type + "Info";
					cleanElements( info );
					info.delete( "index" );
				}
				portList.add( port );
			}
			list.add( portList );
		}
		if ( list != null )
			base.add( list );
		configTree.add( base );
		// result is false only when an invoke failed or the gather reported an error.
		return result;
	}
	
	@Override
	final String getFieldString(int sub)
	{
		// Maps the negative codes to derived values. -201 gives FileStoreRoot/deviceModel/serial,
		// for example FileStore/MODEL/12345, and -202 and -203 append config.xml or sims.xml to
		// it.
		switch (sub) 
		{
			case -203:    //  PATH_SIMS_XML
				return getString( -201 ) + File.separator + "sims.xml";
			case -202:    //  PATH_CONFIG_XML
				return getString( -201 ) + File.separator + "config.xml";
			case -201:    //  PATH_FILESTORE_DIR
				return fileStoreRoot + File.separator + deviceModel + File.separator + getString(3);
			case -102:    //  PATH_LAST_POLL
			{
				// Start of pollSystem's refresh window: the next report time minus one hour minus
				// pollJitter, so 12:00 with a jitter of 600 s gives 10:50.
				Date busy = HitDFmon.instance.getNextReportDate();
				long diff = busy.getTime() - 3600000L - pollJitter * 1000L;
				return StringUtil.formatDate( new Date(diff), StringUtil.TIMESTAMP_FORMAT );
			}
			case -101:    //  PATH_LAST_CONFIG
				// Time of the last config refresh, stored in field 22.
				return StringUtil.formatDate( ((DateField)fieldTable[22]).getDate(), StringUtil.TIMESTAMP_FORMAT );
			case -38:
				return subCategory;
			case -37:
				return category;
			case -31:
				return systemName;
			case -30:
				return "VSP Storage";
			case -11:
				return "Storage";
			default:
				return super.getFieldString( sub );
		}
	}
	
	private String resolvePath( int sub )
	{
		// Same switch as getFieldString, except that the default case goes to super.getString.
		switch ( sub )
		{
		case -203:  //  PATH_SIMS_XML
			return getString( -201 ) + File.separator + "sims.xml";
		case -202:  //  PATH_CONFIG_XML
			return getString( -201 ) + File.separator + "config.xml";
		case -201:  //  PATH_FILESTORE_DIR
			return fileStoreRoot + File.separator + deviceModel + File.separator + getString( 3 );
		case -102:  //  PATH_LAST_POLL
		{
			Date busy = HitDFmon.instance.getNextReportDate();
			long diff = busy.getTime() - 3600000L - pollJitter * 1000L;
			return StringUtil.formatDate( new Date( diff ), StringUtil.TIMESTAMP_FORMAT );
		}
		case -101: //  PATH_LAST_CONFIG
			return StringUtil.formatDate( ((DateField) fieldTable[22]).getDate(), StringUtil.TIMESTAMP_FORMAT );
		case -38:
			return subCategory;
		case -37:
			return category;
		case -31:
			return systemName;
		case -30:
			return "VSP Storage";
		case -11:
			return "Storage";
		default:
			return super.getString( sub );
		}
	}

	private boolean collectLdevs()
	{
		XmlNode list = new XmlNode( "LdevList" );
		boolean result = false;
		// The loop ends after the first successful read; if the first request fails the method
		// returns false.
		for ( boolean done = false; !done; )
		{
			// Asks for up to 4000 defined ldevs in one request.
			String query = "?ldevOption=defined&count="+4000;
			XmlParser p = restClient.get( "/v1/objects/ldevs" + query );
			if ( p == null || !p.isValid() )
			{
				if ( !result )
					return false;
				break;
			}
			done = true;
			result = true;

			XmlNode top = toList( p, "Ldev" );
			for ( XmlNode ldev : top.children("Ldev") )
			{
				// Entries whose emulationType is NOT DEFINED are left out.
				if ( "NOT DEFINED".equals( ldev.getText("emulationType") ) )
					continue;
				XmlNode item = ldev.copy();
				StringBuilder attrs = new StringBuilder();
				// The attributes list becomes one comma-joined attribute, for example 'CVS, HDP'.
				for ( XmlNode attribute : ldev.child("attributes").children("Element") )
				{
					if (attrs.length() > 0)
						attrs.append( ", " );
					attrs.append( attribute.value );
				}
				item.put( "attributes", attrs.toString() );
				item.removeChildren( "attributes" );
				
				item.removeChildren( "ports" );
				// The ports and externalPorts lists become repeated port and externalPort
				// children, with their leaf values moved to attributes.
				for ( XmlNode port : ldev.child( "ports" ).children("Element") )
				{
					port.name = "port";
					stripValues( port );
					item.add( port.copy() );
				}
				item.removeChildren( "externalPorts" );
				for ( XmlNode port : ldev.child( "externalPorts" ).children("Element") )
				{
					port.name = "externalPort";
					stripValues( port );
					item.add( port.copy() );
				}
				
				attrs.setLength( 0 );
				item.removeChildren( "parityGroupIds" );
				for ( XmlNode parity : ldev.child( "parityGroupIds" ).children("Element") )
				{
					if (attrs.length() > 0)
						attrs.append( ", " );
					attrs.append( parity.value );
				}
				if ( attrs.length() > 0 ) 
					item.put( "parityGroupIds", attrs.toString() );
				
				// ldevId takes the colon form produced by formatHms.
				setTimeField( item, "ldevId" );
				
				String[] fields = item.attributeNames();
				List skip = new ArrayList();
				// Attributes whose names start with a dot are collected and deleted after the
				// scan; the rest go through StringUtil.normalizeValue.
				for ( String field : fields ) {
					if ( field.trim().startsWith(".") )   //  Hidden field - don't store it
						skip.add(field);
					else
						item.setAttribute( field, StringUtil.normalizeValue( item.getText( field ) ) );
				}
				for ( Object s : skip.toArray() ) {
					item.delete( (String)s );
				}
				
				list.add( item );
			}
		}
		configTree.add( list );
		return result;
	}
	
	private boolean collectPorts()
	{
		XmlParser p = restClient.get( "/v1/objects/ports" );
		if ( p == null )
			return false;
		
		XmlNode list = toList( p, "Port" );
		XmlNode[] ports = list.children("Port");
		// portAttributes are joined into attributeList before the ports are sorted by type.
		StringBuilder attrs = new StringBuilder();
		for ( XmlNode port : ports )
		{
			XmlNode[] attributes = port.child( "portAttributes" ).children("Element");
			attrs.setLength( 0 );
			for ( XmlNode attr : attributes )
			{
				if (attrs.length() > 0)
					attrs.append( ", " );
				attrs.append( attr.value );
			}
			port.put( "attributeList", attrs.toString() );
			port.removeChildren("portAttributes");
		}
		// Needs HostGroupList from collectHostGroups, so this step runs after that one.
		XmlNode[] structure = configTree.child("HostGroupList").children("HostGroup");
		XmlNode fiberList = new XmlNode("PortList");
		for ( XmlNode port : ports )
		{
			// FIBRE ports are kept from the list as read. Any other type is read again on its own
			// and flattened with stripValues; ISCSI ports also query the CHAP users of each host
			// group on the same port.
			if ("FIBRE".equals(port.getText("portType")) )
				fiberList.add( port );
			else
			{
				p = restClient.getAs( "/v1/objects/ports/"+port.getText("portId"), "Port" );
				if ( p == null )
					continue;
				
				XmlNode t = p.getRoot();
				stripValues( t );
				t.put("attributeList", port.getText("attributeList"));
				t.removeChildren( "portAttributes" );
				for ( String path : t.childNames() )
					stripValues( t.find( path ) );
				fiberList.add( t );
				if ( "ISCSI".equals( port.getText("portType") ) )
				{
					String portId = port.getText("portId");
					for ( XmlNode gt : structure ) {
						if ( portId.equals( gt.getText("portId") ) )
							restClient.get( "/v1/objects/chap-users?portId="+portId+"&hostGroupNumber="+gt.getText("hostGroupNumber") );
					}
				}
			}
		}
		configTree.add( fiberList );
		
		return true;
	}
	
	private boolean collectParityGroups()
	{
		XmlParser p = restClient.get( "/v1/objects/parity-groups" );
		if ( p == null )
			return false;
		XmlNode list = toList( p, "ParityGroup" );
		for ( XmlNode parity : list.children("ParityGroup") )
		{
			// Each parity group is read again for its spaces; a failed detail read leaves that
			// group without spaces. Each space is flattened and its ldevId formatted.
			p = restClient.getAs( "/v1/objects/parity-groups/"+parity.getText("parityGroupId"), "ParityGroup" );
			if ( p == null )
				continue;
			XmlNode[] spaces = p.getRoot().child( "spaces" ).children( "Element" );
			XmlNode spaceList = new XmlNode( "spaces" );
			parity.add( spaceList );
			for ( XmlNode space : spaces )
			{
				XmlNode t4 = cleanElements( space );
				t4.name = "space";
				setTimeField( t4, "ldevId" );
				spaceList.add( t4 );
			}
		}
		configTree.add( list );
		return true;
	}
	
	private boolean collectLuns()
	{
		boolean result = false;
		XmlNode base = new XmlNode( "LUNGroups" );
		XmlNode hostGroups = configTree.child( "HostGroupList" );
		// A missing HostGroupList gives no groups, so the result is false and an empty LUNGroups
		// section is added.
		XmlNode[] groups = hostGroups == null ? new XmlNode[0] : hostGroups.children( "HostGroup" );
		for ( XmlNode group : groups )
		{
			XmlNode lungroup = new XmlNode( "LUNGroup" );
			// One LUN query per host group, by portId and hostGroupNumber; the result is true if
			// any group answered.
			XmlParser p = restClient.get( "/v1/objects/luns?portId="+group.getText("portId")+"&hostGroupNumber="+group.getText("hostGroupNumber")+"&BasicLunInformation=false" );
			if ( p == null )
				continue;
			result = true;
			XmlNode list = toList( p, "LUN" );
			list.put("hostGroupId", group.getText("hostGroupId") );
			
			for ( XmlNode item : list.children("LUN") )
			{
				setTimeField( item, "ldevId" );
				cleanElements( item.find( "luHostReserve" ) );
				
				// hostModeOptions entries are replaced by one comma-joined optionsList attribute.
				XmlNode hostModes = item.find( "hostModeOptions" );
				if ( hostModes != null )
				{
					StringBuilder modes = new StringBuilder();
					for ( XmlNode mode : hostModes.children( "Element" ) )
					{
						if ( modes.length() > 0 )
							modes.append( ", " );
						modes.append( mode.value );
						hostModes.removeChild( mode );
					}
					hostModes.put( "optionsList", modes.toString() );
				}
			}
			
			lungroup.add( list );
			base.add( lungroup );
		}
		configTree.add( base );
		return result;
	}
	
	@Override
	final NetworkAddress getInterface(final int index)
	{
		// Index 1 is the primary GUM address and any other index the secondary. A null cache is
		// reloaded from DataStore by the id in field 14 or 15, and the result can be null when no
		// secondary exists.
		if ( index == 1 )
		{
			if ( primaryAddress == null )
				primaryAddress = (NetworkAddress)DataStore.getSpecific2( fieldTable[14].longValue() );
			return primaryAddress;
		}
		if ( secondaryAddress == null )
			secondaryAddress = (NetworkAddress)DataStore.getSpecific2( fieldTable[15].longValue() ); 
		return secondaryAddress;
	}
	
	@Override
	final XmlNode getTransport()
	{
		// Returns null unless dump acquisition or remote microcode update is enabled, and also for
		// TMP serials. Polling lists the enabled services, for example Dump;Microcode when both
		// are on.
		if ( !ConfigManager.isEnabled("CentralDumpAcquisition") && !ConfigManager.isEnabled("RemoteMicrocodeUpdate") )
			return null;

		if ( getString( 3 ).startsWith( "TMP" ) )
			return null;	            //  Try new entries next time
		
		String polling = "";
		if ( ConfigManager.isEnabled("CentralDumpAcquisition") )
			polling = polling + "Dump";
		if ( ConfigManager.isEnabled("RemoteMicrocodeUpdate") )
		{
			if ( !polling.equals("") )
				polling = polling + ";";
			polling = polling + "Microcode";
		}
			
		XmlNode node = new XmlNode( "Systems" );
		node.put( "Serial", getString( 3 ) );
		node.put( "DeviceType", CentralDumpFetch.getDeviceName( getDeviceCode() ) );
		node.put( "Polling", polling );

		return node;
	}
	
	private boolean collectListed( String path, String name )
	{
		// Adds the elements as flat items under the given name, for example CLPR entries under
		// CLPRList, which collectSystemOptions reads later.
		XmlParser p = restClient.get( path );
		if ( p == null )
			return false;
		
		if ( !p.isValid() )
			return false;
		
		configTree.add( toListWithAttrs( p, name ) );
		return true;
	}
	
	private boolean collectPools()
	{
		String benath = "pools?detailInfoType=FMC";
		// Reads drives, pools and external parity groups in turn and returns true if any of them
		// answered. Only pools get the extra processing below.
		String tree[][] = {
			{ "drives", "Drive"},
			{ benath, "Pool"},
			{ "external-parity-groups", "ExternalParityGroups"}
		};
		boolean result = false;
		for ( String[] items : tree )
		{
			XmlParser p = restClient.get( "/v1/objects/"+items[0] );
			if ( p == null )
				continue;
			result = true;
			XmlNode out = toList( p, items[1] );
			if ( benath.equals( items[0] ) )
			{
				for ( XmlNode pool : out.children("Pool") )
				{
					setTimeField( pool, "firstLdevId" );
					// duplicationLdevIds becomes one comma-joined text of formatHms ids; an id
					// that is not numeric is written as 0.
					XmlNode list = pool.find( "duplicationLdevIds" );
					if ( list != null )
					{
						StringBuilder b = new StringBuilder();
						for ( XmlNode id : list.children("Element") )
						{
							if ( b.length() > 1 ) b.append( ", " );
							int ldevId = 0;
							try { ldevId = Integer.parseInt( id.value ); }
							catch (NumberFormatException e) { }
							b.append( formatHms( ldevId ) );
						}
						list.removeChildren( "Element" );
						list.value = b.toString();
					}
					
					// tiers becomes a TierList child built by toListStatic.
					list = pool.find( "tiers" );
					if ( list != null )
					{
						pool.add( toListStatic( list, "Tier" ) );
						pool.removeChildren( "tiers" );
					}
					
					for ( XmlNode node : pool.children( "dataReductionAccelerateCompIncludingSystemData" ) )
						cleanElements( node );
					for ( XmlNode node : pool.children( "dataReductionIncludingSystemData" ) )
						cleanElements( node );
				}
			}
			configTree.add( out );
		}
		return result;
	}

	private boolean collectHostGroups()
	{
		XmlParser p = restClient.get( "/v1/objects/host-groups" );
		if ( p == null )
			return false;

		XmlNode list = toList( p, "HostGroup" );
		XmlNode[] groups = list.children("HostGroup");
		
		//  Collect the distinct port ids
		StringBuilder portList = new StringBuilder();
		for ( XmlNode port : groups )
		{
			// The presence check searches the joined text, so CL1-A followed by CL2-B gives 'CL1-A
			// CL2-B'.
			if ( portList.indexOf( port.getText("portId") ) < 0 )
			{
				if ( portList.length() > 0 )
					portList.append( ' ' );
				portList.append( port.getText("portId") );
			}
		}
		
		String[] ports = portList.toString().split(" ");
		for ( String each : ports )
		{
			XmlParser p1;
			// For each port, the defined host groups are read, and their iSCSI fields and
			// hostModeOptions are copied onto the entry with the matching hostGroupId.
			if ( each.length() <= 0
					|| (p1 = restClient.get( "/v1/objects/host-groups?portId=" + each + "&isUndefined=false" )) == null )
				continue;
			for ( XmlNode entry : p1.getRoot().children("Element") )
			{
				String hostGroup = entry.child( "hostGroupId" ).value;
				for ( XmlNode pos1 : groups )
				{
					if ( !pos1.getText("hostGroupId").equals( hostGroup ) )
						continue;
					for ( String node : new String[] { "iscsiName", "iscsiTargetDirection", "authenticationMode" } )
					{
						XmlNode tp = entry.find( node );
						if ( tp != null )
							pos1.put( node, tp.value );
					}
					XmlNode hostModeOptions = entry.find("hostModeOptions");
					if ( hostModeOptions != null )
					{
						StringBuilder str = new StringBuilder();
						for ( XmlNode element : hostModeOptions.children("Element") )
						{
							if ( str.length() > 0 )
								str.append( ", ");
							str.append( element.value );
						}
						XmlNode options = new XmlNode( "hostModeOptions" );
						options.value = str.toString();
						pos1.add( options );
					}
					break;
				}
			}
		}
		
		// Each host group then gets a hostWwnList of its WWNs, with the repeated port and group
		// fields removed.
		for ( XmlNode each : groups )
		{
			XmlParser p1 = restClient.get( "/v1/objects/host-wwns?portId="+each.getText("portId")+"&hostGroupNumber="+each.getText("hostGroupNumber") );
			if ( p1 != null )
			{
				XmlNode[] names = p1.getRoot().children("Element");
				XmlNode t6 = new XmlNode("hostWwnList");
				for ( XmlNode name : names )
				{
					name.name = "WWN";
					name.removeChildren( "portId" );
					name.removeChildren( "hostGroupNumber" );
					name.removeChildren( "hostGroupName" );
					cleanElements( name );
					name.delete( "index" );
					t6.add( name.copy() );
				}
				each.add( t6 );
			}
		}
		
		configTree.add( list );
		return true;
	}
	
	private boolean collectResourceGroups()
	{
		XmlParser p = restClient.get( "/v1/objects/resource-groups" );
		if ( p == null )
			return false;
		
		// One IdRange is reused: it is reset before each group's ldev list and again before its
		// host groups.
		IdRange nt = new IdRange( 0 );
		XmlNode list = toList( p, "ResourceGroup" );
		for ( XmlNode item : list.children("ResourceGroup") )
		{
			XmlNode ldevList = item.find("ldevIds");
			if ( ldevList != null )
			{
				nt.reset( 0 );
				// Consecutive ldev ids are packed into ldevIdRange entries. Whenever
				// IdRange.extend refuses an id, the range it holds at that moment is written, and
				// the last range is written after the loop. Invalid ids are logged and skipped.
				for ( XmlNode ldev : ldevList.children( "Element" ) )
				{
					int ldevId;
					try { ldevId = Integer.parseInt( ldev.value ); }
					catch (NumberFormatException e) 
					{
						Logger.log( 90500, "INVALID LDEVID IN RESOURCE GROUP: " + ldev.value );
						ldevId = -1;
					}
					if ( ldevId >= 0 && !nt.extend( ldevId ) )
					{
						XmlNode range = new XmlNode( "ldevIdRange" );
						range.put( "start", formatHms( nt.first() ) );
						range.put( "end", formatHms( nt.last() ) );
						ldevList.add( range );
					}
				}
				XmlNode range = new XmlNode( "ldevIdRange" );
				range.put( "start", formatHms( nt.first() ) );
				range.put( "end", formatHms( nt.last() ) );
				ldevList.add( range );
				ldevList.removeChildren( "Element" );
			}
			
			// These id lists keep their values; only their Element nodes are renamed to singular
			// names.
			for ( XmlNode netNum : item.child("parityGroupIds").children( "Element" ) )
				netNum.name = "parityGroupId";
			for ( XmlNode netNum : item.child("externalParityGroupIds").children( "Element" ) )
				netNum.name = "externalParityGroupId";
			for ( XmlNode netNum : item.child("portIds").children( "Element" ) )
				netNum.name = "portId";

			XmlNode ranges = item.child( "hostGroupIds" );
			XmlNode[] hostGroups = ranges.children( "Element" );
			String portId = null;
			nt.reset( 0 );
			for ( XmlNode entry : hostGroups )
			{
				// Host group entries have the form port,number, for example CL1-A,5. A change of
				// port writes the pending range and restarts it. A number that fails to parse is
				// logged and counts as 0.
				int pos = entry.value.indexOf( ',' );
				if ( pos < 0 )
					continue;
				String newPortId = entry.value.substring( 0, pos );
				int hostGroupNumber = 0;
				try { hostGroupNumber = Integer.parseInt( entry.value.substring( pos + 1 ) ); }
				catch (NumberFormatException e) { Logger.log( 90500, StringUtil.format( "Invalid HostGroupNumber: %s - %s[%d]", entry.value.substring(pos+1), entry.value, Integer.valueOf( pos ) ) ); }
				if ( portId == null ) {
					portId = newPortId;
					nt.reset( hostGroupNumber );
				} else if ( !portId.equals( newPortId ) ) {
					XmlNode range = new XmlNode( "hostGroupRange" );
					range.put( "portId", portId );
					range.put( "hostGroupNumberStart", Integer.toString( nt.first() ) );
					range.put( "hostGroupNumberEnd", Integer.toString( nt.last() ) );
					portId = newPortId;
					nt.reset( hostGroupNumber );
					ranges.add( range );
				}
				if ( !nt.extend( hostGroupNumber ) )
				{
					XmlNode range = new XmlNode( "hostGroupRange" );
					range.put( "portId", portId );
					range.put( "hostGroupNumberStart", Integer.toString( nt.first() ) );
					range.put( "hostGroupNumberEnd", Integer.toString( nt.last() ) );
					ranges.add( range );
				}
			}
			// The final range is written after the loop, and the raw Element entries are removed.
			XmlNode range = new XmlNode( "hostGroupRange" );
			range.put( "portId", portId );
			range.put( "hostGroupNumberStart", Integer.toString( nt.first() ) );
			range.put( "hostGroupNumberEnd", Integer.toString( nt.last() ) );
			ranges.add( range );
			ranges.removeChildren( "Element" );
		}
		configTree.add( list );
		
		return true;
	}
	
	private boolean collectSystemOptions()
	{
		boolean result = false;
		StringBuilder deviceNum = new StringBuilder();
		// SystemOptions is added as read. Mode settings are then read for system and for each
		// CLPR, so CLPRs with ids 0 and 1 give system, lpr0 and lpr1.
		XmlParser p = restClient.getAs( "/v1/objects/system-options/instance", "SystemOptions" );
		if ( p != null && p.getRoot() != null )
		{
			result = true;
			configTree.add( p.getRoot() );
		}
		
		XmlNode clprList = configTree.child( "CLPRList" );
		XmlNode[] clprs = clprList == null ? new XmlNode[0] : clprList.children( "CLPR" );
		int index = 0;
		XmlNode model = new XmlNode( "SystemOptionModes" );
		String option = "system";
		while ( option != null )
		{
			p = restClient.getAs( "/v1/objects/system-option-modes/"+option, "SystemOptionMode" );
			if ( p != null && p.getRoot() != null )
			{
				result = true;
				XmlNode node = p.getRoot();
				// enabledModeNumbers becomes one comma-joined value, for example '31, 292', on a
				// node that replaces the original child.
				XmlNode configList = node.child( "enabledModeNumbers" );
				cleanElements( node );
				node.put( "option", option );
				deviceNum.setLength( 0 );
				
				for ( XmlNode each : configList.children("Element") )
				{
					if ( deviceNum.length() > 0 )
						deviceNum.append( ", " );
					deviceNum.append( each.value );
				}
				configList.value = deviceNum.toString();
				configList.removeChildren( "Element" );
				node.delete( "enabledModeNumbers" );
				node.add( configList );
				model.add( node );
			}
			// Needs CLPRList from the CLPR collectListed step; without that list only the system
			// option is read.
			if ( index < clprs.length )
				option = "lpr" + clprs[index++].getText("clprId");
			else
				option = null;
		}
		configTree.add( model );
		
		return result;
	}
	
	private boolean collectConfigBackupList() {
		// Uses sessionClient.call directly, so this call gets no GUM swap and no retry.
		if (!sessionClient.call("ConfigBackup", "getInfo", "{}"))
			return false;
		
		configTree.add( extractList("configbackupList", "ConfigBackup") );
		
		return true;
	}
	
	private boolean collectFirmware()
	{
		if ( !callApi( "System", "getFirmwareVersion", "{}" ) )
			return false;
		
		// extractList names the details DetailList; pollSystem and addSvpFirmware both look up
		// Firmware/DetailList.
		XmlNode info = sessionClient.result;
		XmlNode firmware = new XmlNode( "Firmware" );
		firmware.put( "current", info.child("current").value );
		firmware.put( "previous", info.child("previous").value );
		firmware.add( extractList( "details", "Detail") );
		configTree.add( firmware );
		
		return true;
	}
	
	private TimeZone fetchTimeZone()
	{
		// Null when the call fails. TimeZone.getTimeZone gives GMT for an id it does not know.
		if ( !callApi( "DateTime", "getSystemSetting", "{}" ) )
			return null;
		return TimeZone.getTimeZone( sessionClient.result.child("timezone").value );
	}
	
	private boolean addSvpFirmware()
	{
		// With no SVP address in field 21 there is nothing to add, and the step counts as
		// successful.
		if ( getString(21).equals("") )
			return true;
		
		SvpUpdater updater = new SvpUpdater( this );
		Hashtable versions = updater.getSvpVersion();
		if ( versions == null )
			return false;
		
		String current = (String) versions.get( "svp" );
		String supervisor = (String) versions.get( "supervisor" );
		XmlNode details = configTree.child( "Firmware" ).find( "DetailList" );
		if ( details == null )
			return false;
		
		// The SVP and Supervisor versions are appended as Detail entries next to the DKC ones;
		// their other attributes are left blank.
		XmlNode detail = new XmlNode( "Detail" );
		detail.setAttribute( "current", current );
		detail.setAttribute( "type", "SVP" );
		detail.setAttribute( "previous", "" );
		detail.setAttribute( "subtype", "" );
		detail.setAttribute( "flash", "" );
		details.add( detail );
		
		detail = new XmlNode( "Detail" );
		detail.setAttribute( "current", supervisor );
		detail.setAttribute( "type", "Supervisor" );
		detail.setAttribute( "previous", "" );
		detail.setAttribute( "subtype", "" );
		detail.setAttribute( "flash", "" );
		details.add( detail );
		
		return true;
	}

	private boolean collectHardware()
	{
		boolean jsonHw = false;
		// JSON mode is switched on only for this call when enabled, and the value the first
		// setJsonMode call returned is set back afterwards.
		if ( jsonHwEnabled )
			jsonHw = sessionClient.connection.setJsonMode( true );
		
		boolean result = callApi( "System", "getHardwareInfo", "{}" );
		if ( jsonHwEnabled )
			sessionClient.connection.setJsonMode( jsonHw );
		
		if ( !result )
			return false;

		XmlNode info = new XmlNode( "Hardware" );
		info.add( extractList("CTLs", "Ctrl") );
		info.add( extractList("CMs", "CM") );
		info.add( extractList("CHBs", "CHB") );
		info.add( extractList("CFMs", "CFM") );
		info.add( extractList("DKBs", "DKB") );
		info.add( extractList("LANBoards", "LanBoard") );
		info.add( extractList("SFPs", "SFP") );
		info.add( extractList("DKCPSs", "DKCPS") );
		info.add( extractList("FANs", "Fan") );
		
		// Drive boxes keep their drives, power supplies and ENCs as child nodes; BKMFs keep their
		// batteries.
		String[][] map = { { "Drives", "Drive"}, { "DBPSs", "DBPS" }, { "ENCs", "ENC" } };
		info.add( extractNestedList( "DriveBoxes", "DriveBox", map ) );
		
		map = new String[][] { { "BATs", "BAT" } };
		info.add( extractNestedList( "BKMFs", "BKMF", map ) );
		
		// Drive-box power supplies are renamed DBPowerSupply after nesting.
		for ( XmlNode box : info.child("DriveBoxList").children("DriveBox") )
		for ( XmlNode ps : box.children("DBPS") )
		{
			ps.name = "DBPowerSupply";
		}
		
		configTree.add( info );
		
		return true;
	}
	
	private boolean collectPcbs()
	{
		// Each list is named tag plus List, for example CtrlList of Ctrl entries; flattenPcbs
		// reshapes them next.
		if ( !callApi( "System", "getPcbInfo", "{}" ) )
			return false;
		
		XmlNode info = new XmlNode( "PCBs" );
		info.add( extractList("CTLs", "Ctrl") );
		info.add( extractList("CHBs", "CHB") );
		info.add( extractList("DKBs", "DKB") );
		info.add( extractList("CMDIMMs", "CMDIMM") );
		info.add( extractList("PECBs", "PECB") );
		info.add( extractList("PCPs", "PCP") );
		info.add( extractList("SWPKs", "SWPK") );
		info.add( extractList("SFPs", "SFP") );
		configTree.add( info );
		
		return true;
	}
	
	private boolean collectLicenses()
	{
		// Lookup tables indexed by numeric code; null slots decode to *unknown*. Status 3 becomes
		// Grace Period, 6 becomes *unknown* and 12 becomes Outside Range, with the number kept in
		// a value attribute.
		String[] status = new String[] { null, 
			"Installed", "Not Installed", "Grace Period", "Not Enough Capacity",
			"Temporary Expired", null, null, "Install (Disabled)" };
		String[] typeKey = new String[] {
			"N/A", "Temporary", "Permanent", "Emergency", "Enterprise", null, null, "Term", "Meter" };
		String[] charge = new String[] {
			null, "Installed Capacity", "MF LDEV Installed Capacity",	"OPEN LDEV Installed Capacity",	"Usable" };
		String[] enabled = new String[] {
			"Displayed License", "Pre-Install License", "Not Displayed"};
		String[] install = new String[] {
			"Cannot be Used", "Can be Used" };
		if ( !callApi( "License", "getInfo", "{}" ) )
			return false;

		XmlNode data = sessionClient.result;
		for ( XmlNode license : data.child( "licenses" ).children( "Element" ) )
		{
			setElementType( license, "status", status );
			setElementType( license, "keyType", typeKey );
			setElementType( license, "returnKeyType", typeKey );
			setElementType( license, "chargeType", charge );
			setElementType( license, "preInstallFlg", enabled );
			setElementType( license, "installFlg", install );
		}
		configTree.add( extractList("licenses", "license" ) );
		return true;
	}
	
	private boolean refreshSysInfo() 
	{
		// Decodes each CM entry's status and memory type by index (type 2 is 32GB), then builds
		// SharedMemory from sm, sm_max and the CM list.
		String[] status = new String[] { null, "Normal", "Warning" };
		String[] memory = new String[] { null, "16GB", "32GB", "64GB", "128GB", "256GB" };
		if ( !callApi( "SMFunction", "get2", "{}" ) )
			return false;
		for ( XmlNode controller : sessionClient.result.child("CM").children("Element") )
		{
			setElementType( controller, "status", status );
			setElementType( controller, "type", memory );
		}
		XmlNode cm = new XmlNode( "SharedMemory" );
		cm.put( "sm", sessionClient.result.child("SM").value );
		cm.put( "sm_max", sessionClient.result.child("SM_MAX").value );
		sessionClient.result.child("CM");
		cm.add( extractList("CM", "CM" ) );
		configTree.add( cm );

		return true;
	}
	
	private boolean collectSsd()
	{
		// The MLC endurance part is optional: if that call fails, only the SSD list is kept and
		// the step still succeeds.
		if ( !callApi( "System", "getSsdDriveInfo", "{}" ) )
			return false;
		configTree.add( extractList("info", "SSD") );
		if ( callApi( "System", "getMlcEnduranceInfo", "{}" ) )
		{
			XmlNode ssds = new XmlNode( "MLCEnduranceList" );
			for ( XmlNode ssd : sessionClient.result.child("info").children( "Element" ) )
			{
				// history is detached before flattening, so it stays a nested node of Entry
				// children, and is added back.
				XmlNode history = ssd.find( "history" );
				XmlNode[] list = history.children("Element");
				ssd.removeChild( history );
				for ( XmlNode e : list ) {
					e.name = "Entry";
					cleanElements( e );
				}
				ssd.name = "MLCEndurance";
				XmlNode cleaned = cleanElements( ssd );
				cleaned.delete( "history" );
				cleaned.add( history );
				ssds.add( cleaned );
			}
			configTree.add( ssds );
		}
		return true;
	}
	
	private boolean collectSysInfo()
	{
		// Decodes the status codes by index and configType by pairs, so 60 becomes Japan. sysInfo
		// is added only when the call succeeds, but both paths return true.
		String[] dkcStatus = { null, "PSOFF", "Power-on in progress", "Ready", "Power-off in progress" };
		String[] alarmStatus = { "Off", "On" };
		String[] ledStatus = { null, "On", "Off", "Not Used", "Blinking" };
		String[][] configTypes = { { "00", "International" }, { "60", "Japan" }, { "99", "Unknown/Error" } };
		if ( callApi( "System", "getSystemInfo", "{}" ) )
		{
			XmlNode sysInfo = sessionClient.result.copy();
			sysInfo.name = "sysInfo";
			setElementType( sysInfo, "dkcStatus", dkcStatus );
			setElementType( sysInfo, "alermStatus", alarmStatus );
			setElementType( sysInfo, "warningLedStatus", ledStatus );
			decodeEnumPairs( sysInfo, "configType", configTypes );
			configTree.add( sysInfo );
			return true;
		}
		return true;
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	// Call the GUM API, swapping GUM addresses or renewing the session once on failure
	//------------------------------------------------------------------------------------------------------------------------
	private boolean callApi( String category, String function, String data )
	{
		// A successful first call returns at once; otherwise the status code decides what happens
		// before one retry.
		if ( sessionClient.call( category, function, data ) )
			return true;
		
        // 400 and 408 swap the GUM addresses once per poll when a secondary exists. The ids in
        // fields 14 and 15 are exchanged (A, B becomes B, A) and both caches dropped, so
        // getInterface loads the new primary. The case then falls into 401, which clears the
        // session key so the retry logs in again. When a swap is not possible, it returns false
        // without a retry. Other codes retry with the same session.
        switch ( sessionClient.connection.getStatusCode() )
		{
		case 400: case 408:
			if ( gumSwapped || getInterface( 2 ) == null )
				return false;
			Logger.log( 90213, "Swap GUM IPs" );
			long temp = fieldTable[14].longValue();
			((AddressField)fieldTable[14]).setLong( secondaryAddress.getId() );
			((AddressField)fieldTable[15]).setLong( temp );
			primaryAddress = null;
			secondaryAddress = null;
			gumSwapped = true;
			pollStatus.add( "SW" );
			//  fall through to renew the session
		case 401: 
			sessionKey = null;
			sessionClient.setSessionKey( sessionKey );
			break;
		default:
			break;
		}
		
		return sessionClient.call( category, function, data );
	}
	
	private boolean checkSecurityId()
	{
		final int MULTIPLIER = 31;
		int hash = 1;
		String[] data = new String[3];
		data[0] = getString(19);
		try {
			SecurityTelnet credentials = (SecurityTelnet)SecurityRegistry.lookup( data[0] );
			data[1] = credentials.get( 1 );
			data[2] = credentials.get( 2 );
			for (String item : data) {
				hash = hash * MULTIPLIER + item.hashCode();
			}
			if ( hash != 0 )
				return true;
			return false;
		}
		catch (ClassCastException e)            
		{
			Logger.log( 90614, "Invalid SecurityId" );
			return true;
		}
	}
	
	private String fetchOneTimeKey()
	{
		// Posts the two credential parts of the access id in field 19 to preauth.cgi on the
		// primary address. The reply is wrapped in a Response element so it parses as XML, and the
		// trace log masks the key. Returns null when there is no reply or no onetimeKey.
		String svpName = getInterface(1).getAddress();
		HttpRequest client = new HttpRequest();
		client.setOption( false );
		Credentials c1 = SecurityRegistry.lookup( getString(19) );
		String data = "{\"userId\":\"%s\",\"password\":\"%s\",\"parameters\":{} }";
		String result = client.post( "https://" + svpName + "/preauth.cgi", StringUtil.format( data, c1.get(1), c1.get(2) ) );
		if ( result == null )
			return null;
		String xml = StringUtil.format( "%s<Response>\r\n%s</Response>\r\n", "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n", result );
		if ( ConfigManager.isTraceEnabled( 262144 ) )
			Logger.log( 90415, xml.replaceAll( "(?s)<onetimeKey>.*?</onetimeKey>", "<onetimeKey>***</onetimeKey>" ) );
		XmlParser tree = new XmlParser( xml.getBytes() );
		XmlNode t = tree.getRoot();
		Logger.log( 90400, StringUtil.format( "Message: %s Result: %s", t.child("message").value, t.child("result").value ) );
		t = t.find("onetimeKey");
		if ( t == null )
			return null;
		return t.value;
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	// Backup configuration
	//------------------------------------------------------------------------------------------------------------------------
	final int backupConfig( HmMonitor status )
	{
		pollStatus = status;
		Date current = new Date();
		// Same once-per-window rule as pollSystem, with its own configJitter and the backupDone
		// and backupRan flags.
		if ( configJitter == 0 )
			configJitter = random.nextInt( 1800 );
		Date busy = HitDFmon.instance.getNextReportDate();
		long diff = current.getTime() + configJitter * 1000L;
		if ( busy.getTime() - diff > 60 * 60 * 1000L && !everyPoll && backupDone )
		{
			backupRan = false;
			return 1;
		}
		if ( backupRan )
			return 1;
		configJitter = random.nextInt( 1800 );
		GumClient gum = new GumClient( this, sessionKey );
		
		Logger.log( 90244, "Performing Daily Config Backup Fetch" );
		
		// The DKC lock is held from here until one of the releases below; the lock number read
		// from incNumber is needed to release it.
		if ( !gum.call( "DKC", "lock", "{}" ) ) {
			Logger.log( 90545, "Obtain DKC Lock Failed" );
			return 2;
		}
		Logger.log( 90246, gum.result.toString() );
		String lock = gum.result.child( "incNumber" ).value;
		Logger.log( 90247, "DKC Lock # " + lock );
		
		// Timeout raised to 1200 for the prepare and the wait for completion.
		gum.setTimeout( 1200 );
		
		String source = null;
		boolean ok = true;
		String range = "Latest";
		Logger.log( 90248, "Config Backup: " + range );
		// Mode 0 prepares the Latest backup; awaitCompletion waits until it is ready to download.
		if ( !gum.call( "ConfigBackup", "prepareDownload", StringUtil.format( "{ \"mode\":\"0\",\"target\":\"%s\"}", range ) ) )
		{
			ok = false;
			Logger.log( 90549, "Config Backup Request Failed" );
		}
		if ( ok && !gum.awaitCompletion() )
		{
			ok = false;
			Logger.log( 90550, "Config Backup Request Rejected" );
		}
		
		if ( ok )
		{
			String err = null;
			String svp = getInterface(1).getAddress();

			Http http = new Http();
			http.setRuntimeLicense( ConfigManager.buildKey( 1 ) );
			HttpEventHandler listener = new HttpEventHandler( listenerTimeout, 262144 );
			try
			{
				http.config( "UseDaemonThreads=true" );
				http.config( "GUIAvailable=false" );
				http.addHttpEventListener( listener );
				http.setContentType( "multipart/form-data" );
				// The download posts fileType 14 with the current GUM session id and saves the
				// body to ConfigDownloadLatest.gpfm.
				http.setPostData( "fileType=14&sessionId=" + gum.getSessionKey() );
				http.setLocalFile( getString( PATH_FILESTORE_DIR ) + File.separator + "ConfigDownload" + range + ".gpfm" );
				http.post( "https://" + svp + "/cgi-bin/download.cgi" );
				HeaderList headers = http.getParsedHeaders();
				for ( Iterator it = headers.iterator(); it.hasNext(); )
				{
					Header header = (Header) it.next();
					// The archive entry name comes from Content-Disposition: for attachment;
					// filename="cfg.gpfm" it is cfg.gpfm. The header value must end with the
					// quote, or the name stays null.
					if ( header.getField().equalsIgnoreCase("Content-Disposition") )
					{
						String value = header.getValue();
						String target = "filename=\"";
						int pos;
						if ( (pos = value.indexOf( target )) >= 0 && value.charAt(value.length()-1) == '"' )
							source = value.substring( pos + target.length(), value.length() - 1 );
					}
				}
			}
			catch (TooManyListenersException e)
			{
				err = "Too Many Listeners";
			}
			catch (IPWorksException e)
			{
				err = e.toString();
			}
			// On a download error the lock is released and 2 is returned without a report.
			if ( err != null )
			{
				Logger.log( 90652, "Config Dump Download Failed: " + err );
				if ( lock != null && !gum.call( "DKC", "release", "{\"incNumber\":\"" + lock + "\"}" ) )
					Logger.log( 553, "FAILED TO RELEASE DKC LOCK" );
				return 2;
			}
			Logger.log( 90251, "Config File '" + source + "' Successfuly Downloaded" );
		}

		if ( lock != null && !gum.call( "DKC", "release", "{\"incNumber\":\"" + lock + "\"}" ) )
			Logger.log( 553, "FAILED TO RELEASE DKC LOCK" );
		
		// A file is added only when a name was found; the report itself is written in either case.
		DumpWriter rw = new DumpWriter(this, "<siteid>_<serial>_<timestamp>_<unique>_" + deviceModel + "_configBackup.zip", 'P' );
		if ( source != null )
		{
			rw.addEntry( source, null );
			rw.addFile( getString( PATH_FILESTORE_DIR ) + File.separator + "ConfigDownloadLatest.gpfm" );
		}
		rw.setDescription( 0, "Config Backup" );
		rw.setHeader( headerOffset, reportId, 0 );
		rw.close();
		
		//  Store for next Poll cycle 
		sessionKey = gum.getSessionKey();
		// backupDone enables the window check; backupRan stops a second run within the same
		// window.
		backupDone = true;
		backupRan = true;
		return 1;
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	// Download the latest and the previous configuration backups for a dump request
	//------------------------------------------------------------------------------------------------------------------------
	private void runConfigDump( DumpFetchRequest request )
	{
		// Holds the DKC lock while it downloads Latest and Prev1 to Prev4, saving each as
		// ConfigDownload<range>.gpfm, then packs the files that have a name into one zip.
		GumClient gum = new GumClient( this, sessionKey );
		if ( !gum.call( "DKC", "lock", "{}" ) )
		{
			Logger.log( 90516, "Obtain DKC Lock Failed" );
			return;
		}
		Logger.log( 90417, gum.result.toString() );
		String lock = gum.result.child( "incNumber" ).value;
		Logger.log( 90418, "DKC Lock # " + lock );
		
		if ( request != null )
			request.setState( 2 );
		gum.setTimeout( 1200 );
		
		String[] source = new String[5];
		
		for ( int i = 0; i < 5; ++ i )
		{
			boolean ok = true;
			String range = "Latest";
			if ( i != 0 )
				range = "Prev" + i;
			Logger.log( 90419, "Config Backup: " + range );
			if ( !gum.call( "ConfigBackup", "prepareDownload", StringUtil.format( "{ \"mode\":\"0\",\"target\":\"%s\"}", range ) ) )
			{
				ok = false;
				Logger.log( 90520, "Config Backup Request Failed" );
				// A failed prepare on Latest only skips that file. On a later backup with a
				// request, it fails the request, releases the lock and stops.
				if ( request != null && i != 0 )
				{
					request.setStatus( 5, "DumpFailed", "Config Backup Command Failed" );
					if ( lock != null && !gum.call( "DKC", "release", "{\"incNumber\":\"" + lock + "\"}" ) )
						Logger.log( 524, "FAILED TO RELEASE DKC LOCK" );
					return;
				}
			}
			if ( ok && !gum.awaitCompletion() )
			{
				ok = false;
				Logger.log( 90521, "Config Backup Request Rejected" );
				// A rejected prepare marks the request failed for a later backup, but the loop
				// carries on.
				if ( request != null && i != 0 )
					request.setStatus( 5, "DumpFailed", "Config Backup Command Rejected" );
			}
			
			if ( ok )
			{
				String err = null;
				String svp = getInterface(1).getAddress();

				Http http = new Http();
				http.setRuntimeLicense( ConfigManager.buildKey( 1 ) );
				HttpEventHandler listener = new HttpEventHandler( listenerTimeout, 262144 );
				try
				{
					http.config( "UseDaemonThreads=true" );
					http.config( "GUIAvailable=false" );
					http.addHttpEventListener( listener );
					http.setContentType( "multipart/form-data" );
					http.setPostData( "fileType=14&sessionId=" + gum.getSessionKey() );
					http.setLocalFile( getString( PATH_FILESTORE_DIR ) + File.separator + "ConfigDownload" + range + ".gpfm" );
					http.post( "https://" + svp + "/cgi-bin/download.cgi" );
					HeaderList headers = http.getParsedHeaders();
					for ( Iterator it = headers.iterator(); it.hasNext(); )
					{
						Header header = (Header) it.next();
						if ( header.getField().equalsIgnoreCase("Content-Disposition") )
						{
							String value = header.getValue();
							String target = "filename=\"";
							int pos;
							if ( (pos = value.indexOf( target )) >= 0 && value.charAt(value.length()-1) == '"' )
								source[i] = value.substring( pos + target.length(), value.length() - 1 );
						}
					}
				}
				catch (TooManyListenersException e)
				{
					err = "Too Many Listeners";
				}
				catch (IPWorksException e)
				{
					err = e.toString();
				}
				if ( err != null )
				{
					Logger.log( 623, "Config Dump Download Failed: " + err );
					if ( request != null )
						request.setStatus( 5, "DumpFailed", "Config dump download failed" );
					if ( lock != null && !gum.call( "DKC", "release", "{\"incNumber\":\"" + lock + "\"}" ) )
						Logger.log( 524, "FAILED TO RELEASE DKC LOCK" );
					return;
				}
				Logger.log( 122, "Config File '" + source[i] + "' Successfuly Downloaded" );
			}
 	 	}

		if ( request != null )
			request.setState( 7 );  

		if ( lock != null && !gum.call( "DKC", "release", "{\"incNumber\":\"" + lock + "\"}" ) )
			Logger.log( 524, "FAILED TO RELEASE DKC LOCK" );
		
		// The zip name looks like <siteid>_<serial>_TAG.hdcp_<date>_<time>_Config_ID; the id
		// suffix is added when the request has a value in field -1.
		String aPartname = "<siteid>_<serial>_" + siteTag + ".hdcp_<date>_<time>_Config";
		String id;
		if ( request != null && (id = request.getField(-1)).length() > 0 )
			aPartname = aPartname + "_" + id;
		
		DumpWriter rw = new DumpWriter(this, aPartname + ".zip", 'D' );
		for ( int i = 0; i < 5; ++ i )
		{
			String range = "Latest";
			if ( i != 0 )
				range = "Prev" + i;
		
			if ( source[i] != null )
			{
				rw.addEntry( source[i], null );
				rw.addFile( getString( PATH_FILESTORE_DIR ) + File.separator + "ConfigDownload" + range + ".gpfm" );
			}
		}
		if ( request != null )
			rw.linkRequest();
		
		rw.setDescription( 0, "Dump Request" );
		rw.setHeader( headerOffset, reportId, 0 );
		rw.close();
		
		//  Store for next Poll cycle 
		sessionKey = gum.getSessionKey();
	}

	//************************************************************************************************************************
	// Dump Fetch Request Handling
	//------------------------------------------------------------------------------------------------------------------------
	@Override
	final void performDumpFetch2( GenericDumpFetch fetch )
	{
		// The system/forcerelease request only sets a flag; pollSystem performs the release at its
		// next refresh.
		if ( "system".equalsIgnoreCase( category ) && "forcerelease".equalsIgnoreCase( subCategory ) )
		{
			Logger.log( 90100, "Set DKC Force Release on Next Poll" );
			forceRelease = true;
			return;
		}
		DumpFetchRequest request = CentralDumpFetch.instance.findDumpRequest( this );
		// svp and config dumps are handled by SvpUpdater and runConfigDump. busyUntil holds the
		// start time while they run and is set back to the epoch afterwards.
		if ( "svp".equalsIgnoreCase( category ) )
		{
			busyUntil = new Date();
			SvpUpdater updater = new SvpUpdater( this );
			if ( request != null )
				request.setState( 2 );
			updater.fetchDump( request );
			busyUntil = new Date( 0 );
			return;
		}
		if ( "config".equalsIgnoreCase( category ) )
		{
			busyUntil = new Date();
			runConfigDump( request );
			busyUntil = new Date( 0 );
			return;
		}
	
		//  System dumps need system option mode 31 to be disabled, mode31 dumps need it enabled
		category = category.toLowerCase();
		boolean enabled = false;
		boolean enabled2 = false;
		// enabled is the mode 31 state at the start, enabled2 the state after any change. When
		// they differ, the starting value is restored after the download or after a key failure.
		if ( "system".equals( category ) || "mode31".equals( category ) )
		{
			RestSession client = new RestSession(this);
			XmlParser result = client.getAs( "/v1/objects/system-option-modes/system", "SystemOptionMode" );
			if ( result != null && result.getRoot() != null )
			{
				for ( XmlNode num : result.getRoot().child("enabledModeNumbers").children("Element") )
				{
					if ( num.value.equals("31") )
						enabled = true;
				}
				Logger.log( 90125, "Mode31 is enabled: " + enabled );
			}
			
			// Mode 31 is switched only on a mismatch; a system dump with mode 31 on posts
			// isEnabled false. A 60 s pause follows a change that returned a result.
			if ( "system".equals(category) && enabled || "mode31".equals(category) && !enabled )
			{
				result = client.post( "/v1/objects/system-option-modes/system/actions/mode-configuration/invoke",
						StringUtil.format( "{ \"parameters\": {\"modeNumber\":31,\"isEnabled\":%s} }", Boolean.valueOf( !enabled ) ) );
				// A mode31 dump that cannot turn the mode on fails with Mode31Failed and clears
				// autoDumpActive.
				if ( "mode31".equals(category) && !enabled && ( result == null || result.getRoot() == null ) )
				{
					autoDumpActive = false;
					if ( request == null )
						return;
					request.setStatus( 5, "Mode31Failed", "Unable to set mode 31" );
					return;
				}
				if ( result != null && result.getRoot() != null )
				{
					for ( XmlNode num : result.getRoot().child("enabledModeNumbers").children("Element") )
					{
						if ( num.value.equals("31") )
							enabled2 = true;
					}
					Logger.log( 90126, "Mode31 is NOW enabled: " + enabled2 );
					StringUtil.sleep( 60 * 1000 );
				}
			}
			else
				enabled2 = enabled;
		}
	
		String oneTimeKey;
		// Without a one-time key the dump cannot be requested; mode 31 is set back and the request
		// fails with LogonFailed.
		if ( (oneTimeKey = fetchOneTimeKey()) == null )
		{
			autoDumpActive = false;
			if ( enabled != enabled2 )
				new RestSession(this).post( "/v1/objects/system-option-modes/system/actions/mode-configuration/invoke",
						StringUtil.format( "{ \"parameters\": {\"modeNumber\":31,\"isEnabled\":%s} }", Boolean.valueOf( enabled ) ) );
			if ( request == null )
				return;
			request.setStatus( 5, "LogonFailed", "One-Time Key Not Valid" );
			return;
		}

		// For performance, subCategory becomes &range=..., and for fmd &drive=..., unless the
		// prefix is already present; 01-05 gives &drive=01-05. The result is lowercased.
		subCategory = StringUtil.normalizeParameter( subCategory );
		String args = "";
		if ( "performance".equalsIgnoreCase( category ) ) {
			if ( subCategory != null && subCategory.length() > 2 ) {
				if ( !subCategory.startsWith("range=") )
					args = "&range=";
				else
				   args = "&";
			}
			args = args + subCategory;
		} else if ( "fmd".equalsIgnoreCase( category ) ) {
			if ( subCategory != null && subCategory.length() >= 4 ) {
				if ( !subCategory.startsWith("drive=") )
					args = "&drive=";
				else
					args = "&";
			}
			args = args + subCategory;
		}
		
		args = args.toLowerCase();
		Http req = new Http();
		req.setRuntimeLicense( ConfigManager.buildKey( 1 ) );
		HttpEventHandler listener = new HttpEventHandler( listenerTimeout, 262144 );
		busyUntil = new Date();
		
		String svpName = getInterface(1).getAddress();
		try
		{
			req.config( "UseDaemonThreads=true" );
			req.config( "GUIAvailable=false" );
			req.addHttpEventListener( listener );
			// Downloads to DumpFile_<thread name>.dmp in the FileStore folder, allowing up to one
			// hour.
			String path = getString( PATH_FILESTORE_DIR ) + File.separator + "DumpFile_" + Thread.currentThread().getName() + ".dmp";
			req.setLocalFile( path );
			req.setTimeout( 60 * 60 );     //  Allow up to one hour for the dump
			// mode31 dumps are requested as system dumps. The trace log shows the literal word
			// oneTimeKey in place of the key.
			String request1 = StringUtil.format( "https://%s/cgi-bin/dump.cgi2?dumpType=%s%s&sso=", svpName, category.equals("mode31") ? "system" : category, args );
			if ( ConfigManager.isTraceEnabled( 262144 ) )
				Logger.log( 90400, "Dump Request: " + request1 + "oneTimeKey" );
			if ( request != null )
				request.setState( 2 );
			req.get( request1 + oneTimeKey );
			// The default entry name dump.dmp is replaced by the server's Content-Disposition
			// filename when one is present.
			String source = "dump.dmp";
			HeaderList headers = req.getParsedHeaders();
			for ( Iterator it = headers.iterator(); it.hasNext(); )
			{
				Header header = (Header) it.next();
				if ( header.getField().equalsIgnoreCase("Content-Disposition") )
				{
					String value = header.getValue();
					String target = "filename=\"";
					int pos;
					if ( (pos = value.indexOf( target )) >= 0 && value.charAt( value.length() - 1 ) == '"' )
						source = value.substring( pos + target.length(), value.length() - 1 );
				}
			}
			if ( request != null )
				request.setState( 7 );

			//  Restore the previous mode 31 setting
			XmlParser secondTry;
			if ( enabled != enabled2 && (secondTry = new RestSession(this).post( "/v1/objects/system-option-modes/system/actions/mode-configuration/invoke",
					StringUtil.format( "{ \"parameters\": {\"modeNumber\":31,\"isEnabled\":%s} }", Boolean.valueOf( enabled ) ) )) != null
					&& secondTry.getRoot() != null )
			{
				boolean restored = false;
				for ( XmlNode num : secondTry.getRoot().child("enabledModeNumbers").children("Element") )
				{
					if ( num.value.equals("31") )
						restored = true;
				}
				Logger.log( 90127, "Mode31 is NOW enabled: " + restored );
			}

			// Category spelling in the zip name: fmd and svp in upper case, all others through
			// StringUtil.capitalize.
			if ( !"fmd".equalsIgnoreCase(category) && !"svp".equalsIgnoreCase(category) )
				category = StringUtil.capitalize(category);
			else
				category = category.toUpperCase();
			String aPartname = "<siteid>_<serial>_" + siteTag + ".hdcp_<date>_<time>_" + category;
			if ( "FMD".equals( category ) )
			{
				// The FMD suffix is the last five characters of args with the dash removed:
				// &drive=01-05 gives 0105, and with no args the 00-00 padding gives 0000.
				String an = "00-00" + args;
				int length = an.length();
				aPartname = aPartname + "_" + ( an.substring(length-5, length-3) + an.substring(length-2) ).toUpperCase();
			}
			String id;
			// Auto dumps are named with _auto_ and the SIM reference code; otherwise a request id
			// is added when one is present.
			if ( autoDumpActive )
				aPartname = aPartname + "_auto_" + autoDumpSerial;
			else if ( request != null && (id = request.getField(-1)).length() > 0 )
				aPartname = aPartname + "_" + id;
			String unix = aPartname + ".zip";
			int pos;
			// The entry keeps the server file's extension, so dump.dmp becomes <name>.dmp.
			if ( (pos = source.lastIndexOf('.')) >= 0 )
				source = aPartname + source.substring( pos );
			else
				source = aPartname + source;
			DumpWriter rw = new DumpWriter(this, unix, 'D' );
			try
			{
				rw.addEntry( source, null );
				// Copies the downloaded file into the zip in 2048-byte blocks; the writer is
				// closed in the finally block.
				byte b[] = new byte[2048];
				int t;
				try ( FileInputStream fis = new FileInputStream( path ) )
				{
					while ( (t = fis.read(b)) > 0 )
						rw.writeBlock( b, 0, t );
				}
				if ( request != null )
					rw.linkRequest();
				rw.setDescription( 0, "Dump Request" );
				rw.setHeader( headerOffset, reportId, 0 );
			}
			finally
			{
				rw.close();
			}
		}
		catch (TooManyListenersException e)
		{
			Logger.log( 500, "TooManyListeners" );
		}
		catch (IPWorksException e)
		{
			Logger.log( 600, "Failed to Initiate Dump: "+e );
			if ( request != null )
				request.setStatus( 5, "DumpFailed", "Failed to Initiate Dump" );
		}
		catch (IOException e)
		{
			Logger.log( 90600, "FAILED TO COPY DUMP TO REPORT: "+e );
		}
		// Reached after success and after each caught exception, so the busy time and the
		// auto-dump block are cleared either way.
		busyUntil = new Date( 0 );
		autoDumpActive = false;
	}

	//------------------------------------------------------------------------------------------------------------------------
	// Perform microcode update
	//------------------------------------------------------------------------------------------------------------------------
	@Override
	final void performMicrocodeUpdate()
	{
		svpUpdateResult = "";
		// Steps: download the package if it is absent, unzip it, update the SVP when an SVP
		// address is set, then run the DKC tool up to check. Scheduled requests stop after check;
		// immediate ones go on through upload, update, status polling, result and checkversion.
		// Each failure sets state 12 with a reason.
		MicrocodeUpdateRequest request = CentralDumpFetch.instance.findMicrocodeRequest( this );
		String microcode = request.getField( 20 );
		String targetVersion = request.getField( 24 );
		// isImmediate false makes svpPerform true: the SVP update runs in prepare mode and the DKC
		// work is only checked and scheduled.
		boolean svpPerform = !request.isImmediate();
		File firmwareDir, modelDir;
		if ( !(firmwareDir = new File("Firmware")).exists() && firmwareDir.mkdirs() )
			Logger.log( 90128, "Created directory: Firmware" );
		if ( !(modelDir = new File("Firmware"+File.separator+deviceModel)).exists() && modelDir.mkdirs() )
			Logger.log( 90129, "Created directory: Firmware" + File.separator + deviceModel );
		
		//  Download zip file
		String fwZip = "Firmware"+File.separator+deviceModel+File.separator+microcode+".zip";
		File firmware;
		// The zip path has to stay inside Firmware/<model>; a name that resolves elsewhere, for
		// example one containing ../, is refused.
		if ( !isInsideFolder( modelDir, new File(fwZip) ) )
		{
			Logger.log( 90630, "Download FAILED: Invalid microcode name: " + microcode );
			if ( request != null )
				request.setStatus( 12, "DownloadFailed", "Invalid microcode name." );
			return;
		}
		if ( !(firmware = new File(fwZip)).exists() )
		{
			//  Need 8GB free space for the download
			long free;
			if ( (free = modelDir.getFreeSpace()) < 8589934592L ) {
				Logger.log( 90630, "Download FAILED: Not enough space to download file: only "+free+" bytes." );
				if ( request != null )
					request.setStatus( 12, "DownloadFailed", "Not enough space to download file.");
				return;
			}

			MicrocodeDownloader downloader = new MicrocodeDownloader();
			if ( !downloader.downloadMicrocode( request ) )
				return;
		}

		// Cancellation is checked between the long steps and sets state 16.
		if ( request != null && request.isCancelled() )
		{
			request.setState( 16 );
			return;
		}
		if ( request != null && !request.getField( 12 ).equals( "Applying" ) )
			request.setState( 4 );

		//  Unpack ZIP file
		String fwDir;
		if ( ( fwDir = unzipMicro( microcode+".zip" ) ) == null )
		{
			Logger.log( 90631, "SVP Firmware Update FAILED: No File to Upload: " + lastFwOutput );
			if ( request != null )
				request.setStatus( 12, "UnzipFailed", "UnzipMicro returned " + exitCode + ":" + lastFwOutput );
			return;
		}

		if ( request != null && request.isCancelled() )
		{
			request.setState( 16 );
			return;
		}
		if ( request != null && !svpPerform && !request.getField( 12 ).equals( "Applying" ) )
			request.setState( 8 );

		//  --- PATCH SVP ---
		if ( getString(21).length() > 1 )
		{
			//  Need 3GB free space to extract the SVP file
			long free;
			if ( (free = modelDir.getFreeSpace()) < 3221225472L ) {
				Logger.log( 90630, "Update FAILED: Not enough space to extract SVP file: only "+free+" bytes." );
				if ( request != null )
					request.setStatus( 12, "UpdateFailed", "Not enough space to extract SVP file.");
				return;
			}

			// upgrade returns SUCCESS;version or code;message, and the two parts go into the
			// request status.
			svpUpdateResult = new SvpUpdater( this ).upgrade( fwDir, svpPerform );
			if ( !svpUpdateResult.startsWith("SUCCESS") )
			{
				if ( request != null )
				{
					String array[] = svpUpdateResult.split(";");
					request.setStatus( 12, array[0], array[1] );
				}
				return;
			}
			if ( request != null && !svpPerform )
				request.setStatus( 8, "StatusUpdate", "SVP update to " + svpUpdateResult.split(";")[1] + " completed." );
		}

		// --- PATCH DKC ---
		GumClient gumClient = new GumClient( this, sessionKey );
		if ( !gumClient.call( "System", "getFirmwareVersion", "{}" ) )
		{
			if ( request != null )
				request.setStatus( 12, "DKCVersionError", "Getting DKC version failed." );
			return;
		}
		String currentMicrocode = "";
		for ( XmlNode list : gumClient.result.child( "details" ).children( "Element" ) )
		{
			if ( "DKCMAIN".equals(list.child("type").value) ) {
				currentMicrocode = list.child("current").value;
				break;
			}
		}
		Logger.log( 90132, "Upgrading DKC from " + currentMicrocode + " to " + targetVersion );
		
		String allFw = fwDir + File.separator + "AllFirmware.mda";
		
		int returnValue;
		// runFwupTool returns the tool's code. For 96 the error codes gathered in fwErrorList are
		// reported; other codes use errorText.
		if ( (returnValue = runFwupTool( "check", allFw )) != 0 )
		{
			if ( request != null )
			{
				if ( returnValue == 96 )
				{
					request.setStatus( 12, "DKCPrecheckError", "FWupTool::check returned " + fwErrorCount + " errors: " + fwErrorList );
					return;
				}
				request.setStatus( 12, "DKCPrecheckError", "FWupTool::check returned " + returnValue + ": " + errorText(returnValue) );
			}
			return;
		}

		//  Scheduled updates stop here
		if ( svpPerform ) 
		{
			if ( request.isCancelled() )
			{
				request.setState( 16 );
				return;
			}
			CentralDumpFetch.instance.scheduleMicrocode( request );
			request.setStatus( 7, "Scheduled", "Update scheduled." );
			return;
		}

		if ( (returnValue = runFwupTool( "upload", allFw )) != 0 )
		{
			if ( request != null )
			{
				if ( returnValue == 96 )
				{
					request.setStatus( 12, "DKCUploadError", "FWupTool::upload returned " + fwErrorCount + " errors: " + fwErrorList );
					return;
				}
				request.setStatus( 12, "DKCUploadError", "FWupTool::upload returned " + returnValue + ": " + errorText(returnValue) );
			}
			return;
		}

		if ( (returnValue = runFwupTool( "update", allFw )) != 0 )
		{
			if ( request != null )
			{
				if ( returnValue == 96 )
				{
					request.setStatus( 12, "DKCUpdateError", "FWupTool::update returned " + fwErrorCount + " errors: " + fwErrorList );
					return;
				}
				request.setStatus( 12, "DKCUpdateError", "FWupTool::update returned " + returnValue + ": " + errorText(returnValue) );
			}
			return;
		}
		
		//  Check status every 30 seconds until complete
		while ( (returnValue = runFwupTool( "status", allFw )) != 0 )
		{
			// Only 0 ends the loop. -2 (still running) reports progress, 101 and 108 also keep
			// polling, and any other code fails the request.
			if ( returnValue != -2 && returnValue != 0 && returnValue != 101 && returnValue != 108 )
			{
				if ( request != null )
				{
					if ( returnValue == 96 )
					{
						request.setStatus( 12, "DKCStatusError", "FWupTool::status returned " + fwErrorCount + " errors: " + fwErrorList );
						return;
					}
					request.setStatus( 12, "DKCStatusError", "FWupTool::status returned " + returnValue + ": " + errorText(returnValue) );
				}
				return;
			}
			if ( returnValue == -2 && request != null )
				request.setStatus( 8, "StatusUpdate", "Progress: " + fwStatus );
			StringUtil.sleep( 30*1000 );
		}
		
		if ( (returnValue = runFwupTool( "result", allFw )) != 0 )
		{
			if ( request != null )
			{
				if ( returnValue == 96 )
				{
					request.setStatus( 12, "DKCResultError", "FWupTool::result returned " + fwErrorCount + " errors: " + fwErrorList );
					return;
				}
				request.setStatus( 12, "DKCResultError", "FWupTool::result returned " + returnValue + ": " + errorText(returnValue) );
			}
			return;
		}
		
		// checkversion must return 108 for the update to count as successful.
		if ( (returnValue = runFwupTool( "checkversion", allFw )) != 108 )
		{
			if ( request != null )
			{
				if ( returnValue == 96 )
				{
					request.setStatus( 12, "DKCCheckVersionError", "FWupTool::checkversion returned " + fwErrorCount + " errors: " + fwErrorList );
					return;
				}
				request.setStatus( 12, "DKCCheckVersionError", "FWupTool::checkversion returned " + returnValue + ": " + errorText(returnValue) );
			}
			return;
		}
		
		Logger.log( 90133, "Upgrading microcode to " + targetVersion + " was successful" );
		// The success text adds the SVP version when an SVP update ran.
		if ( request != null )
		{
			if ( svpUpdateResult.equals("") )
			{
				request.setStatus( 9, "Success", "Upgrade completed successfully to DKC: " + targetVersion );
				return;
			}
			request.setStatus( 9, "Success", "Upgrade completed successfully to DKC: " + targetVersion + 
					" SVP: " + svpUpdateResult.split(";")[1] );
		}
	}

	//------------------------------------------------------------------------------------------------------------------------
	// Collect and store performance stats
	//------------------------------------------------------------------------------------------------------------------------
	final int performanceDump( HmMonitor status )
	{
		// Skipped for the HM900 model. Otherwise it runs once more than perfJitter seconds (11.5
		// to 12 hours) have passed since field 23, or on every poll when everyPoll is set.
		if ( deviceModel.equals("HM900") )
			return 1;
		pollStatus = status;
		Date current = new Date();
		if ( perfJitter == 0 )
			perfJitter = 41400 + random.nextInt(1800);
		if ( current.getTime() - fieldTable[23].longValue() < perfJitter * 1000L && !everyPoll )
			return 1;
		perfJitter = 41400 + random.nextInt(1800);
		// The quick dump type supplies the statistics; category is shared with dump requests and
		// is overwritten here.
		category = "quick";
		String oneTimeKey;
		if ( (oneTimeKey = fetchOneTimeKey()) == null )
			return 2;
		
		Http req = new Http();
		req.setRuntimeLicense( ConfigManager.buildKey( 1 ) );
		HttpEventHandler listener = new HttpEventHandler( listenerTimeout, 262144 );
		busyUntil = new Date();
		autoDumpActive = true;
		String svpName = getInterface(1).getAddress();
		try
		{
			req.config( "UseDaemonThreads=true" );
			req.config( "GUIAvailable=false" );
			req.addHttpEventListener( listener );
			// Downloads to PerfFile_<thread>.dmp, converts it with dmpcnv into files in the
			// FileStore folder, reads them with PerfDumpReader in the array's time zone, then zips
			// every file whose name contains .csv.
			String path = getString( PATH_FILESTORE_DIR ) + File.separator + "PerfFile_" + Thread.currentThread().getName() + ".dmp";
			req.setLocalFile( path );
			req.setTimeout( 3600 );
			String request = StringUtil.format( "https://%s/cgi-bin/dump.cgi2?dumpType=%s&sso=", svpName, category );
			if ( ConfigManager.isTraceEnabled( 262144 ) )
				Logger.log( 90254, "Dump Request: " + request + "oneTimeKey" );
			req.get( request + oneTimeKey );
			HeaderList headers = req.getParsedHeaders();
			for ( Iterator it = headers.iterator(); it.hasNext(); )
			{
				Header header = (Header) it.next();
				if ( header.getField().equals("Content-Disposition") )
				{
					String value = header.getValue();
					String target = "filename=\"";
					int pos;
					if ( (pos = value.indexOf( target )) >= 0 && value.charAt(value.length()-1) == '"' )
						value.substring( pos + target.length(), value.length() - 2 );
				}
			}
			
			//  Decode the binary dump to text files
			if ( !runDmpcnv( path ) )
			{
				busyUntil = new Date( 0 );
				autoDumpActive = false;
				return 2;
			}
			
			// fetchTimeZone returns null when its call fails, and that null is passed on to the
			// reader.
			TimeZone timeZone = fetchTimeZone();
			PerfDumpReader perf = new PerfDumpReader();
			if ( !perf.readPerfDump( getString( PATH_FILESTORE_DIR ), deviceModel, timeZone ) )
			{
				busyUntil = new Date( 0 );
				autoDumpActive = false;
				return 2;
			}
			
			File dumpPath = new File( getString( PATH_FILESTORE_DIR ) );
			String[] csvs = dumpPath.list();
			String aPartname = "<siteid>_<serial>_" + siteTag + ".perfStats_<date>_<time>";
			String unix = aPartname + ".zip";
			DumpWriter rw = new DumpWriter(this, unix, 'D' );
			for ( String file : csvs )
			{
				if ( file.contains(".csv") ) {
					Logger.log( 90255, "Adding performance data file to zip: "+file );
					rw.addEntry( file, null );
					rw.addFile( getString( PATH_FILESTORE_DIR ) + File.separator + file );
				}
			}
			rw.setDescription( 0, "Performance Data" );
			rw.setHeader( headerOffset, reportId, 0 );
			rw.close();
		}
		catch (TooManyListenersException e) { Logger.log( 556, "TooManyListeners" ); }
		catch (IPWorksException e) 
		{
			Logger.log( 657, "Failed to Initiate Performance: "+e );
		}
		catch (Exception e)
		{
			Logger.log( 658, "Failed to Initiate Performance: "+e );
			StringWriter temp = new StringWriter();
			e.printStackTrace( new PrintWriter(temp) );
		}
		finally
		{
			// The finally block clears the busy time and the auto-dump block on every exit from
			// the try, including the early returns. After the try, field 23 records this run; the
			// early returns and a failed key skip that update, so a later poll tries again.
			busyUntil = new Date( 0 );
			autoDumpActive = false;
		}
		((DateField)fieldTable[23]).setDate( current );
		return 1;
	}

	//------------------------------------------------------------------------------------------------------------------------
	// Write the periodic configuration report
	//------------------------------------------------------------------------------------------------------------------------
	@Override
	final boolean supportsType( char reportType )
	{
		// Every path returns true. The periodic report is written only once the device is ready
		// and has a real serial, and its config comes from config.xml.
		if ( !isReadyToReport() )
			return true;
		if ( fieldTable[3].toString().startsWith("TMP") ) 
		   return true;
		DumpWriter rw = new DumpWriter(this, "<siteid>_<serial>_<timestamp>_<unique>_" + deviceModel + "_periodic.zip", reportType );
		String rz = "<siteid>_<serial>_" + siteTag + "_config_xml.xml";
		rw.addEntry( rz, null );
		try
		{
			rw.write( buildReportXml().getBytes() );
			rw.setHeader( headerOffset, reportId, 0 );
		} 
		catch (IOException e)
		{
			Logger.log( 90600, "FAILED TO WRITE CONFIG REPORT: " + e );
		}
		rw.close();
		return true;
	}

	private void reloadSettings()
	{
		// settingsLoaded is static, so one timestamp is shared by all instances. TuneHM8Control is
		// lowercased and searched for everypoll, singleshot and jsonhw; a single-shot request is
		// taken only while this instance has none pending or done.
		if ( ConfigManager.isChangedSince( settingsLoaded ) )
		{
			settingsLoaded = new Date();
			fileStoreRoot = ConfigManager.getSetting( "FileStore", fileStoreRoot );
			hideIpAddresses = ConfigManager.isEnabled( "HideIPaddresses" );
			hiddenIpText = ConfigManager.getSetting( "HiddenIPText", hiddenIpText );
			String status = ConfigManager.getSetting( "TuneHM8Control", "" ).toLowerCase();
			fcgsEnabled = ConfigManager.isEnabled( "HM850FCGSData" );
			extVolEnabled = ConfigManager.isEnabled( "HM850ExtVols" );
			everyPoll = status.indexOf( "everypoll" ) >= 0;
			if ( status.indexOf( "singleshot" ) >= 0 && singleShotState == 0 )
				singleShotState = 1;
			jsonHwEnabled = status.contains( "jsonhw" );
			libraryDir = ConfigManager.getSetting( "library", libraryDir );
		}
	}

	final int pollDumpSims( HmMonitor status )
	{
		pollStatus = status;
		// Stores pollSims' code as the poll result; a result of 2 also sets the status message
		// through markFailure.
		pollResult = pollSims();
		if ( pollResult == 2 )
			markFailure( 2, "SIMs Fetch Failure" );
		return pollResult;
	}
	
	private String buildReportXml()
	{
	    StringBuilder s = new StringBuilder();
		s.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n");
		s.append("<Report>\r\n");
		appendUnitHeader( s, hideIpAddresses, 'P' );
		// The report body is the saved config.xml, not the in-memory tree, which stays empty
		// between refreshes.
		XmlNode config = loadConfig();
		if ( hideIpAddresses )
		{
		    //  Replace IP addresses with the hidden text
		    XmlNode t = config.child( "sysInfo" );
			// Values of at most one character, or at most three for the IPv6 fields, are kept as
			// they are; others are replaced by hiddenIpText.
			if ( t.child("ipAddressCTL1").value.length() > 1 )
				t.child("ipAddressCTL1").value = hiddenIpText;
		    if ( t.child("ipAddressCTL2").value.length() > 1 )
				t.child("ipAddressCTL2").value = hiddenIpText;
		    if ( t.child("ipAddressCTL1v6").value.length() > 3 )
				t.child("ipAddressCTL1v6").value = hiddenIpText;
		    if ( t.child("ipAddressCTL2v6").value.length() > 3 )
		    	t.child("ipAddressCTL2v6").value = hiddenIpText;
		    if ( t.child("SVPIPAddress").value.length() > 1 )
		    	t.child("SVPIPAddress").value = hiddenIpText;
		}
		s.append( config.toString() );
		s.append("</Report>\r\n");
		return s.toString();
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	// Append common entries (serial, site, times, version, etc.)
	//------------------------------------------------------------------------------------------------------------------------
	private void appendUnitHeader(StringBuilder s, boolean hideIpAddresses, char reportType)
	{
		s.append( "<Unit>\r\n" );
		s.append( StringUtil.xmlElement( "Serial", fieldTable[3].toString() ) );
		s.append( StringUtil.xmlElement( "SiteID", fieldTable[4].toString() ) );
		// Incident reports also carry SystemType and DKCMAIN from the saved config, with 00-00-00
		// when that value cannot be read.
		if ( reportType == 'I' )
		{
			s.append( StringUtil.xmlElement( "SystemType", deviceModel ) );
			XmlNode config = loadConfig();
			String FW = "00-00-00";
			try { FW = config.find( "sysInfo" ).find( "DKCMAINCurrentFirmware" ).value; }
			catch (Exception e)
			{
				Logger.log( 90500, "Failed to add DKCMAIN - "+e );
			}
			s.append( StringUtil.xmlElement( "DKCMAIN", FW ) );
		}
		s.append( StringUtil.xmlElement( "SiteName", fieldTable[0].toString() ) );
		s.append( StringUtil.xmlElement( "SiteLocation", fieldTable[1].toString() ) );
		// Masked addresses use the HiddenIPtext setting, with hiddenIpText as its default.
		NetworkAddress temp = getInterface( 1 );
		if ( temp != null )
			s.append( StringUtil.xmlElement( "SiteIPAddress", hideIpAddresses ? ConfigManager.getSetting( "HiddenIPtext", hiddenIpText ) : temp.getAddress() ) );
		else
			s.append( StringUtil.xmlElement( "SiteIPAddress", "Unknown" ) );
		s.append( StringUtil.xmlElement( "ReportTime", StringUtil.formatDate( new Date(), StringUtil.REPORT_FORMAT ) ) );
		s.append( StringUtil.xmlElement( "LastCommunication", StringUtil.formatDate( getDate( 9 ), StringUtil.REPORT_FORMAT ) ) );

		// headerOffset is the position in s where the report id element starts. The writer's
		// setHeader later uses it together with reportId, so the text has to be written exactly as
		// built.
		headerOffset = s.length();
		reportId = DumpWriter.newReportId();
		s.append( DumpWriter.reportIdXml( reportId ) );
		// CommError is True when the low four bits of the flags equal 2.
		s.append( StringUtil.xmlElement( "CommError", ( getFlags() & 0xf ) == 2 ? "True" : "False" ) );
		s.append( StringUtil.xmlElement( "ReportType", getTypeLabel( reportType ) ) );
		s.append( getExtraReport() );
		s.append( StringUtil.xmlElement( "HtmVersion", ConfigManager.getSetting( "Version", "V0.0" ) ) );
		s.append( "</Unit>\r\n" );
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	// Convert REST "Element" lists to named lists
	//------------------------------------------------------------------------------------------------------------------------
	private XmlNode toList( XmlParser p, String itemName )
	{
		// An invalid parse gives an empty list named itemName plus List.
		if ( !p.isValid() )
			return new XmlNode( itemName + "List" );
		
		return toListStatic( p.getRoot(), itemName );
	}
	
	private static XmlNode toListStatic( XmlNode source, String itemName )
	{
		// Each Element becomes an itemName node: non-empty values become normalized attributes,
		// and children with an empty value are added as child nodes. An Element with poolId 1 and
		// a tiers list gives Pool poolId="1" with a tiers child.
		XmlNode value = new XmlNode( itemName + "List" );
		
		if ( source == null )
			return value;
		
		XmlNode[] data = source.children("Element");
		if ( data == null || data.length <= 0 )
			return value;
		
		for ( XmlNode entry : data )
		{
			XmlNode item = new XmlNode( itemName );
			for ( String key : entry.childNames() )
			{
				XmlNode data1 = entry.find( key );
				if ( data1 != null )
				{
					if ( data1.value.length() <= 0 )
						item.add( data1 );
					else
						item.put( key, StringUtil.normalizeValue(data1.value) );
				}
			}
			value.add( item );
		}
		return value;
	}

	//------------------------------------------------------------------------------------------------------------------------
	// Static support functions
	//------------------------------------------------------------------------------------------------------------------------
	private static void stripValues(XmlNode node)
	{
		// Each childless child becomes an attribute of the same name, normalized, or true when it
		// is empty, so an empty isSecure child becomes isSecure="true". Children that have
		// children of their own are kept.
		for (String name : node.childNames())
		{
			XmlNode field = node.find( name );
			if ( field != null && !field.hasChildren() )
			{
				if ( field.value.length() > 0 )
					node.put( name, StringUtil.normalizeValue( field.value ) );
				else
					node.put( name, "true" );
				node.removeChild( field );
			}
		}
	}

	//------------------------------------------------------------------------------------------------------------------------
	// Store the unit and its addresses
	//------------------------------------------------------------------------------------------------------------------------
	@Override
	final void onStart()
	{
		// Stores both addresses, when present, and then the device itself.
		if ( primaryAddress != null )
			DataStore.saveAddress( primaryAddress );
		if ( secondaryAddress != null )
			DataStore.saveAddress( secondaryAddress );
		DataStore.saveDevice( this );
	}

	private boolean runDmpcnv( String dumpFile )
	{
		List command = new LinkedList();
		// A backslash separator selects the Windows build of dmpcnv from the library folder; the
		// arguments are the dump file and the output folder.
		if ( File.separator.equals("\\") )
			command.add( ConfigManager.getSetting( "Library", "library" ) + "/dmpcnvWin.exe" );
		else
			command.add( ConfigManager.getSetting( "Library", "library" ) + "/dmpcnvLinux" );
		command.add( dumpFile );
		command.add( getString( PATH_FILESTORE_DIR ) );
		StringBuilder line = new StringBuilder();
		for ( Object part : command )
		{
			if ( line.length() > 0 )
				line.append( " " );
			line.append( (String) part );
		}
		Logger.log( 90460, "dmpcnv! " + line.toString() );
		ProcessBuilder builder = new ProcessBuilder( command );
		// Output goes to dmpcnvOut<thread>.txt. Exit code 0 is success, and the code is kept in
		// exitCode.
		File output = new File( "dmpcnvOut" + Thread.currentThread().getName() + ".txt" );
		builder.redirectErrorStream( true );
		builder.redirectOutput( output );
		try
		{
			Process process = builder.start();
			process.waitFor();
			exitCode = process.exitValue();
			String result;
			switch ( process.exitValue() )
			{
				case -1:
					result = "PARAMETER ERROR";
					break;
				case 0:
					result = "OKAY";
					break;
				default:
					result = "UNKNOWN ERROR [" + process.exitValue() + "]";
					break;
			}
			Logger.log( 90661, "dmpcnv: " + result );
			if ( exitCode == 0 )
				return true;
			return false;
		}
		catch (Exception e)
		{
			Logger.log( 90662, "FAILED TO EXECUTE dmpcnv! [" + line.toString() + "] - " + e );
			return false;
		}
	}

	String unzipMicro( String zipName )
	{
		String result = null;
		List command = new LinkedList();
		// Runs UnZipMicroTool.jar with the current JVM, unpacking Firmware/<model>/<zip> into a
		// folder of the same name without .zip.
		command.add( System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java" );
		command.add( "-jar" );
		String library = ConfigManager.getSetting( "Library", "library" );
		String separator = File.separator;
		command.add( library + separator + "FWupTool" + separator + "lib" + File.separator + "UnZipMicroTool.jar" );
		command.add( "Firmware" + File.separator + deviceModel + File.separator + zipName );
		String target = "Firmware" + File.separator + deviceModel + File.separator + zipName.replace( ".zip", "" );
		// The target has to resolve inside Firmware/<model>.
		if ( !isInsideFolder( new File( "Firmware" + File.separator + deviceModel ), new File( target ) ) )
		{
			Logger.log( 90635, "UnzipMicro: Invalid target folder: " + target );
			return null;
		}
		command.add( target );
		File targetDir;
		if ( !(targetDir = new File( target )).exists() )
			targetDir.mkdirs();
		// An old work folder is deleted first; on exit 0 its path is returned as the firmware
		// folder.
		String work = target + File.separator + "work";
		File workDir;
		if ( (workDir = new File( work )).exists() )
			DeviceBase.deleteRecursive( work );
		StringBuilder line = new StringBuilder();
		for ( Object part : command )
		{
			if ( line.length() > 0 )
				line.append( " " );
			line.append( (String) part );
		}
		Logger.log( 90434, "UNZIPMICRO! " + line.toString() );
		ProcessBuilder builder = new ProcessBuilder( command );
		File output = new File( "rzmOut" + Thread.currentThread().getName() + ".txt" );
		builder.redirectErrorStream( true );
		builder.redirectOutput( output );
		try
		{
			Process process = builder.start();
			process.waitFor();
			String error = "";
			exitCode = process.exitValue();
			switch ( process.exitValue() )
			{
				case 0:
					result = work;
					break;
				case 1:
					error = "Parameter Error";
					break;
				case 2:
					error = "Media Error";
					break;
				case 3:
					error = "Internal Error";
					break;
				case 4:
					error = "File I/O Error";
					break;
				default:
					error = "UNKNOWN ERROR [" + process.exitValue() + "]";
					break;
			}
			// The output file is kept for diagnosis on error and deleted on success; every error
			// path returns null.
			if ( error.length() > 0 )
				Logger.log( 90635, "UnzipMicro: " + error );
			else
				output.delete();
		}
		catch (Exception e)
		{
			Logger.log( 90636, "FAILED TO EXECUTE UNZIPMICRO! [" + line.toString() + "] - " + e );
		}
		return result;
	}

	private static boolean isInsideFolder( File base, File target )
	{
		try
		{
			// Compares canonical paths with a trailing separator added, so Firmware/M2/x does not
			// count as inside Firmware/M. An I/O error counts as outside.
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.startsWith( basePath.endsWith( File.separator ) ? basePath : basePath + File.separator );
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private int runFwupTool( String action, String firmwarePath )
	{
		// Runs fwuptool.jar with the given action against ip1, putting brackets around an address
		// that contains a colon (IPv6).
		lastFwOutput = "";
		fwErrorCount = 0;
		List command = new LinkedList();
		command.add( "jre/bin/java" );
		command.add( "-jar" );
		String library = ConfigManager.getSetting( "Library", "library" );
		String separator = File.separator;
		command.add( library + separator + "FWupTool" + separator + "lib" + File.separator + "fwuptool.jar" );
		command.add( "-" + action );
		command.add( "-ip" );
		if ( getParameter( "ip1" ).contains( ":" ) )
			command.add( "[" + getParameter( "ip1" ) + "]" );
		else
			command.add( getParameter( "ip1" ) );
		String securityId = getString( 19 );
		Credentials credentials = SecurityRegistry.lookup( securityId );
		// Credentials come from the access id in field 19 and are left out when useAuth is false.
		if ( useAuth )
		{
			command.add( "-user" );
			command.add( credentials.get( 1 ) );
			command.add( "-pass" );
			command.add( credentials.get( 2 ) );
		}
		command.add( "-fpath" );
		command.add( firmwarePath );
		command.add( "-target" );
		command.add( "ALL" );
		command.add( "-type" );
		command.add( "ONLINE" );
		command.add( "-vercheck" );
		command.add( "OFF" );
		command.add( "-remote_ex" );
		StringBuilder line = new StringBuilder();
		for ( Object part : command )
		{
			if ( line.length() > 0 )
				line.append( " " );
			line.append( (String) part );
		}
		Logger.log( 90437, "FWUPTOOL! " + action );
		ProcessBuilder builder = new ProcessBuilder( command );
		// One output file per thread and action.
		File output = new File( "fwupOut" + Thread.currentThread().getName() + action + ".txt" );
		builder.redirectErrorStream( true );
		builder.redirectOutput( output );
		int returnValue;
		try
		{
			builder.start().waitFor();
			fwErrorList = "";
			try ( BufferedReader reader = new BufferedReader( new FileReader( output ) ) )
			{
			String text;
			while ( (text = reader.readLine()) != null )
			{
				// A firmware update status line sets fwStatus to its bracketed text. Other lines
				// that have a bracket followed later by a dash, except info and logout error
				// lines, add their bracketed codes, so [E001,E002] adds 2 to fwErrorCount.
				if ( text.contains( "firmware update status" ) )
					fwStatus = text.substring( text.indexOf( "[" ) + 1, text.indexOf( "]" ) );
				else if ( text.contains( "[" ) && text.lastIndexOf( "-" ) > text.indexOf( "[" ) && !text.contains( "info" )
						&& !text.contains( "logout error" ) )
				{
					if ( !fwErrorList.equals( "" ) )
						fwErrorList = fwErrorList + " ";
					String errors = text.substring( text.indexOf( "[" ) + 1, text.indexOf( "]" ) );
					fwErrorList = fwErrorList + errors;
					fwErrorCount += errors.split( "," ).length;
				}
				Logger.log( 90138, "FwUpTool " + action + ": " + text );
				lastFwOutput = text;
			}
			reader.close();
			}
			//  The last output line holds the hex return code
			returnValue = Integer.parseInt( lastFwOutput.replace( "0x", "" ), 16 );
			// A last line of 0x6C gives 108; text that is not hex throws, and the method returns
			// -1.
			output.delete();
			// 0, 101 and 108 count as success. For the status action, a fwStatus without
			// NOT_RUNNING turns the code into -2, meaning still running.
			if ( returnValue != 0 && returnValue != 101 && returnValue != 108 )
				Logger.log( 90439, "FwUpTool " + action + " ERROR: " + errorText( returnValue ) + " " + fwErrorList );
			else
			{
				if ( action.equals( "status" ) && !fwStatus.contains( "NOT_RUNNING" ) )
					returnValue = -2;     //  Update still in progress
				Logger.log( 90140, "FwUpTool " + action + " SUCCESSFUL" );
			}
		}
		catch (Exception e)
		{
			Logger.log( 641, "FAILED TO EXECUTE FWUPTOOL " + action + "! - " + e );
			returnValue = -1;
		}
		return returnValue;
	}

	@Override
	protected final String getExtraScript( String prefix )
	{
		// Emits script assignments for the device type, the two access ids, the primary and
		// optional secondary addresses and the SVP IP, escaping each value with StringUtil.escape.
		StringBuilder builder = new StringBuilder();
		builder.append( prefix + ".setType(\"" );
		builder.append( StringUtil.escape( DeviceKind.getByCode( getFlags() ).getExportName() ) );
		builder.append( "\");\r\n" );
		builder.append( prefix + propertyNames[17] + "=\"" + StringUtil.escape( getString(19) ) + "\";\r\n" );
		builder.append( prefix + propertyNames[10] + "=\"" + StringUtil.escape( getString(20) ) + "\";\r\n" );
		NetworkAddress primary = getInterface( 1 );
		builder.append( prefix + propertyNames[6] + "=\"" + StringUtil.escape( primary.getAddress() ) + "\";\r\n" );
		builder.append( prefix + propertyNames[7] + "=\"" + StringUtil.escape( primary.getDescription() ) + "\";\r\n" );
		NetworkAddress secondary;
		if ( (secondary = getInterface( 2 )) != null )
		{
			builder.append( prefix + propertyNames[8] + "=\"" + StringUtil.escape( secondary.getAddress() ) + "\";\r\n" );
			builder.append( prefix + propertyNames[9] + "=\"" + StringUtil.escape( secondary.getDescription() ) + "\";\r\n" );
		}
		builder.append( prefix + propertyNames[19] + "=\"" + StringUtil.escape( getString(21) ) + "\";\r\n" );
		return builder.toString();
	}

	@Override
	protected final SettingsGroup getExtraReport()
	{
		// propertyNames entries lose their first character to form the setting names; the
		// secondary address settings are blank when there is no secondary.
		SettingsGroup settings = new SettingsGroup( "deviceSpecificSetting" );
		NetworkAddress primary = getInterface( 1 );
		settings.add( propertyNames[6].substring(1), StringUtil.escape( primary.getAddress() ) );
		settings.add( propertyNames[7].substring(1), StringUtil.escape( primary.getDescription() ) );
		NetworkAddress secondary;
		if ( (secondary = getInterface( 2 )) != null )
		{
			settings.add( propertyNames[8].substring(1), StringUtil.escape( secondary.getAddress() ) );
			settings.add( propertyNames[9].substring(1), StringUtil.escape( secondary.getDescription() ) );
		}
		else
		{
			settings.add( propertyNames[8].substring(1), "" );
			settings.add( propertyNames[9].substring(1), "" );
		}
		settings.add( propertyNames[19].substring(1), StringUtil.escape( getString(21) ) );
		settings.add( propertyNames[10].substring(1), StringUtil.escape( getString(20) ) );
		settings.add( propertyNames[17].substring(1), StringUtil.escape( getString(19) ) );
		return settings;
	}

	final void setDumpType( String category, String subCategory )
	{
		// A null category becomes quick; performDumpFetch2 reads both values.
		if ( category == null )
			this.category = "quick";
		else
			this.category = category;
		this.subCategory = subCategory;
	}

	@Override
	final int computeStatus( XmlNode request )
	{
		String type;
		// An empty CategorySub1 selects Quick; the method returns the device code.
		if ( (type = request.getText( "CategorySub1" )).length() <= 0 )
			type = "Quick";
		setDumpType( type, request.getText( "CategorySub2" ) );
		return getDeviceCode();
	}

	final void markFailure( int code, String message )
	{
		// Results 4 and 6 from pollSims are kept together with their message.
		if ( pollResult != 4 && pollResult != 6 )
		{
			pollResult = 2;
			this.statusMessage = message;
		}
	}

	//------------------------------------------------------------------------------------------------------------------------
	// Check for, and log serial-number changes
	//------------------------------------------------------------------------------------------------------------------------
	private void checkSerialNumber()
	{
		if ( configTree == null )
			return;
		// When sysInfo reports a serial that differs from field 3, the FileStore folder is renamed
		// from the old serial to the new one. The old path is taken before setField changes the
		// serial, so FileStore/MODEL/TMP7 becomes FileStore/MODEL/12345. Empty and null serials
		// are ignored.
		String oldSerial = getString( 3 );
		try
		{
			String newSerial = configTree.child( "sysInfo" ).child( "serialNumber" ).value;
			if ( newSerial == null || newSerial.length() <= 0 || newSerial.equalsIgnoreCase("null") )
				return;
			if ( oldSerial.equals( newSerial ) )
				return;
			File folder = new File( getString( PATH_FILESTORE_DIR ) ); 
			setField( 3, newSerial );
			if ( folder.renameTo( new File( getString( PATH_FILESTORE_DIR ) ) ) )
			{
				Logger.log( 90111, "Serial Number changed from " + oldSerial + " to " + getString( 3 ) ); 
				return;
			}
			Logger.log( 90609, "FAILED TO CHANGE SERIAL NUMBER FROM "+oldSerial+" to "+getString( 3 ) );
		}
		catch( Exception e ) {  Logger.log( 90600, "FAILED TO SET SERIAL - " + e ); }
	}

	//------------------------------------------------------------------------------------------------------------------------
	// Prepare unit for data collection
	//------------------------------------------------------------------------------------------------------------------------
	final void prepareForPoll()
	{
		reloadSettings();
		// Each cycle starts as ok with the status Okay, after the settings have been reloaded.
		pollResult = 1;
		statusMessage = "Okay";
		// This must run before pollSystem or pollDumpSims. It creates the GUM and REST clients
		// they use, which finishPoll clears, and resets the failure log and swap flag. The GUM client
		// reuses the key saved by the last finishPoll.
		sessionClient = new GumClient( this, sessionKey );
		restClient = new RestSession( this );
		failureLog.setLength( 0 );
		gumSwapped = false;
	}
 	
 	private static void testConfigType()
 	{
 		// Builds a configType node with value 00 and logs it after the same pair lookup that
 		// decodeEnumPairs does, which gives International.
 		final String[][] configTypes = new String[][] {
 			{ "00", "International" },
 			{ "60", "Japan" },
 			{ "99", "Unknown/Error" }
 		};
 	
 		XmlNode configType = new XmlNode( "configType" );
 		configType.value = "00";
 		configType.put( "value", configType.value );
 		for ( int i = 0; i < 3; ++i )
 			if ( configTypes[i][0].equals( configType.value ) )
 			{
 				configType.value = configTypes[i][1];
 				break;
 			}
 		
 		Logger.log( 90400, "XML: " + configType.toString() );
 	}

	private static String errorText(int val)
	{
		// Text for fwuptool codes; any code not listed gives an empty string.
		switch (val) 
		{
			case   -1:	return "Exception Thrown";
			case    3:	return "Parameter Error";
			case    8:	return "Internal Error";
			case    9:	return "File I/O Error";
			case   10:	return "Others Error";
			case   96:	return "Maintenance Error";
			case  104:
			case  106:	return "Retry in 5 Minutes";
			case  105:
			case  107:	return "Retry in 30 Minutes";
			case  109:	return "Check NG";
			default:	return "";
		}
	}

	private static XmlNode cleanElements( XmlNode node )
	{
		// Moves every child's value into an attribute of the same name and removes the child,
		// nested structure included; null is returned as null.
		if ( node == null )
			return node;
		for ( String name : node.childNames() )
		{
			XmlNode field = node.find( name );
			if ( field != null )
			{
				node.put( name, field.value );
				node.removeChild( field );
			}
		}
		return node;
	}

	private static XmlNode toListWithAttrs( XmlParser p, String itemName )
	{
		// Attribute names come from the first Element only; a name that is missing from a later
		// entry is written as an empty value.
		XmlNode value = new XmlNode( itemName + "List" );
		if ( !p.isValid() )
			return value;
		
		XmlNode[] data;
		if ( (data = p.getRoot().children("Element")) == null || data.length <= 0 )
			return value;
		String[] items = data[0].childNames();
		for ( XmlNode entry : data )
		{
			XmlNode item = new XmlNode( itemName );
			for ( String each : items )
			{
				String t = "";
				try { t = entry.find( each ).value; }
				catch ( NullPointerException error ) { }
				item.put( each, t );
			}
			value.add( item );
		}
		return value;
	}

	private XmlNode extractList( String groupName, String tag )
	{
		// Reads the result of the last sessionClient call, so it must follow the matching call.
		// Keys come from the first element; extractList("CHBs", "CHB") gives CHBList with one CHB
		// per element.
		XmlNode snippet = new XmlNode( tag + "List" );
		XmlNode[] elements;
		if ( (elements = sessionClient.result.child(groupName).children("Element")) == null || elements.length <= 0 )
			return snippet;
		String[] items = elements[0].childNames();
		
		for ( XmlNode element : elements )
		{
			XmlNode item = new XmlNode( tag );
			for ( String value : items )
				item.put( value, element.find( value ).value );
			snippet.add( item );
		}
		return snippet;
	}

	private XmlNode extractNestedList( String groupName, String tag, String[][] fields )
	{
		// Like extractList, but keys listed in fields become child nodes: each element of a drive
		// box's Drives list is renamed Drive, flattened and added under its DriveBox.
		XmlNode snippet = new XmlNode( tag + "List" );
		XmlNode elements[];
		if ( (elements = sessionClient.result.child(groupName).children("Element")) == null || elements.length <= 0 )
			return snippet;
		String[] items = elements[0].childNames();

		for ( XmlNode element : elements )
		{
			XmlNode item = new XmlNode( tag );
			for ( String value : items )
			{
				String type = null;
				for ( int i = 0; i < fields.length; ++i )
					if ( value.equals(fields[i][0]) )
					{
					   type = fields[i][1];
					   break;
					}
				if ( type != null )
				{
					XmlNode field = element.find( value );
					if ( field != null )
					{
						field.name = type+".List";
						for ( XmlNode sub : field.children("Element") )
						{
							sub.name = type;
							cleanElements( sub );
							item.add( sub );
						}
					}
				}
				else
					item.put( value, element.find( value ).value );
			}
			snippet.add( item );
		}
		return snippet;
	}

	private static void setElementType(XmlNode parent, String name, String[] types)
	{
		// Keeps the raw code in a value attribute and replaces the text with types[code]. A code
		// out of range gives Outside Range, a null slot gives *unknown*, and text that is not
		// numeric gives Not Numeric.
		XmlNode element = parent.find( name );
		if ( element == null )
			return;
		element.put( "value", element.value );
		try
		{
			int value = Integer.parseInt( element.value );
			if ( value < 0 || value >= types.length )
				element.value = "Outside Range";
			else if ( types[value] == null )
				element.value = "*unknown*";
			else
				element.value = types[value];
		}
		catch (NumberFormatException e)
		{
			element.value = "Not Numeric";
		}
	}

	private static void decodeEnumPairs(XmlNode parent, String name, String[][] pairs)
	{
		// Checks exactly the first three pairs. No match gives *unknown*, with the raw code kept
		// in value.
		XmlNode field = parent.find( name );
		if ( field == null )
			return;
		
		field.put( "value", field.value );
		for (int i = 0; i < 3; ++i)
			if ( pairs[i][0].equals( field.value ) )
			{
				field.value = pairs[i][1];
				return;
			}
		field.value = "*unknown*";
	}

	private static void renameChildren( XmlNode node, String childName, String typeName )
	{
		// Gives every child named childName the name typeName.
		XmlNode[] children = node.children( childName );
		if ( children == null || children.length <= 0 )
			return;
		for ( XmlNode child : children )
		{
			child.name = typeName;
		}
	}
}
