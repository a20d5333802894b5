/*
 * Polls one fibre connection unit over SNMP and keeps its values and its revision and sensor
 * sub-records. configure resets the poll: state becomes identifyWWN and objectId points at the
 * serial column. Each round, fetch sends the request for the current state and parseResponse
 * stores the reply and picks the next state. The states run in order: find the serial row, read
 * the unit's system columns, probe and read revision rows, then probe and read sensor rows. The
 * shared fields state, oidSuffix, nextIndex and serials link each request to the reply that
 * follows it. isValidFor writes the unit record and then every sub-record to a dump file.
 */
package hds.hitrack.dfmon;

import telbeno.TelbeNoException;
import telbeno.SNMPObject;
import telbeno.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Embedded Connection Unit Object.
 **/

final class FcConnUnitRecord extends PollingDevice
  {
  private static final int TIMEOUT_MS=14000;
  private static int  CODE_0=0;
  private static int CODE_1=1;
  private static int CODE_2=2;
  private static int CODE_3=3;
  private static int  CODE_4=4;
  private static int CODE_5=5;
  private static int CODE_6=6;
  private static int  CODE_7=7;
  private static int CODE_8=8;
  private static int CODE_9=9;
  
  private static int CODE_10=10;
  private static int CODE_11=11;
  private static int  CODE_12=12;
  private static int CODE_13=13;
  private static int CODE_14=14;
  private static int  CODE_15=15;
  private static int CODE_16=16;
  private static int CODE_17=17;
  private static int  CODE_18=18;
  
  /**
   * CODE_19 has the same value as CODE_18 (18), so from CODE_20 on each constant is one less than
   * its number (CODE_20 is 19).
   */
  private static int CODE_19=CODE_18;
  private static int  CODE_20=19;
  private static int CODE_21=20;
  
  private static int CODE_22=0;
  private static int  CODE_23=1;
  private static int CODE_24=2;
  

/**
 * Prefixes returned by getPrefixes().
 **/
private static String[] PROXY_NAMES={null,null};


/**
 * Binary file order list of fields for Unit sub-object.
 **/
private static final short[] UNIT_OID_ORDER={
  0,    1,  2,   3,  17,   18,   19,     10,  11,   12,
  13,14,            15,16,
  4,5,6,7,8,9
  };


private static String[] FIELD_IDS;

/**
 * ConnUnitState textual value lookup table.
 * @see #renderReport(int)
 **/  
private static final String[] STATE_NAMES={
  null,"Unknown","Online","Offline"
  };

/**
 * ConnUnitStatus textual value lookup table.
 * @see #renderReport(int)
 **/  
private static final String[] STATUS_NAMES={
  null,"Unknown","Unused","Ok","Warning","Failed"
  };

/**
 * YesNo (Master / Principal) textual value lookup table.
 * @see #renderReport(int)
 **/  
private static final String[] YES_NO_NAMES={
  null,"Unknown","No","Yes"
  };

/**
 * Control textual value lookup table.
 * @see #renderReport(int)
 **/
private static final String[] CONTROL_NAMES={
  null,"Unknown","Invalid","ResetConnUnitColdStart","ResetConnUnitWarmStart",
  "OfflineConnUnit","OnlineConnUnit"
  };


/**
 * Values paired with the State lookup table.
 **/
private static final int[] STATE_SIZES={4,4,1,2};

/**
 * Values paired with the Status lookup table.
 **/
private static final int[] STATUS_SIZES={4,4,4,1,2,3};

/**
 * Values paired with the Control lookup table.
 **/
private static final int[] CONTROL_SIZES={4,4,3,4,4,2,1};


/**
 * Label passed to encodeFields and renderFields at the head of the unit's binary record.
 */
private static final String REPORT_MAGIC="CUFC";
private static String UP_TIME_LABEL="Up Time";

private static final boolean IS_FIBRE=true;
/**
 * Filled in by the static block; MODULE_TYPE is also the base of the sensor table range in
 * FcConnSensorRecord.
 */
private static RevisionRange ROOT_TYPE;
private static RevisionRange SYSTEM_TYPE;
private static RevisionRange SYSTEM_ID_TYPE;
static final RevisionRange DOMAIN_TYPE;
static final RevisionRange MODULE_TYPE;

private static RevisionRange SYSTEM_OID;
private static RevisionRange SERIAL_OID;

private static RevisionRange [] UNIT_OIDS;

/**
 * Current poll step; fetch uses it to choose the request and parseResponse uses it to decide what
 * the reply means.
 */
private ConnUnitPollState state;
private byte typeCode;
private boolean identified;
private String userSerialNumber;
/**
 * Row suffix that picks out this unit in the agent's tables; it is appended to every system,
 * revision and sensor request OID.
 */
private String oidSuffix;
/**
 * Every serial number seen while walking the serial column; used to adopt a single serial or to
 * list the candidates when none matches.
 */
private List serials;
/**
 * Row number being probed in the revision or sensor table; reset to 1 at the start of each table.
 */
private int nextIndex;

static{
 // ConnUnitType textual values.
 String[] typeNames={
  null,"Unknown","Other","Hub","Switch","Gateway",
  "Converter","HBA","Proxy-Agent","Storage-Device",
  "Host","Storage-Subsystem","Module","Swdriver",
  "Storage-Access-Device","WDM","UPS"
  };
 // Builds the OID tree: a root under BASE at 94, the system branch at 1, the id branch at 6 and
 // the unit table at 1. Column 8 of that table is the serial number, stored in field 5.
 ROOT_TYPE=new RevisionRangeFactory(RevisionRange.BASE,94);
 SYSTEM_TYPE=new RevisionRangeFactory(ROOT_TYPE,1);
 SYSTEM_ID_TYPE=new RevisionRangeFactory(SYSTEM_TYPE,6);
 DOMAIN_TYPE=new RevisionRange(SYSTEM_TYPE,7);
 MODULE_TYPE=new RevisionRange(SYSTEM_TYPE,8);
 SYSTEM_OID=new RevisionRangeFactory(SYSTEM_ID_TYPE,1);
 SERIAL_OID= new RevisionRangeImpl(SYSTEM_OID,8,CODE_5);

 // Unit table columns mapped to field indexes.
 UNIT_OIDS=new RevisionRange[]{
  new RevisionRangeImpl(SYSTEM_OID,1,CODE_0),
  new RevisionRangeImpl(SYSTEM_OID,2,CODE_1),
  new RevisionRangeImpl(SYSTEM_OID,3,CODE_11),
  new RevisionRangeImpl(SYSTEM_OID,4,CODE_17),
  new RevisionRangeImpl(SYSTEM_OID,5,CODE_12),
  new RevisionRangeImpl(SYSTEM_OID,6,CODE_13),
  new RevisionRangeImpl(SYSTEM_OID,7,CODE_4),
  new RevisionRangeImpl(SYSTEM_OID,9,CODE_10),
  new RevisionRangeImpl(SYSTEM_OID,11,CODE_2),
  new RevisionRangeImpl(SYSTEM_OID,12,CODE_14),
  new RevisionRangeImpl(SYSTEM_OID,13,CODE_15),
  new RevisionRangeImpl(SYSTEM_OID,16,CODE_3),
  new RevisionRangeImpl(SYSTEM_OID,17,CODE_6),
  new RevisionRangeImpl(SYSTEM_OID,18,CODE_7),
  new RevisionRangeImpl(SYSTEM_OID,19,CODE_16),
  new RevisionRangeImpl(SYSTEM_OID,20,CODE_8),
  new RevisionRangeImpl(SYSTEM_OID,21,CODE_9)
  };
 }


  FcConnUnitRecord()
    {
    super('\u0010');
    // Building the fields and maps and writing the record happen as one step under
    // DataStore.lock.
    synchronized (DataStore.lock){
      // The file slot is reserved before the fields exist, and the record is written only after
      // doFetch has built them.
      position = DataStore.findSpace(entryType);
      doFetch();
      DeviceLookup.writeRecord(this);
      }//synchronized.
    }    

  /**
   * @exception IOException for random access IO errors.
   **/
  FcConnUnitRecord(RandomAccessFile raf)throws IOException
    {
    super('\u0010');
    // The field array must exist before readFields can fill it from the file.
    doFetch();
    FieldSet.readFields(fields,raf);
    }

  @Override
  protected final void doFetch()
    {
    // 18 stored fields; buildFieldList adds two counts at 18 and 19 for the binary report.
    fields=new FieldSet[18];

    // Connunit.
    
    fields[0]=new IdField("Unit ID.",16);
    fields[1]=new IdField("Global ID.",16);
    fields[2]=new IdField("Domain ID.",3);
    fields[3]=new IdField("Module ID.",16);
    fields[4]=new TextField("Product",80);
    fields[5]=new TextField("Serial Number",80);
    fields[6]=new TextField("Name",80);
    fields[7]=new TextField("Info",80);
    fields[8]=new TextField("Contact",80);
    fields[9]=new TextField("Location",80);
    fields[10]=new ParentAddressField("Up Time");
    fields[11]=new ConnTypeField("Con. Type");
    fields[12]=new EnumField("State",STATE_NAMES,STATE_SIZES);
    fields[13]=new EnumField("Status",STATUS_NAMES,STATUS_SIZES);
    fields[14]=new EnumField("Proxy Master",YES_NO_NAMES);
    fields[15]=new EnumField("Principal",YES_NO_NAMES);
    fields[16]=new EnumField("Control",CONTROL_NAMES,CONTROL_SIZES);
    fields[17]=new ShortField("Port Count");

    subObjects=new HashMap[2];

    // 0: revision records, 1: sensor records.
    subObjects[0]=new HashMap();
    subObjects[1]=new HashMap();
    // Clearing identified lets identifyVendor search again after the record is rebuilt.
    identified=false;
    // With 73, getProperty(-1) falls to the default "Inrange" and getProperty(-3) takes the hex
    // path.
    typeCode=73;
    serials=new LinkedList();
    }

  private FieldSet[] buildFieldList()
    {
    // All 20 slots are filled, since UNIT_OID_ORDER refers to each index from 0 to 19.
    FieldSet[] list=new FieldSet[20];
    for(int i=0;i<fields.length;i++)
      list[i]=fields[i];
    list[18]=new ShortField("Sensor Count");
    list[19]=new ShortField("Revisions Count");
    ((ShortField)list[18]).setValue((short)subObjects[1].size());
    ((ShortField)list[19]).setValue((short)subObjects[0].size());
    return list;
    }
  
  /**
   * Looks up the device record owning this unit, once.
   **/
  private void identifyVendor()
    {
    if(identified)return;
    // Set before the search so that later calls return at once, even when no owner is found.
    identified=true;
    // Walks the device list from loadDevice through copyDevice until null, stopping at the first
    // device whose system data is this record.
    for(FibreDevice dfr=(FibreDevice)FibreDevice.loadDevice();
        dfr!=null;
        dfr=(FibreDevice)dfr.copyDevice()
      )
      if(dfr.getSystemData()==this)
        {
        if(Settings.hasFlags(64))
          Logger.log(14101,"Type Set to "+describeField(-1));
        return;
        }

    Logger.log(14502,"Unable to identify Device");
    }
    
  @Override
  final String getProperty(int index)
    {
    switch(index)
      {
    case -4:return "FibreC";
    case -3:
      // For other type codes the id is the hex of unit ID bytes 5, 6 and 7, two digits each,
      // giving 6 characters; the ID bytes must hold at least 8 entries.
      if(typeCode!=67 && typeCode!=81)
        {
        // Hex of unit ID bytes 5..7.
        byte []wwn=((IdField)fields[0]).getBytes();
        StringBuilder sb=new StringBuilder();
        for(int i=5;i<8;i++)
          sb.append(ByteUtils.toHex(wwn[i],2));
        return sb.toString();
        } 
      else return fields[5].toString();
    case -2:
      return fields[4].toString();
    case -1:
      identifyVendor();
      switch(typeCode)
        {
      case 67:
        return "Cisco";
      case 81:
        return "Qlogic";
      default:
        return "Inrange";
        }
    case 10:
      return formatUpTime(fields[10].getValue());
      
    case 17:
      return String.valueOf(fields[17].getValue());

    case 18:
      return  Integer.toString(subObjects[1].size());

    case 19:
      return  Integer.toString(subObjects[0].size());
    }//switch.
    // Any other index falls back to the base class.
    return super.getProperty(index);
    }

  @Override
  final byte getTypeCode()
    {
    identifyVendor();
    return typeCode;
    }
    
  @Override
  final String getDescription()
    {
    return String.valueOf(state);
    }

  @Override
  final int getSnmpVersion()
    { return 2; }

  @Override
  protected final String[] getPrefixes()
    {
    return PROXY_NAMES;
    }
    
  @Override
  final boolean fetch(Snmpmgr snm)
    throws TelbeNoException
    {
    if(Settings.hasFlags(64))
      Logger.log(14401,"performPoll state: "+ state
                  +", Next Index: "+nextIndex);

    RevisionRange parent;
    RevisionRange[] parents;
    switch(state)
      {
    // GetNext on objectId; parseResponse stores each reply's OID there, so repeated rounds walk
    // the serial column one row at a time.
    case identifyWWN:
      snm.getObjects().clear();
      snm.getObjects().add(new SNMPObject(objectId));
      snm.sendGetNextRequest();
      break;


    case getNextSystem:
      // Requests the unit's system columns for the row chosen by oidSuffix.
      sendRequests(indexes,UNIT_OIDS,snm,oidSuffix);
      break;
      
    case nextRevs:
    case nextSensors:
      parent=state==ConnUnitPollState.nextRevs?FcConnRevisionRecord.revisionRanges[0]
             :FcConnSensorRecord.OID_PATHS[0];
      snm.getObjects().clear();
      // A single Get on the table's first column for row nextIndex, to test whether that row
      // exists.
      snm.getObjects().add(new SNMPObject(parent.getOidString()+oidSuffix+"."+nextIndex));
      snm.sendGetRequest();
      break;
      
    case revs:
    case sensors:
      parents=state==ConnUnitPollState.revs?
        FcConnRevisionRecord.revisionRanges: FcConnSensorRecord.OID_PATHS;
      // Requests every column of row nextIndex in the revision or sensor table.
      sendRequests(indexes,parents,snm,oidSuffix+"."+nextIndex);
        break;

    default:
      // A false result means no request was sent for this state.
      return false;
      }
    return true;
    }

  @Override
  final boolean isValidFor(FibreDevice dfr,char reportType)
    {
    DumpWriter dfw=new DumpWriter(dfr,"FibreC.<siteid>_<serial>_<timestamp>_<unique>",reportType);
    boolean ok=true;
    try{
      dfw.writeRecord(dfr.buildDumpRecord(reportType));
      dfw.writeHeader(dfr.getDeviceIndex(),dfr.periodicType,0);
      dfw.writeRecord(buildReportBytes());
      
      // Group 0 (revisions) is written before group 1 (sensors), each in sorted key order, after
      // the unit record.
      for(int group=0;group<subObjects.length;group++)
        {
        Integer[] keys=getSortedKeys(group,true);
        for(int i=0;i<keys.length;i++)
          {
          dfw.writeRecord(((DataObject)subObjects[group].get(keys[i])).getRawData());
          }
        }
      }
    catch(Exception ex)
      {
      Logger.log(14613,"FAILED TO WRITE REPORT ["+dfw+"]: "+ex);
      ok=false;
      }
    // Reached after both success and a caught exception, so the writer is closed either way.
    dfw.close();
    return ok;
    }

  private byte []buildReportBytes()
    {
    return FieldSet.encodeFields(REPORT_MAGIC,buildFieldList(),UNIT_OID_ORDER);
    }


  /**
   * Generate report HTML.
   **/
  static String renderReport(int type)
    {
    FcConnUnitRecord rec=null;
    // Builds a blank record only to get field layouts; if construction throws, rec stays null and
    // a placeholder paragraph is returned.
    try{ rec=new FcConnUnitRecord(null); }
    catch(Exception e){};
    if(rec==null)return "<p>No FcConnUnit object!</p>\n";
    switch(type)
      {
    case 0: return FieldSet.renderFields(rec.fields,rec.getFieldIndexes(),"CNT / Inrange ConnUnit");
    // Type 1 shows the 20-field binary layout in UNIT_OID_ORDER with its counts.
    case 1: return FieldSet.renderFields(rec.buildFieldList(),
                                  UNIT_OID_ORDER,REPORT_MAGIC,
                                  "CNT / Inrange ConnUnit");
    default:return "<p>Bad Type: "+type+"</p>\n";
      }
    }

  @Override
  final void runPoll()
    {
    Logger.log(14201,"  "+ getName()+" FcConnUnit Sys");
    // Logs every sub-object, revisions (group 0) first and then sensors (group 1).
    for(int i=0;i<2;i++)
      {
      Integer[] keys=getSortedKeys(i,true);
      for(int j=0;j<keys.length;j++)
        {
        DataObject sdr=getSubObject(i,keys[j]);
        Logger.log(14202,"   "+sdr.getName()+" "+sdr);
        }
      }
    }

  /**
   * Formats an up time given in hundredths of a second.
   **/
  private static String formatUpTime(long l)
    {
    StringBuffer upTime=new StringBuffer();
    DecimalFormat df=new DecimalFormat("00");
    // The divisors are in hundredths: 60480000 per week, 8640000 per day, 360000 per hour, 6000
    // per minute and 100 per second. For example, 9000000 gives "1 days, 01:00:00.00".
    long weeks=l / 60480000L;
    long amt=l % 60480000L;
    long days=amt / 8640000L;
    amt=amt % 8640000L;
    long hours=amt / 360000L;
    amt=amt % 360000L;
    long minutes=amt / 6000L;
    amt=amt % 6000L;
    long seconds=amt / 100L;
    // Holds hundredths of a second, not milliseconds.
    long ms=amt % 100L;
    // Weeks appear only when nonzero; days are always shown.
    if(weeks>0)
      {
      upTime.append(weeks).append(" weeks, ");
      }
    upTime.append(days).append(" days, ").
      append(df.format(hours)).append(':').
      append(df.format(minutes)).append(':').
      append(df.format(seconds)).append('.').
      append(df.format(ms));
    return upTime.toString();
    }
  // ------------------------------------------------------------------------

  @Override
  final void configure(DevicePoller monitor)
    {
    this.monitor=monitor;
    
    try{ userSerialNumber=monitor.getDevice().getFieldString(3); }
    catch(Exception ex)
      {
      Logger.log(14600,"FAILED TO GET USER-SET SERIAL NUMBER: "+ex);
      // On failure the user serial is empty, so only the single-serial fallback in parseResponse
      // can pick a row.
      userSerialNumber="";
      }
    // Clearing the serial list and resetting state and objectId starts a new serial walk from the
    // top of the column.
    serials.clear();
    state=ConnUnitPollState.identifyWWN;
    objectId=SERIAL_OID.getOidString();
    }

  @Override
  final int parseResponse(String obj,byte[]objs)
    {
    // Saved so that the next GetNext continues after this reply's OID.
    objectId=obj;
    responseText=new String(objs);
    indexes=SnmpOid.parseOid(objectId);
    
    String dataStr=responseText; 
    // Only dataStr is blanked, so the error checks on responseText below still see the original
    // reply.
    if("error: noSuchInstance".equals(dataStr))
      dataStr="";
    int j;
    DataObject sdr;
      
    switch(state)
      {
    case identifyWWN:
      StringBuilder sb=new StringBuilder();
      // Left the serial number column: pick the matching unit or give up.
      if(!SERIAL_OID.matchesPath(indexes))
        {
        String s;
        // Outside the serial column, a single collected serial that is non-null, longer than 3
        // characters and not an error text is adopted in place of the user's serial.
        if(serials.size()==1 && (s=(String)serials.get(0))!=null &&
          s.length()>3 && !s.toLowerCase().startsWith("error"))
          {
          // The suffix is the components of this reply's OID past SERIAL_OID's depth; for trailing
          // components 3 and 7 it is ".3.7".
          for(j=SERIAL_OID.getDepth();j<indexes.length;j++)
            { sb.append('.'); sb.append(Integer.toString(indexes[j])); }
          oidSuffix=sb.toString();
          state=ConnUnitPollState.getNextSystem;
          Logger.log(14103,"Using single serial '"+
                  (String)serials.get(0)+"' instead of user's serial: "+userSerialNumber);
          userSerialNumber=(String)serials.get(0);
          identifyVendor();
          findDevice();
          if(device!=null)
            {
            setField2(5,userSerialNumber);
            device.setField(3,userSerialNumber);
            }
          break;
          } 
        
        if(serials.size()<=0)
          sb.append("No Serial Numbers defined in device!");
        else
          {
          // first starts false, so the " | " separator goes only before the second and later
          // serials.
          boolean first=false;
          sb.append("Serial ").append(userSerialNumber).append(" Not Found in List: ");
          for(Iterator it=serials.iterator();it.hasNext();)
            {
            if(first)sb.append(" | ");
            first=true;
            sb.append((String)it.next());
            }
          }
        // During an active poll the device is marked not monitored; otherwise only a log entry is
        // made.
        if(((SnmpPoller)monitor).isPollActive())
          monitor.getDevice().setNotMonitored("No Serial Number",sb.toString());
        else Logger.log(14504,"No Serial Number (CommFailure?)) "+sb.toString());
        return StoreResult.FAILURE;
        }

      serials.add(responseText);
      // A case-insensitive match takes this row's suffix and moves on to the system columns.
      if(responseText.equalsIgnoreCase(userSerialNumber))
        {
        sb.setLength(0);
        for(j=SERIAL_OID.getDepth();j<indexes.length;j++)
          { sb.append('.'); sb.append(Integer.toString(indexes[j])); }
        oidSuffix=sb.toString();
        state=ConnUnitPollState.getNextSystem;
        }
      break;

    case getNextSystem:
      // Replies outside the system id branch are skipped and the state does not change.
      if(!SYSTEM_ID_TYPE.matchesPath(indexes))
        break;
      // Zeroing the components past the column position lets findInstance match on the column
      // alone, whatever the row suffix is.
      for(j=SYSTEM_OID.getDepth()+1;j<indexes.length;j++)
        {
        indexes[j]=0;
        }
      int fi;
      if((fi=RevisionRange.findInstance(indexes,UNIT_OIDS))>=0)
        {
        fields[fi].setValue(dataStr);
        // Last system column ends the system walk.
        if(fi==9)
          state=ConnUnitPollState.nextRevs;
        }
      else
        state=ConnUnitPollState.nextRevs;

      if(state==ConnUnitPollState.nextRevs)
        {   
        // The revision probe starts at row 1.
        nextIndex=1;
        resetInstance(1);
        }
      break;

    case nextRevs:
      // An error reply means revision row nextIndex does not exist, so sensor probing starts at
      // row 1; otherwise the reply is handled as revision data.
      if(responseText.toLowerCase().startsWith("error:"))
        {
        state=ConnUnitPollState.nextSensors;
        nextIndex=1;
        break;
        }
      else state=ConnUnitPollState.revs;
      // falls through
    case revs:
      if(FcConnRevisionRecord.revisionRange.matchesPath(indexes))
        {
        // The last OID component is the row key for the revision map.
        j=indexes[indexes.length-1];
        if((sdr=(FcConnRevisionRecord)subObjects[0].get(j))==null)
          {
          sdr=new FcConnRevisionRecord(j,this);
          subObjects[0].put(sdr.getIndex(),sdr);
          }
        // When the update returns false the row is complete, so the next row is probed.
        if(!((FcConnRevisionRecord)sdr).applyRevisionUpdate(indexes,dataStr))
          {
          state=ConnUnitPollState.nextRevs;
          nextIndex++;
          }
        }
      else
        {
        // A reply outside the revision table also ends the revisions.
        state=ConnUnitPollState.nextSensors;
        nextIndex=1;
        }
      break;

    case nextSensors:
      // An error reply to the sensor probe returns FAILURE instead of a state change.
      if(responseText.toLowerCase().startsWith("error:"))
        {
        return StoreResult.FAILURE;
        }
      else state=ConnUnitPollState.sensors;
      // falls through
    case sensors:
        if(FcConnSensorRecord.ROOT_TYPE.matchesPath(indexes))
        {
        j=indexes[indexes.length-1];
        if((sdr=(FcConnSensorRecord)subObjects[1].get(j))==null)
          {
          sdr=new FcConnSensorRecord(j,this);
          subObjects[1].put(sdr.getIndex(),sdr);
          }
        // FcConnSensorRecord.setValue returns false once field 8 (Characteristic, the last sensor
        // column) is stored, so the next row is then probed.
        if(!((FcConnSensorRecord)sdr).setValue(indexes,dataStr))
          {
          state=ConnUnitPollState.nextSensors;
          nextIndex++;
          }
        break;
        }
      // A reply outside the sensor table returns FAILURE.
      return StoreResult.FAILURE;

    default:
      return StoreResult.UNSUPPORTED;
    }//switch

    return StoreResult.SUCCESS;
    }
  }// End class.
