/*
 * Collects hardware status and event logs from a device with one or two controllers over HTTP(S),
 * stores them in per-device files, and on request fetches a log archive in a background thread. A
 * poll cycle calls collect, which downloads a hardware report and an event file for each
 * controller, merges new events into the shared events list and raises the cycle status. It then
 * calls finish, which updates the serial directory, port status and summary fields and rewrites
 * the event file when it was marked. startLogCollection marks a controller pending and starts run
 * if needed; run moves each controller from pending to active to complete or failed, polling every
 * ten seconds. Subclasses supply parseEvents for the event file format.
 */
package hds.hitrack.dfmon;

import ipworks.Http;
import ipworks.IPWorksException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TooManyListenersException;

/**
 * Shares fields and per-controller arrays between the poll-cycle methods (collect, finish) and the
 * log-fetch thread (run, startLogCollection).
 */
abstract class DeviceLogFetcher extends DeviceBase implements RpcTask {

	
    /**
     * modeNone is the mode given to the first controller's files and FLAG_256 the mode given to
     * the second controller's files, both in initFileInfos and in run.
     */
    private static int modeNone	       = 0;
    private static int FLAG_256	       = 256;
    /**
     * Bit in fileInfos[0]'s state that collectFile sets when events are merged; finish rewrites
     * the event file only while it is set, and collect clears it at the start of each cycle.
     */
    private static int FLAG_65536	       = 0x10000;
    private static int FLAG_131072       = 0x20000;
    /**
     * When set in a log archive's state, run appends the zip mode ("normal" or "detail") to the
     * getlog URL and adds a size note to the log line.
     */
    private static int FLAG_262144       = 0x40000;
    
    
    
    /**
     * Passed with 4096 to every HttpEventHandler, in collect and in run.
     */
    private static final int listenPort			 	 = 59000;
    private static       int stateNone 		 	 = 0;
    private static       int stateOne  		 	 = 1;
    private static       int stateThree    		 = 3;
    private static       int stateFive			 = 5;
    private static       int stateTwo			 = 2;
    private static       int codeNeg48			 = -48;
    private static       int codeNeg46			 = -46;
    private static       int codeOne			 = 1;
    private static       int codeTwo			 = 2;
    private static       int codeThree			 = 3;
    private static       int codeFour			 = 4;
    
    
    private static       String rootPath			 = null;
    /**
     * Fetch threads are named from this prefix plus a rolling letter, giving HXZA through HXZZ
     * before the letter wraps back to 'A'.
     */
    private static       String threadNamePrefix 	 = "HXZ";
    private static 		 char	threadNameSuffix 	 = 'A';
    /**
     * Allowed values for logZipMode; run tests only "always" and "never", so "any" and "primary"
     * behave alike there.
     */
    static  final String[] zipModes         		 = {"any", "always", "never", "primary"};

	/**
	 * Starts at the epoch so the first loadSettings call reads the settings whenever they report
	 * any modification since then.
	 */
	private static 		 Date lastConfigRead	= new Date(0L);
    /**
     * An active log fetch fails once this many seconds pass after its request was accepted; the
     * default is 600 seconds (ten minutes), overridden by C2NASlogTime.
     */
    private static       int logTimeoutSeconds	= 10 * 60;
    private static		 int keepEventsDays 	= 30;
    /**
     * pruneEvents drops events older than this many hours and counts alarms only when they are
     * younger.
     */
    private static 		 int eventMaxAgeHours 	= 24;
    private static		 String logZipMode	= "any";  // one of "zipModes"
    private static		 String cachedSerial	= null;
    private static		 boolean hideIpAddresses	= false;


    /**
     * Exists only between collect and finish; finish sets it to null. run uses its own local
     * client.
     */
    private Http			httpClient;
    private HttpEventHandler	httpListener;
    /**
     * Receives the one-line per-controller file summary that finish builds.
     */
    private FileStoreDevice	reportWriter;
    /**
     * Index 0 is the stored event list, 1 and 2 the hardware reports of controllers 0 and 1, and 3
     * and 4 their downloaded event files.
     */
    private LogFileInfo[] 	fileInfos;   
    /**
     * Chronologically ordered HxEvent list; it stays null when parseEvents returns null for the
     * stored list.
     */
    private List 			events;
    protected boolean		loadingFromFile = false;
    /**
     * Highest result seen in the current cycle; it only rises through getEscapedField and is reset
     * to 0 by collect.
     */
    private int		 		status;
    private String		lastError;
    private Thread   		fetchThread;
    private String   		threadName;
    /**
     * Set by run under this object's lock once nothing is pending, so startLogCollection knows to
     * start a new thread even though the old one is still alive.
     */
    private boolean		fetchEnding;
    
    protected HwReport[] 	hwNodes;
    /**
     * One state per controller; startLogCollection and run move it between idle, pending, active,
     * complete and failed.
     */
    protected FetchState[]	fetchStates;
    /**
     * Time of the latest log request per controller; run measures the fetch timeout from it.
     */
    protected Date[]       requestTimes;
    /**
     * Set per controller when collection sees an alarm event or a hardware load result of 4; in
     * status 4, finish starts log collection for each flagged controller.
     */
    private   boolean[]    collectionFlags;
    
	
	
	/**
	 * Called on fileInfos[0] when the stored list is loaded and on each downloaded event file;
	 * collectFile iterates the returned list, while loadEventList allows null.
	 */
	abstract List parseEvents(LogFileInfo fileInfo);
	
	
    /**
     * Builds a new device from attribute strings, registers it in DataStore and schedules its
     * first poll.
     */
    DeviceLogFetcher(char iface, int className, String name, String ip0, String grp, String port0, String port1) {  // constructor from attributes
    	
    	super('\u0133');
    	super.setDefaultType(19);
    	
        this.loadingFromFile = false;
        
    	this.portA = createAttribute (port0);
    	// A second port is created only when port1 is non-empty and is not "NOT_SET" in any letter
    	// case; otherwise portB stays null and no parent address is set for field 15.
    	if ((port1.length() > 0) && !"NOT_SET".equalsIgnoreCase(port1)) {
    		portB = createAttribute (port1);
    		this.updateStatus(0, 262144);
    	} else {
    		portB = null;
    	}
    	
    	// Holding DataStore.lock keeps findSpace, the field setup and save together, so another
    	// thread cannot take the same slot before this entry is saved.
    	synchronized (DataStore.lock) {      	
	    	position = DataStore.findSpace(entryType);
	    	fieldTable[0].setValue(name);
	    	fieldTable[1].setValue(ip0);
	    	fieldTable[4].setValue(grp);
	    	fieldTable[5].setValue("New Entry");
	    	// Field 3 holds the serial; this temporary value lasts until finish reads a serial
	    	// from a downloaded hardware report and replaces it.
	    	fieldTable[3].setValue("TMP" + this.getId());	
	        ((ParentAddressField)fieldTable[14]).setParent(this.portA.getId());
	        if (this.portB != null) {
	        	 ((ParentAddressField)fieldTable[15]).setParent(this.portB.getId());
	        }
	        ((IndexField)fieldTable[7]).setIndex(12341);
	        // First poll runs 2000 ms after creation.
	        this.pollTimer.schedule(this, 2000);
	    	DataStore.save(this);
    	}
    	
    	// Runs after the field table is filled and saved, since the file paths are resolved
    	// through getPath(this).
    	initFileInfos();
    	
    }

    
    /**
     * Rebuilds a device from its saved record; loadingFromFile is true while the files and events
     * are loaded so HwReport.load receives true.
     */
    DeviceLogFetcher(char iface, RandomAccessFile raf) throws IOException {  // constructor from file
    	
    	super('\u0133');
    	super.setDefaultType(19);
    	
    	this.loadingFromFile = true;
    	
        // Fields are read in index order, so the stored layout must match the fieldTable array.
        for (int i=0; i<fieldTable.length; i++) {
        	fieldTable[i].read(raf);
        }
        // The saved poll delay in field 18 is used for the first scheduled run.
        pollTimer.schedule(this, (int) fieldTable[18].longValue());
        this.initFileInfos();
        // Drops events that aged past the limit while the device was not loaded, rewriting the
        // event file if any were removed.
        this.pruneEvents();
        
    	this.loadingFromFile = false;
    		
    }
    
    
    /**
     * Sets up the fixed five-entry file table, loads the stored events and creates two-slot
     * controller arrays whatever the controller count.
     */
    protected final void initFileInfos() {     
    	
        this.fileInfos = new LogFileInfo[5];
        this.fileInfos[0] = new LogFileInfo(modeNone, 			    null, 					"eventlist.xml");
        this.fileInfos[3] = new LogFileInfo(modeNone, 	"cgi-bin/htm_getevent.pl", 			"p0_event.xml");
        this.fileInfos[4] = new LogFileInfo(FLAG_256, 	"cgi-bin/htm_getevent.pl", 			"p1_event.xml");
        this.fileInfos[1] = new LogFileInfo(modeNone, 	  "cgi-bin/htm_nasinfo.pl", 			"p0_hwstatus.xml");
        this.fileInfos[2] = new LogFileInfo(FLAG_256, 	  "cgi-bin/htm_nasinfo.pl", 			"p1_hwstatus.xml");
		
        // Must follow the table setup, because it parses fileInfos[0].
        this.loadEventList();
        
        this.collectionFlags = new boolean[2];
        this.fetchStates 	 = new FetchState[2];
        this.requestTimes 	 = new Date[2];
        this.hwNodes   		 = new HwReport[2];
        
        for (int i=0; i<2; i++) {
        	fetchStates[i]  = FetchState.idle;
    	 	requestTimes[i] = new Date(0L);
        	hwNodes[i] 		= new HwReport();
        	// Hardware node i is loaded from fileInfos[i+1], so node 0 reads p0_hwstatus.xml and
        	// node 1 reads p1_hwstatus.xml.
        	hwNodes[i].load(fileInfos[i+1].getPath(this), loadingFromFile);
        }
        
    }
    
    
    /**
     * Trims the text; a blank or whitespace-only value such as "   " becomes "NOT_SET", which
     * getControllerCount treats as absent.
     */
    private static NetworkAddress createAttribute(String text) {
        String addr =  text.trim();
        
        if ((addr==null) || (addr.length()<=0)) {
        	addr = "NOT_SET";
        }
        
        return new NetworkAddress(addr, 1);
        
    }
    
    @Override
    public final boolean isRunning() {
    	return false;
    }
    
    /**
     * True only when a fetch thread has been created and has since ended; false before any thread
     * exists and while one runs.
     */
    @Override
    public final boolean isReady() {
    	if (this.fetchThread == null) return false;
    	if (!this.fetchThread.isAlive()) return true;
    	return false;
    }
    
    /**
     * Only when status is 3 or 4, writes a summary into field 5: the last failed FRU ("name[column
     * 2]") or alarm event when exactly one error exists, otherwise counts such as "2 FRU errors"
     * or "1 FRU and 1 Event errors". Returns true only for status 4.
     */
    private boolean summarizeErrors() {
    	
    	if ((this.status == 4) || (this.status == 3)) {
	    	int errorCount = 0, fruErrorCount = 0, eventErrorCount = 0, controllerCount = getControllerCount();
	    	Hashtable frus;
	    	FruUnit fru;
	    	HxEvent event;
	    	Collection frulist;
	    	String errorField1 = null;
    		for (int i=0; i<controllerCount; i++) {
	    		if ((frus=this.hwNodes[i].getFruUnits()) != null) {
	    			frulist = frus.values();
	    			for (Iterator it = frulist.iterator(); it.hasNext(); ) {
	    				fru = (FruUnit) it.next();
	    				if (fru.isFailed()) {
		    				errorField1 = fru.getColumn(1) + "[" +
		    						  fru.getColumn(2) + "]";
		    				++ fruErrorCount;
		    			}
					}
				}
			}
    		int pos;
	    	if (events != null) {
	    		for (Iterator it = events.iterator(); it.hasNext(); ) {
	    			event = (HxEvent) it.next();
	    			if (event.isAlarm()) {
	    				// Keeps only the first word of column 7, for example "Fan failure" becomes
	    				// "Event: Fan".
	    				errorField1 = event.getColumn(7);
	    				pos = errorField1.indexOf(' ');
	    				if (pos > 0) {
	    					errorField1 = errorField1.substring(0, pos);
	    				}
	    				errorField1 = "Event: " + errorField1;
	    				++ eventErrorCount;
	    			}
				}
			}
    		if ((errorCount = fruErrorCount + eventErrorCount) > 1) {	    		
    			if (eventErrorCount == 0) errorField1 = fruErrorCount + " FRU errors";
    			else if (fruErrorCount == 0) errorField1 = eventErrorCount + " Event errors";
    			else errorField1 = fruErrorCount + " FRU and " + eventErrorCount + " Event errors";
			}
			this.setFieldValue(5, errorField1);
    	}
    	if (this.status == 4) return true;
    	return false;
    }
    
    /**
     * Reads the whole file with CRLF line ends and returns the text between the first opening and
     * the first closing tag of containerName; for "<Report><A/></Report>" and "Report" it returns
     * "<A/>". Returns "" on a read error, a missing tag or a close tag placed before the open tag.
     */
    private static String readReportSection (String path, String containerName) {
    	StringBuilder sb = new StringBuilder(5000);
    	FileReader  fr;
    	BufferedReader br;
    	String s;
    	//   map "<>" to "!=" so that the content stays parseable as xml
    	try {
    		fr = new FileReader(path);
    		br = new BufferedReader (fr);
    		while ((s=br.readLine()) != null) {
    			// Replacing "<>" with "!=" in every line keeps the content well-formed when it is
    			// embedded into the XML report.
    			s = s.replaceAll("<>", "!=");
    			sb.append(s);
    			sb.append("\r\n");
    		}
    		fr.close();    		
    	} catch (IOException e) {
    		Log.write(59604, "CANNOT READ " + path + ": " + e);
    		return "";
    	}
    	String openTag = "<" + containerName + ">";
    	String closeTag = "</" + containerName + ">";
    	int pos1 = sb.indexOf(openTag);
    	int pos2 = sb.indexOf(closeTag);
    	if ((pos1 < 0) || (pos2 < 0) || (pos1 >= pos2)) return "";
    	return sb.substring(pos1 + openTag.length(), pos2).toString();
    }
    
    /**
     * Builds an ErrorList XML fragment with one Component per failed FRU and per alarm event, or
     * returns null when there is neither.
     */
    @Override
    final String getExtraInfo() {
    	StringBuilder al = null;
    	
    	int controllerCount = getControllerCount();
    	Hashtable frus;
    	FruUnit fru;
    	HxEvent event;
    	Collection frulist;
    	for (int i=0; i<controllerCount; i++) {
    		if ((frus=this.hwNodes[i].getFruUnits()) != null) {
    			frulist = frus.values();
    			for (Iterator it = frulist.iterator(); it.hasNext(); ) {
    				fru = (FruUnit) it.next();
    				if (fru.isFailed()) {
	    				if (al == null) { 			    				
	    					al = new StringBuilder("<ErrorList>");
	    				}
	    				al.append ("<Component name=\"");
	    				al.append (fru.getColumn(1));
	    				al.append ('[');
	    				al.append (fru.getColumn(2));
	    				al.append (']');
	    				al.append ("\" status=\"Fail\" />\r\n");
	    			}
				}
			}
		}
		if (events != null) {
			for (Iterator it = events.iterator(); it.hasNext(); ) {
				event = (HxEvent) it.next();
				if (event.isAlarm()) {
					if (al == null) {
						al = new StringBuilder("<ErrorList>");
					}
					al.append("<Component name=\"Event [");
					String eventShort = event.getColumn(1);
					al.append(eventShort);
					al.append("]\" status=\"");
					// Double quotes in the event text become apostrophes so the status attribute
					// stays well-formed.
					al.append(event.getColumn(7).replace("\"", "'"));
					al.append("\" />\r\n");
				}
			}
		}
         		
    	if (al == null) return null;
    	al.append("</ErrorList>\r\n");
    	return al.toString();  	
    }
    
    final List getEvents() {
    	return this.events;
    }
    
    /**
     * An out-of-range id is logged and gives null instead of an exception; the table has entries 0
     * to 4.
     */
    final LogFileInfo getFileInfo (int id) {
    	try {
    		return this.fileInfos[id];
    	} catch (ArrayIndexOutOfBoundsException AIOOBE) {
    		Log.write(59600, "FILE [" + id + "] DOES NOT EXIST");
    	}
    	return null;
    }
    
    final HwReport getHwNode(int id) {
    	try {
    		return this.hwNodes[id];
    	} catch (ArrayIndexOutOfBoundsException AIOOBE) {
    		Log.write(59600, "HW NODE [" + id + "] DOES NOT EXIST");
    	}
    	return null;
    }
    
    /**
     * Returns 1 when interface 2 is missing or set to "NOT_SET", otherwise 2; loops use it to
     * index the two-slot controller arrays.
     */
    final int getControllerCount() {
    	NetworkAddress attrib;
    	if ((attrib=this.getInterface(2)) == null || "NOT_SET".equals(attrib.getAddress())) return 1;
    	return 2;
    }
    
    /**
     * Downloads one file to its local path. The 0xF000 (61440) part of the file's state is
     * cleared, then set to 4096 for a missing or empty address, 8192 on success or 12288 on an
     * IPWorks error. finish and buildReport read 8192 as a good download. The method is
     * synchronized because collect and the fetch thread both call it.
     */
    private synchronized boolean downloadFile(LogFileInfo file, Http httpClient) {
    	
    	boolean success = false;
    	
    	NetworkAddress devAttr = getInterface(file.getInterfaceNumber());
    	file.setState(61440, 0);
    	
    	if ((devAttr == null) || (devAttr.getAddress().length() <= 0)) {
    		file.setState(61440, 4096);
    		return false;
    	}
    			
    	IpAddressPort host = new IpAddressPort(devAttr.getAddress(), 443);
    	
    	// The scheme follows the port: 80 gives http, any other port gives https.
    	String url = (host.port == 80 ? "http://" : "https://") + host.host + ":" + host.port + "/" +    			
    	 	file.getUrlPath();
    	
    	if (Settings.isTraceEnabled(4096)) {    	
    		Log.write(59408, "Device " + this.toString() + " download start: " + url);
    	} 	          		
    	
        try {
            // The response body goes to the file's local path, overwriting its previous content.
            httpClient.setLocalFile(file.getPath(this));
            httpClient.get(url);
            file.setState(61440, 8192);
            success = true;
        } catch (IPWorksException ex) {
            Log.write(59510, "Failed to Get: [" + url + "] - " + ex);
            file.setState(61440, 12288);
            success = false;
        }
        
    	return success;
    }
    
    int getSslProtocols() {
    	return 4032;
    }
    
    /**
     * Derived from the last letter of the name set by startThread; for "HXZC" this is 2 + 3342336
     * = 3342338.
     */
    public final long getPriority() {
    	char lastChar = this.threadName.charAt(this.threadName.length() - 1);
    	return lastChar - 'A' + 3342336;
    }
  	
	/**
	 * Runs one collection cycle: resets the status, flags and change bit, makes sure the target
	 * directory exists, sets up a fresh HTTP client, then downloads the hardware report and event
	 * file for each controller before pruning old events.
	 */
	protected final int collect(FileStoreDevice pl) {	
        int result;
		this.reportWriter = pl;
		this.status = 0;
		this.lastError = "";
		this.statusText = "Okay";
		for (int i=0; i<collectionFlags.length; i++) collectionFlags[i] = false;
		this.fileInfos[0].setState(FLAG_65536, 0);  // clear the "event list changed" flag
		File dir;

        String dirPath = this.getFieldString(-34);
        dir = new File(dirPath);
        
		// If the directory is missing and cannot be created, the cycle stops before any download,
		// with "Directory Error" in field 5 and a return of 3.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.write(59600, "FAILED TO ESTABLISH TARGET DIRECTORY: " + dirPath);
			this.updateStatus(15, 3);
			this.setFieldValue(5, "Directory Error");
			return 3;
		}
        this.httpClient = new Http();
        this.httpClient.setRuntimeLicense(Settings.getLicense(1));
        int sslProtocols = this.getSslProtocols();
        this.httpListener = new HttpEventHandler(listenPort, 4096);
        try {
            this.httpClient.addHttpEventListener (this.httpListener);
            // Configuration errors are only logged; collection continues with whatever settings
            // were applied.
            this.httpClient.config ("UseDaemonThreads=true");
            this.httpClient.config ("GUIAvailable=false");
            if (sslProtocols != 0) {
            	this.httpClient.config ("SSLEnabledProtocols=" + sslProtocols);
            }
         } catch (IPWorksException ipe) {
            Log.write(59600, "SetUp Exception: " + ipe);
        } catch (TooManyListenersException tmle) {
            Log.write(59602, "TOO MANY LISTENERS");
        }
        
        // Controller i uses hardware file i+1 and event file i+3, so with one controller only
        // files 1 and 3 are fetched.
        for (int i=0; i<this.getControllerCount(); i++) {
        	this.collectHardware(i + 1);
			this.collectFile(i + 3);
        }
        this.pruneEvents();
    	// A low nibble of 0 or 3 is returned as is and any other value maps to 1; for example
    	// status bits 0x12 give low nibble 2 and a result of 1.
    	if (((this.getStatusBits() & 0xF) != 0) && ((this.getStatusBits() & 0xF) != 3)) result = 1;
        else result = this.getStatusBits() & 0xF;
        
        return result ;
    }
    
    /**
     * Returns the running cycle status after folding in 2 for a failed download, 1 for a clean
     * file or 4 when any merged event is an alarm.
     */
    private int collectFile(int fileIndex) {
    	int result = 2;
		if (this.downloadFile(this.fileInfos[fileIndex], this.httpClient)) {
			List fileEvents = this.parseEvents(this.fileInfos[fileIndex]);
			result = 1;
			for (Iterator it = fileEvents.iterator(); it.hasNext(); ) {
				HxEvent event = (HxEvent) it.next();
				// Set for every parsed event, so finish rewrites the stored event list whenever
				// the file contained at least one event.
				this.fileInfos[0].setState(0, FLAG_65536);  // marks the event list for rewriting
		    	HxEvent.addChronological(this.events, event);
		    	if (event.isAlarm()) {
		    		// Alarm events get status bits under mask 0xff set to 1, and the controller
		    		// (event file index minus 3) is flagged for log collection.
		    		event.setStatusBits(0xff, 1);
		 			result = 4;
		 			this.collectionFlags[fileIndex - 3] = true;
		 		}
			}
			
		}

  		return this.getEscapedField(result); 
    }
    
    /**
     * Downloads and loads one hardware report into node fileIndex-1, so file 1 feeds node 0 and
     * file 2 feeds node 1, and folds the load result into the cycle status.
     */
    private int collectHardware(int fileIndex) {
    	int result;
		if (this.downloadFile(this.fileInfos[fileIndex], this.httpClient)) {
			int nodeIndex = fileIndex - 1;
			if (this.hwNodes[nodeIndex] == null) {
				this.hwNodes[nodeIndex] = new HwReport();
			}			
			result = this.hwNodes[nodeIndex].load(this.fileInfos[fileIndex].getPath(this), false);
			switch (result) {
				case 2:
					// A load result of 2 replaces the download's 8192 with 16384, so finish and
					// the port status treat that controller's hardware download as not good.
					this.fileInfos[fileIndex].setState(61440, 16384);
					break;
				case 4:	
			 		this.collectionFlags[nodeIndex] = true;
					break;
				default:
					break;
			}
			
		} else {
			// A failed download counts as result 2 in the cycle status.
			result = 2;
		}

  		return this.getEscapedField(result); 
    }
    
    /**
     * Closes a collection cycle started by collect, so it relies on collect having set
     * reportWriter, the file states and status.
     */
    protected final int finish() {
        
    	String defectDirPath;

    	String oldSerial = this.fieldTable[3].toString();
    	String newSerial = null;
    	String dirPath;
    	
        for (int i=0; i<this.getControllerCount(); i++) {
        	// The serial comes from column 2 of the first controller whose hardware download ended
        	// with state 8192.
        	if ((this.fileInfos[i+1].getState() & 0xF000) == 8192) {
        		newSerial = this.hwNodes[i].getColumn(2);
        		break;
        	}
        }
    	if ((newSerial != null) && !oldSerial.equals(newSerial)) {
        	dirPath = this.getFieldString(-34);
        	// Writing fieldTable[3] directly skips the directory rename in setFieldValue(3, ...), so
        	// the directory is moved only once, by the code below.
        	this.fieldTable[3].setValue(newSerial);
        	defectDirPath = this.getFieldString(-34);
	        File fDefectDirPath = new File (defectDirPath);
	        
	        // An existing directory at the new serial path is removed first so renameTo can move
	        // the old directory there.
	        if (fDefectDirPath.exists()) {
	        	deleteRecursive(defectDirPath);  //  recursively delete directory
	        }
			File fDirPath = new File (dirPath);
	        if (fDirPath.renameTo(fDefectDirPath)) {
	        	Log.write(59100, "Serial Rename from " + dirPath + " to " + defectDirPath);
	        } else {
	        	Log.write(59600, "FAILED TO RENAME DIRPATH FROM " + dirPath + " to " + defectDirPath);
	        }

    	}
               
        this.summarizeErrors();
      	this.httpClient = null;
    	this.httpListener = null;
        
    	if (this.portA != null) {
    		// Each port gets 32 when its controller's hardware download is good and 16 otherwise,
    		// within mask 240.
    		this.portA.setStatus(240, (this.fileInfos[1].getState() & 0xF000) == 8192 ? 32 : 16);
    	}
    	if (this.portB != null) {
    		this.portB.setStatus(240, (this.fileInfos[2].getState() & 0xF000) == 8192 ? 32 : 16);
    	}
    	
    	boolean hwOk, extraOk;
    	
    	StringBuilder sb = new StringBuilder();
        // Builds a summary such as " 0:OK 1:E", where H marks a hardware file and E an event file
        // that was not downloaded with state 8192.
        for (int i=0; i<this.getControllerCount(); i++) {
        	hwOk   = (this.fileInfos[i+1].getState() & 0xF000) == 8192;
        	extraOk = (this.fileInfos[i+3].getState() & 0xF000) == 8192;
        	sb.append(' ');
        	sb.append(i);
        	sb.append(':');
        	if (hwOk && extraOk) {
        		sb.append("OK");
        	} else {
	        	if (!hwOk) sb.append('H');
	        	if (!extraOk) sb.append('E');
        	}
        }
        reportWriter.report(sb.toString());   
        
		// Date field 9 is stamped unless the cycle found no access (status 2); date field 8 is
		// stamped on every call.
		if (this.status != 2) {
			this.setDate2(9);
		}
		this.setDate2(8);
        DataStore.save(this);
		if ((this.fileInfos[0].getState() & FLAG_65536) != 0) {
			this.writeEventFile();
		}

        switch (this.status) {
            case 1: {
                return 1;
            }
            case 2: {
            	this.statusText = "No Access";
                return 2;
            }
            // Copies the field 5 summary into field 6 and starts a log fetch for each controller
            // flagged during collection.
            case 4: {
            	this.statusText = "Failed";
            	this.statusText = this.getFieldString(5);
            	this.setFieldValue(6, this.statusText);
            	
            	this.supportsType('I');
            	for (int i=0; i<this.collectionFlags.length; i++) {
            		if (this.collectionFlags[i]) {
            			this.startLogCollection(i);
            		}
            	}
            	return 4;
            }
            // Any other status, including 0 and 3, also returns 4, with field 5 as the status
            // text.
            default: {
            	this.statusText = this.getFieldString(5);
            	return 4;
            }
        }
    }
    
    
    /**
     * Re-reads the settings only when they changed since the last read; a missing key keeps the
     * current value, except C2NASlogZip, which falls back to "any".
     */
    protected static void loadSettings() {
    	if (Settings.isModifiedSince(lastConfigRead)) {
    	 	lastConfigRead = new Date();
    	 	keepEventsDays = Settings.getInt("C2NASkeepEvents", keepEventsDays);
	     	logTimeoutSeconds = Settings.getInt("C2NASlogTime", logTimeoutSeconds);
	     	logZipMode = Settings.getString("C2NASlogZip", "any");
	        Settings.getString("FileStore", "FileStore");
	        hideIpAddresses = Settings.getBoolean("HideIPaddresses");
    	}
    }
    
    /**
     * Loads the stored event list from fileInfos[0] through the subclass parser; events stays null
     * if the parser returns null.
     */
    private void loadEventList() {
    	
		Date eventMinDate = new Date(new Date().getTime() - (eventMaxAgeHours * 3600L * 1000L));
		this.events = this.parseEvents(this.fileInfos[0]);
    	if (this.events == null) return;

		return;
    }
    
    /**
     * Builds the XML report for a view: device data, file status, each hardware report's Report
     * section and all stored events.
     */
    protected final String buildReport(char view) {
    	StringBuilder sb = new StringBuilder(5000);
    	sb.append("<?xml version=\"1.0\"?>\r\n");
    	sb.append("<Report>\r\n");
    	this.appendReport(sb, hideIpAddresses, view);    	
    	int id;
		sb.append ("<FileStatus>\r\n");
		// Covers ids 1 to 2 plus the controller count, so one controller lists files 1, 2 and 3
		// and two controllers list files 1 to 4.
		for (id=1; id< 3 + this.getControllerCount(); id++) {
			this.fileInfos[id].appendStatus(sb);
		}
    	sb.append ("</FileStatus>\r\n");
    	sb.append ("<HardwareStatus>\r\n");
    	// Iterates both hardware slots whatever the controller count; readReportSection gives ""
    	// when a file cannot be read.
    	for (id=0; id<this.hwNodes.length; id++) {
    		sb.append("<Controller>\r\n");
    		sb.append(ByteUtils.xmlElement("ControllerNumber", Integer.toString(id)));
    		sb.append(readReportSection(this.fileInfos[id + 1].getPath(this), "Report"));
    		sb.append("</Controller>\r\n");
    	}
    	sb.append ("</HardwareStatus>\r\n");
    	sb.append ("<Events>\r\n"); 
    	for (Iterator it = this.events.iterator(); it.hasNext(); ) {
    		HxEvent event = (HxEvent) it.next();
    		sb.append(event.toXml(true));
    	}
    	sb.append ("</Events>\r\n");
    	sb.append("</Report>\r\n");
    	return sb.toString();	
    }
    
    /**
     * Fetch thread loop: each pass handles every controller once, and the loop repeats every ten
     * seconds while any controller is pending or active.
     */
    @Override
    public void run() { 
    	
        int controller = 0;
        String errorMsg=null;
    	// "always" selects the "normal" mode and anything else "detail"; "never" also clears the
    	// flag.
    	boolean alwaysZip = (logZipMode.equalsIgnoreCase("always"));

        Http httpClient;
        HttpEventHandler httpListener; 
        // One archive descriptor per controller, local to this thread run, so their states start
        // fresh each time the thread is started.
        LogFileInfo logZipFile0 = new LogFileInfo(modeNone, "logs/naslog.tar.gz", 	"log0zip.tar.gz");
        LogFileInfo logZipFile1 = new LogFileInfo(FLAG_256, "logs/naslog.tar.gz", 	"log1zip.tar.gz");
           
        // The thread uses its own client so it does not share collect's client, which finish sets
        // to null.
        httpClient = new Http();
        httpClient.setRuntimeLicense(Settings.getLicense(1));
        int sslProtocols = this.getSslProtocols();
        httpListener = new HttpEventHandler(listenPort, 4096);
        
        try {
            httpClient.addHttpEventListener (httpListener);
            httpClient.config ("UseDaemonThreads=true");
            httpClient.config ("GUIAvailable=false");
            if (sslProtocols != 0) {
            	httpClient.config ("SSLEnabledProtocols=" + sslProtocols);
            }
         } catch (IPWorksException ipe) {
            Log.write(59600, "SetUp Exception: " + ipe);
        } catch (TooManyListenersException tmle) {
            Log.write(59602, "TOO MANY LISTENERS");
        }
        if (logZipMode.equalsIgnoreCase("never")) {
        	alwaysZip = false;
        }

        try {
        	
        	// Every exit path below calls removeThread to match this registration.
        	HitDFmon.instance.registerThread(this);
        	Log.write(59124, "HDI Log Fetch Thread Starting");
        	boolean  moreWork = true;
        	LogFileInfo file;
    		   		        	
            while (moreWork) {
            	moreWork = false;

            	for (controller=0; controller<this.getControllerCount(); controller++) {
            
            		errorMsg = null;
            		file = (controller == 0) ? logZipFile0 : logZipFile1;
            		
            		synchronized (this.fetchStates[controller]) {
            			
		            	switch (this.fetchStates[controller]) {
		            	
		            		case     idle: 
		        			
		        				break;
		        			
		            		case    failed: 
		        				
		        				break;               		
		                		
		                	// Asks the controller to prepare its log archive; the upper-cased
		                	// response must contain "OK". Any failure sets errorMsg and breaks out
		                	// of the switch, and the check after the switch then marks the
		                	// controller failed.
		                	case 	pending:
		                		String mode = (alwaysZip) ? "normal" : "detail";
		                		
                    	    	// Controller n is reached through interface n+1.
                    	    	IpAddressPort host = new IpAddressPort(this.getInterface(controller + 1).getAddress(), 443);
                         		String url = "https://" + 
 	                          		host.host + ":" + 
 	                          		host.port + "/" + 
 	                          		"cgi-bin/htm_getlog.pl";
                                if ((file.getState() & FLAG_262144) != 0) url += mode; 		
		                		try {
			                		httpClient.setLocalFile(null);
			                        httpClient.get(url);
			                        String response = new String(httpClient.getTransferredData()).toUpperCase();
			                        Log.write(59425, "LogResponse: '" + response + "'");
			                        if (response == null) {
			                        	errorMsg = "LOG FETCH FAILED: NO RESPONSE TO GETLOG";
			                        	break;
			                        }
			                        if (response.indexOf("OK") < 0) {
			                        	errorMsg = "LOG FETCH FAILED: " + response;
			                        	break;
			                        }
		                        } catch (NullPointerException npe) {
					   				errorMsg = "FAILED FETCHING LOGZIP: [" + controller + "] " + npe;
					   				break;
			                    } catch (IPWorksException ipe) {
					   				errorMsg = "FAILED TO FETCH LOGZIP: [" + controller + "] " + ipe;
					   				break;
			                    } 
		                        // After an accepted request the controller becomes active, and its
		                        // request time restarts so the timeout counts from here.
		                        this.fetchStates[controller] = FetchState.active;
		                		moreWork = true;
   			                    this.requestTimes[controller] = new Date();
		                    	StringBuilder initStatus = new StringBuilder("Successfully Requested LogZip");
		                    	if ((file.getState() & FLAG_262144) != 0) {
		                    		initStatus.append(", size=");
		                    		initStatus.append("logsize");
		                    	}
		                    	initStatus.append(", controller: ");
		                    	initStatus.append(Integer.toString(controller));
		                    	Log.write(59126, initStatus.toString());
		                    	break;
		                		
						case active: 
			            		// While the archive cannot be downloaded, a status line containing
			            		// neither 404 nor 200 fails at once; otherwise the thread keeps
			            		// polling until the timeout. With the 600 s default, a 404 at 300
			            		// s keeps waiting, while one at 610 s fails.
			            		if (!this.downloadFile(file, httpClient)) {

			            			Date now = new Date();
			                    	String statusLine	= httpClient.getStatusLine();
			                    	
			                    	if ((statusLine.indexOf("404") < 0) && (statusLine.indexOf("200") < 0)) {                    	
			                    		errorMsg = "Controller " + controller + " Failed: " + statusLine;
			                    		break;
			                    	} 

			                    	if ((now.getTime() - this.requestTimes[controller].getTime()) > logTimeoutSeconds * 1000) {
			                    		errorMsg = "TimeOut on Log Fetch Controller: " + controller;
			                    		break;
			                    	}  
			            			moreWork = true;
			            			this.fetchStates[controller] = FetchState.active;
			            			break;
			            		}			
		                    
			            		// The downloaded archive is copied in 1000-byte chunks into a
			            		// DumpWriter, given a header and submitted for this device.
			            		this.fetchStates[controller] = FetchState.complete;
			            		DumpWriter finalLog = null;
		                    	
			            		try {

					            	String maskedFileName = "<siteid>_<serial>_<timestamp>_<unique>_HDIZIP" + String.valueOf(controller) + ".tar.gz";
						    		finalLog = new DumpWriter(this, maskedFileName, 'I');
			                    	byte[] BA = new byte[1000];
			                    	InputStream is = new FileInputStream(file.getPath(this));
			                    	int nRead;
			                    	while ((nRead =  is.read(BA)) > 0) {
			                    		finalLog.append(BA, 0, nRead);
			                    	}
			                    	is.close();
			    					finalLog.addHeader(0, "Log Fetch Request");
			    					finalLog.submit(this.deviceIndex, this.periodicType, 0);					
								} catch (IOException ioe) {
									Log.write(59606, "FAILED TO REPORT LOGZIP: " + ioe);
								}
							    if (finalLog != null) finalLog.close();
		            			break;
		            			
			            }   
            		}
           		    // A controller with an error becomes failed, and later passes leave failed and
           		    // idle controllers alone.
           		    if (errorMsg != null) {
	                	Log.write(59627, errorMsg);
	                	this.fetchStates[controller] = FetchState.failed;
                    }
           		    FetchState pendingState = FetchState.pending;
		        	
	            } 
            	// Checked under this object's lock, the same monitor as startLogCollection, so a
            	// new request either is seen here as pending or finds fetchEnding set and starts a
            	// fresh thread.
            	if (!moreWork) {
            		synchronized (this) {
            			for (int c=0; c<this.getControllerCount(); c++) {
            				if (this.fetchStates[c] == FetchState.pending) moreWork = true;
            			}
            			if (!moreWork) this.fetchEnding = true;
            		}
            	}
            	if (moreWork) {
            		ByteUtils.sleep(10000);
            	}
	        }       
        	HitDFmon.instance.removeThread();		
            Log.write(59128, "HDI Log Fetch Thread Ending !"); 
        	
        } catch (ThreadInterruptedError tie) {
        	Log.write(59629, "HDI LOG FETCH THREAD TERMINATION EXCEPTION");
        	HitDFmon.instance.removeThread();
        	return;
        } catch (RuntimeException rte) {
        	new ErrorReport(rte);
        	HitDFmon.instance.removeThread();
        	this.fetchStates[controller] = FetchState.failed;
        	return;
        }
    	
    }
    
    /**
     * Changing field 3 (the serial) also renames the file-store directory from the old serial path
     * to the new one; an unchanged value returns at once.
     */
    @Override
    final void setFieldValue(int id, String value) {
    	switch (id) {
    	case 3:
    		if (value.equals(this.getFieldString(3))) return;
	    	String fromPath = this.getFieldString(-34);
	    	super.setFieldValue(3, value);
	    	String toPath = this.getFieldString(-34);
	        File fDir1 = new File (fromPath);
	        File fDir2 = new File (toPath);
	        // On a failed rename the field already holds the new value; only a log entry records
	        // the mismatch.
	        if (!fDir1.renameTo(fDir2)) {
	        	Log.write(59600, "FAILED TO RENAME FILESTORE DIRECTORY FROM" + fromPath + " TO " + toPath);
	        	return;
	        }
	    	break; 
	    default:
	    	super.setFieldValue(id, value);
    	}
    }
    
    /**
     * Raises the cycle status to myStatus if higher and returns the result; with status 1, input 4
     * gives 4, then input 2 still returns 4.
     */
    private int getEscapedField(int myStatus) {

		if (myStatus > this.status) {
			this.status = myStatus;
		}
		return this.status;
    }
    
    /**
     * Names and starts a daemon fetch thread; returns false only when Thread.start throws
     * IllegalThreadStateException.
     */
    @Override
    public final boolean startThread() {
    	
        // All instances lock the same prefix string, so two devices cannot take the same letter.
        synchronized (threadNamePrefix) {
            // The post-increment uses the current letter; with suffix 'Z' the name is "HXZZ" and
            // the suffix becomes '[', which the next line resets to 'A'.
            this.threadName = threadNamePrefix + threadNameSuffix ++;
            if (threadNameSuffix > 'Z') threadNameSuffix = 'A';
        }
        
    	try {
    		  	
    		this.fetchEnding = false;
    		this.fetchThread = new Thread(this, this.threadName);
    		this.fetchThread.setDaemon(true);
	    	this.fetchThread.start();
			Log.write(59130, "Created HDI LogZip Fetch Thread [" + this.threadName + "]");

    	} catch (IllegalThreadStateException e) {
        	Log.write(59631, "FAILED TO START HDI SERVICE THREAD " + e);
        	return false;
        }

        return true;
        
    }
    
    /**
     * Refused while a request is pending or active. From idle, failed or complete the controller
     * becomes pending, and a fetch thread is started unless one is alive and still looping.
     */
    final synchronized boolean startLogCollection(int controller) {
    	
    	switch (this.fetchStates[controller]) {
    		case active:
    		case pending: 
        		Log.write(59632, "UNABLE TO START LOG COLLECTION ON CONTROLLER " + controller + "  : " + this.fetchStates[controller]);
    			return false;
    		default: 
    			this.fetchStates[controller] = FetchState.pending;
    			// This time is replaced when run's request is accepted, so the timeout is measured
    			// from acceptance.
    			this.requestTimes[controller] = new Date();
    		    if ((this.fetchThread == null) || this.fetchEnding || !this.fetchThread.isAlive()) {
    		    	startThread();
    		    }
    		    return true;
    	}
    }

	/**
	 * Produces script assignments of the form tab name="value"; for interface 1 always, and for
	 * interface 2 only when it exists, with escaped address and label.
	 */
	@Override
	protected final String getExtraScript(String tab) {
    	StringBuilder sb = new StringBuilder(1000);
    	NetworkAddress attr ;
    	
    	attr = this.getInterface(1);
    	sb.append(tab + this.propertyNames[6] + "=\"" + ByteUtils.escape(attr.getAddress()) + "\";\r\n");
    	sb.append(tab + this.propertyNames[7] + "=\"" + ByteUtils.escape(attr.getLabel()) + "\";\r\n");
      	
    	if ((attr=this.getInterface(2)) != null) {
	      	sb.append(tab + this.propertyNames[8] + "=\"" + ByteUtils.escape(attr.getAddress()) + "\";\r\n");
	      	sb.append(tab + this.propertyNames[9] + "=\"" + ByteUtils.escape(attr.getLabel()) + "\";\r\n");
    	}

		return sb.toString();
	}

	/**
	 * Fills a settings block from property names minus their first character; interface 2 entries
	 * are blank when absent, so the block always has four properties.
	 */
	@Override
	protected final HtmlBlock getExtraReport() {
		final HtmlBlock rep = new HtmlBlock("deviceSpecificSetting");
    	NetworkAddress attr ;
    	
    	attr = this.getInterface(1);
    	rep.addProperty(this.propertyNames[6].substring(1), ByteUtils.escape(attr.getAddress()));
    	rep.addProperty(this.propertyNames[7].substring(1), ByteUtils.escape(attr.getLabel()));
      	
    	if ((attr=this.getInterface(2)) != null) {
        	rep.addProperty(this.propertyNames[8].substring(1), ByteUtils.escape(attr.getAddress()));
        	rep.addProperty(this.propertyNames[9].substring(1), ByteUtils.escape(attr.getLabel()));
    	} else {
        	rep.addProperty(this.propertyNames[8].substring(1), "");
        	rep.addProperty(this.propertyNames[9].substring(1), "");
    	}   	

		return rep;
	}
	
	/**
	 * Moves the file-store directory to the path for the serial reported by the first good
	 * hardware download; returns when no hardware download ended with state 8192.
	 */
	private void renameSerialDir() {
    	String oldSerial = this.fieldTable[3].toString();
    	String newSerial = null;
    	String dirPath;
    	
        for (int i=0; i<this.getControllerCount(); i++) {
        	if ((this.fileInfos[i+1].getState() & 0xF000) == 8192) {
        		newSerial = this.hwNodes[i].getColumn(2);
        		break;
        	}
        }
        
        if (newSerial == null) return;
        
    	if (!oldSerial.equals(newSerial)) {
	    	dirPath = this.getFieldString(-34);
	    	this.fieldTable[3].setValue(newSerial);
	    	String newDirPath = this.getFieldString(-34);
	        File fNewDir = new File (newDirPath);
	        
	        if (fNewDir.exists()) {
	        	deleteRecursive(newDirPath);  //  recursively delete directory
	        }
			File fDirPath = new File (dirPath);
	        if (fDirPath.renameTo(fNewDir)) {
	        	Log.write(59100, "Serial Rename from " + dirPath + " to " + newDirPath);
	        } else {
	        	Log.write(59600, "FAILED TO RENAME DIRPATH FROM " + dirPath + " to " + newDirPath);
	        }
	  	}	    
	}
	
	/**
	 * Removes events older than eventMaxAgeHours and returns the cycle status after folding in 3
	 * if a younger alarm remains, else 1. With the 24-hour limit, an event aged 25 h is removed,
	 * an alarm aged 23 h gives 3, and an alarm aged exactly 24 h is kept but not counted.
	 */
	private int pruneEvents() {
		boolean changed = false, alarm = false;
		int result = 1;			
		if ((this.events == null) || this.events.isEmpty()) {
			return this.getEscapedField(result);
		}

		int age;
		HxEvent event;
		ListIterator it = this.events.listIterator();
		while (it.hasNext()) {
			event = (HxEvent) it.next();
			if ((age = event.getAgeHours()) > eventMaxAgeHours) {
				it.remove();
				changed = true;
				continue;
				
			} else {
				if (event.isAlarm() && (age < eventMaxAgeHours)) alarm = true;
			}
		}
		// The event file is rewritten only when something was removed.
		if (changed) this.writeEventFile();
		if (alarm) result = 3;
		return this.getEscapedField(result);
	}

	/**
	 * Rewrites the stored event list from scratch with each event's toXml(false) inside a Report
	 * element; on an IOException it logs the failure, and the finally block closes any writer left
	 * open.
	 */
	private void writeEventFile() {
		FileWriter fw = null;
        try {

            fw = new FileWriter(this.fileInfos[0].getPath(this)); // event file is written from scratch
            fw.write("<?xml version=\"1.0\" ?>\r\n");
            fw.write("<Report>\r\n");
            if (this.events != null) {
            	for (Iterator<HxEvent> it = this.events.iterator(); it.hasNext();) {
            		fw.write(it.next().toXml(false));
            	}
            }
            fw.write("</Report>\r\n");
        	fw.close();
        	fw = null;
        } catch (IOException ioe) {
        	Log.write(59600, "FAILED TO RE_WRITE EVENT FILE: " + ioe);
        	
        } finally {
        	if (fw != null) {
        		try {
        			fw.close();
        		} catch (Exception e) {
        		}
        	}
        }
	}

}
