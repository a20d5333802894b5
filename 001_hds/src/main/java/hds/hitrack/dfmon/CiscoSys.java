/*
 * Polls a Cisco switch over SNMP and keeps its entity, sensor, threshold, FRU and port data in two
 * keyed maps. configure() picks a full or partial scan and resets the poll state. fetch() and
 * parseResponse() then alternate: each request is built from the current PollState, and each reply
 * moves the state through entity discovery, sensors, thresholds (full scans only), the FRU table
 * and ports. After a poll, collectErrors() derives model type and serial number and checks the
 * supervisor version. Other methods write records and reports, and fetch a tech-support dump over
 * SSH.
 */
package hds.hitrack.dfmon;

import telbeno.TelbeNoException;
import telbeno.SNMPObject;
import telbeno.Snmpmgr;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

//******************************************************
//* 
//* Cisco Sys 
//* 
//* Polls Cisco switches through the Entity MIB, sensor, FRU and port tables.
//* 
//*****************************************************
final class CiscoSys extends PollingDevice 
{   
    /**
     * Log message IDs are offsets added to this base.
     */
    private static final int LOG_BASE_ID = 27000;
    private static int NO_ERROR = 0;
    private static int CODE_ONE = 1;
    private static int CODE_TWO = 2;
    private static int CODE_THREE = 3;
    private static int CODE_FOUR = 4;
    private static int INDEX_ZERO = 0;
    private static int INDEX_ONE = 1;
    private static int INDEX_TWO = 2;
    private static int SPECIAL_CODE = -110;

    /**
     * Returned by getPrefixes().
     */
    private static String fieldNames[] = { "Module ", null,};   
    /**
     * Time of the last settings read, shared by every instance; epoch 0 makes the first
     * refreshSettings() call read the configuration.
     */
    private static Date settingsRefreshTime = new Date(0);
    static boolean ciscoIgnored = true;
    static long fullScanPeriod = 6000000L; // 100 minutes
    private static String fileStoreDir = "FileStore";

    // OID branches under the Cisco enterprise subtree.
    private static final int CISCO_ENTERPRISE = 9;
    private static RevisionRange ciscoEnterpriseNode = new RevisionRange(RevisionRange.enterprisesNode, CISCO_ENTERPRISE);
    static final RevisionRange ciscoMgmtNode = new RevisionRangeFactory(CiscoSys.ciscoEnterpriseNode, 9);
    static final RevisionRange entitySensorMib = new RevisionRange(CiscoSys.ciscoMgmtNode, 91);
    static final RevisionRange entityFruControlMib = new RevisionRangeFactory(CiscoSys.ciscoMgmtNode, 117);
    static final RevisionRange fcFeMib = new RevisionRange(CiscoSys.ciscoMgmtNode, 289);

    /**
     * Current step of the poll; configure() sets it to entityMibDiscovery and parseResponse()
     * moves it on after each reply.
     */
    private PollState pollState;
    private short[] shortIndexes; 
    /**
     * Keys of entities whose class text is "Sensor", gathered when entity discovery ends;
     * sensorIndex is the position being walked.
     */
    private Vector sensorIndexes;
    private int sensorIndex;
    /**
     * OID saved when entity discovery ends, restored into oidPrefix each time the sensor walk
     * moves to the next sensor entity.
     */
    private int[] savedOid;
    private boolean supervisorVersionOk;
    /**
     * Text returned by getProperty(-110); it is empty when no dump is running or failing.
     */
    private String dumpStatus;
    /**
     * Epoch 0 means no timed error; configure() clears dumpStatus only when this is non-zero and
     * more than ten minutes old.
     */
    private Date lastDumpErrorTime;

    /**
     * Creates a new record. The last full scan is stamped at epoch 0, so the first configure()
     * sees a huge gap and runs a full scan. Space is reserved and the record written under
     * DataStore.lock so that concurrent writers cannot claim the same position.
     */
    CiscoSys()
    {
	super('P');
	doFetch();
	((DateField)fields[0]).setDate(new Date(0));
	synchronized(DataStore.lock) {
		position = DataStore.findSpace(entryType);
		DataStore.writeRecord(this);

	}
    }

    /**
     * Rebuilds an object from a stored record. doFetch() must run first so that FieldSet.load has
     * the field array to fill.
     */
    CiscoSys(RandomAccessFile rf)
    throws IOException
    {
	super('P');
	doFetch();
	FieldSet.load(fields, rf);
	return;
    }


    @Override
    protected final void doFetch()
    {
	// Slots 0 to 3 are last full scan, inline power, model type and serial number; collectErrors()
	// and getProperty() read slots 2 and 3 by number.
	fields = new FieldSet[4];
	fields[0] = new DateField("Last Full Scan", new Date(0), StringUtil.TIMESTAMP_FORMAT);
	fields[1] = new IntField("Max. Default Inline Power");
	fields[2] = new StringField("Model Type",20);
	fields[3] = new StringField("Serial Number",20);
		
	// maps of objects used for discovery.
	subObjects = new HashMap[2];
	// Map 0 holds Entity objects keyed by entity index; map 1 holds Port objects keyed by port
	// index.
	subObjects[0] = new HashMap(100, 0.75F);
	subObjects[1] = new HashMap(32, 0.75F);

	// Treated as a full scan until configure() recomputes it.
	this.flagged = true;
	this.dumpStatus = "";
	this.lastDumpErrorTime = new Date(0);
	return;
    }


    /**
     * Builds the CSYA layout from the last scan date and inline power, with padding fields between
     * them. It also resets shortIndexes to 0..3 as a side effect, which encodeAttributes() and
     * renderReport(1) both rely on.
     */
    private FieldSet[] buildAttributeList()
    // Attribute layout of the CSYA record.
    {
	FieldSet[] ils = new FieldSet[4];
	ils[0] = fields[0];
	ils[1] = new StringField("pad",1);
	ils[2] = fields[1]; 
	ils[3] = new StringField("pad",40);	
	shortIndexes = new short[4]; // (0,1,2,3)
	for (int ix=0; ix<4; ix++) shortIndexes[ix] = (short)ix;
	return ils;
    }

    // Compute SERIALNUMBER and MODELTYPE fields after a complete Poll.
    //
    @Override
    final AlarmReport collectErrors(FibreDevice device)
    {
	String targetVersion = "6.2(9)";
	boolean isOk = false;
	// Check supervisor version
	Integer[] indexList;
	// Keys come back sorted; the first entity whose description (text 7) contains "supervisor"
	// supplies the version in text 10.
	indexList = getSortedKeys(0,true);
	String supervisorVersion = "";
	for (Integer indexKey: indexList) {
		Entity entryObj;
		
		entryObj = (Entity)subObjects[0].get(indexKey);
		String descr = entryObj.getText(7);
		descr = descr.toLowerCase();
		if (descr.indexOf("supervisor") >= 0) {
			supervisorVersion = entryObj.getText(10);
			break;
		}
	}

	// Versions shorter than three characters leave isOk false. Otherwise major, minor and
	// maintenance are compared in order, and the first component that differs decides. For
	// example, "5.2(1)" fails against "6.2(9)" at the major number, while "6.2(9)" itself passes
	// because all three components are equal.
	if (supervisorVersion != null && supervisorVersion.length() >= 3) {
		// want major,minor,maintenance nums.
		int[] current = parseVersion(supervisorVersion);
		int[] target = parseVersion(targetVersion);
		isOk = true;
		for (int i = 0; i < 3 && i < 3; i++) {
			if (current[i] > target[i]) break;
			if (current[i] < target[i]) {
				isOk = false;
				break;
			}
		}
	}

	supervisorVersionOk = isOk;
	indexList = getSortedKeys(0, true);

	for (Integer indexKey: indexList) {
		Entity entryObj;
		entryObj = (Entity)subObjects[0].get(indexKey);
		// Ignored status is applied before the base class collects errors, so its report sees the
		// updated entities.
		entryObj.applyIgnoredStatus();
	}

	AlarmReport rpt = super.collectErrors(device);

	//If there is a previous good serial number for the chassis, do not clear it.
	if(!flagged && fields[2].toString().length() > 0 && fields[3].toString().length() > 0) {
		return rpt;
	}

	String moduleSerialNumber = null;
	String chassisSerialNumber = null;
	String modelType = null;

	// Walks entities in key order and keeps the first serial (text 12) of class "Module" and the
	// first serial of class "Chassis", plus the chassis model (text 14). The walk stops once all
	// three are found.
	for (int ixn=0; ixn < indexList.length; ixn++) {
		Entity eo = (Entity)getSubObject(0,indexList[ixn]);
		
		
		if(moduleSerialNumber == null)
			if(eo.getText(3).equals("Module"))
				moduleSerialNumber = eo.getText(12);	
		if(chassisSerialNumber == null)
			if(eo.getText(3).equals("Chassis"))
				chassisSerialNumber = eo.getText(12);
		
		if(modelType == null)
			if(eo.getText(3).equals("Chassis"))
				modelType = eo.getText(14);
			
			
		if(moduleSerialNumber != null)
			if(chassisSerialNumber != null)
				if(modelType != null)
					
					break;
	} 

	if (modelType != null) {
		fields[2].setValue(modelType);
	}
	
	// Only the model type is matched here, so a chassis whose model contains neither number always
	// takes the chassis serial.
	if(modelType != null && (modelType.contains("9124") || modelType.contains("9134"))) { // 9124 and 9134 take the serial number from the first module
		if (moduleSerialNumber != null) {
			fields[3].setValue(moduleSerialNumber);
		}} else {
			if (chassisSerialNumber != null) {
				fields[3].setValue(chassisSerialNumber); 
			}		
		}
	
	// The derived serial is copied to device field 3 even when the early return above was not
	// taken and no serial was found.
	device.setFieldValue(3, fields[3].toString());
	return rpt;
    }

    /**
     * Splits a version into its first three alphanumeric tokens. Letters are folded to lower case.
     * Each character adds to a value shifted four bits: digits add 0 to 9 and letters add 10
     * upward. Any other character ends a token. "6.2(9)" gives {6,2,9}. "3.3(1a)" gives {3,3,26},
     * since 1 shifted four bits is 16 and 'a' adds 10. A final token with no trailing separator is
     * not stored, so "6.2" gives {6,0,0}.
     */
    private static int[] parseVersion(String version)
    {
	int[] result = new int[3];
	int num = 0;    // set while inside a token.
	int intVal = 0; // value computed while in token
	int revStart = 10;
	int hexStart = 0;

	for (int ix=0; ix<version.length(); ix++)
	{
		char ch = version.charAt(ix);
		if (ch >= 'A' && ch <= 'Z') {
			ch += 0x20;
		}
		if (ch >= '0' && ch <= '9') {
			num = 1;
			intVal = (intVal << 4) + (ch - '0');
		} else if (ch >= 'a' && ch <= 'z') {
			num = 1;
			intVal = (intVal << 4) + revStart + (ch - 'a');
		} else if (num != 0) { // end token
			result[hexStart++] = intVal;
			// reset for more
			num = 0;
			intVal = 0;
		}
		// Stops once three tokens are stored so the array index stays in range.
		if (hexStart >= 3) break;
	}

	return result;
    }    



    @Override
    final void discardUnscanned()
    {
	// The base class runs first; the per-entity sensor cleanup below only adds to it.
	super.discardUnscanned();
	// Entities drop their unscanned sensors only when SnmpDiscard is "yes" and a full scan ran.
	if (!"yes".equalsIgnoreCase(discardSetting)) return;
	if (!this.flagged) return;
	Integer[] boxList = getSortedKeys(0,false);
	for (int ix=0; ix<boxList.length; ix++)
	{
		Entity entObj = (Entity)getSubObject(0,boxList[ix]);
		entObj.deleteUnscanned();
	}
	return;
    }


    /**
     * Negative codes select Cisco-specific values; any other code goes to the base class.
     */
    @Override
    final String getProperty(int code) {
	switch (code)
	{
	case -1:     return "Cisco";
	case -4:  return "cisco";
	case -2: return this.fields[2].toString();
	case -3:     return this.fields[3].toString();
	// SPECIAL_CODE value, reporting the dump status text.
	case -110:
		return this.dumpStatus;
	}
	return super.getProperty(code);
    }

    /**
     * Looks up an entity in map 0. A missing index returns null, and a log entry is written only
     * when flag 64 is set. Callers skip the reply's data when this returns null.
     */
    private Entity findEntityMib(int entityIndex)
    {        
	Entity entObj;
	entObj = (Entity)subObjects[0].get(entityIndex);
	if (entObj != null) return entObj;
	if (ConfigManager.hasFlags(64)) {
		Logger.log(LOG_BASE_ID + 0x197, "Invalid EntityMib reference: " + entityIndex);
	}
	return null;
    }

    // Determine if dump credentials are set up for the device.
    @Override
    final String getStatusText(FibreDevice device)
    {
	String securityIf;

	// Field 20 names the security interface. A null or empty name, or credentials of another kind,
	// or a first part of "none", all give the unavailable text.
	securityIf = device.getFieldString(20);
	if(securityIf == null) return "No Dump User Defined";
	if((securityIf.length() > 0))
	{
		Credentials cred;
		cred = SecurityRegistry.findCredentials(securityIf);
		if (cred != null && cred.getKind() == 10) {
			if (!cred.getPart(0).equalsIgnoreCase("none")) {
				return "Available";
                        }
                }
        }
        return "No Dump User Defined";
    }

    //Same rules as getDumpStatus, reported as flags
	@Override
	final int getQueueOrder(FibreDevice device)
	{
	    String securityIf;

	    securityIf = device.getFieldString(20);
	    // Applies the same credential tests as getStatusText() and returns 10 only where that
	    // method returns "Available".
	    if(securityIf == null) return 131082;
	    if((securityIf.length() > 0))
	    {
	            Credentials cred;
	            cred = SecurityRegistry.findCredentials(securityIf);
	            if (cred != null && cred.getKind() == 10) {
	                    if (!cred.getPart(0).equalsIgnoreCase("none")) {
	                            return 10;
	                    }
	            }
	    }

	    return 131082;
	}

    private Date getLastFullScan()
    {
	return ((DateField)this.fields[0]).getDate();
    }

    @Override
    final byte getTypeCode()
    {
	return 67;
    }            

    @Override
    final String getDescription()
    {
	return String.valueOf(this.pollState);
    }            

    // Systems node for central dump acquisition, or null when no dump is available.
    @Override
    final XmlNode createResponder(Device device) {
    	// Both the configuration switch and available credentials are required before a Systems
    	// node is built, keyed by the device serial in field 3.
    	if ( !ConfigManager.getBoolean("CentralDumpAcquisition")){
    		return null;
    	}
    	String status = getStatusText((FibreDevice) device);
    	if (!status.equals("Available")) {
    		return null;
    	}
    	XmlNode sysNode = new XmlNode("Systems");
    	sysNode.setAttribute("Serial", device.getFieldString(3));
    	sysNode.setAttribute("DeviceType", CentralDumpFetch.getDeviceLabel(10));
    	sysNode.setAttribute("Polling", "Dump");
    	return sysNode;
    }

    @Override
    protected final String[] getPrefixes()
    {
	return fieldNames;
    }

    /**
     * Uses the same supervisor lookup and three-part comparison as collectErrors(), but returns
     * false at once when no usable version text is found.
     */
    private boolean isVersionAtLeast(String targetVersion)
    {
	boolean isOk = false;
	// Check supervisor version
	Integer[] indexList = getSortedKeys(0,true);
	String supervisorVersion = "";
	for (Integer indexKey: indexList)
	{
		Entity entryObj;
		entryObj = (Entity)subObjects[0].get(indexKey);
		String descr = entryObj.getText(7);
		descr = descr.toLowerCase();
		if (descr.indexOf("supervisor") >= 0) {
			supervisorVersion = entryObj.getText(10);
			break;
		}
	}

	if (supervisorVersion == null || supervisorVersion.length() < 3) {
		return false;
	}

	int[] current = parseVersion(supervisorVersion);
	int[] target = parseVersion(targetVersion);
	isOk = true;
	for (int i = 0; i < 3 && i < 3; i++) {
		if (current[i] > target[i]) break;
		if (current[i] < target[i]) {
			isOk = false;
			break;
		}
	}
	return isOk;
    }

    @Override
    protected final String buildJsonDetail(FibreDevice fd, boolean scaled)
    {
    	return new CiscoDeviceDetailPage(fd, scaled).render("Cisco " + fd.getFieldString(-31) + " " + fd.getFieldString(3) + " Detail");
    }

    // Fetch the tech-support output over SSH and package it as a dump.
    @Override
    final void performDumpFetch3(FibreDevice device)
    {           
	// Settings are refreshed first so that fileStoreDir reflects the configuration even when no
	// poll has run yet.
	refreshSettings(); // the capture goes under FileStore, which a fetch before any poll has not read
	DumpFetchRequest req = CentralDumpFetch.instance.findDumpRequest(device);
	// Only logon and prompt failures set an error time, so only those messages are cleared after
	// ten minutes by configure(). Messages about missing credentials or the directory stay until the
	// next dump run.
	this.lastDumpErrorTime = new Date(0);

	String securityIf;
	securityIf = device.getFieldString(20);
	Credentials cred = SecurityRegistry.findCredentials(securityIf);
	// Credentials must exist and be of kind 10; parts 1 and 2 are used below as user name and
	// password.
	if (cred == null || cred.getKind() != 10) {
		Logger.log(LOG_BASE_ID + 0x1f4, "SecurityInterface does not exist");
                this.dumpStatus = "No Dump UserId.";
                if (req != null) req.setStatusWithMessage(5,
			"DumpFailed", this.dumpStatus);
                return;
	}

	String localDir = fileStoreDir + File.separator + "Cisco";
	File dir = new File(localDir);
	// Creates the Cisco subdirectory under the file store when it is missing; failing to create it
	// ends the fetch.
	if (!dir.exists() && !dir.mkdirs()) {
		Logger.log(LOG_BASE_ID + 0x1f4, "Unable to use Cisco directory for tech-support.");
		this.dumpStatus = "Unable to use Cisco directory for tech-support.";
		if (req != null) req.setStatusWithMessage(5,
			"DumpFailed", this.dumpStatus);
		return;
	}
	// SSH is opened on port 22 of interface 1's address.
	IpAddressPort in1 = new IpAddressPort(device.getInterface(1).getAddress(), 22);
	SshSession session = new SshSession(in1.host,in1.port);
	session.setDebug(ConfigManager.hasFlags(65536));

	// if login succeeds, wait for prompt
	if (!session.logOn(cred.getPart(1),cred.getPart(2)))
	{
		Logger.log(LOG_BASE_ID + 0x1f4, "Failed to Logon");
		this.dumpStatus = "Logon Failed";
		this.lastDumpErrorTime = new Date();
                if (req != null) req.setStatusWithMessage(5,
			"DumpFailed", this.dumpStatus);
		return;
	}
	// wait until the prompt line is stable
	String prompt = "";
	String oldPrompt = "";
	boolean stable = false;
	// Reads the line buffer once a second for up to 30 tries. The prompt counts as stable when it
	// is longer than two characters and matches the previous read. Capture later uses it to detect
	// the end of the command output.
	for (int ixc=0; ixc<30; ixc++) {
		prompt = session.getLineBuffer();
		if (prompt.length() > 2 && prompt.equals(oldPrompt)) { stable = true; break; }
		oldPrompt = prompt;
		StringUtil.sleep(1000);
	}
	Logger.log(LOG_BASE_ID + 0x191,"PROMPT: '" + prompt + "'");
	if (!stable)
	{
		session.logOff();
		Logger.log(LOG_BASE_ID + 0x1f4, "Could not get Prompt");
		this.dumpStatus = "Failed to read prompt";
		this.lastDumpErrorTime = new Date();
                if (req != null) req.setStatusWithMessage(5,
			"DumpFailed", this.dumpStatus);
		return;
	}	
	if (req != null) req.setStatus(2);
	this.dumpStatus = "Started at " + StringUtil.formatDate(new Date(),StringUtil.DATE_FORMAT);

	// The temporary capture is named after the serial, so two fetches for the same device share
	// the same file path.
	String tempFile = localDir + File.separator + device.getFieldString(3) + ".techSupport";
	String command = "show tech-support details\n";

	// The session is logged off on both branches after capture. On success, the text file is
	// packaged into a zip and then deleted.
	if (session.captureToFile(tempFile,command,prompt))
	{
		session.logOff();
		if (req != null) req.setStatus(7);
		String template = "<siteid>_<serial>_<timestamp>_<unique>_ciscoTechSupport_<modreport><srnum>.zip";
		DumpWriter dumpFile = new DumpWriter(device, template, 'D');
		dumpFile.addSection ( 22, "Tech-Support Dump");
		template = "<siteid>_<serial>_<timestamp>_<unique>_ciscoTechSupport_<modreport>.txt";
		dumpFile.setTemplate(template, null);
		dumpFile.add(tempFile);
		dumpFile.addSection ( 0,"Dump Request");
		// finish() is called only when a dump request exists; close() runs either way.
		if (req != null) dumpFile.finish();
		dumpFile.close();
		File f = new File(tempFile);
		if (!f.delete()) {
			Logger.log(LOG_BASE_ID + 0x1f4, "Failed to delete Cisco Tech-Support file - " + tempFile); 
		}
	}
	else
	{
		session.logOff();
		if (req != null) req.setStatusWithMessage(5,
			"DumpFailed", "Failed to write tech-support to file");
		Logger.log(500, "Failed to write tech-support to file");
	}
	// Cleared after both success and capture failure; only the earlier returns leave a message in
	// place.
	this.dumpStatus = "";
	return;
    }
        
    @Override
    final boolean fetch(Snmpmgr snmp)
	throws TelbeNoException
    {
	// The first switch chooses the column set for the current state; the second builds and sends
	// the request.
	RevisionRange[] nodes = null;
	if (ConfigManager.hasFlags(64))
	{
		Logger.log(LOG_BASE_ID + 0x198, "performPoll state: " + this.pollState);
	}
	switch (this.pollState)
	{
	case entityMibDiscovery:
	case entityMib:
		nodes = Entity.columnDefs;
		break;
	case sensor:
		nodes = Sensor.sensorNodes;
		break;
	case sensorThreshold:
	case sensorThresholdDiscovery:
		nodes = SensorReading.thresholdNodes;
		break;
	case portDiscovery:
	case port:
		nodes = Port.portNodes;
		break;
	}
	switch (this.pollState)
	{
        case entityMibDiscovery:
        case portDiscovery:
        {
        	// Discovery sends one GETNEXT on the first column plus the suffix. The returned OID
        	// then tells parseResponse() whether the table still has rows.
        	snmp.getObjects().clear();
        	RevisionRange node = nodes[0];
        	snmp.getObjects().add(new SNMPObject(node.getOidString() + this.getOidSuffix()));
		if (ConfigManager.hasFlags(1088))
		{
			Logger.log(LOG_BASE_ID + 0x199, "Discovery: "
				+ snmp.getObjects().item(0).getOid());
		}
		snmp.sendGetNextRequest();
        }
	break;
	case entityMib:
	case sensor:
	case sensorThreshold:
	case port:
	{
		// Walks the chosen columns from the last OID seen.
		walkTable(this.oidPrefix,nodes,snmp,this.getOidSuffix());
	}
	break;
        case sensorThresholdDiscovery:
	{
		snmp.getObjects().clear();
		RevisionRange node = nodes[0];
		snmp.getObjects().add(new SNMPObject(node.getOidString() + this.getOidSuffix()));
		if (ConfigManager.hasFlags(1088))
		{
			Logger.log(LOG_BASE_ID + 0x199, "Restricted Discovery: "
				+ snmp.getObjects().item(0).getOid());
		}
		snmp.sendGetNextRequest();
	}
	break;
	case fruStart:
		// get first node for each entity.
		snmp.getObjects().clear();
		// Starts the FRU walk from its root; later requests continue from the last OID returned.
		snmp.getObjects().add(new SNMPObject(FruEntry.fruRoot.getOidString()));
		snmp.sendGetNextRequest();
		break;
	case fru:
		snmp.getObjects().clear();
		snmp.getObjects().add(new SNMPObject(this.objectId));
		snmp.sendGetNextRequest();
		break;
	default:
		Logger.log(LOG_BASE_ID + 0x262, "(performPoll) Unhandled State: "
			+this.pollState);
		return false;
	}
	return true;
    }


    /**
     * Rereads settings only when the configuration was loaded after the last refresh.
     * SNMPFullscanPeriod is given in seconds and kept in milliseconds, so the default of 6000 s
     * becomes 6,000,000 ms, and a setting of 3600 becomes 3,600,000 ms.
     */
    private static void refreshSettings()
    {
	if (ConfigManager.isBeforeLoad(settingsRefreshTime))
	{
		settingsRefreshTime = new Date();
		fullScanPeriod = ConfigManager.getIntOrDefault("SNMPFullscanPeriod",
			(int)(fullScanPeriod / 1000)) * 1000L;
		ciscoIgnored = ConfigManager.getBoolean("CiscoIgnored");
		fileStoreDir = ConfigManager.getStringOrDefault("FileStore", fileStoreDir);
	}
	return;
    }


    private byte[] encodeAttributes()
    {
	// buildAttributeList() is evaluated before shortIndexes, since Java evaluates arguments left
	// to right, so the index array is filled before it is read.
	return FieldSet.encode("CSYA", buildAttributeList(), shortIndexes);
    }


    /**
     * Writes a report of the device record, the CSYA attributes, each entity with its FRU, sensor
     * and threshold entries, and then each port, all in ascending key order. Any exception logs
     * the failure and makes the result false; the file is closed after the catch in both cases.
     */
    @Override
    final boolean isValidFor(FibreDevice rd, char reason)
    {
        String modifiers = "cisco.<siteid>_<serial>_<timestamp>_<unique>";
	DumpWriter dumpFile = new DumpWriter(rd,modifiers,reason);
	boolean result = true;
	try
	{
		dumpFile.add(rd.buildDumpRecord(reason));
		dumpFile.addBytes(rd.getDeviceIndex(),rd.periodicType,0);
		dumpFile.add(this.encodeAttributes());
		Integer[] boxList = getSortedKeys(0,true);
		for (int ix=0; ix<boxList.length; ix++)
		{
			Entity entObj = (Entity)subObjects[0].get(boxList[ix]);
			if (entObj == null) continue;
			dumpFile.add(entObj.getRawData());
			FruEntry fru = entObj.getFruEntry(false);
			Sensor sensor = entObj.getSensor(false);
			if (fru != null) dumpFile.add(fru.toReport());
			if (sensor != null)
			{
				dumpFile.add(sensor.toReport());
				Collection thresholds = sensor.getThresholds();
				if (thresholds != null)
				{
					for (SensorReading reading : (Collection<SensorReading>)thresholds)
					{
						dumpFile.add(reading.toReport());
					}
				}
			}
		}
		boxList = getSortedKeys(1,true);
		for (int ix=0; ix<boxList.length; ix++)
		{
			Port port = (Port)subObjects[1].get(boxList[ix]);
			if (port == null) continue;
			dumpFile.add(port.toReport());
		}
	}
	catch (Exception ex)
	{
		Logger.log(LOG_BASE_ID + 0x25a, "FAILED TO WRITE REPORT"
			+ " [" +dumpFile + "]: " + ex);
		result = false;
	}

	dumpFile.close();
	return result;
    }

	@Override
	protected final String getExtraInfo(FibreDevice device) {
		XmlElement root = new XmlElement("dump");
		// Submits a generic log fetch for the device and answers with an XML note that it started.
		GenericDumpFetch.submit(device);
		Logger.log(LOG_BASE_ID + 100, "Starting Log Fetch");
		root.addChild(new XmlElement("note").setAttribute("text",
				"LogFetch was started"));
		// Done, configure response
		String errorText = "Log Fetch Started.";
		root.setBoolean("error", true);
		root.setAttribute("errorText", errorText);

		return root.toString();
	}
	
    @Override
    public final void writeAll()
    {
	// This object's record is written first. Entities write their sensors, other map entries are written
	// back, and then the poll settings are reread if the configuration changed.
	DataStore.writeRecord(this);
	// Map 0 entries are released through the Entity; every other map's non-null entries are
	// written as records.
	for (int ix = 0; ix < this.subObjects.length; ix++)
	{
		Integer[] objectList = getSortedKeys(ix,false);
		for (int ixx = 0; ixx < objectList.length; ixx++)
		{
			switch (ix)
			{
			case 0:
				Entity entObj = (Entity)subObjects[ix].get(objectList[ixx]);
				entObj.releaseChildren();
				break;
			default:
				DataObject dObj = (DataObject)subObjects[ix].get(objectList[ixx]);
				if (dObj != null) DataStore.writeRecord(dObj);
				break;
			}
		}
	}
        refreshSettings();
    }

    /** 
     * get CiscoSys-specific report type
     */
    @Override
    final int getLastError()
    {
        return 32;
    }

    final void requestTechSupport()
    {
        this.dumpStatus = "Tech-Support Requested at " 
            + StringUtil.formatDate(new Date(), StringUtil.DATE_FORMAT);
        return;
    }

    /**
     * Builds a template object from the stream constructor. Any exception leaves obj null and
     * gives the fallback paragraph. Type 0 renders the field layout and type 1 the CSYA layout.
     */
    static String renderReport(int reportType)
    {
	CiscoSys obj = null;
	try
	{
		obj = new CiscoSys(null);
	}
	catch (Exception ex) {}
	if (obj == null) return "<p>No CiscoSys object!</p>\n";
	switch (reportType)
	{
	case 0:
		return FieldSet.render(obj.fields,obj.getFieldIndexes(),"Cisco Sys");
	case 1:
		return FieldSet.render(obj.buildAttributeList(),
			obj.shortIndexes,"CSYA","Cisco Sys");
		
	default:
		return "<p>Bad Type: " + reportType + "</p>\n";
	}
    }

    @Override
    final void runPoll()
    {
        Logger.log(LOG_BASE_ID + 0xc9, "  " + this.getName()
		+ " Cisco Sys");
	Integer[] boxList = null;
	// Logs every entity and port in key order; entities also print their own summaries.
	for (int ix = 0; ix < 2; ix++) {
		boxList = getSortedKeys(ix,true);
		for (Integer box: boxList)
		{
			DataObject dObj = getSubObject(ix,box);
			Logger.log(LOG_BASE_ID + 0xca, "   " + dObj.getLabel() + " "
				+ dObj);
			if (ix == 0) {
				((Entity)dObj).printSummary();
			}
		}
	}
    }

    private static void noOp()
    {       
        return;
    }


    @Override
    final void configure(DevicePoller poller)
    {
	this.monitor = poller;
	// check the fullscan countdown from scantime against a fullscan period in ms.
	// if timer < 0, do a fullscan
	Date now = new Date();
	// The gap is measured from the stored last full scan. With the default 6,000,000 ms period and
	// a scan 40 minutes ago (2,400,000 ms), minsToLast is 3,600,000 / 60000 = 60, so the scan is
	// partial and "Partial:60" is logged. A gap over 24 hours forces a full scan whatever the
	// period.
	long period = now.getTime() - fields[0].getMillis();
	int minsToLast = (int)(fullScanPeriod - period) / 60000;
	// Sanity check fullscan is older than 24 hours
	if (period > 86400000L) minsToLast = -1;
	flagged = (minsToLast <= 0);
	if (flagged) 
	{
		((DateField)fields[0]).setDate(now);
		monitor.appendLog("Full");
	}
	else
	{
		monitor.appendLog("Partial:" + minsToLast);
		Integer[] boxList = getSortedKeys(0,false);
		for (int ix=0; ix<boxList.length; ix++)
		{
			Entity entObj = (Entity)subObjects[0].get(boxList[ix]);
			// On partial scans, every entity is marked changed.
			entObj.markChanged();
		}
	} 

	// clear a dump error status after ten minutes
	if (this.dumpStatus.length() > 1 && this.lastDumpErrorTime.getTime() != 0
				&& ((new Date()).getTime() - this.lastDumpErrorTime.getTime()) > 600000L) {
		this.dumpStatus = "";
		this.lastDumpErrorTime = new Date(0);
	}
	// Each poll starts again from entity discovery with a fresh instance index.
	resetInstance(1);
	this.pollState = PollState.entityMibDiscovery;
	return;
    }


    @Override
    final int parseResponse(String oid, byte[] responseBytes)
    {
	boolean set = false;

	// The raw OID is kept so the FRU walk can continue from it; the parsed form and the reply text
	// are read by each state below.
	this.objectId = oid;
	this.oidPrefix = SnmpOid.parseOid(oid);
	this.responseText = new String(responseBytes);
	switch (this.pollState)
	{
	case entityMibDiscovery:
		// A matching OID moves to entityMib and falls into that case, so the same reply is stored
		// as the first row. Otherwise the entity table is done, and the entities of class "Sensor"
		// are gathered for the sensor walk. With none, the poll goes straight to the FRU table.
		if (matchesIndex(this.oidPrefix))
		{
			pollState = PollState.entityMib;
		}
		else
		{                       
			// Save list of sensor entity numbers.
			this.resetInstance(1);
			Integer[] boxList = getSortedKeys(0,true);
			this.sensorIndexes = new Vector(16);
			this.sensorIndex = 0;
			for (int ix=0; ix<boxList.length; ix++)
			{
				Entity entObj = (Entity)subObjects[0].get(boxList[ix]);
				if ("Sensor".equals(entObj.getText(3)))
				{
					if (ConfigManager.hasFlags(1088))
					{
						Logger.log(LOG_BASE_ID + 0x193,
							"Add EntityMib[" + boxList[ix] + "] to list");
					}
					this.sensorIndexes.add(boxList[ix]);
				}
			}
			if (this.sensorIndexes.size() > 0)
			{
				this.pollState = PollState.sensor;
				this.instanceIndex[0] = ((Integer)sensorIndexes.get(0)).intValue();
				// save OID
				this.savedOid = new int[this.oidPrefix.length];
				for (int ix=0; ix<this.oidPrefix.length; ix++)
						this.savedOid[ix] = this.oidPrefix[ix];
			}
			else	{ this.pollState = PollState.fruStart; }
			break;
		}
	case entityMib:
	{
		// Creates the entity on first sight. When processResponse() rejects the reply, the poll
		// returns to discovery, and the next reply decides whether another row or the sensor stage
		// follows.
		int ent = this.instanceIndex[0];
		Entity entObj = (Entity)subObjects[0].get(ent);
		if (entObj == null)
		{
			entObj = new Entity(ent,this);
			addSubObject(0,entObj);
		}
		if (!(entObj.processResponse(this.oidPrefix,this.responseText,this.instanceIndex)))
		{
			this.pollState = PollState.entityMibDiscovery;
		}
	}
	break;
	case sensor:
	{
		Entity entObj;
		entObj = findEntityMib(this.instanceIndex[0]);
		if (entObj != null) // already bombed out in findEntityMib
			set = entObj.processSensorResponse(
				this.oidPrefix,this.responseText,this.instanceIndex);
		// A rejected reply ends the current sensor entity: the saved OID is restored and the next
		// sensor index is loaded. After the last sensor, full scans go on to thresholds and
		// partial scans go to the FRU table.
		if (!set) 
		{
			// restore our oid
			this.oidPrefix = new int[this.savedOid.length];
			for (int ix=0; ix<this.savedOid.length; ix++)
				this.oidPrefix[ix] = this.savedOid[ix];
			this.sensorIndex += 1;
			if (this.sensorIndex >= this.sensorIndexes.size())
			{
				if (this.flagged) 
				{ 
					resetInstance(2);
					this.pollState = PollState.sensorThresholdDiscovery; 
				}
				else
				{ 
					resetInstance(1);
					this.pollState = PollState.fruStart; 
				}
			}
			else
			{
				this.instanceIndex[0] = ((Integer)this.sensorIndexes.get(
					this.sensorIndex)).intValue();
			}
		}
	}
	break;
	case sensorThresholdDiscovery:
		// A matching OID falls into sensorThreshold so the same reply is processed. Otherwise
		// thresholds are done and the FRU walk starts.
		if (matchesIndex(this.oidPrefix))
		{
			this.pollState = PollState.sensorThreshold;
		}
		else {   // no more thresholds, move on to the FRU table
			this.resetInstance(1);
			this.pollState = PollState.fruStart;
			break;
		} 
	case sensorThreshold:
	{
		Entity entObj;
		entObj = findEntityMib(this.instanceIndex[0]);
		if (entObj != null) // already bombed out in findEntityMib
			set = entObj.processThresholdResponse(
				this.oidPrefix,this.responseText,this.instanceIndex);
		if (!set) 
		{
			this.pollState = PollState.sensorThresholdDiscovery;
		}
	}
	break;
	case portDiscovery:
		// A reply outside the port table returns RETRY, and the state is left at portDiscovery.
		if (!matchesIndex(this.oidPrefix)) return PollResult.RETRY;
		this.pollState = PollState.port;
	case port:
        {
		int portId = this.instanceIndex[0];
		Port portObj = (Port)subObjects[1].get(portId);
		if (portObj == null)
		{
			portObj = new Port(portId, this);
			addSubObject(1,portObj);
		}
		if (!(portObj.processResponse(this.oidPrefix, this.responseText,this.instanceIndex)))
		{
			pollState = PollState.portDiscovery;
		}
        }
	break;
	// The first FRU reply sets the fru state and is handled in the fru case below.
	case fruStart:
	{
		this.pollState = PollState.fru;
	}
	case fru:
	{
		// passing payload entity 0 since this is a boxwide field.
		if (this.oidPrefix[10] <= 4 
			&& FruEntry.fruMatch.matchesPath(this.oidPrefix))
		{
			int fruField;
			matchesIndex(this.oidPrefix);
			fruField = this.instanceIndex[0];
			// Index 0 holds box-wide values. These go into this device's own fields at the slot
			// findInstanceIn returns, and the walk continues even when no slot matches.
			if (fruField == 0)
			{
				int genericSlot = RevisionRange.findInstanceIn(
					this.oidPrefix,FruEntry.fruNodes,this.instanceIndex);
				if (genericSlot >= 0) 
				{
					fields[genericSlot]
						.setValue(this.responseText);
				}
				set = true;
			}
			else
			{
				Entity entObj;
				entObj = findEntityMib(fruField);
				if (entObj != null) // already bombed out in findEntityMib
					set = entObj.processFruResponse(oidPrefix, responseText,instanceIndex);
			}
			// A reply not taken by the entity, or outside the FRU subtree, ends the FRU walk and
			// moves to port discovery with a reset index.
			if (!set)
			{
				this.resetInstance(1);
				this.pollState = PollState.portDiscovery;
			}
		}
		else
		{
			this.resetInstance(1);
			this.pollState = PollState.portDiscovery;
		}
	}
	break;
	default:
		Logger.log(LOG_BASE_ID + 0x259, "Invalid PollState: "
			+ this.pollState);
	}
	return PollResult.OK;
    }
}
