/*
 * Polls a switch's enterprise SNMP tree as a state machine. configure resets the state to system.
 * Each fetch sends the request for the current state, and parseResponse stores the reply and picks
 * the next state. The order is: system scalars, then a GET-NEXT walk of fans and power supplies,
 * then repeated stacking-chassis discovery and reads, and finally a sysObjectID model lookup when
 * needed. Fan and power-supply records go in subObjects[0] and stacking-chassis records in
 * subObjects[1]. collectErrors turns the gathered values into alarms, and isValidFor writes them
 * out as an XML report file.
 */
package hds.hitrack.dfmon;

import telbeno.TelbeNoException;
import telbeno.SNMPObject;
import telbeno.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

/** enterprises.foundry object. */

final class FoundrySysRecord extends PollingDevice {
	private static final int LOG_CODE_BASE = 90000;

	private static int KIND_FAN=0;
	private static int KIND_POWER_SUPPLY=1;
	private static int KIND_TEMP_SENSOR=2;

	private static int KIND_CHASSIS=3;
	private static int KIND_STACK_UNIT=4;
	private static int KIND_MODULE=5;
	private static int KIND_PORT=6;

	private static int KIND_CPU=7;
	private static int KIND_MEMORY=8;

	private static int STATUS_OK=0;
	private static int STATUS_WARNING=1;
	private static int STATUS_FAILED=2;

	private static String SYSTEM_AREA_TAG="SystemArea";
	private static String STACKING_CHASSIS_LIST_TAG="StackingChassisList";

	//enterprises
	private static RevisionRange ROOT_OID=new RevisionRange(RevisionRange.enterprises,1991);
	/**
	 * Each level appends one arc to its parent: FOUNDRY_OID is enterprises.1991.1, PRODUCT_OID is
	 * enterprises.1991.1.1.1, and SYSTEM_OID is one arc below that.
	 */
	private static RevisionRange FOUNDRY_OID=new RevisionRangeFactory(ROOT_OID,1);

	private static RevisionRange ENTERPRISE_OID=new RevisionRange(FOUNDRY_OID,1);
	static final RevisionRange PRODUCT_OID=new RevisionRangeFactory(ENTERPRISE_OID,1);
	private static RevisionRange SYSTEM_OID=new RevisionRangeFactory(PRODUCT_OID,1);
	static final RevisionRange STACK_OID=new RevisionRangeFactory(PRODUCT_OID,2);
	private static RevisionRange STACK_UNIT_OID;

	static {
		new RevisionRangeFactory(PRODUCT_OID,3);
	}

	// third argument is the index into fields
	private static final RevisionRange[] SYSTEM_OIDS={
		new RevisionRangeImpl(SYSTEM_OID,1,1,1),
		new RevisionRangeImpl(SYSTEM_OID,2,2,1),
		new RevisionRangeImpl(SYSTEM_OID,17,4,1),
		new RevisionRangeImpl(SYSTEM_OID,18,5,1),
		new RevisionRangeImpl(SYSTEM_OID,19,6,1),
		new RevisionRangeImpl(SYSTEM_OID,20,7,1),
	};

	/**
	 * Parent node under which every ModelEntry below hangs one labelled arc.
	 */
	private static final RevisionRange CHASSIS_TYPES;

	static { //chassis model table
		// Entries are reached later only by walking from RevisionRange.root in lookupModel. Example:
		// enterprises.1991.1.3.45 resolves to "FastIron GS", while index 43 has no entry and
		// yields "unknown".
		CHASSIS_TYPES=new RevisionRangeFactory(FOUNDRY_OID,3);
		new ModelEntry(CHASSIS_TYPES,1,"Stackable FastIron");
		new ModelEntry(CHASSIS_TYPES,2,"Stackable NetIron");
		new ModelEntry(CHASSIS_TYPES,3,"Stackable ServerIron");
		new ModelEntry(CHASSIS_TYPES,4,"Stackable TurboIron");
		new ModelEntry(CHASSIS_TYPES,5,"Stackable TurboIron 8");
		new ModelEntry(CHASSIS_TYPES,6,"BigIron 4000");
		new ModelEntry(CHASSIS_TYPES,7,"BigIron 8000");
		new ModelEntry(CHASSIS_TYPES,8,"FastIron II");
		new ModelEntry(CHASSIS_TYPES,9,"FastIron II Plus");
		new ModelEntry(CHASSIS_TYPES,10,"NetIron 400");
		new ModelEntry(CHASSIS_TYPES,11,"NetIron 800");
		new ModelEntry(CHASSIS_TYPES,12,"FastIron II GC");
		new ModelEntry(CHASSIS_TYPES,13,"FastIron II Plus GC");
		new ModelEntry(CHASSIS_TYPES,14,"BigIron 15000");
		new ModelEntry(CHASSIS_TYPES,15,"NetIron 1500");
		new ModelEntry(CHASSIS_TYPES,16,"FastIron III");
		new ModelEntry(CHASSIS_TYPES,17,"FastIron III GC");
		new ModelEntry(CHASSIS_TYPES,18,"ServerIron 400");
		new ModelEntry(CHASSIS_TYPES,19,"ServerIron 800");
		new ModelEntry(CHASSIS_TYPES,20,"ServerIron 1500");
		new ModelEntry(CHASSIS_TYPES,21,"Stackable 4802");
		new ModelEntry(CHASSIS_TYPES,22,"FastIron 400");
		new ModelEntry(CHASSIS_TYPES,23,"FastIron 800");
		new ModelEntry(CHASSIS_TYPES,24,"FastIron 1500");
		new ModelEntry(CHASSIS_TYPES,25,"Edge Switch(FES) 2402");
		new ModelEntry(CHASSIS_TYPES,26,"Edge Switch(FES) 4802");
		new ModelEntry(CHASSIS_TYPES,27,"Edge Switch(FES) 9604");
		new ModelEntry(CHASSIS_TYPES,28,"Edge Switch(FES) 12GCF");
		new ModelEntry(CHASSIS_TYPES,29,"Edge Switch(FES) 2402 POE");
		new ModelEntry(CHASSIS_TYPES,30,"Edge Switch (FES) 4802 POE");
		new ModelEntry(CHASSIS_TYPES,31,"NetIron 4802");
		new ModelEntry(CHASSIS_TYPES,32,"BigIron MG8");
		new ModelEntry(CHASSIS_TYPES,33,"NetIron 40G");
		new ModelEntry(CHASSIS_TYPES,34,"FastIron FESX424");
		new ModelEntry(CHASSIS_TYPES,35,"FastIron FWSX424");
		new ModelEntry(CHASSIS_TYPES,36,"FastIron SuperX");
		new ModelEntry(CHASSIS_TYPES,37,"BigIron SuperX");
		new ModelEntry(CHASSIS_TYPES,38,"TurboIron SuperX");
		new ModelEntry(CHASSIS_TYPES,39,"NetIron IMR");
		new ModelEntry(CHASSIS_TYPES,40,"BigIron RX");
		new ModelEntry(CHASSIS_TYPES,41,"NetIron XMR");
		new ModelEntry(CHASSIS_TYPES,42,"SecureIron");
		new ModelEntry(CHASSIS_TYPES,44,"NetIron MLX");
		new ModelEntry(CHASSIS_TYPES,45,"FastIron GS");
		new ModelEntry(CHASSIS_TYPES,46,"FastIron LS");
		new ModelEntry(CHASSIS_TYPES,47,"ServerIron");
		new ModelEntry(CHASSIS_TYPES,48,"FGS/FLS/FCX/ICX stacking");
		new ModelEntry(CHASSIS_TYPES,49,"NetIron CES");
		new ModelEntry(CHASSIS_TYPES,50,"FastIron LSLC");
		new ModelEntry(CHASSIS_TYPES,51,"NetIron CER");
		new ModelEntry(CHASSIS_TYPES,52,"FastIron WS");
		new ModelEntry(CHASSIS_TYPES,53,"TurboIron(TOR)");
		new ModelEntry(CHASSIS_TYPES,54,"FastIron CX");
		new ModelEntry(CHASSIS_TYPES,55,"MLXe product");
		new ModelEntry(CHASSIS_TYPES,56,"CX 6610");
		new ModelEntry(CHASSIS_TYPES,57,"CX 6430");
		new ModelEntry(CHASSIS_TYPES,58,"ICX 6450");
		new ModelEntry(CHASSIS_TYPES,59,"ICX 6650");
		new ModelEntry(CHASSIS_TYPES,60,"ICX 7750");
		new ModelEntry(CHASSIS_TYPES,61,"ICX 7450");
		new ModelEntry(CHASSIS_TYPES,62,"ICX 7250");
		new ModelEntry(CHASSIS_TYPES,63,"ICX 7750/7450 (SPX)");
	}

	private static RevisionRange chassisTypeOid;

	private static RevisionRange chassisSerialOid,chassisIdOid;

	private static RevisionRange tempCurrentOid,tempWarningOid,
		tempShutdownOid
		;

	private static RevisionRange fanOid,fanStatusOid,fanSpeedOid;

	private static RevisionRange psOid,psStatusOid,psPowerOid;

	private static RevisionRange uptimeOid;

	private static RevisionRange cpuOid,memOid;

	private static RevisionRange portCountOid,portStatusOid;

	private static RevisionRange stackUnitOid,stackIdOid;
	private static RevisionRange stackTypeOid,stackStatusOid;

	/**
	 * Current poll stage. configure sets it, fetch moves fanPsStart to fanPsWalk, and
	 * parseResponse makes every other transition.
	 */
	private FoundryPollState state;

	/**
	 * Creates a new persisted record. Space is found and the record written while holding
	 * DataStore.lock, so the slot cannot be taken between allocation and write.
	 */
	FoundrySysRecord(String recordKey) {
		super('I');
		synchronized (DataStore.lock) {
			position = DataStore.findSpace(entryType);
			// doFetch must run before setValue, because it is what creates the fields array that
			// slot 0 is written into.
			doFetch();
			fields[0].setValue(recordKey);
			DataStore.writeRecord(this);
		}
	}

	/**
	 * Loads an existing record: doFetch first builds empty fields of the right types and sizes,
	 * then readFrom fills them from the file.
	 */
	FoundrySysRecord(RandomAccessFile in) throws IOException {
		super('I');
		doFetch();
		FieldSet.readFrom(fields,in);
	}

	@Override
	protected final void doFetch() {
		// Slot 0 holds the model text and slots 1, 2 and 4 to 7 match the third arguments in
		// SYSTEM_OIDS. Slot 3 stays null, and the report loops skip null slots.
		fields=new FieldSet[8];
		fields[0]=new TextField("Model",30,2);
		fields[1]=new TextField("Chassis Type",128,2);
		fields[2]=new TextField("Chassis Serial",128,2);

		fields[4]=new TextField("Chassis Id Number",64,2);

		fields[5]=new IndexField("Current Temperature",
			2,999);
		fields[6]=new IndexField("Warning Temperature",
			2,999);
		fields[7]=new IndexField("Shutdown Temperature",
			2,999);

		// Index 0 holds fan and power-supply records keyed by packed address, and index 1 holds
		// stacking-chassis records keyed by instance number.
		subObjects=new HashMap[2];
		subObjects[0]=new HashMap<Integer,DataObject>(8,(float) .75);
			//this will hold power supplies, fans, ...
		subObjects[1]=new HashMap<Integer,DataObject>(8,(float) .75);
	}

	/**
	 * Builds the alarm report. It may first fill the device's field 3 from this record's property
	 * 2 when the device value is empty.
	 */
	@Override
	final AlarmReport collectErrors(FibreDevice device) {
		AlarmReport alarms=new AlarmReport();
		if (device.getFieldString(3).length() <= 0 &&
			this.getProperty(2).length() > 0) {
			device.setFieldValue(3,this.getProperty(2));
		}
		// Alarms when the current temperature is above either limit. For example, current 55 with
		// warning 50 and shutdown 70 raises "Over Temperature".
		if ( (getFieldValue(5) > getFieldValue(6)) ||
			(getFieldValue(5) > getFieldValue(7)) ) {
			alarms.addMessage("Over Temperature");
		}
		// Each sub-object in both maps, in sorted key order, adds its own alarms. Keys whose
		// lookup gives null are skipped.
		for (int i=0; i<subObjects.length; i++) {
			Integer[] keys=getSortedKeys(i,false);
			int j;
			for (j=0; j<keys.length; j++) {
				DataObject obj;
				if ( (obj=(DataObject) subObjects[i].get(keys[j])) != null) {
					obj.writeTo(alarms);
				}
			}
		}
		return alarms;
	}

  static String lookupModelName(String oidString) {
    return ModelEntry.lookupModel(oidString);
  }

	/**
	 * Negative field codes give fixed identity strings, and -2 returns the model text from slot 0.
	 * Any other code goes to the superclass.
	 */
	@Override
	final String getProperty(int field) {
		switch (field) {
			case -4:
				return "foundry";
			case -3:
				return "Unknown";
			case -2:
				return fields[0].toString();
			case -1:
				return "Brocade";
			default:
				return super.getProperty(field);
		}
	}

	@Override
	final byte getTypeCode() {
		return (byte) 'B';
	}

	/**
	 * Reports the poll stage name. It is "null" until configure has set a state.
	 */
	@Override
	final String getDescription() {
		return String.valueOf(state);
	}

	@Override
	final int getSnmpVersion() {
		return 2;
	}

	/**
	 * Builds a grid table of either fans or power supplies, mixing stacking and non-stacking
	 * entries. The table is created only when the first matching key appears.
	 */
	private XmlElement buildEntriesTable(String tagName, boolean isFan) {
		String[] headers={ "Index", "Unit", "Description", "Status" };
		TableBuilder builder=null;
		Integer[] keys=getSortedKeys(0,true);
		for (Integer key : keys) {
			int intKey;
			boolean thisIsFan=
				( (intKey=key.intValue()) & 0x2000) != 0;
			boolean thisIsStacking=((intKey & 0x1000) != 0);
			int unit=(intKey>>6) & 0x3f;
			int index=intKey & 0x3f;
			// !(a ^ b) is true when both flags are equal, so only entries of the requested kind
			// pass.
			if (!(isFan ^ thisIsFan) ) {
				if (builder == null) {
					builder=new TableBuilder(tagName).setHeaders(headers).
						setStyle("grid");
				}
				DataObject obj=getSubObject(0,key);
				builder.addRow();
				builder.addCell((long) index);
				if (thisIsStacking) {
					builder.addCell((long) unit);
				} else {
					builder.addCell("-");
				}
				builder.addCell(obj.describeField(2));
				builder.addCell(obj.getProperty(3));
			}
		}
		// With no matching entries, a note element is returned instead of an empty table.
		return (builder != null) ? builder.build() :
			(new XmlElement()).addChild((new XmlElement("note")).
				setAttribute("text","No " + tagName + " Entries."));
	}

	/**
	 * Sends the request for the current stage only. The reply comes back through parseResponse,
	 * which decides the next stage.
	 */
	@Override
	final boolean fetch(Snmpmgr im) throws TelbeNoException {
		if (ConfigManager.hasFlags(64)) {
			Logger.log(90401,"performPoll state: " + state);
		}
		switch (state) {
			case system:
				sendRequests(indexes,SYSTEM_OIDS,im,"");
				break;
			// Seeds the walk at the fan and power-supply range, then falls through so the first
			// GET-NEXT goes out in the same call.
			case fanPsStart:
				im.getObjects().clear();
				im.getObjects().add(
					new SNMPObject(FoundryFanPsRecord.FAN_PS_RANGE.getOidString()));
				state=FoundryPollState.fanPsWalk;
			case fanPsWalk:
				if (ConfigManager.hasFlags(0x0440)) {
					Logger.log(90402,"FanPs Walk " +
						im.getObjects().item(0).getOid());
				}
				// Each GET-NEXT continues from the OID now held in the request objects.
				im.sendGetNextRequest();
				break;
			// Probes for the next stacking chassis by a GET-NEXT from the first slot column plus
			// this record's suffix. The reply tells parseResponse whether another chassis exists.
			case stackingChassisDiscovery:
				im.getObjects().clear();
				im.getObjects().add(
					new SNMPObject(
					FoundryStChassisRecord.SLOT_RANGES[0].getOidString()+
					getOidSuffix()));
				if (ConfigManager.hasFlags(0x0440)) {
					Logger.log(90402,"Discovery: " +
						im.getObjects().item(0).getOid());
				}
				im.sendGetNextRequest();
				break;
			case stackingChassis:
				sendRequests(indexes,FoundryStChassisRecord.SLOT_RANGES,im,
					getOidSuffix());
				break;
			// Reads the standard MIB-II sysObjectID.0, whose value parseResponse maps to a model
			// name.
			case getModel:
				im.getObjects().clear();
				im.getObjects().add(new SNMPObject("1.3.6.1.2.1.1.2.0"));
				im.sendGetRequest();
				break;
		}

		// Every stage reports that a request was sent, whatever the state.
		return true;
	}

    /**
     * Writes the XML report. It contains the device header, the non-null system fields, four fan
     * and power-supply lists split by kind and stacking, and each stacking chassis, then the
     * Report closing tag.
     */
    @Override
    final boolean isValidFor(FibreDevice device,char deviceType) {
	    DumpWriter dataFile=new DumpWriter(device,
		    "<siteid>_<serial>_<timestamp>_<unique>_foundry_<model>.xml",
				deviceType);
		boolean success=true;
		try {
			dataFile.write(device.getFieldString(deviceType));
			dataFile.writeHeader(device.getDeviceIndex(),device.periodicType,0);

			//system
			dataFile.write("<" + SYSTEM_AREA_TAG + ">\r\n");
			for (int i=0; i<fields.length; i++) {
				if (fields[i]!=null) {
					dataFile.write(StringUtil.toXml(fields[i]));
				}
			}
			dataFile.write("</" + SYSTEM_AREA_TAG + ">\r\n");

			// buildXmlList returns a self-closing list tag when nothing matches, so each list
			// element is always present.
			dataFile.write(buildXmlList("PowerSupplies",false,false));
			dataFile.write(buildXmlList("StackingPowerSupplies",false,true));

			dataFile.write(buildXmlList("Fans",true,false));
			dataFile.write(buildXmlList("StackingFans",true,true));

			dataFile.write("<" + STACKING_CHASSIS_LIST_TAG + ">\r\n");
			// Chassis records are written in ascending key order, which keeps the file order
			// stable.
			Integer[] keys=getSortedKeys(1,true);
			for (int i=0; i<keys.length; i++) {
				FoundryRecord obj;
				if ( (obj=(FoundryRecord) subObjects[1].get(keys[i]))
					!= null) {
					dataFile.write(obj.toXml());
				}
			}
			dataFile.write("</" + STACKING_CHASSIS_LIST_TAG + ">\r\n");

			dataFile.write("</Report>\r\n");
		} catch (Exception e) {
			Logger.log(90603,"FAILED TO CREATE REPORT [" + dataFile + "]: " +
				e);
			success=false;
		}
		dataFile.close();
		return success;
	}

	/**
	 * Like buildEntriesTable, but it filters on both fan and stacking flags. The unit attribute is
	 * written only for stacking entries.
	 */
	private String buildXmlList(String tagRoot,
		boolean isFan,boolean isStacking) {
		StringBuilder buf=new StringBuilder();
		boolean foundEntry=false;
		buf.append("<" + tagRoot + "List>\r\n");
		Integer[] keys=getSortedKeys(0,true);
		for (Integer key : keys) {
			int intKey;
			boolean thisIsFan=
				( (intKey=key.intValue()) & 0x2000) != 0;
			boolean thisIsStacking=((intKey & 0x1000) != 0);
			int unit=(intKey>>6) & 0x3f;
			int index=intKey & 0x3f;
			if (!(isFan ^ thisIsFan) &&
				!(isStacking ^ thisIsStacking) ) {
				foundEntry=true;
				DataObject obj=getSubObject(0,key);
				buf.append("<" + tagRoot);
				if (thisIsStacking) {
					buf.append(" unit=\"");
					buf.append(unit);
					buf.append('"');
				}
				buf.append(" index=\"");
				buf.append(index);
				buf.append('"');

				buf.append(" description=\"");
				buf.append(obj.describeField(2));
				buf.append('"');
				buf.append(" status=\"");
				buf.append(obj.describeField(3));
				buf.append('"');
				buf.append("/>\r\n");
			}
		}
		// Returns "<tagRootList/>" when nothing matched. Otherwise it returns the open tag, the
		// entries and the close tag.
		return !foundEntry ? "<" + tagRoot + "List/>\r\n" :
			buf.toString() + "</" + tagRoot + "List>\r\n";
	}

	/**
	 * Uses a record built with a null file only to describe the field layout. If construction
	 * throws, prototype stays null and a short HTML message is returned. Kind 0 gives HTML, kind 1
	 * gives XML, and any other kind gives an error paragraph.
	 */
	private static String renderReport(int deviceKind) {
		FoundrySysRecord prototype=null;
		try {
			prototype=
				new FoundrySysRecord((RandomAccessFile) null);
		} catch (Exception e) {
		}
		if (prototype == null) {
			return "<p>No FoundrySys object!</p>\n";
		}
		switch (deviceKind) {
			case 0:
				return FieldSet.toHtml(prototype.fields,prototype.getFieldIndexes(),
					"Foundry Sys");
			case 1:
				// The copy is two slots longer than fields, and those trailing slots stay null.
				FieldSet[] fields2=new
					FieldSet[prototype.fields.length+2];
				for (int i=0; i<prototype.fields.length; i++) {
					fields2[i]=prototype.fields[i];
				}
				return FieldSet.toXml(fields2,null,SYSTEM_AREA_TAG,"Report");
			default:
				return "<p>Bad Type: " + deviceKind + "</p>\n";
		}
	}

	@Override
	final void runPoll() {
		Logger.log(90201,"  " + getName() + " Foundry Sys");
	}

	/**
	 * Must run before polling, because fetch and parseResponse switch on state and would fail on
	 * null.
	 */
	@Override
	final void configure(DevicePoller im) {
		this.context=im;
		state=FoundryPollState.system;
	}

	/**
	 * Handles one SNMP varbind. It returns SUCCESS to keep polling, DONE when finished, or FAILED
	 * for an unexpected state.
	 */
	@Override
	final int parseResponse(final String oid,final byte[] value) {
		// Decodes the value bytes with the platform default charset. name and indexes are kept on
		// the object for later use.
		this.name=new String(value);
		this.indexes=SnmpOid.parseOid(oid);
		switch (state) {
			case system:
				int idx;
				// findInstance's result is used directly as a fields slot. Slot 7, the last
				// SYSTEM_OIDS entry, ends the system stage.
				if ( (idx=RevisionRange.findInstance(indexes,SYSTEM_OIDS)) >= 0) {
					fields[idx].setValue(name);
					if (idx == 7) {
						state=FoundryPollState.fanPsStart;
					}
				}
				break;
			case fanPsStart:
			case fanPsWalk:
				// Stays in the walk only while the address parses to a positive value and the OID
				// is still under enterprises.1991.1.1.1. Leaving that subtree ends the walk.
				if ( ((idx=FoundryFanPsRecord.parseAddress(indexes)) > 0) &&
					oid.startsWith("1.3.6.1.4.1.1991.1.1.1.")) {
					//this is a fan or power supply
					FoundryFanPsRecord obj;
					// A fan or power-supply record is created the first time its address appears,
					// and later columns for the same address go to that same record.
					if ((obj=
						(FoundryFanPsRecord) subObjects[0].get(idx)) == null) {
						obj=new FoundryFanPsRecord(idx,this);
						this.addSubObject(0,obj);
					}
					obj.store(indexes,name);
				} else {
					//fan/power supply walk finished, start stacking chassis discovery
					state=FoundryPollState.stackingChassisDiscovery;
					// Starts stacking-chassis instance numbering over before discovery.
					resetInstance(1);
				}
				break;
			case stackingChassisDiscovery:
				// A reply outside this record's slot range means there are no more chassis. The
				// poll ends if property 0 is already non-empty; otherwise the model is still read
				// first.
				if (!this.matchesIndex(indexes)) {
					if (this.getProperty(0).length() > 0) {
						return PollResult.DONE;
					} else {
						state=FoundryPollState.getModel;
						break;
					}
				} else {
					// Falls through so the reply that proved a chassis exists is also stored as
					// its first value.
					state=FoundryPollState.stackingChassis;
				}
			case stackingChassis:
				FoundryStChassisRecord obj;
				// Chassis records are keyed by the current instanceIndex[0], not by the OID
				// itself.
				int instance=instanceIndex[0];
				if ((obj=
					(FoundryStChassisRecord) subObjects[1].get(
				instance)) == null) {
					obj=new FoundryStChassisRecord(instance,this);
					this.addSubObject(1,obj);
				}
				// store returning true marks the end of this chassis, so the next fetch probes for
				// another one.
				if (obj.store(indexes,name)) {
					//end of stacking chassis, back to stacking chassis discovery
					state=FoundryPollState.stackingChassisDiscovery;
				}
				break;
			case getModel:
				// The reply value is a sysObjectID string. lookupModel turns it into a model
				// label, or "unknown" when it is not in the table.
				fields[0].setValue(ModelEntry.lookupModel(name));
				return PollResult.DONE;
			default:
				return PollResult.FAILED;
		}
		// Reached by every stage that did not return early, including the switch from discovery to
		// getModel.
		return PollResult.SUCCESS;
	}
}
