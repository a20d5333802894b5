package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;

/**
 * Connection Unit Sensor Object.
 **/
final class FcConnSensorRecord extends DataObject
  {
  private static final int TIMEOUT_MS=1000 * 60 *  1 + 1000 * 30;
  private static int CODE_0=0;
  private static int CODE_1=1;
  private static int CODE_2=2;
  private static int CODE_3=3;
  private static int CODE_4=4;
  private static int CODE_5=5;
  private static int CODE_6=6;
  private static int CODE_7=7;
  private static int CODE_8=8;
  private static int CODE_9=9;
/**
 * Binary file repeating field list for sub-object.
 **/
private static final short[] FIELD_IDS={
  2,3,4,5,6,7,8
  };

/**  Simple serial number formatter for CNT/InRange S000 records
 **/
private static final DecimalFormat SERIAL_FORMAT=new DecimalFormat("S000");

/**
 * ConnUnitSensorStatus textual value lookup table.
 **/
private static final String[] STATUS_NAMES={
  null,"unknown","Other","Ok","Warning","Failed","Absent"
  };

/**
 * ConnUnitSensorType textual value lookup table.
 **/
private static final String[] TYPE_NAMES={
  null,"unknown","Other","Battery","Fan","Power-Supply",
  "Transmitter","Enclosure","Board","Receiver"
  };

/**
 * ConnUnitSensorCharacteristic textual value lookup table.
 **/
private static final String[] CHARACTERISTIC_NAMES={
  null,"unknown","Other","Temperature","Pressure","EMF",
  "CurrentValue","Airflow","Frequency","Power","Door"
  };

/**
 * Values paired with the Status lookup table.
 **/
private static final int[] STATUS_SIZES={2,4,4,1,2,3,4}; 

  /** OID range of the sensor table. **/
  static final RevisionRange ROOT_TYPE=new RevisionRangeFactory(FcConnUnitRecord.MODULE_TYPE,1);
  
/** Sensor table columns mapped to field indexes. **/
static final RevisionRange[] OID_PATHS=
  {
new RevisionRangeImpl(ROOT_TYPE,1,CODE_2),
new RevisionRangeImpl(ROOT_TYPE,3,CODE_3),
new RevisionRangeImpl(ROOT_TYPE,4,CODE_6),
new RevisionRangeImpl(ROOT_TYPE,5,CODE_4),
new RevisionRangeImpl(ROOT_TYPE,6,CODE_5),
new RevisionRangeImpl(ROOT_TYPE,7,CODE_7),
new RevisionRangeImpl(ROOT_TYPE,8,CODE_8)
  };

  /**
   * Creates a sensor record for the given parent unit.
   **/
  FcConnSensorRecord(int serialIndex,FcConnUnitRecord parent)
    {
    super('\u0012');
    // Field setup, the index, the parent address and writeRecord run as one step under
    // DataStore.lock. Fields 0 and 1 must be set before writeRecord so the stored record
    // carries them.
    synchronized (DataStore.lock){
      position = DataStore.findSpace(entryType);
      initFields();
      ((ParentAddressField)fields[1]).setValue(parent.getAddress());
      ((IndexField)fields[0]).setValue(serialIndex);
      DeviceLookup.writeRecord(this);
      }//synchronized.
    this.parent=parent;
    // This runs after the index is set, since the name and ifIndex come from field 0.
    initLabels();
    }


  /**
   * @exception IOException for random access IO errors.
   **/
  FcConnSensorRecord(RandomAccessFile raf)throws IOException
    {
    super('\u0012');
    initFields();
    // Fields must exist before readFields fills them. The parent stays unset here and is resolved
    // from field 1 in onLoaded.
    FieldSet.readFields(fields,raf);
    initLabels();
    }
  
  private void initLabels()
    {
    name="Sensor ["+getText(0)+"]";
    ifIndex=getValue(0);
    // Slot 1 is the parent's sensor map; slot 0 holds revision records.
    slotIndex=1;
    }
    
  private void initFields()
    {
    // Slots 2..8 are the columns named in FIELD_IDS, getFieldIndexes and OID_PATHS. Field 0 is the
    // row index and field 1 links to the parent unit.
    fields=new FieldSet[9];

    fields[0]=new IndexField("Index");

    fields[1]=new ParentAddressField("FcConnUnit Parent Address");

    // Connunit.
    fields[2]=new IdField("Unit ID.",16);
    fields[3]=new TextField("Name",40);
    fields[4]=new TextField("Info",40);
    fields[5]=new TextField("Message",60);
    fields[6]=new EnumField("Status",STATUS_NAMES,STATUS_SIZES);
    fields[7]=new EnumField("Type",TYPE_NAMES);
    fields[8]=new EnumField("Characteristic",CHARACTERISTIC_NAMES);
    }
  
  @Override
  final int[] getFieldIndexes()
    { return new int[]{2,3,4,
                       5,
                       6,7,8
                       };
    }
    
  @Override
  final void onLoaded()
    {
    // Field 1 must already hold the parent unit's address, and the lookup result is cast to the
    // unit record.
    parent=(FcConnUnitRecord)DeviceLookup.getSpecific2(fields[1].getValue());
    parent.addSubObject(slotIndex,this);
    }
    
  @Override
  final String toXml(){return null;}
  
  /**
   * The prefix is field 0 formatted by SERIAL_FORMAT, followed by fields 2..8 in FIELD_IDS order.
   * For example, index 7 gives "S007" and index 1234 gives "S1234".
   */
  @Override
  final byte[] getRawData()
    { return FieldSet.encodeFields(SERIAL_FORMAT.format(fields[0].getValue()),fields,FIELD_IDS); }

  /**
   * Generate report HTML.
   **/
  static String renderReport(int type)
    {
    FcConnSensorRecord rec=null;
    // Any exception from construction leaves rec null, which yields the placeholder paragraph.
    try{ rec=new FcConnSensorRecord(null); }
    catch(Exception e){};
    if(rec==null)return "<p>No FcConnSensor object!</p>\n";
    switch(type)
      {
    case 0: return FieldSet.renderFields(rec.fields,rec.getFieldIndexes(),"CNT / Inrange Sensor");
    case 1: return FieldSet.renderFields(rec.fields,FIELD_IDS,
                                  SERIAL_FORMAT.format(rec.fields[0].getValue()),
                                  "CNT / Inrange Sensor");
    default:return "<p>Bad Type: "+type+"</p>\n";
      }
    }

  /**
   * @param portInstance blanks greater sensor port instance values.
   */
  final boolean setValue(int[]portInstance,String value)
    {
    // Blank sensor & sub-port values.
    for(int i=ROOT_TYPE.getDepth()+1;i<portInstance.length;i++)
      {
      // This zeroes the caller's array in place, so the caller must read the row number before
      // this call. After zeroing, findInstance matches on the column alone.
      portInstance[i]=0;
      }
    int fi;
    // Columns map to fields as 1→2, 3→3, 4→6, 5→4, 6→5, 7→7 and 8→8. A column outside OID_PATHS
    // stores nothing and returns true.
    if((fi=RevisionRange.findInstance(portInstance,OID_PATHS))>=0)
      {
      dirty=true;
      fields[fi].setValue(value);
      // Field 8 is the last column of a row. Returning false tells the parent the row is complete
      // and the next sensor index should be probed.
      if(fi<8)return true;
      return false;
      }
    else return true;
    }
    
  @Override
  public final String toString()
    {
    return "Sensor: "+getText(3)+"-"+getText(7);
    }
  }// End class.
