/*
 * Polls a Fibre Channel device over SNMP, keeps its system fields and its sensor, port, FRU and
 * interface sub-objects, writes them into an XML report, and collects a support-save dump over SSH
 * and SFTP. configure picks the starting PollState. After that, fetch sends the request for the
 * current state, and parseResponse reads each answer, fills fields or sub-objects and moves the
 * state on. fetch builds its next requests from the oidPrefix, lastOid, contextIndex and instance
 * that parseResponse leaves behind, so the two must alternate. Static settings come from
 * ConfigManager through loadSettings, and statusMessage carries dump progress into the
 * support-save message.
 */
package hds.hitrack.dfmon;

import telbeno.TelbeNoException;
import telbeno.SNMPObject;
import telbeno.Snmpmgr;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

final class BrocadeSys extends PollingDevice
{
  private static final int DEFAULT_PORT = 40000;

  static private int CODE_0 = 0;
  static private int CODE_1 = 1;
  static private int CODE_2 = 2;
  static private int CODE_3 = 3;
  static private int CODE_4 = 4;
  static private int CODE_5 = 5;
  static private int CODE_6 = 6;
  static private int CODE_7 = 7;
  static private int CODE_8 = 8;
  static private int CODE_9 = 9;
  static private int CODE_10 = 10;
  static private int CODE_11 = 11;
  static private int CODE_12 = 12;
  static private int CODE_13 = 13;
  static private int CODE_14 = 14;
  static private int CODE_15 = 15;
  static private int CODE_16 = 16;

  /**
   * Sub-object kinds index both subObjects and listTags, so their values must stay 0 to 3 in this
   * order.
   */
  static private int KIND_SENSOR = 0; // Sensor
  static private int KIND_PORT = 1; // Port
  static private int KIND_FRU = 2; // FRU
  static private int KIND_INTERFACE = 3; // Interface
  static private int KIND_4 = 4; // NOT USED

  /**
   * Key handed to getProperty, which answers with statusMessage; buildSupportSaveMessage reads the
   * dump status this way.
   */
  static private int PROPERTY_STATUS_TEXT = -110;

  /**
   * The OID left by the findFCMib answer must start with these eight numbers, compared element by
   * element in fetch, before deviceTypeDiscovery builds its unit-entry requests.
   */
  static private int[] brocadeBaseOid = { 1, 3, 6, 1, 3, 94, 1, 7 };

  /**
   * Returned as is by getPrefixes; every entry is null.
   */
  static private String[] lookupKeys = { null, null, null };
  static private final String[] operatingStatusNames =
      { null,
      "Online",
      "Offline",
      "Testing",
      "Faulty" };

  static private final String[] adminStatusNames =
      {
      null,
      "Online",
      "Offline",
      "Testing",
      "Faulty",
      "Reboot",
      "Fastboot",
      "Switch Reboot" };

  static private final String[] telnetStatusNames =
      {
      "Unknown",
      "Terminated" };

  static private final String[] onOffNames =
      {
      null,
      "On",
      "Off" };

  static private final String[] diagnosticNames =
      { null,
      "Ok",
      "Central Memory Fault",
      "Embedded Port Fault" };

  static private final String[] redundancyNames =
      {
      "Redundant",
      "Non-redundant" };

  static private String[] cachedLabels;

  /**
   * Passed to EnumField together with operatingStatusNames, position for position: Online gives 1,
   * Offline and Testing both give 2, Faulty gives 3.
   */
  static private final int[] operatingStatusMap =
      { 0,
      1,
      2,
      2,
      3 };

  /**
   * Paired with diagnosticNames the same way: Ok gives 1, and both fault names give 3.
   */
  static private final int[] diagnosticMap =
      { 0,
      1,
      3,
      3 };

  static private long lastPollMillis = 0L;

  private static final int BROCADE_ENTERPRISE = 1588;

  /**
   * Chain of RevisionRange nodes, each built from a parent and one number; the system and
   * component OIDs below are built on these.
   */
  static private final RevisionRange enterpriseNode = new RevisionRange(
      RevisionRange.enterprises, BROCADE_ENTERPRISE );

  static private final RevisionRange fcTable = new RevisionRangeFactory( enterpriseNode, 2 );

  static private final RevisionRange fcMibTable = new RevisionRangeFactory( fcTable, 1 );

  static private final RevisionRange fcConnUnitNode = new RevisionRange( fcMibTable, 1 );

  static private final RevisionRange fcRevisionNode = new RevisionRange( fcMibTable, 2 );

  static final RevisionRange sysDescrOid =
      new RevisionRangeFactory( fcRevisionNode, 1 );

  static final RevisionRange connUnitTable =
      new RevisionRangeFactory( fcConnUnitNode, 1 );

  static final RevisionRange sysObjectOid =
      new RevisionRangeFactory( connUnitTable, 1 );

  static final RevisionRange sysUpTimeOid =
      new RevisionRangeFactory( connUnitTable, 6 );

  // Field 6 (Model) is not polled here; it is set from the model code
  static private final RevisionRange[] systemOids =
      {
          new RevisionRangeImpl( sysObjectOid, 1, 0, 1 ),
          new RevisionRangeImpl( sysObjectOid, 2, 1, 1 ),
          new RevisionRangeImpl( sysObjectOid, 3, 2, 1 ),
          new RevisionRangeImpl( sysObjectOid, 4, 3, 1 ),
          new RevisionRangeImpl( sysObjectOid, 5, 4, 1 ),
          new RevisionRangeImpl( sysObjectOid, 6, 5, 1 ),
          new RevisionRangeImpl( sysObjectOid, 7, 7, 1 ),
          new RevisionRangeImpl( sysObjectOid, 8, 8, 1 ),
          new RevisionRangeImpl( sysObjectOid, 9, 9, 1 ),
          new RevisionRangeImpl( sysObjectOid, 10, 10, 1 ),
          new RevisionRangeImpl( sysObjectOid, 18, 11, 1 ),
          new RevisionRangeImpl( sysObjectOid, 19, 12, 1 ),
          new RevisionRangeImpl( sysObjectOid, 20, 13, 1 ),
          new RevisionRangeImpl( sysObjectOid, 21, 14, 1 ),
          new RevisionRangeImpl( RevisionRange.tableMgmt, 1, 15, 1 ),
      };

  static private final RevisionRange fcSysNode = new RevisionRange( fcTable, 2 );

  static private final RevisionRange fcSysInfo = new RevisionRange( fcSysNode, 1 );

  static private final RevisionRange sysTable = new RevisionRangeFactory( fcSysInfo, 1 );

  static private final RevisionRange unitTable = new RevisionRangeFactory( sysTable, 1 );

  static private final RevisionRange portTable = new RevisionRangeFactory( sysTable, 2 );

  static private RevisionRange unitStateOid = new RevisionRange( unitTable, 1 );

  static private RevisionRange unitAdminOid = new RevisionRange( unitTable, 2 );

  static private RevisionRange unitTelnetOid = new RevisionRange( unitTable, 3 );

  static private RevisionRange unitDiagOid = new RevisionRange( unitTable, 4 );

  static private RevisionRange unitBeaconOid = new RevisionRange( unitTable, 5 );

  static private RevisionRange unitBeaconAdminOid =
      new RevisionRange( unitTable, 30 );

  static private RevisionRange unitDiagResultOid =
      new RevisionRange( unitTable, 31 );

  static private RevisionRange unitSensorOid = new RevisionRange( unitTable, 32 );

  /**
   * setDumpType matches sysObjectID text against these OID strings, and the array position becomes
   * the stored dump type, so reordering changes stored values.
   */
  static private final RevisionRange[] componentOids =
      {
          unitStateOid,
          unitAdminOid,
          unitTelnetOid,
          unitDiagOid,
          unitBeaconOid,
          unitBeaconAdminOid,
          unitDiagResultOid,
          unitSensorOid,
      };

  /**
   * Tag order follows the KIND_ values, because isValidFor indexes this array with the subObjects
   * kind.
   */
  static private final String[] listTags =
      {
      "SensorList",
      "PortList",
      "FruList",
      "InterfaceList"
      };

  /**
   * Indexed by the device's extended id in configure, only when that id is positive, so entry 0 is
   * never used there.
   */
  static private final String[] modelNames =
      { "VDX 6720-24",
      "VDX 6720-60",
      "VDX 6730-32",
      "VDX 6730-76",
      "VDX 6710-54",
      "VDX Mercury 4Slot",
      "VDX Mercury 8Slot",
      "VDX Mercury 16Slot"
      };

  // ----------------------------------------------------------------------

  static private boolean modelsLoaded = false;
  /**
   * Model nodes from the model file, filled once by lookupModelFromFile.
   */
  static private XmlNode[] brocadeModels = null;
  /**
   * Time of the last settings read, checked by loadSettings through isBeforeLoad and renewed on
   * each reload.
   */
  static private Date lastConfigRead = new Date( 0 );
  /**
   * Packed firmware level from BrocadeFOSv2; getSnmpVersion chooses version 2 once dumpTime
   * reaches it.
   */
  static private long fosVersionThreshold = 1;
  /**
   * Minimum number of connected interfaces before interface discovery moves on to ports; below it
   * parseResponse returns RETRY.
   */
  static private int minFcCount = 4;
  static int absentCount = 3;
  /**
   * Set when TuneSNMPcontrol contains noag; the domain-id answer is then not examined and
   * accessGatewayMode keeps its value.
   */
  static private boolean noAgentPolling = false;
  /**
   * Set by ignorenextop in TuneSNMPcontrol; turns off the repeated-OID loop check in
   * parseResponse.
   */
  static private boolean ignoreNextOp = false;
  /**
   * Root folder for support-save uploads, read from the FileStore setting.
   */
  static private String fileStore = "FileStore";

  private static String SYSTEM_AREA_TAG = "SystemArea";
  private static String SENSOR_LIST_TAG = "SensorList";
  private static String PORT_LIST_TAG = "PortList";
  private static String FRU_LIST_TAG = "FruList";
  private static String INTERFACE_LIST_TAG = "InterfaceList";

  /**
   * Current poll step. fetch chooses its requests by it, and parseResponse chooses how to read
   * each answer by it.
   */
  private PollState state;
  /**
   * Holds the packed firmware version from parseUptime; zero until a version has been parsed.
   */
  private long dumpTime;
  /**
   * Set when the domain-id answer is three 0x11 bytes. In that mode the system and interface walks
   * are skipped and isValidData always returns true.
   */
  private boolean accessGatewayMode;
  /**
   * Connected interfaces counted in the current poll; reset by configure.
   */
  private int ifaceCount;
  /**
   * Values above 128 are handled like negative ones: an empty context name in fetch and -1 on port
   * records.
   */
  private int contextIndex; // negative: no virtual fabric context, positive: VF index
  private String statusMessage;
  /**
   * OID of the last GetNext request; an answer carrying the very same OID means the walk did not
   * advance.
   */
  private String lastOid; // to check for LOOPS

  @Override
  final boolean isDirectFetch()
  {
    // only while discovering ports
    if( state != PollState.portDiscovery )
    {
      return false;
    }

    // no virtual fabric context in use
    if( contextIndex <= 0 )
    {
      return false;
    }
    // Each true answer also moves to the next virtual fabric index, the same counter parseResponse
    // advances when a context shows no ports.
    contextIndex++;
    return true;
  }

  @Override
  final int getDeviceType()
  {
    return PollResult.FAILED;
  }

  BrocadeSys()
  {
    super( '0' );
    // Holding DataStore.lock makes finding a record slot, building the fields and writing the
    // record one step.
    synchronized( DataStore.lock )
    {
      position = DataStore.findSpace(entryType);
      // Fields must exist before writeRecord stores them.
      doFetch();
      DataStore.writeRecord( this );
    }
  }

  BrocadeSys( RandomAccessFile raf ) throws IOException
  {
    super( '0' );
    // doFetch builds the empty fields first, and readFields then fills them from raf in array
    // order, so the field order in doFetch is the record layout.
    doFetch();
    FieldSet.readFields( fields, raf );
  }

  @Override
  protected final void doFetch()
  {
    // Sixteen fields, indexes 0 to 15. Other methods use these indexes directly: 5 is firmware, 6
    // is model, 14 and 15 are counts, and 10 is left alone in access gateway mode.
    fields = new FieldSet[ 16 ];
    fields[ 0 ] = new StringField( "Current Date", 64 );
    fields[ 1 ] = new StringField( "Boot Date", 64 );
    fields[ 2 ] = new StringField(
        "Last Updated", 64 );
    fields[ 3 ] = new StringField(
        "Flash Updated", 64 );
    fields[ 4 ] = new StringField(
        "BootProm Updated", 64 );
    fields[ 5 ] = new StringField( "Firmware Version", 24 );
    fields[ 6 ] = new StringField( "Model", 20 );
    fields[ 7 ] = new EnumField( "Operating Status", operatingStatusNames,
        operatingStatusMap );
    fields[ 8 ] = new EnumField( "Admin Status", adminStatusNames );
    fields[ 9 ] = new EnumField( "Telnet Status", telnetStatusNames );
    fields[ 10 ] = new StringField( "Serial Number", 128 );
    fields[ 11 ] = new EnumField( "Beacon Status", onOffNames );
    fields[ 12 ] = new EnumField( "Beacon Admin Status", onOffNames );
    fields[ 13 ] = new EnumField( "Diagnostic Result", diagnosticNames,
        diagnosticMap );
    fields[ 14 ] = new IntField( "Sensor Count" );
    fields[ 15 ] = new IntField( "Port Count" );

    // The index is KIND_SENSOR to KIND_INTERFACE, in the same order as listTags.
    subObjects = new HashMap[ 4 ];
    subObjects[ KIND_SENSOR ] = new HashMap( 20, 0.75F );
    subObjects[ KIND_PORT ] = new HashMap( 16, 0.75F );
    subObjects[ KIND_FRU ] = new HashMap( 8, 0.75F );
    subObjects[ KIND_INTERFACE ] = new HashMap( 16, 0.75F );

    // Only the sensor count is reset here; the port count keeps the value it was constructed with.
    IntField counts = ( IntField )fields[ 14 ];
    counts.reset();
    // With dumpTime back at 0, getSnmpVersion answers 1 until a firmware version is parsed again,
    // as long as the threshold is positive.
    dumpTime = 0L;
    accessGatewayMode = false;
    statusMessage = "";
  }

  @Override
  protected final String buildJsonDetail( FibreDevice device, boolean html )
  {
    // Page title built from device field -31 and device field 3.
    return ( new BrocadeDisplayPage( device, html ) ).render( "Brocade "
        + device.getFieldString( -31 )
        + " " + device.getFieldString( 3 ) + " Detail" );
  }

  @Override
  final void onRead( FibreDevice device )
  {
    // Only devices whose property 6 starts with DCX are checked for two Coreblade and two CP FRUs.
    if( !getProperty( 6 ).startsWith( "DCX" ) )
      return;
    List cbs = new LinkedList();
    List cps = new LinkedList();
    // Keys are taken once here, so both ensureAbsentEntries calls base new indexes on the same
    // last key and do not see entries the first call adds.
    Integer[] keys = getSortedKeys( KIND_FRU, true );
    for( int i = 0; i < keys.length; i++ )
    {
      BrocadeFru fru = ( BrocadeFru )subObjects[ KIND_FRU ].get( keys[ i ] );
      if( "Coreblade".equals( fru.getField( 2 ) ) )
        cbs.add( keys[ i ] );
      if( "CP".equals( fru.getField( 2 ) ) )
        cps.add( keys[ i ] );
    }
    // Nothing changes when both kinds already number exactly two.
    if( cbs.size() == 2 && cps.size() == 2 )
      return;
    ensureAbsentEntries( "Coreblade", cbs, keys );
    ensureAbsentEntries( "CP", cps, keys );
  }

  private void ensureAbsentEntries( String label, List list, Integer[] keys )
  {
    if( list.size() == 2 )
      return;
    // A new index is the last sorted key, or 40 when there are no FRUs, plus 700 for CP and 600
    // otherwise. For example, with last key 12, one Coreblade gets one new entry at 612, and no CP
    // gets 712 and 713.
    int idx = keys.length > 0 ? keys[ keys.length - 1 ].intValue() : 40;
    if( "CP".equals( label ) )
      idx += 700;
    else
      idx += 600;

    // Pads the list up to two entries; with two or more entries this loop does not run.
    for( int size = list.size(); size < 2; size++ )
    {
      // Field 2 holds the label and field 3 holds Absent; field 3 is the mark the trim loop below
      // checks.
      BrocadeFru fru = new BrocadeFru( idx, this );
      fru.setField( 2, label );
      fru.setField( 3, "Absent" );
      fru.setField( 4, "0" );
      Logger.log( 40110, "Added Absent " + label + " Index: " + idx );
      addSubObject( KIND_FRU, fru );
      list.add( Integer.valueOf( idx++ ) );
    }

    // This walks from the end and drops only Absent entries until two remain, so real entries are
    // never removed here. Dropped placeholders are marked dirty rather than taken out of
    // subObjects.
    ListIterator it = list.listIterator( list.size() );
    // When more than two real entries exist, the iterator runs out and the list stays longer than
    // two.
    while( list.size() > 2 && it.hasPrevious() )
    {
      int idx2 = ( ( Integer )it.previous() ).intValue();
      BrocadeFru fru = ( BrocadeFru )subObjects[ KIND_FRU ].get( idx2 );
      if( "Absent".equals( fru.getField( 3 ) ) )
      {
        it.remove();
        fru.markDirty();
        Logger.log( 40112, "Removed Absent " + label + " Index: " + idx2 );
      }
    }
  }

  @Override
  final AlarmReport collectErrors( FibreDevice fd )
  {
    // Starts from the base class report and only adjusts fields here; ar is returned unchanged.
    AlarmReport ar = super.collectErrors( fd );

    Integer[] keys = getSortedKeys( KIND_SENSOR, false );

    // Counts are taken from the sub-object maps, so fields 14 and 15 follow whatever discovery
    // stored.
    if( keys.length != fields[ 14 ].getValue() )
    {
      ( ( IntField )fields[ 14 ] ).setValue( keys.length );
    }

    keys = getSortedKeys( KIND_PORT, false );
    if( keys.length != fields[ 15 ].getValue() )
    {
      ( ( IntField )fields[ 15 ] ).setValue( keys.length );
    }

    // If model is not set, try to resolve it
    if( fd.getFieldString( 3 ).length() <= 0 )
    {
      // Property 10 goes through createSerialNumber with the device; an empty result leaves device
      // field 3 empty, so the next call tries again.
      String s = getProperty( 10 );
      s = createSerialNumber( s, fd );
      if( s.length() > 0 )
      {
        fd.setFieldValue( 3, s );
        fd.updateStatus( 0, 524288 );
      }
    }

    return ar;
  }

  @Override
  final String getProperty( int idx )
  {
    // Negative indexes are answered here and all others go to the base class: -2 gives the model
    // field and -110 the dump status text.
    switch( idx )
    {
    case -1:
      return "Brocade";
    case -4:
      return "brocade";
    case -110:
      return statusMessage;
    case -2:
      return fields[ 6 ].toString();
    case -3:
      return "Unknown";
    default:
      return super.getProperty( idx );
    }
  }

  @Override
  final String getStatusText( FibreDevice fd )
  {
    // getQueueOrder makes the same two checks, so the two methods must change together.
    if( SftpDaemon.instance == null )
    {
      return "No SFTP Daemon";
    }
    String dumpUser = fd.getFieldString( 20 );
    if( dumpUser == null || dumpUser.length() <= 0 )
    {
      return "No Dump User Defined";
    }
    return "Available";
  }

  @Override
  final int getQueueOrder( FibreDevice fd )
  {
    // Same checks as getStatusText: one order value when support-save cannot run, another when it
    // can.
    if( SftpDaemon.instance == null )
    {
      return 131081;
    }
    String dumpUser = fd.getFieldString( 20 );
    if( dumpUser == null || dumpUser.length() <= 0 )
    {
      return 131081;
    }
    return 9;
  }

  @Override
  final byte getTypeCode()
  {
    return 66;
  }

  @Override
  final String getDescription()
  {
    // Describes the object by its current PollState, which runPoll logs.
    return String.valueOf(state);
  }

  @Override
  final XmlNode createResponder( Device device )
  {
    // A responder node is offered only when CentralDumpAcquisition is on and getStatusText reports
    // Available.
    if( ConfigManager.getBoolean( "CentralDumpAcquisition" ) == false )
    {
      return null;
    }
    if( getStatusText( ( FibreDevice )device ).equals( "Available" ) == false )
    {
      return null;
    }
    XmlNode node = new XmlNode( "Systems" );
    node.setAttribute( "Serial", device.getFieldString( 3 ) );
    node.setAttribute( "DeviceType",
        CentralDumpFetch.getDeviceLabel( 9 ) );
    node.setAttribute( "Polling", "Dump" );
    return node;
  }

  @Override
  protected final String[] getPrefixes()
  {
    return lookupKeys;
  }

  @Override
  final int getSnmpVersion()
  {
    // SNMP version 1 below the configured firmware level, else version 2
    if( dumpTime < fosVersionThreshold )
    {
      // For example, with the default threshold 1, an unparsed version (dumpTime 0) gives 1, and
      // 7.4.2, packed as 700400200, gives 2. A configured threshold is compared with the packed
      // form directly.
      return 1;
    }
    return 2;
  }

  /**
   * Collects a support-save dump. It checks the dump credentials, opens SSH, waits for a stable
   * prompt, and asks the device to upload to a freshly registered SFTP session. It then packs
   * whatever arrived into one dump and reports the outcome through statusMessage and the dump
   * request.
   */
  @Override
  final void performDumpFetch3( FibreDevice fd )
  {
    loadSettings(); // the drop folder is under FileStore, which a fetch before any poll has not read
    // The matching request, if there is one. Each status update below is skipped when it is null,
    // but the dump still runs.
    DumpFetchRequest dfr = CentralDumpFetch.instance.findDumpRequest( fd );

    // The dump user id comes from device field 20. Only credentials of type 10 are accepted, and
    // their fields 1 and 2 go to logOn.
    Credentials credentials = SecurityRegistry
        .lookup( fd.getFieldString( 20 ) );
    if( credentials == null
        || credentials.getType() != 10 )
    {
      Logger.log( 40515, "SecurityInterface does not exist" );
      statusMessage = "No Dump UserId.";
      if( dfr != null )
      {
        dfr.setStatusWithMessage( 5, "LogonFailed",
            statusMessage );
      }
      return;
    }

    // SSH goes to port 22 of the device's interface 1.
    IpAddressPort iap = new IpAddressPort( fd.getInterface( 1 ).getAddress(),
        22 );
    SshSession session = new SshSession( iap.host, iap.port );

    session.setDebug( true );
    if( !session.logOn( credentials.getField( 1 ), credentials.getField( 2 ) ) )
    {
      Logger.log( 40516, "Failed to Logon" );
      statusMessage = "Logon Failed.";
      if( dfr != null )
      {
        dfr.setStatusWithMessage( 5, "LogonFailed",
            statusMessage );
      }
      return;
    }

    // wait until the prompt line stops changing
    int tries = 30;
    // Reads the line buffer up to 30 times, one second apart, and stops once two reads in a row
    // return the same text longer than two characters. That text is then the prompt waited for
    // after the command.
    String prompt_new = "";
    String prompt_old = "";
    while( --tries >= 0 )
    {
      prompt_new = session.getLineBuffer();
      if( prompt_new.length() > 2 && prompt_new.equals( prompt_old ) )
      {
        break;
      }
      prompt_old = prompt_new;
      StringUtil.sleep( 1000 );
    }
    // tries ends at -1 only when all 30 reads passed without a stable prompt; a break leaves it at
    // 0 or more.
    if( tries < 0 )
    {
      session.logOff();
      Logger.log( 40517, "Could not get Prompt" );
      statusMessage = "Failed to read prompt.";
      if( dfr != null )
      {
        dfr.setStatusWithMessage( 5, "DumpFailed",
            statusMessage );
      }
      return;
    }
    if( dfr != null )
    {
      dfr.setStatus( 2 );
    }

    Date now = new Date();
    statusMessage = "Started at " + StringUtil.formatDate( now,
        StringUtil.shortTime );

    Thread.currentThread().getName();
    // Registers an SFTP session for this device; its label and code go into the command, and its
    // description names the drop folder.
    Job job = SftpDaemon.createSession( fd, "Brocade" + File.separator
        + fd.getFieldString( 3 ) );

    // createSession registers no job while no daemon runs; the host is then found as for -any-.
    String ip = SftpDaemon.instance == null ? "-any-" : SftpDaemon.instance.resolveHost();
    // When the daemon gives -any-, the host address of the device's interface 1 is sent instead.
    if( "-any-".equalsIgnoreCase( ip ) )
    {
      ip = fd.getInterface( 1 ).getHostAddress();
    }
    // Command built from the job's label and code and the host chosen above.
    session.send( "supportsave -n -u " + job.label + " -p " + job.code
        + " -h " + ip + " -d ./ -l sftp\n" );

    // Waits for the same prompt again, with 1200 as the limit, before ending the shell with exit.
    tries = 1200;
    session.waitForPromptOrEnd( prompt_new, tries, false );
    session.send( "exit" );

    // The job is removed before the folder is checked, whether or not files arrived.
    SftpDaemon.removeSession( job );

    boolean noFiles = false;
    File drop = null;
    // A missing folder, a path that is not a folder, or an empty listing all count as no files.
    String dropFolder = fileStore + File.separator + job.description;
    drop = new File( dropFolder );
    if( !drop.exists() || !drop.isDirectory() )
    {
      noFiles = true;
    }
    else
    {
      String[] file_list = new File( dropFolder ).list();
      if( file_list == null || file_list.length <= 0 )
      {
        noFiles = true;
      }
      else
      {
        if( dfr != null )
        {
          dfr.setStatus( 7 );
        }
        // Every listed file goes into this one dump, each added under its own file name.
        DumpWriter dw = new DumpWriter( fd,
            "<siteid>_<serial>_<timestamp>_<unique>_brocadeSupportSave_<modreport><srnum>.zip",
            'D' );
        dw.setField( 22, "SupportSave" );
        dw.setField( 0, "SupportSave" );
        dw.setHeader( fd.getDeviceIndex(), fd.periodicType, 0 );

        for( String s : file_list )
        {
          dw.beginFile( s, null );
          dw.addFile( dropFolder + File.separator + s );
        }
        if( dfr != null )
        {
          dw.finish();
        }
        dw.close();
      }
      // The drop folder is deleted whenever it exists as a folder, including when it was empty.
      DeviceBase.deleteQuietly( dropFolder );
    }
    session.logOff();
    if( noFiles )
    {
      Logger.log( 40518, "SupportSave failed! File not transferred from Brocade." );
      statusMessage = "SupportSave Failed";
      if( dfr != null )
      {
        dfr.setStatusWithMessage( 5, "DumpFailed",
            "File not transferred from Brocade." );
      }
    }
    else
    {
      // Elapsed time since the start message, in whole seconds.
      Logger.log( 40114,
          "SupportSave took "
              + ( ( new Date() ).getTime() - now.getTime() )
              / 1000
              + " seconds" );
      statusMessage = "";
    }
  }

  /**
   * Sends the SNMP request for the current state and returns true once a request has gone out or a
   * table was polled; false ends the poll.
   */
  @Override
  final boolean fetch( Snmpmgr sm ) throws TelbeNoException
  {
    // nodes is chosen by the first switch for each discovery and table state pair, and used by the
    // second switch.
    RevisionRange[] nodes = null;
    // Loops only so the invalid-prefix case can run again at once as findFCMib; every other path
    // returns.
    while( true )
    {
      if( ConfigManager.hasFlags( 64 ) )
      {
        Logger.log( 40401, "performPoll state: " + state );
      }
      // Cleared on each pass. Only the discovery GetNext requests set it again, so the loop check
      // in parseResponse is off for table polls and the system state.
      lastOid = null;
      switch( state )
      {
      case deviceTypeDiscovery:
        break;
      case system:
      {
        // use SNMP version 1 or 2 by firmware level unless version 3 is set
        int ver = this.getSnmpVersion();
        // A manager already set to version 3 keeps it.
        if( sm.getSNMPVersion() != 3 && sm.getSNMPVersion() != ver )
        {
          sm.setSNMPVersion( ver );
        }
        // Returns at once, so the second switch is never reached for the system state.
        pollTable( oidPrefix, systemOids, sm, "" );
        return true;
      }

      case portDiscovery:
      case port:
        nodes = BrocadePortRecord.indexMatchers;
        break;

      case fruDiscovery:
      case fru:
        nodes = BrocadeFru.FRU_NODES;
        break;

      case iFaceDiscovery:
      case iFace:
        nodes = FibreIFace.fieldEnums;
        break;

      case sensorDiscovery:
      case sensor:
        nodes = BrocadeSensor.indexMatchers;
        break;
      }// end switch

      switch( state )
      {
      case fruDiscovery:
      case iFaceDiscovery:
      case sensorDiscovery:
      {
        // Discovery sends one GetNext on the first node plus the instance suffix; parseResponse
        // checks the returned OID with matchesIndex to either stay in the table or move on.
        sm.getObjects().clear();
        sm.getObjects().add(
            new SNMPObject( nodes[ 0 ].getOidString() + getOidSuffix() ) );
        if( ConfigManager.hasFlags( 1088 ) )
          Logger.log( 40402,
              "Discovery: " + sm.getObjects().item( 0 ).getOid() );
        lastOid = sm.getObjects().item( 0 ).getOid();
        sm.sendGetNextRequest();
      }
        break;

      case portDiscovery:
      {
        // Context choice: above 128 or negative gives an empty context name, and 0 to 128 gives
        // VF:n, so contextIndex 3 sends ContextName=VF:3.
        if( contextIndex > 128 )
        {
          sm.config( "ContextName=\"\"" );
        }
        else if( contextIndex >= 0 )
        {
          String ctx = "ContextName=VF:" + contextIndex;
          sm.config( ctx );
        }
        else
        {
          sm.config( "ContextName=\"\"" );
        }
        if( ConfigManager.hasFlags( 1088 ) )
          Logger.log( 40402,
              "ContextName='" + sm.config( "ContextName" ) + "'" );

        sm.getObjects().clear();
        sm.getObjects().add(
            new SNMPObject( nodes[ 0 ].getOidString() + getOidSuffix() ) );
        if( ConfigManager.hasFlags( 1088 ) )
          Logger.log( 40402,
              "Discovery: " + sm.getObjects().item( 0 ).getOid() );
        lastOid = sm.getObjects().item( 0 ).getOid();
        if( sm.getSNMPVersion() > 2 )
        {
          lastOid = null;// Don't lock when pass4 in v3!
        }
        sm.sendGetNextRequest();
      }
        break;

      case sensor:
      case fru:
      case iFace:
      case port:
        // Table states poll all nodes of the current instance with its suffix.
        pollTable( oidPrefix, nodes, sm, getOidSuffix() );
        break;

      case deviceTypeDiscovery:
      {
        sm.getObjects().clear();
        // Check if in Brocade node:
        boolean ok = true;
        // ok stays true only while each of the first eight oidPrefix elements equals
        // brocadeBaseOid; an oidPrefix shorter than that fails.
        int idx = 0;
        while( ok && idx < brocadeBaseOid.length )
        {
          ok = idx < oidPrefix.length ? oidPrefix[ idx ] == brocadeBaseOid[ idx ] : false;
          ++idx;
        }
        if( !ok )
        {
          Logger.log( 40513, "Invalid Discovery ObjId" );
          state = PollState.findFCMib;
          // This is not the expected FC subtree, so findFCMib is sent again at once only when the
          // context reports its timeouts exceeded; otherwise this poll stops.
          if( context != null && ( ( SnmpPoller )context ).timeoutsExceeded() )
            continue;
          return false;
        }

        // request the .3 and .4 columns of the unit entry
        StringBuilder sbC = new StringBuilder( 120 );
        StringBuilder sbP = new StringBuilder( 120 );
        // Copies oidPrefix as dotted text with element 9 replaced, by 3 in one copy and by 4 in
        // the other. For example, 1.3.6.1.3.94.1.7.1.1.1 gives 1.3.6.1.3.94.1.7.1.3.1 and
        // 1.3.6.1.3.94.1.7.1.4.1.
        for( idx = 0; idx < oidPrefix.length; idx++ )
        {
          switch( idx )
          {
          case 9:
            sbC.append( '3' );
            sbP.append( '4' );
            break;
          default:
            sbC.append( oidPrefix[ idx ] );
            sbP.append( oidPrefix[ idx ] );
            break;
          }
          if( idx + 1 < oidPrefix.length )
          {
            sbC.append( '.' );
            sbP.append( '.' );
          }
        }// end for

        // Four objects in this order: column 3 as built, column 3 with its last two characters
        // replaced by .2, then the same pair for column 4. For example, ...3.1 becomes ...3.2.
        // parseResponse treats the column 3 answers as model and version, and the column 4 .2
        // answer ends the step.
        sm.getObjects().add( new SNMPObject( sbC.toString() ) );
        sm.getObjects().add(
            new SNMPObject( sbC.substring( 0, sbC.length() - 2 ) + ".2" ) );
        sm.getObjects().add( new SNMPObject( sbP.toString() ) );
        sm.getObjects().add(
            new SNMPObject( sbP.substring( 0, sbP.length() - 2 ) + ".2" ) );
        // A plain Get, unlike the GetNext requests of the discovery states.
        sm.sendGetRequest();
      }
        break;

      case findFCMib:
        sm.getObjects().clear();
        // GetNext on these returns the object after sysDescr.0 (sysObjectID.0 in MIB-II, used by
        // setDumpType), the access gateway domain id, and the first object under 1.3.6.1.3.94.1.7.
        // That object is listed last, so its OID is the one left in oidPrefix for deviceTypeDiscovery.
        sm.getObjects().add( new SNMPObject( "1.3.6.1.2.1.1.1.0" ) );
        sm.getObjects().add( new SNMPObject( "1.3.6.1.3.94.1.6.1.11" ) );
        sm.getObjects().add( new SNMPObject( "1.3.6.1.3.94.1.7" ) );
        sm.sendGetNextRequest();
        break;

      default:
        // Any other state ends the poll with false.
        return false;
      }
      return true;
    }
  }

  @Override
  final boolean isValidFor( FibreDevice fd, char classCode )
  {
    boolean ok = true;
    // Report file name pattern given to DumpWriter along with the class code.
    String fileName = "<siteid>_<serial>_<timestamp>_<unique>_brocade_<modreport>.xml";
    DumpWriter dw = new DumpWriter( fd, fileName, classCode );
    try
    {
      // The device report XML comes first and the header is set after it; the closing Report tag
      // written below ends this document.
      dw.write( fd.buildReportXml( classCode ) );
      dw.setHeader( fd.getDeviceIndex(), fd.periodicType, 0 );
      dw.write( "<" + SYSTEM_AREA_TAG + ">\r\n" );
      // Null fields are skipped; the others are written in index order.
      for( int i = 0; i < fields.length; i++ )
      {
        if( fields[ i ] != null )
        {
          dw.write( StringUtil.toXml( fields[ i ] ) );
        }
      }
      dw.write( "</" + SYSTEM_AREA_TAG + ">\r\n" );

      // subObjects and listTags are both indexed by kind 0 to 3, so each list is written under
      // its own tag.
      for( int k = 0; k < subObjects.length; k++ )
      {
        dw.write( "<" + listTags[ k ] + ">\r\n" );
        // Sorted keys give each list a stable order; keys with no stored object are skipped.
        Integer[] keys = getSortedKeys( k, true );
        for( int i = 0; i < keys.length; i++ )
        {
          DataObject aa;
          aa = ( DataObject )subObjects[ k ].get( keys[ i ] );
          if( aa != null )
          {
            dw.write( aa.buildXml() );
          }
        }
        dw.write( "</" + listTags[ k ] + ">\r\n" );
      }
      dw.write( "</Report>\r\n" );
    }
    catch( Exception ex )
    {
      // Any exception marks the report as failed; the writer is still closed below.
      ok = false;
      Logger.log( 40603, "FAILED TO CREATE REPORT [" + dw + "]: " + ex );
    }
    dw.close();
    return ok;
  }

  private static void loadSettings()
  {
    // Reads settings only when isBeforeLoad reports true for the time of the last read; otherwise
    // the current values stay.
    if( ConfigManager.isBeforeLoad( lastConfigRead ) )
    {
      lastConfigRead = new Date();

      // Each setting defaults to its current value, so a missing key leaves the earlier setting in
      // place.
      fosVersionThreshold = ConfigManager.getIntOrDefault(
          "BrocadeFOSv2", ( int )fosVersionThreshold );

      // Options are matched as lowercase substrings, so their case and the text around them do not
      // matter.
      String s = ConfigManager.getStringOrDefault( "TuneSNMPcontrol", "" );
      s = s.toLowerCase();
      noAgentPolling = s.indexOf( "noag" ) >= 0;
      ignoreNextOp = s.indexOf( "ignorenextop" ) >= 0;

      minFcCount = ConfigManager.getIntOrDefault(
          "BrocadeMinFC", minFcCount );
      absentCount = ConfigManager.getIntOrDefault(
          "BrocadeAbsentCount", absentCount );

      fileStore = ConfigManager.getStringOrDefault( "FileStore",
          fileStore );
    }
  }

  /*
   * Figure Model Id from Brocade::System Object Id bytes
   */
  private static String modelFromOidPrefix( String oidhex )
  {
    // Checks run in this order and the first match wins. The trailing dot keeps 1. from matching
    // 10.5, and 55.2 is tested before 55. so it takes precedence. Unknown codes give null.
    if( oidhex.startsWith( "1001." ) )
      return "VDX 8770-8";
    if( oidhex.startsWith( "1000." ) )
      return "VDX 8770-4";
    if( oidhex.startsWith( "184." ) )
      return "G630";
    if( oidhex.startsWith( "183." ) )
      return "G620";
    if( oidhex.startsWith( "180." ) )
      return "X7-8";
    if( oidhex.startsWith( "179." ) )
      return "X7-4";
    if( oidhex.startsWith( "178." ) )
      return "7810";
    if( oidhex.startsWith( "173." ) )
      return "G630";
    if( oidhex.startsWith( "170." ) )
      return "G610";
    if( oidhex.startsWith( "167." ) )
      return "6542";
    if( oidhex.startsWith( "166." ) )
      return "X6-8";
    if( oidhex.startsWith( "165." ) )
      return "X6-4";
    if( oidhex.startsWith( "164." ) )
      return "VDX 6940-144S";
    if( oidhex.startsWith( "162." ) )
      return "G620";
    if( oidhex.startsWith( "157." ) )
      return "6558";
    if( oidhex.startsWith( "156." ) )
      return "6543";
    if( oidhex.startsWith( "153." ) )
      return "VDX 6940";
    if( oidhex.startsWith( "148." ) )
      return "7840";
    if( oidhex.startsWith( "150." ) )
      return "6545";
    if( oidhex.startsWith( "149." ) )
      return "6546";
    if( oidhex.startsWith( "137." ) )
      return "VDX 6740T";
    if( oidhex.startsWith( "133." ) )
      return "6520";
    if( oidhex.startsWith( "131." ) )
      return "VDX 6740";
    if( oidhex.startsWith( "130." ) )
      return "M6505";
    if( oidhex.startsWith( "129." ) )
      return "6548";
    if( oidhex.startsWith( "121." ) )
      return "DCX8510-4";
    if( oidhex.startsWith( "120." ) )
      return "DCX8510-8";
    if( oidhex.startsWith( "118." ) )
      return "6505";
    if( oidhex.startsWith( "117." ) )
      return "6547";
    if( oidhex.startsWith( "116." ) )
      return "VDX 6710";
    if( oidhex.startsWith( "112." ) )
      return "VDX 6746";
    if( oidhex.startsWith( "109." ) )
      return "6510";
    if( oidhex.startsWith( "108." ) )
      return "M8428-k";
    if( oidhex.startsWith( "98." ) )
      return "VDX 6730-76";
    if( oidhex.startsWith( "97." ) )
      return "VDX 6720-60";
    if( oidhex.startsWith( "96." ) )
      return "VDX 6730-32";
    if( oidhex.startsWith( "95." ) )
      return "VDX 6720-24";
    if( oidhex.startsWith( "92." ) )
      return "VA-40FC";
    if( oidhex.startsWith( "90." ) )
      return "8470";
    if( oidhex.startsWith( "89." ) )
      return "FX8-24";
    if( oidhex.startsWith( "87." ) )
      return "5460";
    if( oidhex.startsWith( "86." ) )
      return "5450";
    if( oidhex.startsWith( "83." ) )
      return "7800";
    if( oidhex.startsWith( "78." ) )
      return "FCOE10-24";
    if( oidhex.startsWith( "77." ) )
      return "DCX-4S";
    if( oidhex.startsWith( "76." ) )
      return "8000";
    if( oidhex.startsWith( "75." ) )
      return "5424";
    if( oidhex.startsWith( "73." ) )
      return "5470";
    if( oidhex.startsWith( "72." ) )
      return "5480";
    if( oidhex.startsWith( "71." ) )
      return "300";
    if( oidhex.startsWith( "70." ) )
      return "5410 Switch";
    if( oidhex.startsWith( "69." ) )
      return "5410 Blade";
    if( oidhex.startsWith( "67." ) )
      return "Encryption Switch";
    if( oidhex.startsWith( "66." ) )
      return "5100";
    if( oidhex.startsWith( "64." ) )
      return "5300";
    if( oidhex.startsWith( "62." ) )
      return "DCX";
    if( oidhex.startsWith( "61." ) )
      return "4424";
    if( oidhex.startsWith( "58." ) )
      return "5000";
    if( oidhex.startsWith( "55.2" ) )
      return "7600";
    if( oidhex.startsWith( "55." ) )
      return "FA4-18";
    if( oidhex.startsWith( "51." ) )
      return "4018";
    if( oidhex.startsWith( "47." ) )
      return "FC4-16IP";
    if( oidhex.startsWith( "46." ) )
      return "7500";
    if( oidhex.startsWith( "45." ) )
      return "4016";
    if( oidhex.startsWith( "44." ) )
      return "4900";
    if( oidhex.startsWith( "43." ) )
      return "4024";
    if( oidhex.startsWith( "42." ) )
      return "48000";
    if( oidhex.startsWith( "38." ) )
      return "7420";
    if( oidhex.startsWith( "37." ) )
      return "4020";
    if( oidhex.startsWith( "36." ) )
      return "FR4-18i";
    if( oidhex.startsWith( "34." ) )
      return "200e";
    if( oidhex.startsWith( "33." ) )
      return "3014";
    if( oidhex.startsWith( "32." ) )
      return "4100";
    if( oidhex.startsWith( "29." ) )
      return "4012";
    if( oidhex.startsWith( "27." ) )
      return "3250";
    if( oidhex.startsWith( "26." ) )
      return "3850";
    if( oidhex.startsWith( "22." ) )
      return "3016";
    if( oidhex.startsWith( "21." ) )
      return "24000";
    if( oidhex.startsWith( "18." ) )
      return "3000";
    if( oidhex.startsWith( "17." ) )
      return "Value Line 3800";
    if( oidhex.startsWith( "16." ) )
      return "3200";
    if( oidhex.startsWith( "12." ) )
      return "3900";
    if( oidhex.startsWith( "10." ) )
      return "12000";
    if( oidhex.startsWith( "9." ) )
      return "3800";
    if( oidhex.startsWith( "7." ) )
      return "2000";
    if( oidhex.startsWith( "6." ) )
      return "2800e";
    if( oidhex.startsWith( "5." ) )
      return "22x0";
    if( oidhex.startsWith( "4." ) )
      return "20x0";
    if( oidhex.startsWith( "3." ) )
      return "2400,2100";
    if( oidhex.startsWith( "2." ) )
      return "2800";
    if( oidhex.startsWith( "1." ) )
      return "1000";
    return null;
  }

  /**
   * Looks up a model name in the model file named by BrocadeModelFile, loading the file on first
   * use.
   */
  private static String lookupModelFromFile( String oidhex )
  {
    try
    {
      // The file is parsed at most once. A missing file or a failed load returns null without
      // setting modelsLoaded, so later calls try again.
      if( !modelsLoaded )
      {
        // A relative default name resolves against the working directory.
        String mfn = ConfigManager.getStringOrDefault( "BrocadeModelFile",
            "BrocadeModels.xml" );
        File f = new File( mfn );
        if( f.exists() == false || f.isFile() == false )
          return null;
        XmlParser xp = new XmlParser( mfn );
        if( xp.load() == true )
        {
          XmlNode xn = xp.getRoot();
          brocadeModels = xn.getChildren( "Model" );
          Logger.log(40107,
              "Read " + brocadeModels.length + " Brocade Models" );
          modelsLoaded = true;
        }
        else
          return null;// load failed, use defaults
      }

      // Nodes are tried in file order and the first match wins. With match=all the whole code must
      // equal oidhex; any other node matches when oidhex starts with its code.
      for( XmlNode xnm : brocadeModels )
      {
        if( "all".equalsIgnoreCase( xnm.getAttribute( "match" ) ) )
        {
          if( oidhex.equals( xnm.getAttribute( "code" ) ) )
            return xnm.value;
        }
        else if( oidhex.startsWith( xnm.getAttribute( "code" ) ) )
          return xnm.value;
      }
      return null;
    }
    catch( NullPointerException npe )
    {
      // A NullPointerException while loading or matching is logged and treated as no match.
      Logger.log(40508, "Could Not Read Brocade Model File!" );
    }
    return null;
  }

  @Override
  protected final String getExtraInfo( FibreDevice fd )
  {
    XmlElement xe = new XmlElement( "dump" );
    // Queues a dump fetch for the device and returns a dump element flagged as an error, carrying
    // the started note and text.
    GenericDumpFetch.enqueueRequest( fd );
    Logger.log( 40100, "Starting Log Fetch" );
    xe.addChild( new XmlElement( "note" ).setAttribute( "text",
        "LogFetch was started" ) );
    xe.setAttribute( "error", true );
    xe.setAttribute( "errorText", "Log Fetch Started." );
    return xe.toString();
  }

  @Override
  final int getLastError()
  {
    return 31;
  }

  /**
   * Turns the sysObjectID text into a dump type stored in device field 21.
   */
  static void setDumpType( FibreDevice device, String objectId )
  {
    if( objectId == null || device == null )
      return;
    // Field 21 is cleared first, so an object id that matches nothing leaves 0.
    device.setFieldLong( 21, 0L );
    long modelCode = 0;
    // The matching position in componentOids becomes the value; a match at position 0 leaves 0 as
    // well.
    for( int i = 0; i < componentOids.length; i++ )
    {
      if( objectId.equals( componentOids[ i ].getOidString() ) )
      {
        modelCode = i;
        break;
      }
    }
    if( modelCode >= 1 && modelCode <= 8 )
    {
      device.setFieldLong( 21, modelCode );
    }
  }

  /*
   * Figure Model Id from Brocade::System Object Id bytes
   */
  private void setModel( String oidhex )
  {
    // The model file is checked before the built-in table, so file entries override it; when
    // neither knows the code, the model is set to unknown and logged.
    String model = lookupModelFromFile( oidhex );
    if( model == null )
    {
      model = modelFromOidPrefix( oidhex );
      if( model == null )
      {
        model = "unknown";
        Logger.log(40404, "Model Code " + oidhex + " Unknown" );
      }
    }
    if( ConfigManager.hasFlags( 64 ) )
      Logger.log(40404, "Model Code " + oidhex + " --> " + model );
    fields[ 6 ].setValue( model );
  }

  final void requestSupportSave()
  {
    // buildSupportSaveMessage shows this text through property -110 until performDumpFetch3
    // replaces it.
    statusMessage = "SupportSave Requested at "
        + StringUtil.formatDate( new Date(),
            StringUtil.shortTime );
  }

  // Packs up to three numeric groups of the version text, three digits each
  private void parseUptime( String time )
  {
    long uptime = 0, milliseconds = 0;
    int uval = 0, count = 0;
    dumpTime = 0;
    // In access gateway mode the raw text is also kept as the firmware version.
    if( accessGatewayMode )
    {
      fields[ 5 ].setValue( time );
    }
    // Stops after three numeric groups. Any non-digit ends a group, and runs of non-digits add
    // nothing.
    for( int i = 0; i < time.length() && uval < 3; ++i )
    {
      boolean endOfValue = false;
      char c;
      if( ( c = time.charAt( i ) ) >= '0' && c <= '9' )
      {
        uptime *= 10;
        uptime += ( c - '0' );
        ++count;
      }
      else
      {
        endOfValue = true;
      }
      // The last character also ends a group, so a number at the very end is still counted.
      if( i + 1 == time.length() )
      {
        endOfValue = true;
      }
      if( endOfValue == true && count > 0 )
      {
        // Short groups are scaled to three digits, so 7 becomes 700 and 42 becomes 420.
        // Three-digit groups stay as they are, and longer ones are not scaled.
        switch( count )
        {
        case 1:
          uptime *= 10;
        case 2:
          uptime *= 10;
          break;
        }
        // Each group shifts the total by three decimal places. For 7.4.2 the total goes 700, then
        // 700400, then 700400200.
        milliseconds *= 1000;
        milliseconds += uptime;
        uptime = 0;
        count = 0;
        ++uval;
      }
    }
    dumpTime = milliseconds;
  }

  static String buildReport( int style )
  {
    BrocadeSys bs = null;
    try
    {
      // Uses the file constructor with no file; any exception here leaves bs null and yields the
      // short error paragraph.
      bs = ( new BrocadeSys( null ) );
    }
    catch( Exception ioe )
    {
    }
    if( bs == null )
      return "<p>No BrocadeSys object!</p>\n";
    switch( style )
    {
    case 0:
      return FieldSet.renderFields( bs.fields, bs.getFieldIndexes(), "Brocade Sys" );
    case 1:
    {
      // Style 1 appends two IntFields, named after the sensor and port list tags, to the system
      // fields before rendering.
      FieldSet[] fsl = new FieldSet[ bs.fields.length + 2 ];
      int c = 0;
      for( ; c < bs.fields.length; c++ )
        fsl[ c ] = bs.fields[ c ];
      fsl[ c++ ] = new IntField( SENSOR_LIST_TAG );
      fsl[ c ] = new IntField( PORT_LIST_TAG );
      return FieldSet.renderFields( fsl, ( int[] )null, "SystemArea", "Report" );
    }
    }
    return "<p>Bad Type: " + style + "</p>\n";
  }

  @Override
  final void runPoll()
  {
    Logger.log( 40201, "  " + getDescription() + " Brocade Sys" );
    // Logs each kind in KIND_ order and each entry in sorted key order.
    for( int i = 0; i < subObjects.length; i++ )
    {
      Integer[] keys = getSortedKeys( i, true );
      for( int j = 0; j < keys.length; j++ )
      {
        DataObject entry = null;
        entry = getSubObject( i, keys[ j ] );
        Logger.log( 40202, "   " + entry.getDescription() + " " + entry );
      }
    }
  }

  @Override
  final void configure( DevicePoller dp )
  {
    context = dp;
    // Every poll starts at findFCMib, unless the device already has a positive extended id; that
    // case goes straight to the system state with its model taken from modelNames.
    state = PollState.findFCMib;
    ifaceCount = 0;
    // Settings are refreshed before the first request, so the thresholds used by fetch and
    // parseResponse are current.
    loadSettings();

    try
    {
      findDevice();
      int etype = ( int )device.getExtendedId();
      if( etype > 0 )
      {
        state = PollState.system;
        fields[ 6 ].setValue( modelNames[ etype ] );

      }
      // The security id in device field 19 decides virtual fabric handling. Credentials of type 4
      // start port discovery at context 1, other types use no context, and any exception,
      // including a null lookup result, also gives -1.
      String cSid = device.getFieldString( 19 );
      Credentials c = SecurityRegistry.lookup( cSid );
      if( c.getType() == 4 )
        contextIndex = 1;
      else
        contextIndex = -1;

    }
    catch( Exception e )
    {
      Logger.log( 40509, "Failed to Get Security ID: " + e );
      contextIndex = -1;
    }
  }

  /**
   * Reads one answer. It stores lastResponse and oidPrefix, checks for a stuck walk, handles the
   * answer by state, and returns HANDLED, RETRY or FAILED. The states run findFCMib,
   * deviceTypeDiscovery, system, then sensor, FRU, interface and port discovery; each discovery
   * state falls through to its table state when matchesIndex accepts the OID.
   */
  @Override
  final int parseResponse( String objectId, byte[] rawBytes )
  {
    // oidPrefix is also what the next fetch builds its requests from.
    lastResponse = new String( rawBytes );
    oidPrefix = SnmpOid.parseOid( objectId );

    if( !ignoreNextOp )
    {
      // An answer with the same OID as the last GetNext request means the walk did not advance, so
      // the poll fails instead of looping.
      if( lastOid != null && lastOid.equals( objectId ) )
      {
        Logger.log(40515, StringUtil.format(
            "Discovery Loop in state %s for ObjId: %s", state, objectId ) );
        return PollResult.FAILED;
      }
    }

    switch( state )
    {
    case system:
    {
      // Answers that match no systemOids entry are ignored. When findInstance yields 15, the state
      // moves to sensorDiscovery with the instance reset.
      int idx = RevisionRange.findInstance( oidPrefix, systemOids );
      if( idx >= 0 )
      {
        fields[ idx ].setValue( lastResponse );
        if( idx == 15 )
        {
          state = PollState.sensorDiscovery;
          resetInstance( 1 );
        }
      }
      break;
    }

    case portDiscovery:
      // A matching OID starts reading port records; a non-matching one either ends the walk or
      // moves to the next virtual fabric.
      if( matchesIndex( oidPrefix ) )
      {
        state = PollState.port;
      }
      else
      {
        // With no context (negative or above 128) the port walk ends with RETRY. Otherwise the
        // next VF index is tried from instance 0 while the state stays portDiscovery.
        if( contextIndex < 0 || contextIndex > 128 )
          return PollResult.RETRY;
        else
        {// Try next VF
          ++contextIndex;
          instanceIndex[ 0 ] = 0;
          break;
        }

      }
      // fall through..

    case port:
    {
      // Port records are keyed by instanceIndex[0] and created the first time they are seen;
      // storeValue returning true sends the state back to discovery for the next entry.
      int idx = instanceIndex[ 0 ];
      BrocadePortRecord portRecord = ( BrocadePortRecord )subObjects[ KIND_PORT ]
          .get( idx );
      if( portRecord == null )
      {
        portRecord = new BrocadePortRecord( idx, this );
        addSubObject( KIND_PORT, portRecord );
      }
      // Contexts above 128 are stored as -1 on the record.
      portRecord.setContextIndex( contextIndex > 128 ? -1 : contextIndex );
      if( portRecord.storeValue( oidPrefix, lastResponse ) )
        state = PollState.portDiscovery;
      break;
    }

    case fruDiscovery:
      // When the FRU table ends, access gateway mode stops with RETRY and other devices go on to
      // interface discovery.
      if( matchesIndex( oidPrefix ) )
      {
        state = PollState.fru;
      }
      else
      {
        resetInstance( 1 );
        if( accessGatewayMode )
        {
          return PollResult.RETRY;
        }
        state = PollState.iFaceDiscovery;
        break;
      }
      // fall through..

    case fru:
    {
      int idx = instanceIndex[ 0 ];
      BrocadeFru fruRecord = ( BrocadeFru )subObjects[ KIND_FRU ].get( idx );
      if( fruRecord == null )
      {
        fruRecord = new BrocadeFru( idx, this );
        addSubObject( KIND_FRU, fruRecord );
      }
      if( fruRecord.storeValue( oidPrefix, lastResponse ) )
      {
        state = PollState.fruDiscovery;
      }
      break;
    }

    case iFaceDiscovery:
      if( matchesIndex( oidPrefix ) )
      {
        state = PollState.iFace;
      }
      else
      {
        // Interface discovery ends only after at least minFcCount connected interfaces. For
        // example, with the default 4 and three connected the result is RETRY; once enough are
        // seen the state moves to portDiscovery.
        if( ifaceCount < minFcCount )
          return PollResult.RETRY;
        else
        {
          resetInstance( 1 );
          state = PollState.portDiscovery;
          break;
        }
      }
      // /Fall through...

    case iFace:
    {
      int idx = instanceIndex[ 0 ];
      FibreIFace ifaceRecord = ( FibreIFace )subObjects[ KIND_INTERFACE ]
          .get( idx );
      if( ifaceRecord == null )
      {
        ifaceRecord = new FibreIFace( idx, this );
        addSubObject( KIND_INTERFACE, ifaceRecord );
      }
      if( ifaceRecord.storeValue( oidPrefix, lastResponse ) )
      {
        state = PollState.iFaceDiscovery;
        // Only connected interfaces count toward minFcCount.
        if( ifaceRecord.isConnected() )
          ++ifaceCount;
      }
      break;
    }

    case sensorDiscovery:
      // Sensors are walked first after the system state; when their table ends the walk moves to
      // FRU discovery.
      if( matchesIndex( oidPrefix ) )
        state = PollState.sensor;
      else
      {
        resetInstance( 1 );
        state = PollState.fruDiscovery;
        break;
      }
      // /Fall through...

    case sensor:
    {
      int idx = instanceIndex[ 0 ];
      BrocadeSensor sensor = ( BrocadeSensor )subObjects[ KIND_SENSOR ].get( idx );
      if( sensor == null )
      {
        sensor = new BrocadeSensor( idx, this );
        addSubObject( KIND_SENSOR, sensor );
      }
      if( sensor.storeValue( oidPrefix, lastResponse ) )
        state = PollState.sensorDiscovery;
      break;
    }

    // The first answer after findFCMib switches the state and is then handled as a device-type
    // answer.
    case findFCMib:
      state = PollState.deviceTypeDiscovery;
      // fall through..

    case deviceTypeDiscovery:
    {
      if( objectId.startsWith( "1.3.6.1.3.94.1.7.1" ) )
      {
        // Element 9 is the column fetch replaced with 3 or 4. Column 3 .1 carries the model code
        // and .2 the firmware version text; column 4 .1 must be one of two label texts, and its .2
        // answer ends this step.
        switch( oidPrefix[ 9 ] )
        {
        case 1:
          break;
        case 3:// model code and firmware version
        {
          if( objectId.endsWith( ".1" ) )
          {
            setModel( lastResponse );
          }
          else if( objectId.endsWith( ".2" ) )
          {
            parseUptime( lastResponse );
          }
          break;
        }
        case 4:
        {
          if( objectId.endsWith( ".1" )
              && !"hardware version".equalsIgnoreCase( lastResponse )
              && !"active firmware image".equalsIgnoreCase( lastResponse ) )
          {
            Logger.log(40505, "Expected Hardware Version: " + lastResponse );
            break;
          }
          // This is the answer to the fourth deviceTypeDiscovery request. oidPrefix is cleared and
          // the state moves to system, or in access gateway mode straight to FRU discovery.
          if( objectId.endsWith( ".2" ) )
          {
            oidPrefix = null;
            if( accessGatewayMode )
            {
              resetInstance( 1 );
              state = PollState.fruDiscovery;
              break;
            }
            state = PollState.system;
          }
          break;
        }
        default:
          Logger.log(40506, "Unexpected field: " + objectId );
        }
      }
      // Handle AccessGateway DomainId:
      else if( objectId.startsWith( "1.3.6.1.3.94.1.6.1.11" ) )
      {
        if( !noAgentPolling )
        {
          // AccessGatewayMode if DomainId bytes are 0x11 0x11 0x11
          accessGatewayMode = rawBytes.length == 3
              && rawBytes[ 0 ] == 0x11 && rawBytes[ 1 ] == 0x11
              && rawBytes[ 2 ] == 0x11;
          // Fields 0 to 4 get a fixed text, and fields 7 to 15 get 0, except the serial number in
          // field 10.
          if( accessGatewayMode )
          {
            context.appendLog( "AG" );
            for( int j = 0; j <= 4; j++ )
              fields[ j ].setValue( "Access Gateway Mode" );
            for( int j = 7; j <= 15; j++ )
              if( j != 10 )
                fields[ j ].setValue( "0" );
          }
          if( ConfigManager.hasFlags( 64 ) )
          {
            StringBuilder logMessage = new StringBuilder( "DomainId [" );
            logMessage.append( rawBytes.length );
            logMessage.append( "] -" );
            for( int j = 0; j < rawBytes.length; j++ )
            {
              logMessage.append( ' ' );
              logMessage.append( StringUtil.toHex( rawBytes[ j ], 2 ) );
            }
            logMessage.append( "  AG Mode? " );
            logMessage.append( accessGatewayMode );
            Logger.log( 40410, logMessage.toString() );
          }
        }
      }
      else if( objectId.equals( "1.3.6.1.2.1.1.2.0" ) )
      {
        // The object after sysDescr.0 is sysObjectID.0, whose text sets the dump type through
        // setDumpType.
        findDevice();
        setDumpType( device, lastResponse );
      }
      else
      {
        // Other MIB-II system answers are logged and ignored; anything else fails the poll.
        if( objectId.startsWith( "1.3.6.1.2.1.1" ) )
        {
          Logger.log(40506, "Ignore: " + objectId );
        }
        else
        {
          Logger.log(40506, "Unexpected field: " + objectId );
          return PollResult.FAILED;
        }
      }
      break;
    }

    default:
      return PollResult.FAILED;
    }// end switch

    return PollResult.HANDLED;
  }

  private XmlElement buildSupportSaveMessage( FibreDevice fd )
  {
    // Builds a link to the dump page; each check below can return early with only a reason text in
    // the link.
    DumpLink link = new DumpLink(
        "getDump", StringUtil.escape( "cgi-getdump?ref=" + fd.getReferenceId() ) );
    link.setTitle( "Support Save" );

    if( SftpDaemon.instance == null )
    {
      link.getMessageBlock().addText(
          "Support Save not available: The Monitor Agent SFTP Daemon is not running." );
      return link.build();
    }

    String dumpUid = fd.getFieldString( 20 );
    // A missing id and the text none both count as no user.
    if( dumpUid == null || dumpUid.length() <= 0
        || "none".equalsIgnoreCase( dumpUid ) )
    {
      link.getMessageBlock().addText(
          "Support Save not available: No Remote-User ID defined for this device." );
      return link.build();
    }
    String prop = getProperty( 6 );
    // Spaces on both sides make this a whole-word check: property 6 equal to 6720 is refused, but
    // 6720-24 is not.
    if( " 6710 6720 6730 6740T ".indexOf( " " + prop + " " ) >= 0 )
    {
      link.getMessageBlock().addText( "Support Save not available for this model." );
      return link.build();
    }

    prop = getProperty( PROPERTY_STATUS_TEXT );
    // A non-empty status text is shown with the current time; otherwise the link gets a
    // description of the request.
    if( prop.length() > 0 )
    {
      link.getMessageBlock().addText(
          "Support Save Status: " + prop
              + "; Current Time: "
              + StringUtil.formatDate( new Date(),
                  StringUtil.shortTime ) );
    }
    else
    {
      link.setDescription( "Collect a Support-Save Diagnostic file from this device."
          + " Note that a Support-Save request may generate a high workload on the target Brocade device." );
    }
    return link.build();
  }

  @Override
  final boolean isValidData( FibreDevice fd )
  {
    // In access gateway mode the data counts as valid without the base checks; most system fields
    // then hold the fixed values set in parseResponse.
    if( accessGatewayMode )
    {
      return true;
    }
    return super.isValidData( fd );
  }
}
