/*
 * Polls one device over SNMP and keeps the results as a fixed array of system fields plus six maps
 * of component records. A poll is a state machine held in pollState: configure starts it at the
 * system group, fetch sends the requests for the current state, and parseResponse stores each
 * reply and moves the state on. After the system group comes an optional MAR table walk, then, for
 * each component kind, a discovery request per index followed by a walk of each discovered
 * component, ending at endPoll. The class also writes the XML report from the stored fields and
 * records, and starts dump fetches through a SymphonyDumpFetcher that it creates on the first
 * start request.
 */
package hds.hitrack.dfmon;

import telbeno.TelbeNoException;
import telbeno.SNMPObject;
import telbeno.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

/** Symphony system polled over SNMP, with its blade, management, switch,
 * fan, PS and PCI riser components.
********************************************************************/

final class SymphonySys extends PollingDevice {
    /**
     * Base for every log code in this class; each call adds an offset: 100 for fetch starts, 201
     * and 202 for the poll log, 401 for state tracing, 500 and 501 for rejections and parse
     * failures, and 603 for report failures.
     */
    private static final int LOG_BASE_CODE = 90000;

    // field indexes
    private static int maxBladesIndex = 0;
    private static int maxMgmtIndex = 1;
    private static int maxSwitchIndex = 2;
    private static int maxIoaIndex = 3;
    private static int maxFansIndex = 4;
    private static int maxPsIndex = 5;
    private static int maxPcisIndex = 6;
    private static int maxPciRisersIndex = 7;
    private static int maxPartitionsIndex = 8;
    // general status fields
    private static int modelIndex = 9;
    private static int typeIndex = 10;
    private static int chassisIdIndex = 11;
    private static int serialIndex = 12;
    private static int svpRedundancyIndex = 13;
    private static int fanRedundancyIndex = 14;
    private static int psRedundancyIndex = 15;
    private static int intakeTempIndex = 16;
    // led status fields
    private static int nodeLedIndex = 17;
    private static int switchLedIndex = 18;
    private static int psLedIndex = 19;
    private static int fanLedIndex = 20;
    private static int tempLedIndex = 21;
    private static int deviceLedIndex = 22;
    // MAR fields
    private static int marInfoIndex = 23;

    // component kinds
    private static int bladeKind = 0;
    /**
     * The kind values double as indexes into subObjects and listTags, so the order here must match
     * both arrays.
     */
    private static int mgmtKind = 1;
    private static int switchKind = 2;
    private static int fanKind = 3;
    private static int psKind = 4;
    private static int riserKind = 5;
    private static int systemKind = 6;

    private static int firstIndex = 1;
    private static int secondIndex = 2;

    // component field labels
    private static String[] componentLabels = {"Blade ", "Mgmt ", "Switch ", "FAN ", "PS ", "Riser "};

    /**
     * Element names for the report written by isValidFor: the system fields go inside the
     * SystemArea element and each component map inside its own list element.
     */
    private static String systemAreaTag = "SystemArea";
    private static String bladeListTag = "BladeList";
    private static String mgmtListTag = "MgmtList";
    private static String switchListTag = "SwitchList";
    private static String fanListTag = "FanList";
    private static String psListTag = "PsList";
    private static String pciRiserListTag = "PciRiserList";
    
    /**
     * Slot 0 of each label array is null, so these enum values start at 1; for example, a
     * redundancy value of 2 reads Non-Redundant.
     */
    private static final String[] powerTypeLabels = { null, "AC", "DC", "Unknown" };
    private static final String[] redundancyLabels = { null, "Redundant", "Non-Redundant", "Unknown" };
    static final String[] statusLabels = { null, "Normal", "Fail", "Unknown" };
    static final String[] powerStateLabels = { null, "Power-Off", "Power-On", "Unknown", "Power-On-Executing", "Power-Off-Executing" };
    
    static final String[] temperatureLabels = { null, "Normal", "Higher-Warning", "Higher-Error", "Lower-Warning" };
    
    private static String[] ledLabels = { null, "Off", "On" };

    /**
     * Ordered by component kind, so listTags[psKind] is PsList; isValidFor looks tags up by kind.
     */
    private static String[] listTags = { bladeListTag, mgmtListTag, switchListTag, fanListTag, psListTag, pciRiserListTag };

    // these map to labels, in the order of their listing.
    static final int[] tempLevelMap = { 0, 1, 3, 4 };
    /**
     * Paired with temperatureLabels for the intake temperature field; its last entry maps 4 to 2,
     * so two inputs share the value 2.
     */
    static final int[] temperatureValueMap = { 0, 1, 2, 3, 2 };
	/**
	 * Three entries to match the three ledLabels slots, used by all six LED fields.
	 */
	private static int[] ledValueMap = { 0, 1, 3 };

    // SNMP objects
    static final RevisionRange enterpriseOid = new RevisionRangeFactory( RevisionRange.baseOid, 39 );

    private static RevisionRange systemOid = new RevisionRangeFactory( enterpriseOid, 1 );
    private static RevisionRange componentOid = new RevisionRangeFactory( enterpriseOid, 2 );
    private static RevisionRange ioOid = new RevisionRangeFactory( enterpriseOid, 3 );
    private static RevisionRange hardwareOid = new RevisionRangeFactory( enterpriseOid, 6 );

    /**
     * The systemOids table reads the max counts under this node at arcs 1 to 8, model to serial
     * under bladeOid, and redundancy, temperature, LED and MAR values under statusOid.
     */
    private static RevisionRange systemInfoOid = new RevisionRangeFactory( systemOid, 1 );
    static final RevisionRange modelOid = new RevisionRangeFactory( systemOid, 2 );
    static final RevisionRange typeOid = new RevisionRangeFactory( systemOid, 3 );
    static final RevisionRange chassisIdOid = new RevisionRangeFactory( systemOid, 4 );
    private static RevisionRange spareOid = new RevisionRangeFactory( systemOid, 5 );
    static final RevisionRange serialOid = new RevisionRangeFactory( systemOid, 6 );
    static final RevisionRange svpRedundancyOid = new RevisionRangeFactory( systemOid, 7 );
    private static RevisionRange spareOid2 = new RevisionRangeFactory( systemOid, 8 );
    static final RevisionRange intakeTempOid = new RevisionRangeFactory( systemOid, 9 );
    private static RevisionRange bladeOid = new RevisionRangeFactory( systemOid, 10 );
    private static RevisionRange controllersOid = new RevisionRangeFactory( componentOid, 1 );
    static final RevisionRange mgmtOid = new RevisionRangeFactory( componentOid, 2 );
    static final RevisionRange switchOid = new RevisionRange( componentOid, 3 );
    static final RevisionRange ioaOid = new RevisionRange( componentOid, 4 );
    private static RevisionRange vgaOid = new RevisionRange( componentOid, 5 );
    static final RevisionRange psOid = new RevisionRange( componentOid, 6 );
    static final RevisionRange pciOid = new RevisionRange( componentOid, 7 );
    private static RevisionRange emsOid = new RevisionRange( componentOid, 8 );
    static final RevisionRange fanSpeedOid = new RevisionRange( componentOid, 9 );
    private static RevisionRange generalLedOid = new RevisionRange( ioOid, 1 );
    static final RevisionRange ledOid = new RevisionRangeFactory( ioOid, 2 );
    static final RevisionRange nodeLedOid = new RevisionRange( ioOid, 3 );
    static final RevisionRange switchLedOid = new RevisionRange( ioOid, 4 );
    private static RevisionRange pciLedOid  = new RevisionRange( ioOid, 5 );
    static final RevisionRange fanLedOid = new RevisionRange( ioOid, 6 );
    static final RevisionRange tempLedOid = new RevisionRange( ioOid, 7 );
    private static RevisionRange psLedOid = new RevisionRange( ioOid, 8 );
    static final RevisionRange deviceLedOid = new RevisionRange( ioOid, 9 );
    static final RevisionRange statusOid = new RevisionRangeFactory( hardwareOid, 1 );
    
    /** system MIB group */
    private static final RevisionRange[] systemOids = {
        new RevisionRangeImpl( systemInfoOid,   1,  0,  1 ),     // max blades
        new RevisionRangeImpl( systemInfoOid,   2,  1,  1 ),     // max mgmt modules
        new RevisionRangeImpl( systemInfoOid,   3,  2,  1 ),     // max switch modules
        new RevisionRangeImpl( systemInfoOid,   4,  3,  1 ),     // max IOA modules
        new RevisionRangeImpl( systemInfoOid,   5,  4,  1 ),     // max fans
        new RevisionRangeImpl( systemInfoOid,   6,  5,  1 ),     // max PS
        new RevisionRangeImpl( systemInfoOid,   7,  6,  1 ),     // max PCIs
        new RevisionRangeImpl( systemInfoOid,   8,  7,  1 ),     // max PCI risers
        new RevisionRangeImpl( bladeOid,        1,  9,  1 ),     // model
        new RevisionRangeImpl( bladeOid,        2,  10, 1 ),     // type
        new RevisionRangeImpl( bladeOid,        3,  11, 1 ),     // chassis id
        new RevisionRangeImpl( bladeOid,        4,  12, 1 ),     // serial
        new RevisionRangeImpl( statusOid,       1,  13, 1 ),     // SVP redundancy
        new RevisionRangeImpl( statusOid,       2,  14, 1 ),     // fan redundancy
        new RevisionRangeImpl( statusOid,       3,  15, 1 ),     // PS redundancy
        new RevisionRangeImpl( statusOid,       8,  16, 1 ),     // intake temperature
        new RevisionRangeImpl( statusOid,       9,  17, 1 ),     // node LED
        new RevisionRangeImpl( statusOid,       10, 18, 1 ),     // switch LED
        new RevisionRangeImpl( statusOid,       11, 19, 1 ),     // PS LED
        new RevisionRangeImpl( statusOid,       12, 20, 1 ),     // fan LED
        new RevisionRangeImpl( statusOid,       13, 21, 1 ),     // temperature LED
        new RevisionRangeImpl( statusOid,       14, 22, 1 ),     // device LED
        new RevisionRangeImpl( statusOid,       15, 23, 1 )      // MAR latest info
    };
    
    
    // component - track current state of polling
    private SymphonyProcessState pollState;
    /**
     * Discovery replies for the component kind being polled, sized lastElement + 1 so that slot i
     * matches OID suffix .i and slot 0 stays unused; 2 marks a component still to walk, and fetch
     * sets it to 1 once walked.
     */
    private int[] componentStatus;

    // dump fetching
    private SymphonyDumpFetcher dumpFetcher;
    
    // bookkeeping
    private SymphonyMarInfoRecord marInfo;
    /**
     * Entry count parsed from the MAR text as it stood when the object was loaded or the poll
     * configured; isValidFor passes it to renderInfo along with the count parsed at report time.
     */
    private int marLatestIndex;

    /**
     * Reserves a slot, defines the fields and writes the record all under DataStore.lock, so no
     * other holder of the lock can claim the same slot between finding it and writing it.
     */
    SymphonySys() {
	super( '7' );
	synchronized ( DataStore.lock ) {
	    position = DataStore.findSpace(entryType);
	    doFetch();
	    DataStore.writeRecord( this );
	}
    }

    /**
     * doFetch must run before FieldSet.load so the load has field objects to fill; the stored MAR
     * text then gives marLatestIndex.
     */
    SymphonySys( RandomAccessFile raf )
	throws IOException {

	super( '7' );
	doFetch();
	FieldSet.load( fields, raf );
	String marLatest = fields[ marInfoIndex ].toString();
	// MAR text of zero or one character counts as no entries.
	if ( marLatest.length() > 1 ) {
	    marLatestIndex = SymphonyMarInfoRecord.parseCount( marLatest );    
	} else {
	    marLatestIndex = 0;
	}
    }

    
    /** start fetching dump from this device */
    @Override
    final void onReset( FibreDevice device ) {

	// A device reset asks to start a dump fetch; tryFetch rejects it while the existing fetcher's
	// isReady returns true.
	tryFetch( true, device );
    }
    
    
    /** define fields */
    @Override
    protected final void doFetch() {

	// Sized marInfoIndex + 1, giving 24 slots, since MAR info is the highest slot.
	fields = new FieldSet[ marInfoIndex + 1 ];
	fields[ maxBladesIndex ] = new IndexField( "Max Blades" );
	fields[ maxMgmtIndex ] = new IndexField( "Max Mgmt Modules" );
	fields[ maxSwitchIndex ] = new IndexField( "Max Switch Modules" );
	fields[ maxIoaIndex ] = new IndexField( "Max IOA Modules" );
	fields[ maxFansIndex ] = new IndexField( "Max Fans" );
	fields[ maxPsIndex ] = new IndexField( "Max PS" );
	fields[ maxPcisIndex ] = new IndexField( "Max PCIs" );
	fields[ maxPciRisersIndex ] = new IndexField( "Max PCI Risers" );
	fields[ maxPartitionsIndex ] = new IndexField( "Max Partitions" );

	fields[ modelIndex ] = new TextField( "Model", 40 );
	fields[ typeIndex ] = new TextField( "Type", 40 );
	fields[ chassisIdIndex ] = new TextField( "Chassis ID", 40 );
	fields[ serialIndex ] = new TextField( "Serial", 40 );
	fields[ svpRedundancyIndex ] = new EnumField( "SVP Redundancy", redundancyLabels );
	fields[ fanRedundancyIndex ] = new EnumField( "FAN Redundancy", redundancyLabels );
	fields[ psRedundancyIndex ] = new EnumField( "PS Redundancy", redundancyLabels );
	fields[ intakeTempIndex ] = new EnumField( "Intake Temperature", temperatureLabels, temperatureValueMap );
	fields[ nodeLedIndex ] = new EnumField( "Node LED", ledLabels, ledValueMap );
	fields[ switchLedIndex ] = new EnumField( "Switch LED", ledLabels, ledValueMap );
	fields[ psLedIndex ] = new EnumField( "PS LED", ledLabels, ledValueMap );
	fields[ fanLedIndex ] = new EnumField( "Fan LED", ledLabels, ledValueMap );
	fields[ tempLedIndex ] = new EnumField( "Temperature LED", ledLabels, ledValueMap );
	fields[ deviceLedIndex ] = new EnumField( "Device LED", ledLabels, ledValueMap );
	fields[ marInfoIndex ] = new TextField( "MAR Latest Info", 30, 1 );

	// Slots 0 to 8 are exactly the nine IndexField counts set above, so the cast holds; the text
	// and enum slots from 9 on are not reset here.
	for ( int i = 0; i <= 8; i++ ) {
	    ( ( IndexField ) fields[ i ] ).resetIndex();
	}

	// One map per component kind, indexed by the kind constants and keyed by each component's last
	// OID arc; the riser map starts larger, at 16.
	subObjects = new HashMap[ 6 ];
	subObjects[ 0 ] = new HashMap( 8, 0.75f );
	subObjects[ 1 ] = new HashMap( 8, 0.75f );
	subObjects[ 2 ] = new HashMap( 8, 0.75f );
	subObjects[ 3 ] = new HashMap( 8, 0.75f );
	subObjects[ 4 ] = new HashMap( 8, 0.75f );
	subObjects[ 5 ] = new HashMap( 16, 0.75f );

    }

    @Override
    final int getDeviceType() {

	// Only a poll that reached endPoll reports done; a poll stopped in any other state reports
	// failed.
	if ( pollState == SymphonyProcessState.endPoll ) {
	    return PollResult.done;
	} else {
	    return PollResult.failed;
	}
    }

    
    /** build device info and set the serial number field. */
    @Override
    final AlarmReport collectErrors( FibreDevice device ) {

	AlarmReport info = super.collectErrors( device );
	// Copies the polled serial into device field 3, which createResponder and buildJsonDetail read
	// back later.
	device.setFieldValue( 3, fields[ serialIndex ].toString() );
	
	return info;
    }

    
    /** get system name */
    @Override
    final String getProperty( int systemNameEtc ) {

	// Negative codes are answered here: -4 gives the family name, -3 the serial, -2 a name built
	// from the model, and -1 a fixed vendor string; any other code goes to the superclass.
	switch ( systemNameEtc ) {
	case -4 : 
	    return "symphony";
	case -3 : {
	    String serial = fields[ serialIndex ].toString();
	    return serial;
	}
	case -2 : {
	    String model = fields[ modelIndex ].toString();
	    // Checks run in order, so model text with both 2000 and 1000 gives symphony_2000. For
	    // example, "X 1000" gives symphony_1000, text with SP but no number gives symphony_320,
	    // and text of fewer than two characters gives the bare family name.
	    if ( model.indexOf( "2000" ) >= 0 ) {
		return "symphony_2000";
	    } else if ( model.indexOf( "1000" ) >= 0 ) {
		return "symphony_1000";
	    } else if ( model.indexOf( "320" ) >= 0 ) {
		return "symphony_320";
	    } else if ( model.indexOf( "SP" ) >= 0 ) {
		return "symphony_320";
	    } else if ( model.length() < 2 ) {
		return( "symphony" );
	    } else {
		return( model );
	    }
	}
	case -1 :
	    return( "Examplecorp" );
	}

	return super.getProperty( systemNameEtc );
    }

    /* get dump status: returns info string */
    @Override
    final String getStatusText( FibreDevice device ) {
	
	// Field 20 names the dump user. The status is Available only when that user's credentials
	// exist, have type 9, and their field 0 is not none in any letter case. getQueueOrder applies
	// the same test, so the two must change together.
	String fetchUserId = device.getFieldString( 20 );
	if ( fetchUserId != null && fetchUserId.length() > 0 ) {
	    Credentials credentials = SecurityRegistry.findCredentials( fetchUserId );
	    if ( credentials == null || credentials.getType() != 9 || credentials.getField( 0 ).equalsIgnoreCase( "none" ) ) {
		return "No Dump User Defined";
	    } else {
		return "Available";
	    }
	} else {
	    return "No Dump User Defined";
	}
    }
    
    /* get dump status: returns status code */
    @Override
    final int getQueueOrder( FibreDevice device ) {

	// Same credential test as getStatusText: 7 when a dump user is usable, and 131079 otherwise,
	// including when field 20 is null or empty.
	String fetchUserId = device.getFieldString( 20 );
	if ( fetchUserId != null && fetchUserId.length() > 0 ) {
	    Credentials credentials = SecurityRegistry.findCredentials( fetchUserId );
	    if ( credentials == null || credentials.getType() != 9 || credentials.getField( 0 ).equalsIgnoreCase( "none" ) ) {
		return 131079;
	    } else {
		return 7;
	    }
	} else {
	    return 131079;
	}
    }

    /** get type code */
    @Override
    final byte getTypeCode() {
	return 'D';
    }


    /* get current state for status display */
    @Override
    final String getDescription() {
	// String.valueOf gives "null" before configure has set any state.
	return String.valueOf(pollState);
    }    

    /** get Symphony dump summary */
    @Override
    final XmlNode createResponder( Device device ) {
	
	// get enabled state from settings table
	if ( !Settings.getBoolean( "CentralDumpAcquisition" ) ) {
	    // central dump acquisition not enabled.
	    return null;
	}

	// only build the summary if there is a user for central dump fetch
	if ( !getStatusText( ( FibreDevice ) device ).equals( "Available" ) ) {
	    // Without a usable dump user there is no summary, even when central acquisition is on.
	    return null;
	}

	// if here, make up the summary info
	XmlNode xmlNode = new XmlNode( "Systems" );
	// Field 3 holds the serial copied in by collectErrors.
	xmlNode.setAttribute( "Serial", device.getFieldString( 3 ) );
	xmlNode.setAttribute( "DeviceType", CentralDumpFetch.getDeviceLabel( 7 ) );
	xmlNode.setAttribute( "Polling", "Dump" );

	return xmlNode;

    }

    /** get MAR info, if any */
    final SymphonyMarInfoRecord getMarInfo() {
	return marInfo;
    }    

    /* get labels for component displays */
    @Override
    protected final String[] getPrefixes() {
	
	return componentLabels;
    }

    /* SNMP version to poll with */
    @Override
    final int getSnmpVersion() {
	return 2;
    }

    /* build title for detail displays */
    @Override
    protected final String buildJsonDetail( FibreDevice device, boolean detail ) {

	// Field -31 holds a model name; dropping the symphony_ prefix turns symphony_320 into 320 in
	// the title.
	String model = device.getFieldString( -31 );
	// below to avoid Symphony_320 etc
	model = model.replace( "symphony_", "" );

	return new BladeDisplayPage( device, detail ).render( "Examplecorp Compute Blade " + model + " " + device.getFieldString( 3 ) + " Detail" );
	
    }

    /* try fetching dump if no active fetch is pending, start fetch */
    final boolean tryFetch( boolean tryStart, FibreDevice device ) {
	
	// Only a start request creates the fetcher; a status check with tryStart false and no fetcher
	// yet returns true.
	if ( dumpFetcher == null ) {
	    if ( tryStart ) {
		// Buffer size follows the model text: 2000 or 1000 when those appear, 320 only for " 320"
		// with a leading space, and 1000 otherwise. So "X320" gets 1000 here even though
		// getProperty names it symphony_320.
		int marDumpBufferSize = 1000;
		String model = fields[ modelIndex ].toString();
		if ( model.indexOf( "2000" ) >= 0 ) {
		    marDumpBufferSize = 2000;		
		} else if ( model.indexOf( "1000" ) >= 0 ) {
		    marDumpBufferSize = 1000;		
		} else if ( model.indexOf( " 320" ) >= 0 ) {
		    marDumpBufferSize = 320;		
		} else {
		    marDumpBufferSize = 1000;
		}
		dumpFetcher = new SymphonyDumpFetcher( marDumpBufferSize, device );
	    } else {
		return true;
	    }
	}
	
	// While isReady returns true, no thread starts; a start request is logged as rejected, and
	// both kinds of call get false. Otherwise a start request starts the thread and returns true,
	// and a check returns false.
	if ( dumpFetcher.isReady() ) {
	    if ( tryStart ) {
		Logger.log( LOG_BASE_CODE + 500, "Currently Fetching Dump - This Request Rejected" );
	    }
	    return false;
	} else if ( tryStart ) {
	    dumpFetcher.startThread();
	}
	
	return tryStart;
    }

    /* initiate log & dump fetch on request */
    @Override
    final void performDumpFetch3( FibreDevice device ) {

	// Fetches through the device's own system data object, which need not be this instance.
	SymphonySys symphonySys = ( SymphonySys ) device.getSystemData();
	boolean started = symphonySys.tryFetch( true, device );
	Logger.log( LOG_BASE_CODE + 100, "Fetch Started? " + started );
    }
    
    /* perform SNMP gets during poll, return true if any gets done, false if now done */
    @Override
    final boolean fetch( Snmpmgr manager )
	throws TelbeNoException {

	// as each state is finished, fall through and set up for stuff for the next state
	while ( true ) {
	    
	    // Reset on each pass, so a state that skips ahead begins from clean defaults.
	    String componentOidBase = null;
	    RevisionRange[] componentFields = null;
	    SymphonyProcessState nextState = SymphonyProcessState.endPoll;
	    int lastElement = 0;
	    
	    // Settings flag 64 turns on per-state tracing.
	    if ( Settings.hasFlags( 64 ) ) {
		Logger.log( LOG_BASE_CODE + 401, "performPoll state: " + pollState );
	    }
	    
	    // This switch only picks what the current state needs. Discovery states get a base OID and
	    // the count from their max field, component states get the field table to walk, and both
	    // get the state that follows.
	    switch ( pollState ) {
	    case bladeDiscovery :
		componentOidBase = SymphonyBladeRecord.BLADE_INDEX_TYPE.getOidString();
		lastElement = ( int ) fields[ maxBladesIndex ].currentIndex();
		nextState = SymphonyProcessState.mgmtDiscovery;
		break;
	    case blade :
		componentFields = SymphonyBladeRecord.FIELD_TYPES;
		nextState = SymphonyProcessState.mgmtDiscovery;
		break;
	    case mgmtDiscovery :
		componentOidBase = SymphonyMmRecord.discovery.getOidString();
		lastElement = ( int ) fields[ maxMgmtIndex ].currentIndex();
		nextState = SymphonyProcessState.swDiscovery;
		break;
	    case mgmt :
		componentFields = SymphonyMmRecord.objects;
		nextState = SymphonyProcessState.swDiscovery;
		break;
	    case swDiscovery :
		componentOidBase = SymphonySwitchRecord.rootNode.getOidString();
		lastElement = ( int ) fields[ maxSwitchIndex ].currentIndex();
		nextState = SymphonyProcessState.fanDiscovery;
		break;
	    case sw :
		componentFields = SymphonySwitchRecord.fieldMap;
		nextState = SymphonyProcessState.fanDiscovery;
		break;
	    case fanDiscovery :
		componentOidBase = SymphonyFanRecord.PARENT_ADDRESS_FIELD.getOidString();
		lastElement = ( int ) fields[ maxFansIndex ].currentIndex();
		nextState = SymphonyProcessState.psDiscovery;
		break;
	    case fan :
		componentFields = SymphonyFanRecord.FIELD_MAPPINGS;
		nextState = SymphonyProcessState.psDiscovery;
		break;
	    case psDiscovery :
		componentOidBase = SymphonyPsRecord.rootNode.getOidString();
		lastElement = ( int ) fields[ maxPsIndex ].currentIndex();
		nextState = SymphonyProcessState.riserDiscovery;
		break;
	    case ps :
		componentFields = SymphonyPsRecord.fieldMap;
		nextState = SymphonyProcessState.riserDiscovery;
		break;
	    case riserDiscovery :
		componentOidBase = SymphonyPciRiserRecord.rootNode.getOidString();
		lastElement = ( int ) fields[ maxPciRisersIndex ].currentIndex();
		nextState = SymphonyProcessState.endPoll;
		break;
	    case riser :
		componentFields = SymphonyPciRiserRecord.fieldMap;
		nextState = SymphonyProcessState.endPoll;
		break;
	    }
	    
	    switch ( pollState ) {
	    case bladeDiscovery :
	    case mgmtDiscovery :
	    case swDiscovery :
	    case fanDiscovery :
	    case psDiscovery :
	    case riserDiscovery :
		// A count of zero or less means this kind has no components, so the loop moves on without
		// sending anything.
		if ( lastElement <= 0 ) {
		    // set up for next state and continue
		    pollState = nextState;
		    continue;
		}
		// Example: a max count of 4 gives an array of length 5 and requests base.1 to base.4;
		// parseResponse fills the slot named by each reply's last arc.
		componentStatus = new int[ lastElement + 1 ];
		// Clearing first keeps requests from an earlier state out of this one.
		manager.getObjects().clear();
		for ( int i = 1; i <= lastElement; i++ ) {
		    manager.getObjects().add( new SNMPObject( componentOidBase + "." + i ) );
		}
		manager.sendGetRequest();
		break;
		
	    case blade :
	    case mgmt :
	    case sw :
	    case fan :
	    case ps :
	    case riser :
		// One component is walked per call: the first slot still at 2 is walked and set to 1, then
		// the method returns so its replies are handled before the next one. When no slot is left
		// at 2, the state moves on.
		for ( int i = 1; i < componentStatus.length; i++ ) {
		    if ( componentStatus[ i ] == 2 ) {
			walk( null, componentFields, manager, "." + i );
			componentStatus[ i ] = 1;
			return true;
		    }
		}
		// set up for next state and continue
		pollState = nextState;
		continue;
		
	    case system :
		// oidPrefix is the OID parsed from the most recent reply. parseResponse leaves this state
		// only when the MAR info entry, which is last in systemOids, arrives.
		walk( oidPrefix, systemOids, manager, "" );
		break;
		
	    case marInfo :
		// marInfo.fetch fills the request list while it returns true; once it returns false, the
		// poll goes on to blade discovery.
		if ( marInfo.fetch( manager ) ) {
		    manager.sendGetRequest();
		    break;
		}
		// set up for next state, continue
		pollState = SymphonyProcessState.bladeDiscovery;
		continue;
	    // endPoll lands here too, because neither switch has a case for it, and returning false is
	    // how a finished poll ends.
	    default :
		// shouldn't happen
		return false;
	    }
	    
	    // Reached after a request has been sent or a walk issued, telling the caller to wait for
	    // replies.
	    return true;
	    
	}

    }

    
    /** write raw report for this device to stream */
    @Override
    final boolean isValidFor( FibreDevice symphonyDevice, char reportType ) {
	
	// Kinds in their own order, so the lists are written as blades, management, switches, fans,
	// PS, then risers.
	int[] indices = { bladeKind, mgmtKind, switchKind, fanKind, psKind, riserKind };
	
	boolean success = true;
	
	DumpWriter writer = new DumpWriter( symphonyDevice, "<siteid>_<serial>_<timestamp>_<unique>_symphony_<modreport>.xml", reportType );
	
	try {
	    // header stuff
	    String header = symphonyDevice.buildReportXml( reportType );
	    writer.write( header );
	    
	    // device
	    writer.open( symphonyDevice.getDeviceIndex(), symphonyDevice.periodicType, 0 );
	    writer.write( "<" + systemAreaTag + ">\r\n" );
	    
	    // this device's fields
	    for ( int i = 0; i < fields.length; i++ ) {
		// Null slots are skipped; every slot set in doFetch is written in index order.
		if ( fields[ i ] != null ) {
		    String fieldXml = ByteUtils.toXml( fields[ i ] );
		    writer.write( fieldXml );
		}
	    }
	    
	    writer.write( "</" + systemAreaTag + ">\r\n" );

	    //  components
	    for ( int i = 0; i < 6; i++ ) {
		int listIndex = indices[ i ];
		String listTag = listTags[ listIndex ];
		// The count attribute is the map size, written before the records themselves.
		writer.write( "<" + listTag + " count=\"" + subObjects[ listIndex ].size() + "\">\r\n" );
		Integer[] maps = getSortedKeys( listIndex, true );
		for ( int j = 0; j < maps.length; j++ ) {
		    DataObject slave = ( DataObject ) subObjects[ listIndex ].get( maps[ j ] );
		    if ( slave != null ) {
			// slave's fields
			String recordXml = slave.toReportXml();
			writer.write( recordXml );
		    }
		}
		writer.write( "</" + listTag + ">\r\n" );
	    }
	    
	    // write MAR info: get offset
	    int startIndex = SymphonyMarInfoRecord.parseCount( getProperty( 23 ) );
	    if ( marInfo != null && startIndex > 0 ) {
		// have the MAR start index, write back
		String marXml = marInfo.renderInfo( marLatestIndex, startIndex );
		writer.write( "<MARinfoList count=\"" + marInfo.entryCount + "\">\r\n" + marXml + "</MARinfoList>\r\n" );
	    } else {
		// just write empty list.
		writer.write( "<MARinfoList count=\"0\"/>\r\n" );
	    }
	    
	    // end report
	    writer.write( "</Report>\r\n" );
	    
	} catch ( Exception e ) {
	    // Any exception while writing ends the report early and returns false; the writer is still
	    // closed below.
	    Logger.log( LOG_BASE_CODE + 603, "FAILED TO CREATE REPORT [" + writer + "]: " + e );
	    success = false;
	}
	
	writer.close();

	return success;
	
    }
    
    /** set MAR info */
    final void setMarInfo( SymphonyMarInfoRecord marInfo ) {
	this.marInfo = marInfo;
    }
    
    /** build xml lastResponse on request to log fetch */
    @Override
    protected final String getExtraInfo( FibreDevice fibreDevice ) {

	// Queues the device for a generic log fetch at once, then answers with a dump element whose
	// error flag is true and whose errorText carries the start message.
	XmlElement xml = new XmlElement( "dump" );
	GenericDumpFetch.enqueue( fibreDevice );
	Logger.log( LOG_BASE_CODE + 100, "Starting Log Fetch" );
	xml.addChild( new XmlElement( "note" ).setAttribute( "text", "LogFetch was started" ) );
	String errorMessage = "Log Fetch Started.";

	// return xml lastResponse: <dump error="true" errorText="..."/>
	xml.setAttribute( "error", true );
	xml.setAttribute( "errorText", errorMessage );
	return xml.toString();
    }    
    
    /** release resources and write MAR info record */
    @Override
    final void writeAll() {
	
	// The MAR record is written after the superclass records, and only once one exists.
	super.writeAll();
	if ( marInfo != null ) {
	    DataStore.writeRecord( marInfo );
	}
    }    


    /** build page for web browser to render Symphony system objects */
    static String renderSystemPage( int pageType ) {

	// A template built with no file supplies the field definitions; any exception leaves it null,
	// and the page reports that.
	SymphonySys template = null;
	try {
	    template = new SymphonySys( null );
	} catch ( Exception e ) {
	}

	if ( template == null ) {
	    return "<p>No SymphonySys object!</p>\n";
	}

	String title;
	switch ( pageType ) {
	// Type 0 renders the fields chosen by getFieldIndexes, and type 1 renders all fields in report
	// form; other types give an error paragraph.
	case 0:
		title = "Symphony Sys";
		return FieldSet.renderFields( template.fields, template.getFieldIndexes(), title );
	case 1:
		title = "SystemArea";
		return FieldSet.renderFields( template.fields, ( int[] ) null, title, "Report" );
	}
	
	return "<p>Bad Type: " + pageType + "</p>\n";

    }

    /** log object */
    @Override
    final void runPoll() {

	// Logs the device name, then every component of each of the six maps in sorted key order.
	Logger.log( LOG_BASE_CODE + 201, "  " + getName() + " Symphony Sys" );
	for ( int listIndex = 0; listIndex < 6; listIndex++ ) {
	    Integer[] deviceIds = getSortedKeys( listIndex, true );
	    for ( Integer deviceId : deviceIds ) {
		DataObject deviceObject = getSubObject( listIndex, deviceId );
		Logger.log( LOG_BASE_CODE + 202, "   " + deviceObject.getLabel() + " " + deviceObject );
	    }
	}

    }    

    /** prepare for a new poll, starting with the system group */
    @Override
    final void configure( DevicePoller context ) {

	// Same MAR parsing as the file constructor, done before the poll so the value from the last
	// poll is kept for the report.
	String marLatest = fields[ marInfoIndex ].toString();
	if ( marLatest.length() > 1 ) {
	    marLatestIndex = SymphonyMarInfoRecord.parseCount( marLatest );
	} else {
	    marLatestIndex = 0;
	}
	this.context = context;
	// Every poll starts from the system group.
	pollState = SymphonyProcessState.system;
    }

    /** store fetched SNMP object value for device's index and OID */
    @Override
    final int parseResponse( String oidString, byte[] packedResponse ) {

	// x stays -1 until an index is read, so the failure log shows how far parsing got.
	int x = -1;
	SymphonyProcessState nextState = SymphonyProcessState.endPoll;
	
	try {
	    // Reply bytes become text in the platform default charset; fetch's system walk also uses
	    // the parsed oidPrefix.
	    lastResponse = new String( packedResponse );
	    oidPrefix = SnmpOid.parseOid( oidString );
	    
	    switch ( pollState ) {
	    case bladeDiscovery :
		// The discovery cases fall through: each sets nextState only while it is still endPoll, so
		// the case entered picks its own component state. From fanDiscovery, for example,
		// nextState becomes fan, and the ps and riser checks leave it unchanged.
		if ( nextState == SymphonyProcessState.endPoll ) {
		    nextState = SymphonyProcessState.blade;
		}
	    case mgmtDiscovery :
		if ( nextState == SymphonyProcessState.endPoll ) {
		    nextState = SymphonyProcessState.mgmt;
		}
	    case swDiscovery :
		if ( nextState == SymphonyProcessState.endPoll ) {
		    nextState = SymphonyProcessState.sw;
		}
	    case fanDiscovery :
		if ( nextState == SymphonyProcessState.endPoll ) {
		    nextState = SymphonyProcessState.fan;
		}
	    case psDiscovery :
		if ( nextState == SymphonyProcessState.endPoll ) {
		    nextState = SymphonyProcessState.ps;
		}
	    case riserDiscovery :
		if ( nextState == SymphonyProcessState.endPoll ) {
		    nextState = SymphonyProcessState.riser;
		}
		
		// The last OID arc is the component index requested by fetch; an index outside
		// componentStatus throws, and the reply fails.
		x = oidPrefix[ oidPrefix.length - 1 ];
		try {
		    // may throw NumberFormatException
		    componentStatus[ x ] = Integer.parseInt( lastResponse );
		}
		catch ( NumberFormatException nfe ) {
		    // A reply that is not a number is stored as 1, so that component is never walked.
		    componentStatus[ x ] = 1;
		}
		
		// The state advances only when the lastResponse for the highest index arrives. For example,
		// with lastElement 4 the array has length 5, so index 4 moves to the component state. If
		// that index never answers, the poll stays in discovery.
		if ( x >= componentStatus.length - 1 ) {
		    pollState = nextState;
		}
		break;
		
	    case blade :
		x = oidPrefix[ oidPrefix.length - 1 ];
		// The map is keyed by the last OID arc. The record is created on its first lastResponse and
		// reused for the later responses of the same component.
		SymphonyBladeRecord blade = ( SymphonyBladeRecord ) subObjects[ 0 ].get( x );
		if ( blade == null ) {
		    blade = new SymphonyBladeRecord( x, this );
		    addSubObject( 0, blade );
		}
		blade.storeValue( oidPrefix, lastResponse );
		break;
		
	    case mgmt :
		x = oidPrefix[ oidPrefix.length - 1 ];
		SymphonyMmRecord mgmt = ( SymphonyMmRecord ) subObjects[ 1 ].get( x );
		if ( mgmt == null ) {
		    mgmt = new SymphonyMmRecord( x, this );
		    addSubObject( 1, mgmt );
		}
		mgmt.store( oidPrefix, lastResponse );
		break;
		
	    case sw :
		x = oidPrefix[ oidPrefix.length - 1 ];
		SymphonySwitchRecord sw = ( SymphonySwitchRecord )
		    subObjects[ 2 ].get( x );
		if ( sw == null ) {
		    sw = new SymphonySwitchRecord( x, this );
		    addSubObject( 2, sw );
		}
		sw.store( oidPrefix, lastResponse );
		break;
		
	    case fan :
		x = oidPrefix[ oidPrefix.length - 1 ];
		SymphonyFanRecord fan = ( SymphonyFanRecord )
		    subObjects[ 3 ].get( x );
		if ( fan == null ) {
		    fan = new SymphonyFanRecord( x, this );
		    addSubObject( 3, fan );
		}
		fan.store( oidPrefix, lastResponse );
		break;
		
	    case ps :
		x = oidPrefix[ oidPrefix.length - 1 ];
		SymphonyPsRecord ps = ( SymphonyPsRecord )
		    subObjects[ 4 ].get( x );
		if ( ps == null ) {
		    ps = new SymphonyPsRecord( x, this );
		    addSubObject( 4, ps );
		}
		ps.store( oidPrefix, lastResponse );
		break;
		
	    case riser :
		x = oidPrefix[ oidPrefix.length - 1 ];
		SymphonyPciRiserRecord riser = ( SymphonyPciRiserRecord ) subObjects[ 5 ].get( x );
		if ( riser == null ) {
		    riser = new SymphonyPciRiserRecord( x, this );
		    addSubObject( 5, riser );
		}
		riser.store( oidPrefix, lastResponse );
		break;
		
	    case system :
		// findInstance gives the field slot of the matching systemOids entry; a negative result
		// means no entry matched, and that reply is ignored.
		int i = RevisionRange.findInstance( oidPrefix, systemOids );
		if ( i >= 0 ) {
		    // 12 is serialIndex. findInstance returns the field slot given as the third RevisionRangeImpl
		    // argument, and that slot indexes fields directly.
		    if ( i == 12 ) {
			// decode serial number value
			lastResponse = ByteUtils.decodeValue( lastResponse );
		    }
		    fields[ i ].setValue( lastResponse );
		    // MAR info is the last systemOids entry, so its reply ends the system group.
		    if ( i == marInfoIndex ) {
			// change state to within MAR table walk
			boolean walkMar = fields[ marInfoIndex ].getStatus() == 3;
			if ( marInfo == null ) {
			    marInfo = new SymphonyMarInfoRecord( this );
			    walkMar = true;
			}
			if ( walkMar ) {
			    marInfo.begin();
			    // Marks the poll log with MAR.
			    context.appendLog( "MAR" );
			    pollState = SymphonyProcessState.marInfo;
			    nextState = SymphonyProcessState.bladeDiscovery;
			} else {
			    pollState = SymphonyProcessState.bladeDiscovery;
			}
			resetInstance( 1 );
		    }
		}
		break;
		
	    case marInfo :
		marInfo.storeValue( oidPrefix, lastResponse );
		break;

	    case endPoll :
		// should not happen here, since we didn't send anything. 
		return PollResult.done;
		
	    // Any other state fails the reply.
	    default :
		return PollResult.failed;
	    }
	    
	    return PollResult.ok;
	    
	} catch ( Exception e ) {
	    // Any exception, such as a bad index or cast, is logged with the state and index and fails
	    // the reply.
	    Logger.log( LOG_BASE_CODE + 501, "SymphonySys.store(" + oidString + "," + lastResponse + ") " + pollState + " x:" + x + " - " + e );
	    return PollResult.failed;
	}
    }

}
