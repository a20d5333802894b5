/*
 * Renders one device's detail page as HTML from a set of per-device XML inventory files, plus a
 * form for requesting a log fetch. render drives the work: it handles a posted command, writes the
 * device summary and poll timer, then writes one section per XML file, each read through loadXml
 * from the directory named by the device's field -201. Before a node is shown, a section moves
 * nested values (Status/Health, Status/State, the current firmware version, Oem data) onto the
 * node. writeTableHeader and writeRow then turn a field table of element names and headings into
 * an HTML table, which the caller closes. Each XML-backed section catches its own exceptions, so
 * one bad file drops only that section; buildDocument separately builds an HtmlBlock page from the
 * telemetry file named by field -202.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;

/**
 * One instance renders the page for one device. The device field must be set before render or
 * buildDocument runs; render checks it for null, and the other writers assume it is present.
 */
final class HpeDetailPage extends CgiPage
{
	/**
	 * 90000 ms is 90 seconds.
	 */
	private static int LOG_TIMEOUT_MS = 90000;

	/**
	 * Set by buildDocument to the summary block it adds to the page.
	 */
	private HtmlBlock content;
	private HashMap cache;
	/**
	 * Set by buildDocument to the telemetry node found under the telemetries node of the telemetry
	 * file.
	 */
	private XmlNode telemetry;
	/**
	 * Source of every field, time, status and file location used on the page. It is null when the
	 * lookup or the cast in a constructor fails.
	 */
	private HpeDumpCollector device;
	/**
	 * Echoed into the hidden ref input of both fetch forms. The first constructor never assigns
	 * it, so it stays 0 there.
	 */
	private long deviceRef;
	private boolean readOnly;
	private String title;
	/**
	 * Every constructor starts this at Severity.ONE, and the first render replaces it according to
	 * the feature set.
	 */
	private int pageMode;
 	/**
 	 * Created by the request and buffer constructors only.
 	 */
 	private ByteCountFormatter byteCounter;

	private static String CHASSIS_TYPE = "Chassis";
	private static String ETHERNET_SWITCH_TYPE = "ESwitch";
	private static String FIBRE_SWITCH_TYPE = "FSwitch";
	private static String STORAGE_TYPE = "Storage";
	private static String SERVER_TYPE = "Server";
	private static String CONVERGENT_TYPE = "Convergent";

	/**
	 * Each row of a field table is {element name, column heading}, with an optional third entry.
	 * writeTableHeader prints the headings in array order, and writeRow reads the elements in the
	 * same order, so the two stay aligned. A row with a third entry gets a status colour in
	 * writeRow.
	 */
	private static String[][] SYSTEM_INFO_FIELDS = {
		{"BiosVersion", "BIOS Version"},
		{"IndicatorLED", "Indicator LED"},
		{"Manufacturer", "Manufacturer"},
		{"Model", "Model"},
		{"Name", "Name"},
		{"PowerState", "Power State"},
		{"SKU", "SKU"},
		{"SerialNumber", "Serial Number"},
		{"SystemType", "System Type"},
		{"UUID", "UUID"},
		{"Health", "Health", ""},
		{"State", "State"}
	};

	private static String[][] ARRAY_CONTROLLER_FIELDS = {
		{"Id", "Id"},
		{"AdapterType", "Adapter Type"},
		{"ControllerPartNumber", "Controller Part Number"},
		{"CurrentOperatingMode", "Current Operating Mode"},
		{"Description", "Description"},
		{"VersionString", "Firmware Version"},
		{"Location", "Location"},
		{"Model", "Model"},
		{"Health", "Health", ""},
		{"State", "State"}
	};

	/**
	 * CurrentSRAMTypeStr and SupportedSRAMTypeStr are not read from the file as is; the processor
	 * loops put them on each cache element before writing the row.
	 */
	private static String[][] PROCESSOR_CACHE_FIELDS = {
		{"Name", "Name"},
		{"Associativity", "Associativity"},
		{"CurrentSRAMTypeStr", "Current SRAM Type"},
		{"EccType", "ECC Type"},
		{"InstalledSizeKB", "Installed Size (KB)"},
		{"Location", "Location"},
		{"MaximumSizeKB", "Maximum Size (KB)"},
		{"Policy", "Policy"},
		{"Socketed", "Socketed"},
		{"SupportedSRAMTypeStr", "Supported SRAM Type"},
		{"SystemCacheType", "System Cache Type"}
	};

	private static String[][] PATCH_FIELDS = {
		{"CpuId", "CPU Id"},
		{"DateUTC", "Date (UTC)"},
		{"PatchId", "PatchId"}
	};

	private static String[][] CHASSIS_FIELDS = {
		{"Id", "Id"},
		{"ChassisType", "Chassis Type"},
		{"Manufacturer", "Manufacturer"},
		{"Model", "Model"},
		{"Name", "Name"},
		{"SKU", "SKU"},
		{"SerialNumber", "Serial Number"},
		{"Health", "Health", ""},
		{"State", "State"}
	};

	//
	// Devices.
	//
	private static String[][] DEVICE_FIELDS = {
		{"Id", "Id"},
		{"DeviceType", "Device Type"},
		{"VersionString", "Firmware Version"},
		{"Location", "Location"},
		{"Manufacturer", "Manufacturer"},
		{"Name", "Name"},
		{"PartNumber", "Part Number"},
		{"ProductPartNumber", "Product Part Number"},
		{"ProductVersion", "Product Version"},
		{"SerialNumber", "Serial Number"},
		{"Health", "Health", ""},
		{"State", "State"}
	};

	/**
	 * VersionString is moved up from FirmwareVersion/Current by the storage writers before the row
	 * is written.
	 */
	private static String[][] DISK_DRIVE_FIELDS = {
		{"Id", "Id"},
		{"CapacityGB", "Capacity (GB)"},
		{"CurrentTemperatureCelsius", "Current Temperature (C)"},
		{"Description", "Description"},
		{"VersionString", "Firmware Version"},
		{"InterfaceSpeedMbps", "Interface Speed (Mbps)"},
		{"InterfaceType", "Interface Type"},
		{"Location", "Location"},
		{"MediaType", "Media Type"},
		{"Model", "Model"},
		{"Name", "Name"},
		{"SerialNumber", "Serial Number"},
		{"Health", "Health", ""},
		{"State", "State"}
	};

	private static String[][] ETHERNET_FIELDS = {
		{"Id", "Id"},
		{"FullDuplex", "Full Duplex"},
		{"MACAddress", "MAC Address"},
		{"Name", "Name"},
		{"SpeedMbps", "Speed (Mbps)"},
		{"Health", "Health", ""},
		{"State", "State"}
	};

	/**
	 * Fans, power supplies and temperatures are identified by MemberId, shown under the Id
	 * heading.
	 */
	private static String[][] FAN_FIELDS = {
		{"MemberId", "Id"},
		{"Name", "Name"},
		{"Reading", "Reading"},
		{"ReadingUnits", "Reading Units"},
		{"Health", "Health", ""},
		{"State", "State"}
	};

	/**
	 * DeviceContext is moved up from Oem/Hpe by writeListSection for Firmware nodes.
	 */
	private static String[][] FIRMWARE_FIELDS = {
		{"Id", "Id"},
		{"Name", "Name"},
		{"DeviceContext", "Device Context"},
		{"Version", "Version"}
	};

	private static String[][] MEMORY_FIELDS = {
		{"Id", "Id"},
		{"BaseModuleType", "Base Module Type"},
		{"CacheSizeMiB", "Cache Size (MiB)"},
		{"CapacityMiB", "Capacity (MiB)"},
		{"Manufacturer", "Manufacturer"},
		{"MemoryDeviceType", "Memory Device Type"},
		{"MemoryType", "Memory Type"},
		{"Name", "Name"},
		{"OperatingSpeedMhz", "Operating Speed (MHz)"},
		{"PartNumber", "Part Number"},
		{"RankCount", "Rank Count"},
		{"VendorID", "Vendor ID"},
		{"Health", "Health", ""},
		{"State", "State"}
	};

	private static String[][] MANAGER_FIELDS;

	/**
	 * Network interfaces get no Status values added in writeListSection, so only Id is listed.
	 */
	private static String[][] NETWORK_INTERFACE_FIELDS = { {"Id", "Id"} };

	private static String[][] BATTERY_FIELDS;

	private static String[][] PCI_DEVICE_FIELDS = {
		{"Id", "Id"},
		{"BusNumber", "Bus Number"},
		{"ClassCode", "Class Code"},
		{"DeviceID", "Device ID"},
		{"DeviceType", "Device Type"},
		{"LocationString", "Location"},
		{"Name", "Name"},
	};

	private static String[][] PCI_BRIDGE_FIELDS = {
		{"Id", "Id"},
		{"BusNumber", "Bus Number"},
		{"Length", "Length"},
		{"LinkLanes", "Link Lanes"},
		{"Name", "Name"},
		{"SupportsHotPlug", "Supports Hot Plug"},
		{"Technology", "Technology"},
	};

	private static String[][] POWER_SUPPLY_FIELDS = {
		{"MemberId", "Id"},
		{"FirmwareVersion", "Firmware Version"},
		{"LastPowerOutputWatts", "Last Power Output (W)"},
		{"LineInputVoltage", "Line Input Voltage"},
		{"LineInputVoltageType", "Line Input Voltage Type"},
		{"Manufacturer", "Manufacturer"},
		{"Model", "Model"},
		{"Name", "Name"},
		{"PowerCapacityWatts", "Power Capacity (W)"},
		{"PowerSupplyType", "Power Supply Type"},
		{"SerialNumber", "SerialNumber"},
		{"Health", "Health", ""},
		{"State", "State"}
	};

	private static String[][] PROCESSOR_FIELDS = {
		{"Id", "Id"},
		{"InstructionSet", "Instruction Set"},
		{"Manufacturer", "Manufacturer"},
		{"MaxSpeedMHz", "Max Speed (MHz)"},
		{"Model", "Model"},
		{"Socket", "Socket"},
		{"TotalCores", "Total Cores"},
		{"TotalThreads", "Total Threads"},
		{"Health", "Health", ""},
		{"State", "State"}
	};

	/**
	 * The top-level storage node gets only Health added, so this table has a single coloured
	 * column.
	 */
	private static String[][] SMART_STORAGE_FIELDS =
	{
		{"Health", "Health", ""}
	};

	private static String[][] STORAGE_FIELDS =
	{
		{"Id", "Id"},
		{"Health", "Health", ""},
		{"State", "State"}
	};

	private static String[][] STORAGE_CONTROLLER_FIELDS =
	{
		{"MemberId", "Id"},
		{"Manufacturer", "Manufacturer"},
		{"Model", "Model"},
		{"SerialNumber", "Serial Number"},
		{"Health", "Health", ""},
		{"State", "State"}
	};

	private static String[][] TEMPERATURE_FIELDS =
	{
		{"MemberId", "Id"},
		{"Name", "Name"},
		{"PhysicalContext", "Physical Context"},
		{"ReadingCelsius", "Reading (C)"},
		{"SensorNumber", "Sensor Number"},
		{"UpperThresholdCritical", "Upper Threshold Critical"},
		{"UpperThresholdFatal", "Upper Threshold Fatal"},
		{"Health", "Health", ""},
		{"State", "State"}
	};

	private static String[][] USB_DEVICE_FIELDS =
	{
		{"Id", "Id"},
		{"Description", "Description"},
		{"DeviceCapacityMB", "Device Capacity (MB)"},
		{"DeviceName", "DeviceName"},
		{"Location", "Location"},
		{"Name", "Name"}
	};

	private static String[][] USB_PORT_FIELDS =
	{
		{"Id", "Id"},
		{"Description", "Description"},
		{"Location", "Location"},
		{"Name", "Name"},
		{"SharedCapability", "Shared Capability"},
		{"SpeedCapability", "Speed Capability"}
	};

	private static String[][] VOLUME_FIELDS =
	{
		{"Id", "Id"},
		{"CapacityBytes", "Capacity (Bytes)"},
		{"VolumeType", "Volume Type"},
		{"Health", "Health", ""},
		{"State", "State"}
	};

	/**
	 * EventNumber, RecommendedAction and Repaired are moved up from Oem/Hpe, CreatedUTC and
	 * CategoriesStr are computed, and HTMStatus is copied from an attribute. The coloured Severity
	 * column reads the event's own Severity element, not the OemHpeSeverity value the loop also
	 * puts.
	 */
	private static String[][] EVENT_FIELDS =
	{
		{"EventNumber", "Event Number"},
		{"Severity", "Severity", ""},
		{"CreatedUTC", "Created (UTC)"},
		{"CategoriesStr", "Categories"},
		{"Message", "Message"},
		{"RecommendedAction", "Recommended Action"},
		{"Repaired", "Repaired"},
		{"HTMStatus", "HROMA Status"}
	};

    //
    // Constructors
    //
    HpeDetailPage(HpeDumpCollector deviceArg, boolean readerFlag)
    {
        // A bare null would match both the CgiRequest and the StringBuffer constructors of the
        // base class; the cast picks the StringBuffer one.
        super((StringBuffer) null);
        device = deviceArg;
        readOnly = readerFlag;
        // Starting at ONE makes the first render choose the poll-timer mode from the feature set.
        pageMode = Severity.ONE;
    }

    HpeDetailPage(CgiRequest req)
    {
		super(req);
		// Long.parseLong throws NumberFormatException for a missing or non-numeric ref, so the
		// constructor fails instead of building a page.
		deviceRef = Long.parseLong(getParameter("ref"));
		// A null lookup result passes the cast and is reported by render. A device of another kind
		// throws ClassCastException here.
		device = (HpeDumpCollector)DeviceLookup.find(deviceRef);

        pageMode = Severity.ONE;
 		byteCounter = new ByteCountFormatter("ByteCount");
    }

    HpeDetailPage(StringBuffer bufferArg, Device deviceArg)
    {
        super(bufferArg);
        // A device of another type is caught below and leaves device null, so render writes its
        // invalid-reference message instead of sections.
        try
        {
            device = (HpeDumpCollector)deviceArg;
            deviceRef = device.getRef();
        }
        catch (ClassCastException ex) 
        {
            device = null;
        }
        pageMode = Severity.ONE;
 		byteCounter = new ByteCountFormatter("ByteCount");
    }

	/**
	 * Writes a one-row System Info table from About.xml, with Health and State moved up from
	 * Status. Any exception ends the section silently and can leave a table partly written.
	 */
	private void writeSystemInfo()
	{
		try
		{
			XmlNode systemInfo = loadXml("About.xml");

			if (systemInfo == null)
			{
				write("<h2>No System Info.</h2>");
				return;
			}

			XmlNode status = systemInfo.child("Status");

			systemInfo.add(status.child("Health"));
			systemInfo.add(status.child("State"));

			writeTableHeader(null, "System Info", SYSTEM_INFO_FIELDS);
			writeRow(null, systemInfo, SYSTEM_INFO_FIELDS);
			write("</table></p>" + "\n\r\n");
		}
		catch (Exception e) {}
	}

	/**
	 * Checks run in order and the first match wins: no remote user (null, empty or "none" in any
	 * case), a pending dump, a fetch in progress (its start time is shown), or a completed fetch
	 * within two hours. Only when none of these apply does it write a form that posts cmd AhsLog
	 * with a day count.
	 */
	private void writeAhsLogRequest()
	{
		String remoteUser = device.getField(19);

		// A remote user of "NONE" or "None" is refused just like a missing one.
		if ((remoteUser == null) || (remoteUser.length() <= 0) || "none".equalsIgnoreCase(remoteUser))
		{
			write("<p>AHS Log not available: No Remote User ID defined for this device.</p>\r\n");
			return;
		}

		if (device.dumpPending == true)
		{
			write("<p>AHS Log Fetch has been requested.</p>\n");
			return;
		}

		if (device.ahsFetchInProgress == true)
		{
			write("<p>AHS Log currently being fetched for this device." +
				"<br>Started: " + ByteUtils.formatDate(device.lastAhsFetchTime, ByteUtils.LOG_TIME_FORMAT) + "</p>\n");
			return;
		}

		Date date = new Date();
		// The window is 2*60*60*1000 = 7,200,000 ms. A fetch finished 90 minutes ago gives
		// 5,400,000, which is below the window, so the request is refused; one finished three
		// hours ago gives 10,800,000 and the form is shown. lastFetchDone must not be null.
		if (date.getTime() - device.lastFetchDone.getTime() <  (2 * 60 * 60) * 1000L)
		{
			write("<p>No AHS Log request allowed within 2 hours of last request.<br>Last AHS Log request completed at: " +
					ByteUtils.formatDate(device.lastFetchDone, ByteUtils.LOG_TIME_FORMAT) + ".</p>\n");
			return;
		}

		write("<p>" +
		"<form method=\"post\" action=\"CGI-HPEDISPLAY\">\n");

		// The hidden ref lets the CgiRequest constructor find the same device again when the
		// form is posted.
		write("<input type=\"hidden\" name=\"ref\" value=\"" + deviceRef + "\">\n");

		// The min and max attributes limit only the browser; render checks the posted value again
		// with parseDays.
		write("Fetch last <input type=\"number\" name=\"parameter\" min=\"1\" max=\"365\" step=\"1\" value=\"7\">" +
			" Days from AHS Log (1 to 365)");

		// The button's value becomes the cmd parameter, which render compares case-insensitively
		// with "AhsLog".
		write("<input type=\"submit\" name=\"cmd\" value=\"AhsLog\">\n");

		write("</form>" +
		"</p>\n");
	}

	/**
	 * The same remote-user check as above, but the two-hour window counts from lastAhsFetchTime. A
	 * request already known to CentralDumpFetch also blocks the form. The form posts cmd LogFetch,
	 * which render passes to GenericDumpFetch.start.
	 */
	private void writeLogFetchRequest()
	{
		String remoteUser = device.getField(19);

		if ((remoteUser == null) || (remoteUser.length() <= 0) || "none".equalsIgnoreCase(remoteUser))
		{
			write("<p>AHS Log not available: No Remote User ID defined for this device.</p>\r\n");
			return;
		}

		Date date = new Date();

		// Same 7,200,000 ms window as the AhsLog form, measured from the fetch start time instead
		// of its completion.
		if (date.getTime() - device.lastAhsFetchTime.getTime() <  (2 * 60 * 60) * 1000L)
		{
			write("<p>No AHS Log Request allowed within 2 hours of last request.<br>Last request at: " +
					ByteUtils.formatDate(device.lastAhsFetchTime, ByteUtils.LOG_TIME_FORMAT) + ".</p>\n");
			return;
		}

		// A non-null request means a fetch for this device is active; its text is shown in place
		// of the form.
		DumpFetchRequest request = CentralDumpFetch.instance.findDumpRequest(device);
		if (request != null)
		{
			write("<p>Log Fetch Active: " + request.toString() + ".</p>\n");
			return;
		}

		write("<p>" +
		"<form method=\"post\" action=\"CGI-HPEDISPLAY\">\n");

		write("<input type=\"hidden\" name=\"ref\" value=\"" + deviceRef + "\">\n");

		write("Fetch last <input type=\"number\" name=\"parameter\" min=\"1\" max=\"365\" step=\"1\" value=\"7\">" +
			" Days from AHS Log (1 to 365)");

		write("<input type=\"submit\" name=\"cmd\" value=\"LogFetch\">\n");

		write("</form>" +
		"</p>\n");

		write("<p>Collect AHS Log from this device.</p>\n");
	}

	/**
	 * For each Chassis node it writes the chassis table, then its devices, power supplies, fans
	 * and temperatures. Each empty or missing sub-list gets a "Chassis id: No ..." heading. One
	 * exception anywhere ends the whole chassis section, including any chassis not yet written.
	 */
	private void writeChassisList()
	{
		try
		{
			XmlNode chassisList = loadXml("ChassisList.xml");
			XmlNode[] chassisCollection;

			if (chassisList == null)
			{
				chassisCollection = null;
			}
			else
			{
				chassisCollection = chassisList.children("Chassis");
			}

			if ((chassisCollection == null) || (chassisCollection.length <= 0))
			{
				write("<h2>No Chassis.</h2>");
			}
			else
			{
				for (XmlNode chassis : chassisCollection)
				{
					String id;

					id = chassis.child("Id").value;

					// writeRow looks up only direct children by name, so nested values are added
					// onto the chassis node first.
					chassis.add(chassis.child("Status").child("Health"));
					chassis.add(chassis.child("Status").child("State"));
					chassis.add(chassis.child("FirmwareVersion").child("Current").child("VersionString"));

					writeTableHeader(null, "Chassis " + id, CHASSIS_FIELDS);
					writeRow(null, chassis, CHASSIS_FIELDS);
					write("</table></p>" + "\n\r\n");

					XmlNode deviceList = chassis.child("DevicesList");
					XmlNode[] deviceCollection;

					if (deviceList == null)
					{
						deviceCollection = null;
					}
					else
					{
						deviceCollection = deviceList.children("Device");
					}

					if ((deviceCollection == null) || (deviceCollection.length <= 0))
					{
						// The chassis id comes from the device's XML, so headings built from it
						// are escaped.
						write("<h2>" + escape("Chassis " + id + ": No Devices.") + "</h2>");
					}
					else
					{
						writeTableHeader(null, "Chassis " + id + " - Devices", DEVICE_FIELDS);

						for (XmlNode item : deviceCollection)
						{
							// Each device row needs its firmware version and status values moved
							// up before writeRow reads them.
							item.add(item.child("FirmwareVersion").child("Current").child("VersionString"));

							item.add(item.child("Status").child("Health"));
							item.add(item.child("Status").child("State"));

							writeRow(null, item, DEVICE_FIELDS);
						}

						write("</table></p>" + "\n\r\n");
					}

					// Power supplies sit under PowerObject, while fans and temperatures below
					// share ThermalObject.
					XmlNode powerSupplies = chassis.child("PowerObject").child("PowerSupplies");
					XmlNode[] powerSupplyList;

					if (powerSupplies == null)
					{
						powerSupplyList = null;
					}
					else
					{
						powerSupplyList = powerSupplies.children("Element");
					}

					if ((powerSupplyList == null) || (powerSupplyList.length <= 0))
					{
						write("<h2>" + escape("Chassis " + id + ": No Power Supplies.") + "</h2>");
					}
					else
					{
						writeTableHeader(null, "Chassis " + id + " - Power Supplies", POWER_SUPPLY_FIELDS);

						for (XmlNode item : powerSupplyList)
						{
							item.add(item.child("Status").child("Health"));
							item.add(item.child("Status").child("State"));

							writeRow(null, item, POWER_SUPPLY_FIELDS);
						}

						write("</table></p>" + "\n\r\n");
					}

					XmlNode fans = chassis.child("ThermalObject").child("Fans");
					XmlNode[] fanList;

					if (fans == null)
					{
						fanList = null;
					}
					else
					{
						fanList = fans.children("Element");
					}

					if ((fanList == null) || (fanList.length <= 0))
					{
						write("<h2>" + escape("Chassis " + id + ": No Fans.") + "</h2>");
					}
					else
					{
						writeTableHeader(null, "Chassis " + id + " - Fans", FAN_FIELDS);

						for (XmlNode item : fanList)
						{
							item.add(item.child("Status").child("Health"));
							item.add(item.child("Status").child("State"));

							writeRow(null, item, FAN_FIELDS);
						}

						write("</table></p>" + "\n\r\n");
					}

					XmlNode temperatures = chassis.child("ThermalObject").child("Temperatures");
					XmlNode[] temperatureList;

					if (temperatures == null)
					{
						temperatureList = null;
					}
					else
					{
						temperatureList = temperatures.children("Element");
					}

					if ((temperatureList == null) || (temperatureList.length <= 0))
					{
						write("<h2>" + escape("Chassis " + id + ": No Temperatures.") + "</h2>");
					}
					else
					{
						writeTableHeader(null, "Chassis " + id + " - Temperatures", TEMPERATURE_FIELDS);

						for (XmlNode item : temperatureList)
						{
							item.add(item.child("Status").child("Health"));
							item.add(item.child("Status").child("State"));

							writeRow(null, item, TEMPERATURE_FIELDS);
						}

						write("</table></p>" + "\n\r\n");
					}
				}
			}
		}
		catch (Exception e) {
			// Nothing to do.
		}
	}

	private void writeFirmwareList()
	{
		try
		{
			XmlNode firmwareList = loadXml("FirmwareList.xml");
			XmlNode[] firmwareCollection;

			if (firmwareList == null)
			{
				firmwareCollection = null;
			}
			else
			{
				firmwareCollection = firmwareList.children("Firmware");
			}

			if ((firmwareCollection == null) || (firmwareCollection.length <= 0))
			{
				write("<h2>No Firmware Inventory Information.</h2>");
				return;
			}

			for (XmlNode firmware : firmwareCollection)
			{
				firmware.add(firmware.child("Oem").child("DeviceContext"));
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Writes a table per processor, followed by that processor's cache table or a "No Cache"
	 * heading.
	 */
	private void writeProcessorList()
	{
		try
		{
			XmlNode processors = loadXml("ProcessorList.xml");
			XmlNode[] processorList;

			if (processors == null)
			{
				processorList = null;
			}
			else
			{
				processorList = processors.children("Processor");
			}

			if ((processorList == null) || (processorList.length <= 0))
			{
				write("<h2>No Processors.</h2>");
				return;
			}

			for (XmlNode processor : processorList)
			{
				String processorId = processor.child("Id").value;

				processor.add(processor.child("Status").child("Health"));
				processor.add(processor.child("Status").child("State"));

				writeTableHeader(null, "Processor " + processorId, PROCESSOR_FIELDS);
				writeRow(null, processor, PROCESSOR_FIELDS);
				write("</table></p>" + "\n\r\n");

				XmlNode cache = processor.child("Oem").child("Hpe").child("Cache");
				XmlNode[] cacheList;

				if (cache == null)
				{
					cacheList = null;
				}
				else
				{
					cacheList = cache.children("Element");
				}

				if ((cacheList == null) || (cacheList.length <= 0))
				{
					write("<h2>" + escape("Processor " + processorId + ": No Cache.") + "</h2>");
				}
				else
				{
					writeTableHeader(null, "Processor " + processorId + " - Cache", PROCESSOR_CACHE_FIELDS);

					for (XmlNode item : cacheList)
					{
						// Only the first Element of each SRAM type list is shown; if
						// CurrentSRAMType holds A and B, the column shows A.
						String currentSRAMType = item.child("CurrentSRAMType").child("Element").value;
						String supportedSRAMType = item.child("SupportedSRAMType").child("Element").value;

						item.put("CurrentSRAMTypeStr", currentSRAMType);
						item.put("SupportedSRAMTypeStr", supportedSRAMType);

						writeRow(null, item, PROCESSOR_CACHE_FIELDS);
					}

					write("</table></p>" + "\n\r\n");
				}
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Writes the Smart Storage health table, then for each array controller its own table and a
	 * disk drive table. The controller list and drive lists are located with find rather than
	 * child.
	 */
	private void writeSmartStorage()
	{
		try
		{
			XmlNode smartStorage = loadXml("SmartStorage.xml");

			if (smartStorage == null)
			{
				write("<h2>No Smart Storage.</h2>");
				return;
			}

			smartStorage.add(smartStorage.child("Status").child("Health"));

			writeTableHeader(null, "Smart Storage", SMART_STORAGE_FIELDS);
			writeRow(null, smartStorage, SMART_STORAGE_FIELDS);
			write("</table></p>" + "\n\r\n");

			XmlNode arrayList = smartStorage.find("ArrayControllerList");
			XmlNode[] arrayCollection;

			if (arrayList == null)
			{
				arrayCollection = null;
			}
			else
			{
				arrayCollection = arrayList.children("ArrayController");
			}

			if ((arrayCollection == null) || (arrayCollection.length <= 0))
			{
				write("<h2>No Array Controllers.</h2>");
				return;
			}

			for (XmlNode controller : arrayCollection)
			{
				String controllerId = controller.child("Id").value;

				controller.add(controller.child("Status").child("Health"));
				controller.add(controller.child("Status").child("State"));
				controller.add(controller.child("FirmwareVersion").child("Current").child("VersionString"));

				writeTableHeader(null, "Array Controller " + controllerId, ARRAY_CONTROLLER_FIELDS);
				writeRow(null, controller, ARRAY_CONTROLLER_FIELDS);
				write("</table></p>" + "\n\r\n");

				XmlNode driveList = controller.find("DiskDriveList");
				XmlNode[] driveCollection;

				if (driveList == null)
				{
					driveCollection = null;
				}
				else
				{
					driveCollection = driveList.children("DiskDrive");
				}

				if ((driveCollection == null) || (driveCollection.length <= 0))
				{
					write("<h2>" + escape("Array Controller " + controllerId + ": No Disk Drives.") + "</h2>");
				}
				else
				{
					writeTableHeader(null, "Array Controller " + controllerId + " - Disk Drives",
									 DISK_DRIVE_FIELDS);

					for (XmlNode drive : driveCollection)
					{
						drive.add(drive.child("Status").child("Health"));
						drive.add(drive.child("Status").child("State"));
						drive.add(drive.child("FirmwareVersion").child("Current").child("VersionString"));

						writeRow(null, drive, DISK_DRIVE_FIELDS);
					}

					write("</table></p>" + "\n\r\n");
				}
			}
		}
		catch (Exception e) {}
	}

	/**
	 * A missing or empty storage list writes nothing at all, unlike the other sections. Controller
	 * and volume tables are simply left out when absent.
	 */
	private void writeStorageList()
	{
		try
		{
			XmlNode storageList = loadXml("StorageList.xml");
			XmlNode[] storageCollection;

			if (storageList == null)
			{
				storageCollection = null;
			}
			else
			{
				storageCollection = storageList.children("Storage");
			}

			if ((storageCollection == null) || (storageCollection.length <= 0))
			{
				return;
			}

			for (XmlNode storage : storageCollection)
			{
				String storageId = storage.child("Id").value;

				storage.add(storage.child("Status").child("Health"));
				storage.add(storage.child("Status").child("State"));

				writeTableHeader(null, "Storage " + storageId, STORAGE_FIELDS);
				writeRow(null, storage, STORAGE_FIELDS);
				write("</table></p>" + "\n\r\n");

				XmlNode controllers = storage.child("StorageControllers");
				XmlNode[] controllerList;

				if (controllers == null)
				{
					controllerList = null;
				}
				else
				{
					controllerList = controllers.children("Element");
				}

				if ((controllerList != null) && (controllerList.length > 0))
				{
					writeTableHeader(null, "Storage " + storageId + " - Controllers", STORAGE_CONTROLLER_FIELDS);

					for (XmlNode controller : controllerList)
					{
						controller.add(controller.child("Status").child("Health"));
						controller.add(controller.child("Status").child("State"));

						writeRow(null, controller, STORAGE_CONTROLLER_FIELDS);
					}

					write("</table></p>" + "\n\r\n");
				}

				XmlNode volumes = storage.child("VolumeList");
				XmlNode[] volumeList;

				if (volumes == null)
				{
					volumeList = null;
				}
				else
				{
					volumeList = volumes.children("Volume");
				}

				if ((volumeList != null) && (volumeList.length > 0))
				{
					writeTableHeader(null, "Storage " + storageId + " - Volumes", VOLUME_FIELDS);

					for (XmlNode volume : volumeList)
					{
						volume.add(volume.child("Status").child("Health"));
						volume.add(volume.child("Status").child("State"));

						writeRow(null, volume, VOLUME_FIELDS);
					}

					write("</table></p>" + "\n\r\n");
				}
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Builds one events table. For each event it moves up the Oem/Hpe fields, copies the HTMStatus
	 * attribute, formats the creation time in UTC and joins the categories before writing the row.
	 */
	private void writeEventList()
	{
		try
		{
			XmlNode eventList = loadXml("EventList.xml");
			XmlNode[] eventCollection;

			if (eventList == null)
			{
				eventCollection = null;
			}
			else
			{
				eventCollection = eventList.children("Event");
			}

			if ((eventCollection == null) || (eventCollection.length <= 0))
			{
				write("<h2>No Events.</h2>");
				return;
			}

			writeTableHeader(null, "Events", EVENT_FIELDS);

			for (XmlNode event : eventCollection)
			{
				XmlNode oem = event.child("Oem").child("Hpe");

				event.add(oem.child("EventNumber"));
				event.add(oem.child("RecommendedAction"));
				event.add(oem.child("Repaired"));

				event.put("OemHpeSeverity", oem.child("Severity").value);
				event.put("HTMStatus", event.attribute("HTMStatus"));

				// Instant.parse needs an ISO-8601 instant such as one ending in Z. Other text
				// throws DateTimeParseException, the catch swallows it, and the remaining events
				// and the closing tags are not written.
				Instant created = Instant.parse(event.child("Created").value);

				// withZone is required because an Instant has no calendar fields, and formatting
				// it without a zone throws. The result reads year/month/day hour:minute:second in
				// UTC.
				DateTimeFormatter formatter =
					DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss").withZone(ZoneOffset.UTC);
				event.put("CreatedUTC", formatter.format(created));

				XmlNode[] categoryList = oem.child("Categories").children("Element");
				StringBuilder builder = new StringBuilder();

				// Joining elements A, B and C gives "A, B, C"; an empty list gives "".
				if (categoryList.length > 0)
				{
					builder.append(categoryList[0].value);
				}

				for (int i = 1; i < categoryList.length; i++)
				{
					builder.append(", " + categoryList[i].value);
				}

				event.put("CategoriesStr", builder.toString());

				writeRow(null, event, EVENT_FIELDS);
			}

			write("</table></p>" + "\n\r\n");
		}
		catch (Exception e) {}
	}
	
	/**
	 * Writes a one-row Device table and a one-row Timestamps table, then passes the device to
	 * writeDeviceData for more rows.
	 */
	private void writeDeviceSummary()
    {
		String[] headings = new String[] {"Name", "Location", "Site ID.", "Serial", "Status"};
		String[] times =
				new String[] {"Created", "Modified", "Last Reported Failure", "Last Communication"};

        startTable("Device", headings);

       	// Row 1
       	write("<tr><td>" + escape(device.getField(0)) + "</td><td>" + escape(device.getField(1)) +
			"</td><td>" + escape(device.getField(4)) + "</td><td>" + escape(device.getField(3)) + "</td>");

        // Only the low four bits of the status pick the cell class. For example, 0x14 gives 4, so
        // badStatus; 1 is goodStatus, 2 and 5 share badTime, 3 is notMonitored, and any other
        // value gets a plain cell.
        switch (device.getStatus() & 0xf)
        {
          case 1:
            write("<td class=goodStatus>");
            break;

          case 2:
          case 5:
            write("<td class=badTime>");
            break;

          case 3:
            write("<td class=notMonitored>");
            break;

          case 4:
            write("<td class=badStatus>");
            break;

          default:
            write("<td>");
            break;
        }

		write(escape(device.getField(5)) + "</tr>");

        // Close the table.
		write("</table></p>" + "\n\r\n");

        // Row 1
        startTable("Timestamps", times);
		// The first three times follow the headings Created, Modified and Last Reported Failure.
		// Last Communication, from time 8, is written after the status check below.
		write("<tr><td>" + ByteUtils.formatDate(device.getTime(10), ByteUtils.TIMESTAMP_FORMAT) + 
			"</td><td>" + ByteUtils.formatDate(device.getTime(11), ByteUtils.TIMESTAMP_FORMAT) + 
	  		"</td><td>" + ByteUtils.formatDate(device.getTime(12), ByteUtils.TIMESTAMP_FORMAT) + "</td>");

	 	// The same low-nibble value 3 that marks the status cell also shades the Last
	 	// Communication cell.
	 	if ((device.getStatus() & 0xf) == 3)
        {
            write("<td class=notMonitored>");
        }
        else
        {
            write("<td>");
        }

        write(ByteUtils.formatDate(device.getTime(8), ByteUtils.TIMESTAMP_FORMAT) + "</td></tr>");

        // Close the table.
       	write("</table></p>" + "\n\r\n");

		// Show additional device data.
		writeDeviceData(device);
    }
	
	/**
	 * Writes the page body.
	 */
	@Override
	protected final void render()
	{
		// The title is written first, even when the device reference is invalid.
		writeTitle("Hitachi Advanced Server HA800");

		if (device == null)
		{
			write("<p><strong>LOGIC ERROR!</strong>\n");
			write("<br>Supplied reference was invalid.</p>\n");
		}
		else
		{
			//
			// See if command.
			//
			if ((request != null) && (request.getMethod().equalsIgnoreCase("post")))
			{
				// Commands run only on a POST. Pages built without a CgiRequest have a null
				// request, so no command is handled.
				if ("AhsLog".equalsIgnoreCase(getParameter("cmd")))
				{
					Logger.log(90100, "Queueing AHS Log Fetch");
					// The parameter must be an integer from 1 to 365, matching the form's min and
					// max attributes. Any other value is refused.
					int days = parseDays(getParameter("parameter"));
					// parseDays returns -1 for anything outside 1..365, so "400" or "abc" writes
					// the refusal message and queues nothing.
					if (days > 0)
					{
						device.setRecentDays(days);
						// AhsLog only marks the device; LogFetch below starts the fetch at once.
						device.markDumpAvailable(true);
					}
					else
					{
						write("<p>Day count must be a whole number from 1 to 365.</p>\n");
					}
				}
				else if ("LogFetch".equalsIgnoreCase(getParameter("cmd")))
				{
					int days = parseDays(getParameter("parameter"));
					if (days > 0)
					{
						device.setRecentDays(days);
						GenericDumpFetch.start(device);
						Logger.log(90100, "Starting AHS Log Fetch");
					}
					else
					{
						write("<p>Day count must be a whole number from 1 to 365.</p>\n");
					}
				}
				else
				{
					Logger.log(600, "No Command !");
				}
			}

        	// The summary comes after command handling, so a refusal message appears above it.
        	writeDeviceSummary();

	    	switch (pageMode)
			{
				case Severity.ONE:
				{
					// indexOf matches a substring, so any featureSet containing "dismetrics" gives
					// TWO; the empty default gives THREE. pageMode keeps the new value, so a later
					// render on the same instance takes the TWO branch or writes nothing.
					pageMode = ConfigManager.getStringOrDefault("featureSet", "").indexOf("dismetrics") >= 0 ? Severity.TWO : Severity.THREE;

					// Only TWO shows the poll timer.
					if (pageMode != Severity.THREE)
					{
						write(device.pollTimer.toHtml());
					}
				}
				break;
				
				case Severity.TWO:
				{
					write(device.pollTimer.toHtml());
				}
			}
			 
			// System info.
			try
			{
				// Same System Info table as writeSystemInfo; a failure here skips only this
				// section.
				XmlNode systemInfo = loadXml("About.xml");

				if (systemInfo == null)
				{
					write("<h2>No System Info.</h2>");
				}
				else
				{
					XmlNode status = systemInfo.child("Status");

					systemInfo.add(status.child("Health"));
					systemInfo.add(status.child("State"));

					writeTableHeader(null, "System Info", SYSTEM_INFO_FIELDS);
					writeRow(null, systemInfo, SYSTEM_INFO_FIELDS);
					write("</table></p>");
					write("\n\r\n");
				}
			}
			catch (Exception e) {}

			// Write chassis.
			writeChassisList();
		
			// Ethernet interfaces.
			writeListSection("EthernetInterfaceList.xml", "EthernetInterface", "Ethernet Interfaces",
							 ETHERNET_FIELDS);

			// Firmware inventory.
			writeListSection("FirmwareList.xml", "Firmware", "Firmware Inventory", FIRMWARE_FIELDS);

			// Memory.
			writeListSection("MemoryList.xml", "Memory", "Memory", MEMORY_FIELDS);

			// Network interfaces.
			writeListSection("NetworkInterfaceList.xml", "NetworkInterface", "Network Interfaces",
							 NETWORK_INTERFACE_FIELDS);

			// Processors.
			try
			{
				// A processor section like writeProcessorList: one table per processor and a cache
				// table after it.
				XmlNode processors = loadXml("ProcessorList.xml");
				XmlNode[] processorList;

				if (processors == null)
				{
					processorList = null;
				}
				else
				{
					processorList = processors.children("Processor");
				}

				if ((processorList == null) || (processorList.length <= 0))
				{
					write("<h2>No Processors.</h2>");
				}
				else
				{
					for (XmlNode processor : processorList)
					{
						String processorId;

						processorId = processor.child("Id").value;

						processor.add(processor.child("Status").child("Health"));
						processor.add(processor.child("Status").child("State"));

						writeTableHeader(null, "Processor " + processorId, PROCESSOR_FIELDS);
						writeRow(null, processor, PROCESSOR_FIELDS);
						write("</table></p>" + "\n\r\n");

						XmlNode cache = processor.child("Oem").child("Hpe").child("Cache");
						XmlNode[] cacheList;

						if (cache == null)
						{
							cacheList = null;
						}
						else
						{
							cacheList = cache.children("Element");
						}

						if ((cacheList == null) || (cacheList.length <= 0))
						{
							write("<h2>" + escape("Processor " + processorId + ": No Cache.") + "</h2>");
						}
						else
						{
							writeTableHeader(null, "Processor " + processorId  + " - Cache",
											 PROCESSOR_CACHE_FIELDS);

							for (XmlNode item : cacheList)
							{
								// As in writeProcessorList, only the first SRAM type Element is
								// shown.
								String currentSRAMType = item.child("CurrentSRAMType").child("Element").value;
								String supportedSRAMType = item.child("SupportedSRAMType").child("Element").value;

								item.put("CurrentSRAMTypeStr", currentSRAMType);
								item.put("SupportedSRAMTypeStr", supportedSRAMType);

								writeRow(null, item, PROCESSOR_CACHE_FIELDS);
							}

							write("</table></p>" + "\n\r\n");
						}
					}
				}
			}
			catch (Exception e) {}

			// Smart storage.
			try
			{
				// A Smart Storage section like writeSmartStorage, with controllers and drives
				// nested per controller.
				XmlNode smartStorage = loadXml("SmartStorage.xml");

				if (smartStorage == null)
				{
					write("<h2>No Smart Storage.</h2>");
				}
				else
				{
					smartStorage.add(smartStorage.child("Status").child("Health"));

					writeTableHeader(null, "Smart Storage", SMART_STORAGE_FIELDS);
					writeRow(null, smartStorage, SMART_STORAGE_FIELDS);
					write("</table></p>" + "\n\r\n");

					// The controller and drive lists are located with find rather than child.
					XmlNode arrayList = smartStorage.find("ArrayControllerList");
					XmlNode[] arrayCollection;

					if (arrayList == null)
					{
						arrayCollection = null;
					}
					else
					{
						arrayCollection = arrayList.children("ArrayController");
					}

					if ((arrayCollection == null) || (arrayCollection.length <= 0))
					{
						write("<h2>No Array Controllers.</h2>");
					}
					else
					{
						for (XmlNode controller : arrayCollection)
						{
							String controllerId;

							controllerId = controller.child("Id").value;

							controller.add(controller.child("Status").child("Health"));
							controller.add(controller.child("Status").child("State"));
							controller.add(controller.child("FirmwareVersion").child("Current").child("VersionString"));

							writeTableHeader(null, "Array Controller " + controllerId,
							                 ARRAY_CONTROLLER_FIELDS);

							writeRow(null, controller, ARRAY_CONTROLLER_FIELDS);
							write("</table></p>" + "\n\r\n");

							XmlNode driveList = controller.find("DiskDriveList");
							XmlNode[] driveCollection;

							if (driveList == null)
							{
								driveCollection = null;
							}
							else
							{
								driveCollection = driveList.children("DiskDrive");
							}

							if ((driveCollection == null) || (driveCollection.length <= 0))
							{
								write("<h2>" + escape("Array Controller " + controllerId + ": No Disk Drives.") + "</h2>");
							}
							else
							{
								writeTableHeader(null, "Array Controller " + controllerId + " - Disk Drives",
												 DISK_DRIVE_FIELDS);

								for (XmlNode drive : driveCollection)
								{
									drive.add(drive.child("Status").child("Health"));
									drive.add(drive.child("Status").child("State"));
									drive.add(drive.child("FirmwareVersion").child("Current").child("VersionString"));

									writeRow(null, drive, DISK_DRIVE_FIELDS);
								}

								write("</table></p>" + "\n\r\n");
							}
						}
					}
				}
			}
			catch (Exception e) {}

			// Storage
			try
			{
				// As in writeStorageList, an empty storage list writes no heading.
				XmlNode storageList = loadXml("StorageList.xml");
				XmlNode[] storageCollection;

				if (storageList == null)
				{
					storageCollection = null;
				}
				else
				{
					storageCollection = storageList.children("Storage");
				}

				if ((storageCollection != null) && (storageCollection.length > 0))
				{
					for (XmlNode storage : storageCollection)
					{
						String storageId;

						storageId = storage.child("Id").value;

						storage.add(storage.child("Status").child("Health"));
						storage.add(storage.child("Status").child("State"));

						writeTableHeader(null, "Storage " + storageId, STORAGE_FIELDS);
						writeRow(null, storage, STORAGE_FIELDS);
						write("</table></p>" + "\n\r\n");

						{
							XmlNode controllers = storage.child("StorageControllers");
							XmlNode[] controllerList;

							if (controllers == null)
							{
								controllerList = null;
							}
							else
							{
								controllerList = controllers.children("Element");
							}

							if ((controllerList != null) && (controllerList.length > 0))
							{
								writeTableHeader(null, "Storage " + storageId + " - Controllers",
											STORAGE_CONTROLLER_FIELDS);

								for (XmlNode controller : controllerList)
								{
									controller.add(controller.child("Status").child("Health"));
									controller.add(controller.child("Status").child("State"));

									writeRow(null, controller, STORAGE_CONTROLLER_FIELDS);
								}

								write("</table></p>" + "\n\r\n");
							}
						}

						{
							XmlNode volumes = storage.child("VolumeList");
							XmlNode[] volumeList;

							if (volumes == null)
							{
								volumeList = null;
							}
							else
							{
								volumeList = volumes.children("Volume");
							}

							if ((volumeList != null) && (volumeList.length > 0))
							{
								writeTableHeader(null, "Storage " + storageId + " - Volumes",
											VOLUME_FIELDS);

								for (XmlNode volume : volumeList)
								{
									volume.add(volume.child("Status").child("Health"));
									volume.add(volume.child("Status").child("State"));

									writeRow(null, volume, VOLUME_FIELDS);
								}

								write("</table></p>" + "\n\r\n");
							}
						}
					}
				}
			}
			catch (Exception e) {}

			// USB Devices.
			writeListSection("USBDeviceList.xml", "USBDevice", "USB Devices", USB_DEVICE_FIELDS);

			// USB Ports.
			writeListSection("USBPortList.xml", "USBPort", "USB Ports", USB_PORT_FIELDS);

			// Events
			try
			{
				// An events section like writeEventList; a bad Created value ends it the same way.
				XmlNode eventList = loadXml("EventList.xml");
				XmlNode[] eventCollection;

				if (eventList == null)
				{
					eventCollection = null;
				}
				else
				{
					eventCollection = eventList.children("Event");
				}

				if ((eventCollection == null) || (eventCollection.length <= 0))
				{
					write("<h2>No Events.</h2>");
				}
				else
				{
					writeTableHeader(null, "Events", EVENT_FIELDS);

					for (XmlNode event : eventCollection)
					{
						XmlNode oem;

						oem = event.child("Oem");
						oem = oem.child("Hpe");

						event.add(oem.child("EventNumber"));
						event.add(oem.child("RecommendedAction"));
						event.add(oem.child("Repaired"));

						event.put("OemHpeSeverity", oem.child("Severity").value);
						event.put("HTMStatus", event.attribute("HTMStatus"));

						// Needs an ISO-8601 instant; other text throws and the catch ends the
						// section.
						Instant created = Instant.parse(event.child("Created").value);

						DateTimeFormatter formatter =
							DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss").withZone(ZoneOffset.UTC);
						event.put("CreatedUTC", formatter.format(created));

						XmlNode categories = oem.child("Categories");
						XmlNode[] categoryList = categories.children("Element");
						StringBuilder builder = new StringBuilder();

						if (categoryList.length > 0)
						{
							builder.append(categoryList[0].value);
						}

						for (int i = 1; i < categoryList.length; i++)
						{
							builder.append(", " + categoryList[i].value);
						}

						event.put("CategoriesStr", builder.toString());

						writeRow(null, event, EVENT_FIELDS);
					}

					write("</table></p>" + "\n\r\n");
				}
			}
			catch (Exception e) {}

        	// The log fetch form or its status line always comes last, after every section.
        	writeLogFetchRequest();
		}
	}

	/**
	 * Builds a separate HtmlBlock page titled with field 3 and adds the device summary. It then
	 * reads the telemetry file named by field -202. A missing file, or a telemetry id whose text
	 * is "null", adds a message to sidebarComponents. Every path returns the page's string.
	 */
	protected final String buildDocument()
	{
		HtmlBlock result = createPage("Hitachi Advanced Server HA800 " + device.getField(3) + " Detail");

		HtmlBlock summary = createSummary(device);
		content = summary;

		result.add(summary);

		XmlFile xmlFile = new XmlFile(device.getField(-202));

		if (!xmlFile.exists())
		{
			// The message goes into the sidebarComponents element, not into result itself.
			XmlElement errorDiv = sidebarComponents;
			errorDiv.add(createMessage("No Data Available"));
			return (result.toString());
		}

		telemetry = xmlFile.getRoot().child("telemetries");

		telemetry = telemetry.child("telemetry");

		// The match ignores case, so an id of "NULL" also counts as no data.
		if (telemetry.child("id").value.equalsIgnoreCase("null"))
		{
			XmlElement errorDiv = sidebarComponents;
			errorDiv.add(createMessage("No Telemetry Data Available"));
			return result.toString();
		}

		return result.toString();
	}

	/**
	 * Opens a bordered table inside a paragraph and writes the header row. The title is escaped,
	 * but headings come from the field tables and are written as they are. idArg is not read, and
	 * the caller must write the rows and the closing "</table></p>".
	 */
	private void writeTableHeader(String idArg, String title, String[][] list)
	{
		write("<p><table border>");

		if (title != null)
		{
			write("<caption><strong>" + escape(title) + "</strong></caption>");
		}

		write("<tr>");

		for (int i = 0; i < list.length; i++)
		{
			write("<th>" + list[i][1] + "</th>");
		}

		write("</tr>\r\n");
	}

	/**
	 * Writes one cell per field-table row in array order, looking each element up as a direct
	 * child of ep. The test argument is not read.
	 */
	private void writeRow(String test, XmlNode ep, String[][] list)
	{
		String nodeName;
		String nodeValue;
		int severity = 4;

		write("<tr>");

		for (int i = 0; i < list.length; i++)
		{
			try
			{
				nodeName = list[i][0];

				nodeValue = ep.child(nodeName).value;

				// Only the exact text "NULL" is blanked; "null" is shown as it is.
				if ("NULL".equals(nodeValue))
				{
					nodeValue = "";
				}

				// Reset for each field so one coloured cell does not carry its colour into the
				// next.
				severity = 4;

				// Only fields with a third entry are coloured by status.
				if (list[i].length > 2)
				{
					// Matching is exact and case-sensitive. A Health of "Warning" gives 2 and
					// statusWarn, "Critical" gives statusError, "OK" gives statusGood, and an
					// unlisted value such as "Degraded" gets a plain cell.
					if (nodeValue.equals("Critical"))
					{
						severity = 3;
					}
					else if (nodeValue.equals("Warning") || nodeValue.equals("Caution"))
					{
						severity = 2;
					}
					else if (nodeValue.equals("OK") || nodeValue.equals("Informational") || nodeValue.equals("Repaired"))
					{
						severity = 1;
					}
				}

				switch (severity)
				{
					case 1:
						write("<td class=statusGood>");
						break;

					case 2:
						write("<td class=statusWarn>");
						break;

					case 3:
						write("<td class=statusError>");
						break;

					default:
						write("<td>");
						break;
				}

				write(escape(nodeValue));

				write("</td>");
			}
			catch (Exception t)
			{
				// A failed lookup, such as a missing element, writes a "Not Found" cell with the
				// element name, and the row goes on with the next field.
				write("<td>Not Found: " + list[i][0]);
			}
		}

		write("</tr>\r\n");
	}

	/**
	 * Writes one table for every nodeName child of the loaded file's root, or a "No title."
	 * heading when there are none. Before each row it adds values according to the node name.
	 */
	private void writeListSection(String fileName, String nodeName, String title, String[][] fields)
	{
		try
		{
			XmlNode baseEp = loadXml(fileName);
			XmlNode[] list;

			if (baseEp == null)
			{
				list = null;
			}
			else
			{
				list = baseEp.children(nodeName);
			}

			if ((list == null) || (list.length <= 0))
			{
				write("<h2>No " + title + ".</h2>");
				return;
			}

			writeTableHeader(null, title, fields);

			for (XmlNode ep : list)
			{
				// The listed names get Status/Health and State moved up. Firmware gets
				// Oem/Hpe/DeviceContext, and any other name, such as NetworkInterface or USBPort,
				// is written unchanged.
				switch (nodeName)
				{
					case "EthernetInterface":
						// Fall through.
					case "Memory":
						// Fall through.
					case "About":
						// Fall through.
					case "Chassis":
						// Fall through.
					case "Processor":
					{
						XmlNode status = ep.child("Status");

						ep.add(status.child("Health"));
						ep.add(status.child("State"));
					}
					break;

					case "Firmware":
					{
						ep.add(ep.child("Oem").child("Hpe").child("DeviceContext"));
					}
				}

				writeRow(null, ep, fields);
			}

			write("</table></p>" + "\n\r\n");
		}
		catch (Exception e) {}
	}

	/**
	 * Resolves a file name inside the device's data directory and returns its root node. Any
	 * exception gives null, which callers show as "No ...".
	 */
	private XmlNode loadXml(String xmlFileArg)
	{
		XmlNode baseEp = null;

		try
		{
			// For example, a directory of /data/dev and About.xml give /data/dev/About.xml on a
			// system whose separator is /.
			String filePath = device.getField(-201) + File.separator + xmlFileArg;
			XmlFile xmlFile = new XmlFile(filePath);

			baseEp = xmlFile.getRoot();
		}
		catch (Exception e) {
			// Nothing to do.
		}

		return (baseEp);
	}
	
	/**
	 * Returns the day count when the text is a whole number from 1 to 365, otherwise -1.
	 */
	private static int parseDays(String text)
	{
		try
		{
			// Integer.parseInt throws NumberFormatException for null, blanks, decimals such as
			// "7.5" and values beyond int range, all of which become -1. "+7" parses as 7.
			int days = Integer.parseInt(text);
			// 1 and 365 are accepted; 0 and 366 become -1.
			return ((days >= 1) && (days <= 365)) ? days : -1;
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * Writes one heading-and-value row for the element that find returns for endPointName. The
	 * heading text is written as it is, and the value is escaped.
	 */
	private void writeField(XmlNode ep, String fieldName, String endPointName)
	{
		write("<tr><th>" + fieldName + "</th>");
		
		XmlNode field = ep.find(endPointName);
		write("<td>" + escape(field.value) + "</td>");

		write("</tr>");
	}
}
