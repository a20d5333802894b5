/*
 * Polls an IO expansion chassis over SNMP v2 as one data-store record of type 'B'. The record
 * holds 40 chassis fields plus maps of power supply, fan, PCIe and up-port sub-objects. configure
 * resets the walk to ioChassisStatic; after that, fetch and parseResponse alternate. fetch sends
 * the requests for pollState, and parseResponse stores each answer and moves pollState on when a
 * step's last answer arrives. The walk reads the static chassis columns, then the dynamic ones,
 * may detour through the MAR monitor, and then, for each sub-object kind, reads one status per
 * instance and fetches full rows only for instances whose status is 2. isValidFor renders the
 * fields, lists and MAR info as an XML report, and writeAll persists the MAR monitor after the
 * record.
 */
package hds.hitrack.dfmon;

import telbeno.TelbeNoException;
import telbeno.SNMPObject;
import telbeno.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

final class PzSystemData extends PollingDevice
{
	private static final int LOG_CODE_BASE = 90000;

	// static fields
	private static int MODEL_INDEX = 0;
	private static int TYPE_INDEX = 1;
	private static int CHASSIS_ID_INDEX = 2;
	private static int SERIAL_INDEX = 3;
	private static int MAX_CURRENT_INDEX = 4;
	private static int MAX_POWER_INDEX = 5;
	private static int CURRENT_INDEX = 6;
	private static int POWER_INDEX = 7;
	private static int VOLTAGE_INDEX = 8;
	private static int CURRENT_TYPE_INDEX = 9;
	private static int HIGH_TEMP_THRESHOLD_INDEX = 10;
	private static int LOW_TEMP_THRESHOLD_INDEX = 11;
	private static int CHASSIS_HEIGHT_INDEX = 12;
	private static int CHASSIS_SIZE_INDEX = 13;
	private static int TOTAL_MASS_INDEX = 14;
	private static int UNITS_COUNT_INDEX = 15;
	private static int FIRMWARE0_INDEX = 16;
	private static int FIRMWARE1_INDEX = 17;
	private static int PS_COUNT_INDEX = 18;
	private static int FAN_COUNT_INDEX = 19;
	private static int PCIE_COUNT_INDEX = 20;
	private static int UPPORT_COUNT_INDEX = 21;
	private static int UPPORT_STATUS0_INDEX = 22;
	private static int UPPORT_STATUS1_INDEX = 23;

	// dynamic fields
	private static int DYNAMIC_CURRENT_INDEX = 24;
	private static int DYNAMIC_CURRENT_ALIAS_INDEX = DYNAMIC_CURRENT_INDEX;
	private static int DYNAMIC_POWER_INDEX = 25;
	private static int FAN_AIR_VOLUME_INDEX = 26;
	private static int STATUS_LED1_INDEX = 27;
	private static int STATUS_LED2_INDEX = 28;
	private static int POWER_STATUS_INDEX = 29;
	private static int ALARM_LED_INDEX = 30;
	private static int AMBIENT_TEMP1_INDEX = 31;
	private static int AMBIENT_TEMP1_VALID_INDEX = 32;
	private static int AMBIENT_TEMP2_INDEX = 33;
	private static int AMBIENT_TEMP2_VALID_INDEX = 34;
	private static int EXHAUST_TEMP1_INDEX = 35;
	private static int EXHAUST_TEMP1_VALID_INDEX = 36;
	private static int EXHAUST_TEMP2_INDEX = 37;
	private static int EXHAUST_TEMP2_VALID_INDEX = 38;
	private static int MAR_LATEST_INFO_INDEX = 39;

	/**
	 * Length of the fields array: 40, one past MAR_LATEST_INFO_INDEX (39).
	 */
	private static int LAST_INDEX = MAR_LATEST_INFO_INDEX + 1;

	/**
	 * List ids index both subObjects and LIST_NAMES, and are the list numbers that getSortedKeys
	 * and getSubObject take.
	 */
	private static int PSM_LIST_ID = 0;
	private static int FAN_LIST_ID = 1;
	private static int PCIE_LIST_ID = 2;
	private static int UPPORT_LIST_ID = 3;
	private static int MAR_LIST_ID = 4;

	/**
	 * Returned by getPrefixes: the chassis label first, then one label per sub-object kind.
	 */
	private static String[] IO_LABELS = {
		"IO Expansion Chassis ", "IO PSM ", "IO FAN ", "IO PCIe",
		"IO UpPort " };

	// report list names
	private static String PSM_LIST_NAME = "IOPsmList";
	private static String FAN_LIST_NAME = "IOFanList";
	private static String PCIE_LIST_NAME = "IOPcieList";
	private static String UPPORT_LIST_NAME = "IoUpPortList";
	private static String MAR_LIST_NAME = "IoMarList";

	// lookup table for current type
	static final String[] CURRENT_TYPE_LABELS = {
		null, "AC", "DC", "Unknown" };
	/**
	 * Each label table leaves index 0 null and puts labels at the codes from 1 up, e.g.
	 * ON_OFF_LABELS[2] is "On".
	 */
	private static String[] ON_OFF_LABELS = {
		null, "Off", "On" };
	private static String[] ALARM_LABELS = {
		null, "Off", "Solid Orange", "Solid Red" };
	static final String[] VALID_LABELS = {
		null, "Invalid", "Valid" };
	static final String[] POWER_LABELS = {
		null, "Power Off", "Power On", "Unknown" };
	static final String[] HEALTH_LABELS = {
		null, "Normal", "Fault", "Unknown" };
	static final String[] GROUP_LABELS = {
		null, "Group 0", "Group 1" };
	private static String[] UPORT_STATUS_LABELS = {
		null, "1:4 mode", "1:8 mode", "ESD" };

	/**
	 * Its length sets how many sub-object maps doFetch creates and how many lists runPoll logs.
	 */
	private static String[] LIST_NAMES = { PSM_LIST_NAME, FAN_LIST_NAME, PCIE_LIST_NAME,
			UPPORT_LIST_NAME };
	// status level mapping
	static final int[] STATUS_LABEL_MAP = {
		0, 1, 3, 4 };

	/**
	 * Passed with ALARM_LABELS to the Alarm LED field: code 1 maps to 1, and codes 2 and 3 (orange
	 * and red) both map to 3.
	 */
	private static int[] ALARM_LABEL_MAP = {
		0, 1, 3, 3 };

	private static int[] cachedIndexes;

	/**
	 * Element that wraps the chassis fields in the report; also the layout name on the style 1
	 * report page.
	 */
	private static final String SYSTEM_AREA_TAG = "SystemArea";

	/**
	 * Chassis subtree; SYSTEM_FIELD and DYNAMIC_FIELD_GROUP below it carry the static and dynamic
	 * columns that the two field maps use.
	 */
	private static RevisionRange
	CHASSIS_FIELDS = new RevisionRangeFactory(SymphonySys.enterpriseOid, 11);

	static final RevisionRange
	MODEL_PARENT_FIELD = new RevisionRangeFactory(SymphonySys.enterpriseOid, 12);

	static final RevisionRange
	TYPE_PARENT_FIELD = new RevisionRangeFactory(SymphonySys.enterpriseOid, 13);

	static final RevisionRange
	CHASSIS_ID_PARENT_FIELD = new RevisionRangeFactory(SymphonySys.enterpriseOid, 14);

	static final RevisionRange
	SERIAL_PARENT_FIELD = new RevisionRangeFactory(SymphonySys.enterpriseOid, 15);

	private static RevisionRange
	SYSTEM_FIELD = new RevisionRangeFactory(CHASSIS_FIELDS, 1);

	static final RevisionRange
	DYNAMIC_FIELD_GROUP = new RevisionRangeFactory(CHASSIS_FIELDS, 2);

	/**
	 * Each entry ties a column under its parent node to a field slot, which findInstance returns
	 * in parseResponse; e.g. SYSTEM_FIELD column 5 lands in Model (slot 0). The count entries read
	 * column 1 of each sub-object root, and discovery sizes its requests from them. The last
	 * entry, up-port status 1, is the one whose answer moves the poll on.
	 */
	private static RevisionRange[]
	STATIC_FIELD_MAP = {
		new RevisionRangeImpl(SYSTEM_FIELD, 5, MODEL_INDEX, 1),
		new RevisionRangeImpl(SYSTEM_FIELD, 6, TYPE_INDEX, 1),
		new RevisionRangeImpl(SYSTEM_FIELD, 7, CHASSIS_ID_INDEX, 1),
		new RevisionRangeImpl(SYSTEM_FIELD, 8, SERIAL_INDEX, 1),
		new RevisionRangeImpl(SYSTEM_FIELD, 9, MAX_CURRENT_INDEX, 1),
		new RevisionRangeImpl(SYSTEM_FIELD, 10, MAX_POWER_INDEX, 1),
		new RevisionRangeImpl(SYSTEM_FIELD, 11, CURRENT_INDEX, 1),
		new RevisionRangeImpl(SYSTEM_FIELD, 12, POWER_INDEX, 1),
		new RevisionRangeImpl(SYSTEM_FIELD, 13, VOLTAGE_INDEX, 1),
		new RevisionRangeImpl(SYSTEM_FIELD, 14, CURRENT_TYPE_INDEX, 1),
		new RevisionRangeImpl(SYSTEM_FIELD, 15, HIGH_TEMP_THRESHOLD_INDEX, 1),
		new RevisionRangeImpl(SYSTEM_FIELD, 16, LOW_TEMP_THRESHOLD_INDEX, 1),
		new RevisionRangeImpl(SYSTEM_FIELD, 17, CHASSIS_HEIGHT_INDEX, 1),
		new RevisionRangeImpl(SYSTEM_FIELD, 18, CHASSIS_SIZE_INDEX, 1),
		new RevisionRangeImpl(SYSTEM_FIELD, 19, TOTAL_MASS_INDEX, 1),
		new RevisionRangeImpl(SYSTEM_FIELD, 20, UNITS_COUNT_INDEX, 1),
		new RevisionRangeImpl(SYSTEM_FIELD, 21, FIRMWARE0_INDEX, 1),
		new RevisionRangeImpl(SYSTEM_FIELD, 22, FIRMWARE1_INDEX, 1),
		new RevisionRangeImpl(SymphonyIoPsm.rootSpec, 1, PS_COUNT_INDEX, 1),
		new RevisionRangeImpl(SymphonyIoFan.rootSpec, 1, FAN_COUNT_INDEX, 1),
		new RevisionRangeImpl(SymphonyIoPcie.rootSpec, 1, PCIE_COUNT_INDEX, 1),
		new RevisionRangeImpl(SymphonyIoUpPortRecord.rootSpec, 1, UPPORT_COUNT_INDEX, 1),
		new RevisionRangeImpl(SymphonyIoUpPortRecord.rootSpec, 2, UPPORT_STATUS0_INDEX, 1),
		new RevisionRangeImpl(SymphonyIoUpPortRecord.rootSpec, 3, UPPORT_STATUS1_INDEX, 1),
	};

	/**
	 * Dynamic columns 1 to 16 map to slots 24 to 39; the last, MAR latest info, ends the chassis
	 * part of the walk in parseResponse.
	 */
	private static RevisionRange[]
	DYNAMIC_FIELD_MAP = {
		new RevisionRangeImpl(DYNAMIC_FIELD_GROUP, 1, DYNAMIC_CURRENT_INDEX, 1),
		new RevisionRangeImpl(DYNAMIC_FIELD_GROUP, 2, DYNAMIC_POWER_INDEX, 1),
		new RevisionRangeImpl(DYNAMIC_FIELD_GROUP, 3, FAN_AIR_VOLUME_INDEX, 1),
		new RevisionRangeImpl(DYNAMIC_FIELD_GROUP, 4, STATUS_LED1_INDEX, 1),
		new RevisionRangeImpl(DYNAMIC_FIELD_GROUP, 5, STATUS_LED2_INDEX, 1),
		new RevisionRangeImpl(DYNAMIC_FIELD_GROUP, 6, POWER_STATUS_INDEX, 1),
		new RevisionRangeImpl(DYNAMIC_FIELD_GROUP, 7, ALARM_LED_INDEX, 1),
		new RevisionRangeImpl(DYNAMIC_FIELD_GROUP, 8, AMBIENT_TEMP1_INDEX, 1),
		new RevisionRangeImpl(DYNAMIC_FIELD_GROUP, 9, AMBIENT_TEMP1_VALID_INDEX, 1),
		new RevisionRangeImpl(DYNAMIC_FIELD_GROUP, 10, AMBIENT_TEMP2_INDEX, 1),
		new RevisionRangeImpl(DYNAMIC_FIELD_GROUP, 11, AMBIENT_TEMP2_VALID_INDEX, 1),
		new RevisionRangeImpl(DYNAMIC_FIELD_GROUP, 12, EXHAUST_TEMP1_INDEX, 1),
		new RevisionRangeImpl(DYNAMIC_FIELD_GROUP, 13, EXHAUST_TEMP1_VALID_INDEX, 1),
		new RevisionRangeImpl(DYNAMIC_FIELD_GROUP, 14, EXHAUST_TEMP2_INDEX, 1),
		new RevisionRangeImpl(DYNAMIC_FIELD_GROUP, 15, EXHAUST_TEMP2_VALID_INDEX, 1),
		new RevisionRangeImpl(DYNAMIC_FIELD_GROUP, 16, MAR_LATEST_INFO_INDEX, 1),
	};

	/**
	 * Current step of the walk; null until configure sets it.
	 */
	private PollState pollState;
	/**
	 * Status per instance from the last discovery step, indexed 1 to count with slot 0 unused; 2
	 * means fetch the row, and 1 means done or not to be fetched.
	 */
	private int[] pendingIndexes;

	/**
	 * Sub-record that walks the MAR information; created in the dynamic step when none exists, or
	 * given through setMarMonitor.
	 */
	private SymphonyMarInfoRecord marMonitor;
	/**
	 * MAR entry count parsed from the stored text at load or configure time; the poll does not
	 * change it.
	 */
	private int marCount;

	/**
	 * <b>constructor for new object:</b> mark ready to be persisted
	 */
	PzSystemData()
	{
		super('B');

		// Finding space, building the fields and writing the record happen under one hold of the
		// store lock, as a single step against other holders of that lock.
		synchronized(DataStore.lock)
		{
			position = DataStore.findSpace(entryType);
			doFetch();
			DeviceLookup.writeRecord(PzSystemData.this);
		}
	}

	/**
	 * <b>constructor for existing object:</b>
	 */
	PzSystemData(RandomAccessFile file)
	throws IOException
	{
		super('B');

		// The field objects must exist before readFields can fill them, so doFetch runs first.
		doFetch();
		FieldSet.readFields(fields, file);

		String healthState;
		// Text of one character or less counts as no MAR entries.
		if((healthState = fields[MAR_LATEST_INFO_INDEX].toString()).length() > 1)
			marCount = SymphonyMarInfoRecord.parseCount(healthState);
		else
			marCount = 0;
	}

	/**
	 * create fields and subobject maps
	 */
	@Override
	protected final void doFetch()
	{
		// Slot order must match the *_INDEX constants, because the field maps, getProperty,
		// collectErrors and the report all reach fields by those numbers.
		fields = new FieldSet[LAST_INDEX];
		fields[MODEL_INDEX] = new TextField("Model", 40);
		fields[TYPE_INDEX] = new TextField("Type", 40);
		fields[CHASSIS_ID_INDEX] = new TextField("Chassis ID", 40);
		fields[SERIAL_INDEX] = new TextField("Serial", 40);
		fields[MAX_CURRENT_INDEX] = new IndexField("Max Current", 10, 0);
		fields[MAX_POWER_INDEX] = new IndexField("Max Power", 10, 0);
		fields[CURRENT_INDEX] = new IndexField("Current", 10, 0);
		fields[POWER_INDEX] = new IndexField("Power", 10, 0);
		fields[VOLTAGE_INDEX] = new IndexField("Voltage", 10, 0);
		fields[CURRENT_TYPE_INDEX] = new EnumField("Current Type", CURRENT_TYPE_LABELS);
		fields[HIGH_TEMP_THRESHOLD_INDEX] = new IndexField("High Temperature Threshold", 10, 0);
		fields[LOW_TEMP_THRESHOLD_INDEX] = new IndexField("Low Temperature Threshold", 10, 0);
		fields[CHASSIS_HEIGHT_INDEX] = new IndexField("Chassis Height");
		fields[CHASSIS_SIZE_INDEX] = new IndexField("Chassis Size");
		fields[TOTAL_MASS_INDEX] = new IndexField("Total Mass", 10, 0);
		fields[UNITS_COUNT_INDEX] = new IndexField("Units Count");
		fields[FIRMWARE0_INDEX] = new TextField("Firmware 0", 40);
		fields[FIRMWARE1_INDEX] = new TextField("Firmware 1", 40);
		fields[PS_COUNT_INDEX] = new IndexField("PS Count");
		fields[FAN_COUNT_INDEX] = new IndexField("Fan Count");
		fields[PCIE_COUNT_INDEX] = new IndexField("PCIe Count");
		fields[UPPORT_COUNT_INDEX] = new IndexField("UpPort Count");
		fields[UPPORT_STATUS0_INDEX] = new EnumField("UpPort Status Module-0", UPORT_STATUS_LABELS);
		fields[UPPORT_STATUS1_INDEX] = new EnumField("UpPort Status Module-1", UPORT_STATUS_LABELS);
		fields[DYNAMIC_CURRENT_INDEX] = new IndexField("Dynamic Current", 10, 0);
		fields[DYNAMIC_POWER_INDEX] = new IndexField("Dynamic Power", 10, 0);
		fields[FAN_AIR_VOLUME_INDEX] = new IndexField("Fan Air Volume", 10, 0);
		fields[STATUS_LED1_INDEX] = new EnumField("Status LED 1", ON_OFF_LABELS);
		fields[STATUS_LED2_INDEX] = new EnumField("Status LED 2", ON_OFF_LABELS);
		fields[POWER_STATUS_INDEX] = new EnumField("Power Status", ON_OFF_LABELS);
		fields[ALARM_LED_INDEX] = new EnumField("Alarm LED", ALARM_LABELS, ALARM_LABEL_MAP);
		fields[AMBIENT_TEMP1_INDEX] = new IndexField("Ambient Temperature 1", 10, 0);
		fields[AMBIENT_TEMP1_VALID_INDEX] = new EnumField("Ambient Temperature 1 Valid", VALID_LABELS);
		fields[AMBIENT_TEMP2_INDEX] = new IndexField("Ambient Temperature 2", 10, 0);
		fields[AMBIENT_TEMP2_VALID_INDEX] = new EnumField("Ambient Temperature 2 Valid", VALID_LABELS);
		fields[EXHAUST_TEMP1_INDEX] = new IndexField("Exhaust Temperature 1", 10, 0);
		fields[EXHAUST_TEMP1_VALID_INDEX] = new EnumField("Exhaust Temperature 1 Valid", VALID_LABELS);
		fields[EXHAUST_TEMP2_INDEX] = new IndexField("Exhaust Temperature 2", 10, 0);
		fields[EXHAUST_TEMP2_VALID_INDEX] = new EnumField("Exhaust Temperature 2 Valid", VALID_LABELS);
		fields[MAR_LATEST_INFO_INDEX] = new TextField("MAR Latest Info", 30, 1);
		// Four maps, one per entry of LIST_NAMES, each with an initial capacity of 8.
		subObjects = (HashMap<Integer, DataObject>[])new HashMap[LIST_NAMES.length];
		subObjects[PSM_LIST_ID] = new HashMap<Integer, DataObject>(8, .75f);
		subObjects[FAN_LIST_ID] = new HashMap<Integer, DataObject>(8, .75f);
		subObjects[PCIE_LIST_ID] = new HashMap<Integer, DataObject>(8, .75f);
		subObjects[UPPORT_LIST_ID] = new HashMap<Integer, DataObject>(8, .75f);
	}

	@Override
	final int getDeviceType()
	{
		// COMPLETE once the walk has reached endPoll; REJECTED while it is in progress, or before
		// configure has set pollState.
		if(pollState == PollState.endPoll) return StoreResult.COMPLETE;
		return StoreResult.REJECTED;
	}

	/**
	 * record specific data collection
	 */
	@Override
	final AlarmReport collectErrors(FibreDevice owner)
	{
		AlarmReport response = super.collectErrors(owner);
		// After the base collection, the chassis serial is copied into field 3 of the owning
		// device.
		owner.setField(3, fields[SERIAL_INDEX].toString());
		return response;
	}

	/**
	 * device-specific field labels
	 * @param fieldIndex negative numbers reserved for device details
	 */
	@Override
	final String getProperty(int fieldIndex)
	{
		switch(fieldIndex)
		{
			// Negative indexes are fixed device details: -4 the kind text, -3 serial, -2 model, -1
			// the vendor text.
			case -4:
				return "symphonyIOEU";
			case -3:
				return fields[SERIAL_INDEX].toString();
			case -2:
				return fields[MODEL_INDEX].toString();
			case -1:
				return "ExampleVendor";

			default:
				return super.getProperty(fieldIndex);
		}
	}

	@Override
	final byte getTypeCode()
	{
		return 68;
	}

	@Override
	final String getDescription()
	{
		// Needs configure to have set pollState first.
		return pollState.toString();
	}

	final SymphonyMarInfoRecord getMarMonitor()
	{
		return marMonitor;
	}

	/**
	 * primary menu list label and subObject count label
	 */
	@Override
	protected final String[] getPrefixes()
	{
		return IO_LABELS;
	}

	@Override
	final int getSnmpVersion()
	{
		return 2;
	}

	/**
	 * <b>submit SNMP requests</b>
	 */
	@Override
	final boolean fetch(Snmpmgr manager)
	throws TelbeNoException
	{
		// Each loop pass picks the request material for pollState in the first switch and sends it
		// in the second. A step with nothing to send moves pollState on and loops, so one call
		// sends at most one batch. Returns true when a request went out, and false once pollState
		// has no requests.
		String oidRoot;
		RevisionRange[] currentMap;
		PollState nextState;
		int count;

		while(true)
		{
			currentMap = null;
			oidRoot = null;
			// Defaults meaning no map, no discovery root and end of walk, unless the state sets
			// them below.
			nextState = PollState.endPoll;
			count = 0;

			if(Settings.hasFlags(64))
				Logger.log(90401, "performPoll state: "+pollState);

			switch(pollState)
			{
				// The chassis steps set nextState but never use it; parseResponse advances them
				// when their last mapped column arrives.
				case ioChassisStatic:
					currentMap = STATIC_FIELD_MAP;
					nextState = PollState.ioChassisDynamic;
					break;

				case ioChassisDynamic:
					currentMap = DYNAMIC_FIELD_MAP;
					nextState = PollState.ioPsmDiscovery;
					break;

				// The instance count comes from the count field filled by the static step; e.g. PS
				// Count 4 asks for four status objects.
				case ioPsmDiscovery:
					oidRoot = SymphonyIoPsm.statusSpec.getOidString();
					count = (int)fields[PS_COUNT_INDEX].getKey();
					nextState = PollState.ioFanDiscovery;
					break;

				// After a kind's per-instance step the walk moves to the next kind's discovery
				// step.
				case ioPsm:
					currentMap = SymphonyIoPsm.fieldSpecs;
					nextState = PollState.ioFanDiscovery;
					break;

				case ioFanDiscovery:
					oidRoot = SymphonyIoFan.statusSpec.getOidString();
					count = (int)fields[FAN_COUNT_INDEX].getKey();
					nextState = PollState.ioPcieDiscovery;
					break;

				case ioFan:
					currentMap = SymphonyIoFan.fieldSpecs;
					nextState = PollState.ioPcieDiscovery;
					break;

				case ioPcieDiscovery:
					oidRoot = SymphonyIoPcie.statusSpec.getOidString();
					count = (int)fields[PCIE_COUNT_INDEX].getKey();
					nextState = PollState.ioUpPortDiscovery;
					break;

				case ioPcie:
					currentMap = SymphonyIoPcie.fieldSpecs;
					nextState = PollState.ioUpPortDiscovery;
					break;

				case ioUpPortDiscovery:
					oidRoot = SymphonyIoUpPortRecord.statusSpec.getOidString();
					count = (int)fields[UPPORT_COUNT_INDEX].getKey();
					// Up ports are the last kind, so both of their steps lead to endPoll.
					nextState = PollState.endPoll;
					break;

				case ioUpPort:
					currentMap = SymphonyIoUpPortRecord.fieldSpecs;
					nextState = PollState.endPoll;
					break;

				default:
					break;
			}

			switch(pollState)
			{
				// chassis field maps use no instance suffix
				case ioChassisStatic:
				case ioChassisDynamic:
					// The first send uses the indexes left by the last parsed response; if it
					// returns false, a second send goes out with no indexes.
					if(!sendRequests(indexes, currentMap, manager, ""))
						sendRequests(null, currentMap, manager, "");
					break;

				// discovery by reading the status object of each instance
				case ioPsmDiscovery:
				case ioFanDiscovery:
				case ioPcieDiscovery:
				case ioUpPortDiscovery:
					// With nothing to discover, the next step is tried within the same call.
					if(count <= 0)
					{
						pollState = nextState;  // nothing to discover
						continue;
					}
					// Slot 0 is unused so that instance numbers 1 to count index the array
					// directly; count 3 gives length 4.
					pendingIndexes = new int[count+1];

					// One GET carries only the status objects, oidRoot.1 to oidRoot.count.
					manager.getObjects().clear();
					for(int sub = 1; sub <= count; sub++)
					{
						manager.getObjects().add(
							new SNMPObject(oidRoot+"."+sub));
					}
					manager.sendGetRequest();
					break;

				case ioPsm:
				case ioFan:
				case ioPcie:
				case ioUpPort:
					// One instance per call: the first sub with status 2 has its row requested
					// with suffix .sub and is set to 1, so the next call moves past it. Statuses
					// [_,2,1,2] give requests for instance 1, then 3, then a switch to nextState.
					for(int sub = 1; sub < pendingIndexes.length; sub++)
					{
						if(pendingIndexes[sub] == 2)
						{
							sendRequests(null, currentMap, manager, "."+sub);
							pendingIndexes[sub] = 1; // prevent further requests
							return true;
						}
					}
					// no other requests needed
					pollState = nextState;
					continue;

				case ioMar:
					// When the monitor has nothing more to request, the walk continues with power
					// supply discovery, the step that would otherwise have followed the dynamic
					// chassis step.
					if(!marMonitor.fetch(manager))
					{
						pollState = PollState.ioPsmDiscovery;
						continue;
					}
					manager.sendGetRequest();
					break;

				default:
					// return false: not polling and no cleanup needed
					return false;
			}

			// Reached only after a request was sent; it leaves the loop so that true is returned.
			break;
		}

		return true;
	}

	/**
	 * write XML configuration report
	 */
	@Override
	final boolean isValidFor(FibreDevice owner, char protocol)
	{
		// Writes the XML configuration report: the owner's report text and header, a SystemArea
		// holding every field, the four sub-object lists in fixed order, then the MAR info.
		// Returns false if any step throws.
		final int[] SUBGROUP_ORDER = {
			PSM_LIST_ID, FAN_LIST_ID,
			PCIE_LIST_ID, UPPORT_LIST_ID };
		int idx;
		Integer[] keyArray;
		DumpWriter dumpFile = new DumpWriter(
			owner, "<siteid>_<serial>_<timestamp>_<unique>_symphonyIOEU_cbioeu.xml", protocol);
		try
		{
			dumpFile.writeText(owner.buildReportXml(protocol));

			dumpFile.writeHeader(owner.getDeviceIndex(), owner.periodicType, 0);
			dumpFile.writeText("<"+SYSTEM_AREA_TAG+">\r\n");
			for(int fieldIndex = 0; fieldIndex <  fields.length; fieldIndex++)
			{
				if(fields[fieldIndex] != null)
				{
					dumpFile.writeText(
						ByteUtils.formatField(fields[fieldIndex]));
				}
			}
			dumpFile.writeText("</"+SYSTEM_AREA_TAG+">\r\n");

			for(int subgroup = 0; subgroup < SUBGROUP_ORDER.length; subgroup++)
			{
				idx = SUBGROUP_ORDER[subgroup];
				// The count attribute is the map size; the entries follow in ascending key order
				// from getSortedKeys.
				dumpFile.writeText(
					"<"+LIST_NAMES[idx]+" count=\""+subObjects[idx].size()+"\">\r\n");

				keyArray = getSortedKeys(idx, true);
				DataObject subObject;
				for(int i = 0; i < keyArray.length; i++)
				{
					if((subObject = (DataObject)subObjects[idx].get(keyArray[i])) != null)
					{
						dumpFile.writeText(subObject.toXml());
					}
				}
				dumpFile.writeText("</"+LIST_NAMES[idx]+">\r\n");
			}

			// idx now holds the MAR entry count parsed from the field as it stands; with no
			// monitor, or a count of zero or less, the list is written empty.
			idx = SymphonyMarInfoRecord.parseCount(
				describeField(MAR_LATEST_INFO_INDEX));
			if(marMonitor == null || idx <= 0)
				dumpFile.writeText("<MARinfoList count=\"0\"/>\r\n");
			else
			{
				// renderInfo receives the count from load or configure time and the current count.
				String xml = marMonitor.renderInfo(marCount, idx);
				dumpFile.writeText(
					"<MARinfoList count=\""+marMonitor.entryCount+"\">\r\n"+xml+"</MARinfoList>\r\n");
			}

			dumpFile.writeText("</Report>\r\n");

			return true;
		}
		catch(Exception defError)
		{
			Logger.log(90603,
				"FAILED TO CREATE REPORT ["+dumpFile.toString()+"]: "+defError);
			return false;
		}
		finally
		{
			// always be sure to close file
			dumpFile.finish();
		}
	}

	final void setMarMonitor(SymphonyMarInfoRecord marMonitor)
	{
		this.marMonitor = marMonitor;
	}

	/**
	 * refresh record, then persist the MAR monitor
	 */
	@Override
	final void writeAll()
	{
		super.writeAll();
		// The MAR monitor is written as its own record after the chassis, and only once it exists.
		if(marMonitor != null) DeviceLookup.writeRecord(marMonitor);
	}

	/**
	 * detail report for system area object
	 */
	static String buildChassisReport(int style)
	{
		PzSystemData sample = null;
		try
		{
			// A record built from a null file serves as the layout sample; any exception while
			// building it gives the no-object message.
			sample = new PzSystemData(null);
		}
		catch(Exception e)
		{
		}

		if(sample == null) return "<p>No SymphonyIOChassis object!</p>\n";

		// Style 0 is the field table and style 1 the report layout under SystemArea; any other
		// style gives an error paragraph.
		switch(style)
		{
		case 0:
			return FieldSet.renderTable(
				sample.fields, sample.getFieldIndexes(), "Symphony IO Chassis Extension");

		case 1:
			return FieldSet.renderTable(
				sample.fields, (int[])null, SYSTEM_AREA_TAG, "Report");
		}

		return "<p>Bad Type: "+style+"</p>\n";
	}

	/**
	 * log configured subObjects
	 */
	@Override
	final void runPoll()
	{
		// Logs the chassis, then one line per sub-object for each of the four lists in key order.
		Logger.log(90201,
			"  "+getName()+" Symphony IOChassis");

		for(int list = 0; list < LIST_NAMES.length; list++)
		{
			DataObject subObject;

			Integer[] keyArray = getSortedKeys(list, true);
			for(Integer key : keyArray)
			{
				subObject = getSubObject(list, key);
				Logger.log(90202, "   "+subObject.getName()+" "+subObject);
			}
		}
	}

	/**
	 * <b>initialize for start event</b>
	 */
	@Override
	final void configure(DevicePoller manager)
	{
		context = manager;

		// Every poll starts at the static chassis step; marCount is reread so it holds the value
		// from before this poll.
		pollState = PollState.ioChassisStatic;
		String healthState;
		if((healthState = fields[MAR_LATEST_INFO_INDEX].toString()).length() > 1)
			marCount = SymphonyMarInfoRecord.parseCount(healthState);
		else
			marCount = 0;
	}

	/**
	 * store response using MIB OID
	 * @return StoreResult code
	 */
	@Override
	final int parseResponse(String oidString, byte[] text)
	{
		// currentState carries the per-instance step that follows a discovery step; endPoll means
		// it is not chosen yet.
		PollState currentState = PollState.endPoll;
		int x = -1; // index relative to command type

		try
		{
			// The answer text is kept in the inherited name, and indexes keeps the parsed OID; the
			// next chassis fetch passes that OID to sendRequests.
			name = new String(text);
			indexes = SnmpOid.parseOid(oidString);

			switch(pollState)
			{
				case ioChassisStatic:
					{
						int spec3;
						// A negative result means the OID is in neither map slot; the answer is
						// then ignored but still reported as STORED.
						if((spec3 = RevisionRange.findInstance(indexes, STATIC_FIELD_MAP)) >= 0)
						{
							// prettify serial number
							if(spec3 == SERIAL_INDEX) name = ByteUtils.normalize(name);
							fields[spec3].setValue(name);

							// Up-port status 1 is the last static entry; its answer moves the next
							// fetch to the dynamic columns.
							if(spec3 == UPPORT_STATUS1_INDEX) pollState = PollState.ioChassisDynamic;
						}
					}
					break;

				case ioChassisDynamic:
					{
						int spec3;
						if((spec3 = RevisionRange.findInstance(indexes, DYNAMIC_FIELD_MAP)) >= 0)
						{
							fields[spec3].setValue(name);

							// The MAR info is the last dynamic column. The monitor starts when the
							// field's kind is 3 or when no monitor exists yet. A started monitor
							// sends the walk through ioMar before power supply discovery.
							if(spec3 == MAR_LATEST_INFO_INDEX)
							{
								boolean startNeeded =
									(fields[MAR_LATEST_INFO_INDEX].getKind() == 3);
								if(marMonitor == null)
								{
									marMonitor = new SymphonyMarInfoRecord(this);
									startNeeded = true;
								}

								if(startNeeded)
								{
									marMonitor.begin();
									context.appendLog("MAR");

									pollState = PollState.ioMar;
									currentState = PollState.ioPsmDiscovery;
								}
								else
									pollState = PollState.ioPsmDiscovery;
							}
						}
					}
					break;

				// The discovery cases fall through, and only the first test reached sets
				// currentState: entering at ioPsmDiscovery gives ioPsm, entering at ioFanDiscovery
				// gives ioFan, and so on.
				case ioPsmDiscovery:
					if(currentState == PollState.endPoll) currentState = PollState.ioPsm;
				case ioFanDiscovery:
					if(currentState == PollState.endPoll) currentState = PollState.ioFan;
				case ioPcieDiscovery:
					if(currentState == PollState.endPoll) currentState = PollState.ioPcie;
				case ioUpPortDiscovery:
					if(currentState == PollState.endPoll) currentState = PollState.ioUpPort;

					// The last OID component is the instance number that fetch appended, and the
					// value is its status; non-numeric text counts as 1, so that instance is not
					// fetched. When the answer for instance count arrives, pollState switches to
					// the per-instance step.
					x = indexes[indexes.length-1];
					try
					{
						pendingIndexes[x] = Integer.parseInt(name);
					}
					catch(NumberFormatException ignore)
					{
						pendingIndexes[x] = 1;
					}
					// wait for end of current count
					if(x >= pendingIndexes.length-1) pollState = currentState;
					break;

				case ioPsm:
					{
						x = indexes[indexes.length-1];
						// The first answer for an instance creates its sub-object, keyed by
						// instance number and added to the list; each answer then stores its
						// column there.
						SymphonyIoPsm subObject = (SymphonyIoPsm)subObjects[PSM_LIST_ID].get(x);
						if(subObject == null)
						{
							subObject = new SymphonyIoPsm(x, this);
							addSubObject(PSM_LIST_ID, subObject);
						}
						subObject.storeValue(indexes, name);
					}
					break;

				case ioFan:
					{
						x = indexes[indexes.length-1];
						SymphonyIoFan subObject = (SymphonyIoFan)subObjects[FAN_LIST_ID].get(x);
						if(subObject == null)
						{
							subObject = new SymphonyIoFan(x, this);
							addSubObject(FAN_LIST_ID, subObject);
						}
						subObject.storeValue(indexes, name);
					}
					break;

				case ioPcie:
					{
						x = indexes[indexes.length-1];
						SymphonyIoPcie subObject = (SymphonyIoPcie)subObjects[PCIE_LIST_ID].get(x);
						if(subObject == null)
						{
							subObject = new SymphonyIoPcie(x, this);
							addSubObject(PCIE_LIST_ID, subObject);
						}
						subObject.storeValue(indexes, name);
					}
					break;

				case ioUpPort:
					{
						x = indexes[indexes.length-1];
						SymphonyIoUpPortRecord subObject = (SymphonyIoUpPortRecord)subObjects[UPPORT_LIST_ID].get(x);
						if(subObject == null)
						{
							subObject = new SymphonyIoUpPortRecord(x, this);
							addSubObject(UPPORT_LIST_ID, subObject);
						}
						subObject.storeValue(indexes, name);
					}
					break;

				case ioMar:
					// MAR answers go straight to the monitor that the dynamic step started.
					marMonitor.storeValue(indexes, name);
					break;

				case endPoll:
					// Answers at endPoll report COMPLETE; states outside this record's walk are
					// rejected.
					return StoreResult.COMPLETE;

				default:
					// not in poll mode
					return StoreResult.REJECTED;
			}

			return StoreResult.STORED;
		}
		catch(Exception badParse)
		{
			// Any failure, such as an instance number beyond the discovered count, is logged with
			// the state and index and returned as REJECTED instead of thrown.
			Logger.log(90501, "SymphonyIOChassis.store("+oidString+","+name+") "+pollState+" x:"+x+" - "+badParse);
			return StoreResult.REJECTED;
		}
	}
}
