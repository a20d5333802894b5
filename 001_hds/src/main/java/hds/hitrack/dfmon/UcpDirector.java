/*
 * A UCP device of the Director kind, which sets ucpType 1, the "UCPdir" directory and an
 * EventFetcher for its events. process validates the user and ensures the cache directory exists.
 * It then publishes the component files in order, reading appliance info right after "about" so
 * the fabric flags decide whether the two switch files are fetched, and finally fetches new
 * events. onChar packs the merged report into a zip. The static helpers turn a chassis response
 * into EnumField status entries and collect chassis serials across all devices.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;

// **********************************************************************************************************************
final class UcpDirector extends UcpBase
// **********************************************************************************************************************
{
    private static final int MAX_CODE   = 66000;
    
    private static int CODE_ZERO       = 0;
    private static int CODE_ONE        = 1;
    private static int CODE_TWO        = 2;
    private static int CODE_THREE      = 3;
    private static int CODE_FOUR       = 4;
    private static int CODE_FIVE       = 5;
    private static int CODE_SIX        = 6;
    private static int CODE_SEVEN	   = 7;
    
    /**
     * Order matters. process publishes indices 0 to 5 in sequence (the event fetcher keeps the
     * events file), getEscapedField maps codes 0 to 6 onto the same indices, and onChar uses the
     * whole list as report file keys.
     */
    private static String[] componentNames = {"about", "chassis", "ethernetswitches", "convergedswitches", "fibrechannelfabrics", "storagesystems", "events"}; 

		private static String[] unusedList; 
    
    /**
     * Assigned to dirName after super returns in both constructors, so every cache path uses this
     * segment.
     */
    static String dirName2   	= "UCPdir";
    
    // live instance variables
    private EventFetcher uploader;

    
    
// ====================================================================================================================
    UcpDirector(String deviceId, String displayName, String serialNumber, String customer, String ipAddress, String userId) 
// -------------------------------------------------------------------------------------------------------------------
{   super('\u013c', deviceId, displayName, serialNumber, customer, ipAddress, userId);
    dirName = dirName2;
    // Created after super returns, so uploader is still null while the superclass constructor
    // runs, including its readApplianceInfo call.
    uploader = new EventFetcher(this);
    ucpType = 1;
}


// ====================================================================================================================
UcpDirector(RandomAccessFile f) throws IOException
// -------------------------------------------------------------------------------------------------------------------
{   super('\u013c', f);
    dirName = dirName2;
    uploader = new EventFetcher(this);
    ucpType = 1;
}


    		    
    // ================================================================================================================
    static void exportChassisList(String fileType)
    // ----------------------------------------------------------------------------------------------------------------
	{	List chassisList = null;

        // Walks the global device list and collects the serial of each device whose bits masked
        // with 0x0FF0 equal 160. For example, 0x30A5 gives 0x0A0 = 160 and matches, while 0x31A5
        // gives 0x1A0 = 416 and does not. The list stays null if no device matches.
        DeviceBase device = (DeviceBase) (DeviceBase.firstDevice());
        while (device != null) {
            if ((device.getStatusBits() & 0x0FF0) == 160) {
                if (chassisList == null)
                	chassisList = new LinkedList();
                chassisList.add(device.getFieldString(3));
            }
            device = (DeviceBase) (device.nextDevice());
        }
        purgeDirectory(chassisList, fileType);
	}
    
    // ================================================================================================================
    static List parseChassisStatus(XmlNode response)
    // ----------------------------------------------------------------------------------------------------------------
    {	List retval = new LinkedList();
		XmlNode rd2 = null, rd3;
		// Starts true, so if the maintenance read fails the health and monitor sections are
		// skipped, just as when maintenance reads 1.
		boolean skipTest = true;
    	
		// Each section has its own try, so a failure in one section keeps the entries already
		// added and still runs the later sections. If ChassisInformation is missing, rd2 is null
		// and every later rd2 section fails and is logged.
		try {
			rd2 = response.getChild("ChassisInformation");
	        EnumField ef2 = new EnumField("Ch-Maint", BOOL_NAMES, MAINT_CODES);
	        rd3 = rd2.getChild("MaintenanceMode");
	    	ef2.setValue(rd3.text);
	        retval.add(ef2);
	        skipTest = ef2.getValue() == 1L;
		}
		catch (Exception e) {
	        Logger.log(66602, "FAILED TO GET CHASSIS STATUS (1): " + e);
	    }
	    
		if (! skipTest) {
			try {
		        EnumField ef2 = new EnumField("Ch-Health", HEALTH_NAMES, HEALTH_CODES);
		        rd3 = rd2.getChild("Health");
		    	ef2.setValue(rd3.text);
		        retval.add(ef2);
			}
			catch (Exception e) {
		        Logger.log(66602, "FAILED TO GET CHASSIS STATUS (2): " + e);
		    }

			try {
		        XmlNode rd4 = response.getChild("MonitorState");
		        EnumField ef2 = new EnumField("Overall", STATUS_NAMES, STATUS_CODES);
		        rd3 = rd4.getChild("ResourceState");
		    	ef2.setValue(rd3.text);
		        retval.add(ef2);

		        XmlNode rd5 = rd4.getChild("MonitorIndicators");
		        XmlNode elements[] = rd5.children("Element");
		        // Each monitor indicator becomes an entry named after its DisplayName text.
		        for (XmlNode rd6 : elements) {
		        	rd3 = rd6.getChild("DisplayName");
		        	ef2 = new EnumField(rd3.text, STATUS_NAMES, STATUS_CODES);
			        rd3 = rd6.getChild("IndicatorState");
			    	ef2.setValue(rd3.text);
			        retval.add(ef2);
		        }
			}
			catch (Exception e) {
		        Logger.log(66604, "FAILED TO GET CHASSIS STATUS (Monitors): " + e);
		    }
		}

		try {
	        XmlNode rd5 = rd2.getChild("BladeInformationList");
	        XmlNode elements[] = rd5.children("Element");
	        for (XmlNode rd6 : elements) {
	        	// One maintenance entry is added per blade, labelled by its PrimarySlot, for
	        	// example "Blade[3] Maint". A Health entry is added only when the maintenance
	        	// value is not 1.
	        	EnumField ef2 = new EnumField("Blade[" + rd6.getChild("PrimarySlot").text + "] Maint", BOOL_NAMES, MAINT_CODES);
		        ef2.setValue(rd6.getChild("HardwareMaintenanceMode").text);
		        retval.add(ef2);
		        
		        if (ef2.getValue() != 1L) {
			        ef2 = new EnumField("Blade[" + rd6.getChild("PrimarySlot").text + "] Health", HEALTH_NAMES, HEALTH_CODES);
			        ef2.setValue(rd6.getChild("Health").text);
			        retval.add(ef2);
		        }
	        }
		}
		catch (Exception e) {
	        Logger.log(66604, "FAILED TO GET CHASSIS STATUS (Blades): " + e);
	    }

		try {
	        XmlNode rd5 = rd2.getChild("FanInformationList");
	        XmlNode elements[] = rd5.children("Element");
	        for (XmlNode rd6 : elements) {
	        	EnumField ef2 = new EnumField("Fan[" + rd6.getChild("FanSlot").text + "] Health", HEALTH_NAMES, HEALTH_CODES);
		        ef2.setValue(rd6.getChild("Health").text);
		        retval.add(ef2);
	        }
		}
		catch (Exception e) {
	        Logger.log(66604, "FAILED TO GET CHASSIS STATUS (Fans): " + e);
	    }

		try {
	        XmlNode rd5 = rd2.getChild("ManagementModuleInformationList");
	        XmlNode elements[] = rd5.children("Element");
	        for (XmlNode rd6 : elements) {
	        	// A management module is reported only if its MaintenanceMode is not "true" and
	        	// its InstallStatus is "Installed".
	        	if (! "true".equalsIgnoreCase(rd6.getChild("MaintenanceMode").text)) {
	        		if ("Installed".equalsIgnoreCase(rd6.getChild("InstallStatus").text)) {
			        	EnumField ef6 = new EnumField("MMU[" 
			        			+ rd6.getChild("ManagementModuleSlot").text + "] Health", HEALTH_NAMES, HEALTH_CODES);
				        ef6.setValue(rd6.getChild("Health").text);
				        retval.add(ef6);
	        		}
	        	}
	        }
		}
		catch (Exception e) {
	        Logger.log(66604, "FAILED TO GET CHASSIS STATUS (MMUs): " + e);
	    }

		try {
	        XmlNode rd5 = rd2.getChild("PowerSupplyModuleInformationList");
	        XmlNode elements[] = rd5.children("Element");
	        for (XmlNode rd6 : elements) {
	        	// Only power supply modules whose InstallStatus is "Installed" get a Health entry.
	        	if ("Installed".equalsIgnoreCase(rd6.getChild("InstallStatus").text)) {
		        	EnumField ef6 = new EnumField("PSM[" + rd6.getChild("PowerSupplyModuleSlot").text 
		        			+ "] Health", HEALTH_NAMES, HEALTH_CODES);
			        ef6.setValue(rd6.getChild("Health").text);
			        retval.add(ef6);
	        	}
	        }
		}
		catch (Exception e) {
	        Logger.log(66604, "FAILED TO GET CHASSIS STATUS (Blades): " + e);
	    }
    	return retval;
    }
    
   
    
    // ====================================================================================================================
    @Override
	final String getEscapedField(int fieldIndex)
    // --------------------------------------------------------------------------------------------------------------------
    { 
		// Codes 0 to 6 index componentNames directly. The base negative codes map as follows: -300
		// to "about", -301 to "ethernetswitches", -302 to "fibrechannelfabrics", -303 to
		// "storagesystems" and -304 to "events".
		switch (fieldIndex) {
		case -300:
		case 0:
			return componentNames[0];
		case 1:
			return componentNames[1];
		case 2:
		case -301:
			return componentNames[2];
		case 3:
			return componentNames[3];
		case 4:
		case -302:
			return componentNames[4];
		case 5:
		case -303:
		   return componentNames[5];
		case 6:
		case -304:
			return componentNames[6];
		}
		// An unknown code such as 9 gives "Not-Found:9"; readPropertiesXml then finds no such file
		// and returns "".
		return "Not-Found:" + fieldIndex;
	}
    
    
    // ====================================================================================================================
    @Override
    protected final String getJsonDetail(boolean allowJumps)
    // --------------------------------------------------------------------------------------------------------------------
    {	UcpDirectorPage page = new UcpDirectorPage(this, allowJumps);
        return page.buildPage();
    }

    
    // ====================================================================================================================
    @Override
    protected final int process(FileStoreDevice context)
    // --------------------------------------------------------------------------------------------------------------------
    {	this.pollContext = context;
        int rc;

        // Settings are refreshed first so the directory path below uses the current fileStoreDir.
        loadSettings();

        // With no valid remote user the record is still written, and the poll returns 3 without
        // fetching anything.
        if (!validateUser()) {
		    onStart();
    		return 3;
		}
		String devicePath = getFieldString(-201);
		File directory = new File(devicePath);
		if (! directory.exists()) {
			if (directory.mkdirs()) {
				Logger.log(66109, "Created directory: " + devicePath);
			}
			else {
		        Logger.log(66607, "FAILED TO CREATE DIRECTORY: " + devicePath);
	    		onStart();
				setNotMonitored("FileStore Not Accessible", "Unable to create FileStore Directories");
				return 3;
			}
		}
		
		
		// fetchPartial means at least one publish succeeded, and fetchFail means at least one
		// failed; both can be true.
		boolean fetchPartial = false;
		boolean fetchFail = false;
		if (publishFile(componentNames[0])) fetchPartial = true;
		else fetchFail = true;
		// Runs right after "about" is cached, so ethernetFabric and convergedNetwork reflect the
		// new file before the switch fetches are decided.
		readApplianceInfo();
		if (publishFile(componentNames[1])) fetchPartial = true;
		else fetchFail = true;
		if (ethernetFabric)	{
			if (publishFile(componentNames[2])) fetchPartial = true;
			else fetchFail = true;
		}
		if (convergedNetwork) {
			if (publishFile(componentNames[3])) fetchPartial = true;
			else fetchFail = true;
		}
		if (publishFile(componentNames[4])) fetchPartial = true;
		else fetchFail = true;
		if (publishFile(componentNames[5])) fetchPartial = true;
		else fetchFail = true;
		// All publishes succeeding gives rc 1 "Okay", a mix gives rc 2 "Partial Success", and none
		// gives rc 2 "No Access". For example, if "about" succeeds and "chassis" fails the result
		// is Partial Success. Events are fetched only when at least one publish succeeded.
		if (fetchPartial) {
		    if (! fetchFail) {
		    		statusText = "Okay";
		    		rc = 1;
		    		setProgress(9);
			}
		    else {
		    		statusText = "Partial Success";
		    		rc = 2;
		    }
		    setProgress(8);
			// The event fetch starts from the LastEvent slot, which is -1 for a new device. rc
			// becomes 6 when the fetch brought a new unexpected error event.
			uploader.fetchNewEvents(fieldTable[20].getValue());
			if (uploader.fetching) {
	    			rc = 6;
	    			statusText = "No Errors";
			}
		}
	    else {
	    		statusText = "No Access";
	    		rc = 2;
		}
	    
	    // The record is written on every return path, so the new status text persists.
	    onStart();
        return rc;
    }

    // ====================================================================================================================
    @Override
    protected final void onChar(char base64Chars)
    // --------------------------------------------------------------------------------------------------------------------
    {
        // Nothing is produced until isReadyToReport allows it.
        if (! isReadyToReport())
            return;

        // The zip and entry names are templates with angle-bracket placeholders that are passed to
        // DumpWriter unchanged.
        DumpWriter output = new DumpWriter(this, "<siteid>_<serial>_<timestamp>_<unique>_ucpDir.zip", base64Chars);

        try {
        	String outName = "<siteid>_<serial>_<timestamp>_<unique>_ucpDirConfig.xml";
            
            output.startEntry(outName, null);
            // All seven component names, including "events", serve as file keys, so the report
            // merges every cached file present.
            String xml = buildReport(base64Chars, componentNames, "UCPdirTemplate.xml");
            byte[] bytes = xml.getBytes();
            output.write(bytes, 0, bytes.length);
            output.addEntry(deviceIndex, periodicType, 0);
        }
        catch (IOException e) {
            Logger.log(66610, "FAILED TO CREATE REPORT ZIPFILE - " + e);
        }     
        // Runs even after an IOException, since the catch only logs.
        output.close();
    }

}
