/*
 * Polls a Quanta server's management controller over SNMP and keeps its system-level fields plus
 * eight keyed maps of sub-records: processors, memory, fans, temperatures, voltages, FRUs, SEL
 * entries and disks. configure sets the state to system. After that, fetch sends the request for
 * the current state and parseResponse stores each reply and moves the state on. The walk covers
 * the system scalars, then each table by GETNEXT discovery, then the event log backwards from its
 * latest entry. onRead saves the last SEL entry number, which parseResponse compares against to
 * skip an unchanged log, and marks unwanted SEL entries. collectErrors derives a model and name
 * for the device, and isValidFor writes an XML dump using the tags that loadFromXml reads back.
 */
package hds.hitrack.dfmon;

import telbeno.TelbeNoException;
import telbeno.SNMPObject;
import telbeno.Snmpmgr;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

final class QuantaSinoSysRecord extends PollingDevice
{
  /**
   * Offset added to every log code this class writes; for example, XML load problems log as
   * 90000+500.
   */
  private static final int LOG_CODE_BASE=90000;
  private static int
      CODE_0=0,CODE_1=1,CODE_2=2,CODE_3=3,CODE_4=4,CODE_5=5,CODE_6=6,CODE_7=7,CODE_8=8,CODE_9=9,CODE_10=10,CODE_11=11,CODE_12=12,CODE_13=13,CODE_14=14,
      CODE_15=15,CODE_16=16,CODE_17=17,CODE_18=18,CODE_19=19,CODE_20=20,CODE_21=21,CODE_22=22,CODE_23=23;

  private static int ALT_0=0,ALT_1=1,ALT_2=2,ALT_3=3,ALT_4=4,ALT_5=5,ALT_6=6,ALT_7=7,ALT_8=8;

 /**
  * Labels indexed by the raw Server Identify value, 0 to 3.
  */
 private static final String serverIdentifyNames[]=
 {
   "No Setting","Off","On","Blinking"
 };
 /**
  * Indexed by raw value; slot 0 is null because a value of 0 has no label.
  */
 private static final String powerControlNames[]=
 {
   null,"Off","On","Reset","Cycle"
 };
 /**
  * Shared by the voltage, fan and temperature overall-status fields; the raw SNMP value is the
  * index, and 0 is unlabeled.
  */
 private static final String overallStatusNames[]=
 {
   null,"Other","Unknown","Ok","Non Critical","Critical","Non Recoverable"
 };
 private static final String psRedundancyNames[]=
 {
   null,"Other","Full","Lost"
 };
 static final String presenceNames[]=
 {
   "Not Present","Present"
 };
 /**
  * Package-visible together with fieldWidths, which has one entry per label here (eleven each).
  */
 static final String detailStatusNames[]=
 {
   null,"Other","Unknown","Ok","Non Critical Upper","Critical Upper","Non Recoverable Upper","Non Critical Lower",
   "Critical Lower","Non Recoverable Lower","Fail"
 };
 /**
  * Each mask is a single bit of the Chassis Status value, so several can be set at once; for
  * example, 0x09 means Power On plus Power Fault.
  */
 private static final NamedIndex chassisStatusBits[]=
 {
   new NamedIndex(0x01,"Power On",1),
   new NamedIndex(0x02,"Power Overload",2),
   new NamedIndex(0x04,"Interlock",2),
   new NamedIndex(0x08,"Power Fault",3),
   new NamedIndex(0x10,"Power Control Fault",3)
 };
 /**
  * Used by both the PS0 and the PS1 status fields; masks are single bits like the chassis table.
  */
 private static final NamedIndex psStatusBits[]=
 {
   new NamedIndex(0x01,"Present",1),
   new NamedIndex(0x02,"Failed",3),
   new NamedIndex(0x04,"Failure Predicted",2),
   new NamedIndex(0x08,"Input Lost",3)
 };
//--------------------------------------------------------------------------------------------------------------------------------------------
 private static int overallStatusWidths[]={4,4,4,1,2,3,3};
 private static int serverIdentifyWidths[]={4,4,4,3};
 private static int psRedundancyWidths[]={4,2,1,3};
 static final int fieldWidths[]={4,4,4,1,2,3,3,2,3,3,3};
//--------------------------------------------------------------------------------------------------------------------------------------------
 private static String lastErrors[]={null,null,null};
 private static String systemAreaTag="SystemArea";
 /**
  * Tag names in the same order as subObjects slots 0 to 7; loadFromXml and isValidFor both index
  * this array with the slot number.
  */
 static final String listNames[]={"ProcessorList","MemoryList","FanList","TemperatureList","VoltageList","FruList","SelList","HddList"};
// SNMP Discovery and Query stuff
//--------------------------------------------------------------------------------------------------------------------------------------------
 static RevisionRange enterpriseOid=new RevisionRangeFactory(RevisionRange.enterprises,7244),
                          quantaOid=new RevisionRange(enterpriseOid,1),
                          serverOid=new RevisionRange(quantaOid,2),
                          systemOid=new RevisionRangeFactory(serverOid,1),
                          processorOid=new RevisionRangeFactory(systemOid,1),
                          memoryOid=new RevisionRangeFactory(systemOid,2);
 static final RevisionRange sensorOid=new RevisionRangeFactory(systemOid,3),
                        selOid=new RevisionRangeFactory(sensorOid,7);
 /**
  * Scalar OIDs polled in the system state. parseResponse uses the findInstance result as the
  * fields index, and the third argument lines up with the fields built in doFetch. SEL Count
  * (field 22) is the reply that ends the system state. Field 20 has no OID here.
  */
 private static final RevisionRange systemOids[]=
 {
   new RevisionRangeImpl(processorOid,1,0,1),                                              // BMC Version
   new RevisionRangeImpl(processorOid,2,1,1),                                              // BMC GUID
   new RevisionRangeImpl(processorOid,3,2,1),                                              // Server Identify State
   new RevisionRangeImpl(processorOid,4,3,1),                                              // Chassis Status
   new RevisionRangeImpl(processorOid,5,4,1),                                              // Power Control
   new RevisionRangeImpl(processorOid,6,5,1),                                              // System MAC
   new RevisionRangeImpl(processorOid,7,6,1),                                              // MIB Version
   new RevisionRangeImpl(processorOid,8,7,1),                                              // BIOS Version
   new RevisionRangeImpl(processorOid,9,8,1),                                              // BMC IP
   new RevisionRangeImpl(processorOid,10,9,1),                                             // BMC MAC
   new RevisionRangeImpl(processorOid,11,10,1),                                            // BMC IP Source
   new RevisionRangeImpl(memoryOid,1,11,1),                                                // Voltage Overall Status
   new RevisionRangeImpl(memoryOid,2,12,1),                                                // Voltage Detail Status
   new RevisionRangeImpl(memoryOid,3,13,1),                                                // Fan Overall Status
   new RevisionRangeImpl(memoryOid,4,14,1),                                                // Fan Detail Status
   new RevisionRangeImpl(memoryOid,5,15,1),                                                // Temp Overall Status
   new RevisionRangeImpl(memoryOid,6,16,1),                                                // Temp Detail Status
   new RevisionRangeImpl(memoryOid,7,17,1),                                                // PS Redundancy Status
   new RevisionRangeImpl(memoryOid,8,18,1),                                                // PS0 Status
   new RevisionRangeImpl(memoryOid,9,19,1),                                                // PS1 Status
// SEL Area
//======================
   new RevisionRangeImpl(selOid,1,21,1),                                                   // SEL Entry
   new RevisionRangeImpl(selOid,2,22,1)                                                    // SEL Count
 };
 /**
  * Current step of the poll state machine; configure sets it to system, and parseResponse advances
  * it.
  */
 private SensorKind state;
 /**
  * Counts SEL records completed in the current backward walk; reset to 0 on entering selDiscovery.
  */
 private int counter;

 //---------------------------------------------------------------------------------------

 QuantaSinoSysRecord()
 {
   super('\u009b');
   // Holding DataStore.lock keeps slot lookup and the first write of this record together under
   // one lock.
   synchronized(DataStore.lock)
   {
     position = DataStore.findSpace(entryType);
     // doFetch must run before writeRecord, because it creates the fields and maps that get
     // written.
     doFetch();
     DataStore.writeRecord(this);
   }
 }

 //---------------------------------------------------------------------------------------

 QuantaSinoSysRecord(RandomAccessFile input) throws IOException
 {
   super('\u009b');
   // Fields are built first so readFrom has slots to fill; renderPage passes a null file here.
   doFetch();
   FieldSet.readFrom(fields,input);
 }
 
 //---------------------------------------------------------------------------------------
 
 @Override
 final void onRead(FibreDevice device)
 {
   // Copying SEL Entry into Previous SEL Entry lets parseResponse skip the SEL walk when the
   // controller's latest entry number has not moved.
   LinkedList<Integer> list=null;
   Set<Integer> keys;
 // Extract Previous SEL Entry
   ((IndexField)fields[20]).setValue(getFieldInt(21));
 // Collect expired, blank and noise SEL entries
   QuantaSinoSelRecord selRecord;
   String text;
   // Matching keys are only collected in this loop; marking happens in a second loop once
   // iteration over the key set is done.
   for(Integer n: keys=subObjects[6].keySet())
   {
     if((selRecord=(QuantaSinoSelRecord)subObjects[6].get(n))!=null)
     {
       // classify and resetChanged run on every SEL record, whether or not it is collected.
       selRecord.classify();
       selRecord.resetChanged();
       // Collected when expired or blank, when field 6 reads Out of Date, or when field 3 is empty
       // or starts with login/logout in any case. Also collected when field 3 is system event with
       // field 5 PEF Action Alert - Asserted, or when field 4 is Platform Security. The length
       // test comes before toLowerCase.
       if
       (
         selRecord.isExpired() ||
         (
           selRecord.getText(6).equals("Out of Date") ||
           selRecord.getText(3).length()<=0 ||
           (
             (
               (text=selRecord.getText(3).toLowerCase()).startsWith("login") ||
               text.startsWith("logout")
             ) ||
             (
               text.equals("system event") &&
               selRecord.getText(5).equalsIgnoreCase("pef action alert - asserted")
             )
           ) ||
           selRecord.getText(4).equals("Platform Security")
         ) ||
         selRecord.isBlank()
       )
       {
         // The list is created lazily, so a log with nothing to collect skips the marking loop
         // entirely.
         if(list==null)
         {
           list=new LinkedList<Integer>();
         }
         list.add(n);
       }
     }
   }
// Mark the collected entries
   if(list!=null)
   {
     for(Integer n: list)
     {
       ((QuantaSinoSelRecord)subObjects[6].get(n)).markDirty();
     }
   }
 }

 //-----------------------------------------------------------------------------------

 @Override
 protected final void doFetch()
 {
   // Twenty-three slots; slot 20 has no OID in systemOids and gets its value from slot 21 in
   // onRead (or from XML).
   fields=new FieldSet[23];
   fields[0]=new StringField("BMC Version",64,2);
   fields[1]=new StringField("BMC GUID",16);
   fields[2]=new EnumField("ServerIdentify",serverIdentifyNames,serverIdentifyWidths);
   fields[3]=new BitSetField("Chassis Status",chassisStatusBits);
   fields[4]=new EnumField("Power Control",powerControlNames);
   fields[5]=new StringField("System MAC",128,2);
   fields[6]=new StringField("MIB Version",64,2);
   fields[7]=new StringField("BIOS Version",64,2);
   fields[8]=new StringField("BMC IP",128,2);
   fields[9]=new StringField("BMC MAC",128,2);
   fields[10]=new StringField("BMC IP Source",128,2);
   fields[11]=new EnumField("Overall Voltage Status",overallStatusNames,overallStatusWidths);
   fields[12]=new StringField("Detail Voltage Status",128,2);
   fields[13]=new EnumField("Overall Fan Status",overallStatusNames,overallStatusWidths);
   fields[14]=new StringField("Detail Fan Status",128,2);
   fields[15]=new EnumField("Overall Temperature Status",overallStatusNames,overallStatusWidths);
   fields[16]=new StringField("Detail Temperature Status",128,2);
   fields[17]=new EnumField("PS Redundancy",psRedundancyNames,psRedundancyWidths);
   fields[18]=new BitSetField("PS0 Status",psStatusBits);
   fields[19]=new BitSetField("PS1 Status",psStatusBits);
   fields[21]=new IndexField("SEL Entry");
   fields[22]=new IndexField("SEL Count");
   fields[20]=new IndexField("Previous SEL Entry");
   // Eight maps keyed by instance number, one per listNames entry in the same order; slot 6 holds
   // SEL records and starts with capacity 30.
   subObjects=new HashMap[8];
   subObjects[2]=new HashMap<Integer,DataObject>(8,0.75f);
   subObjects[5]=new HashMap<Integer,DataObject>(8,0.75f);
   subObjects[1]=new HashMap<Integer,DataObject>(8,0.75f);
   subObjects[0]=new HashMap<Integer,DataObject>(8,0.75f);
   subObjects[6]=new HashMap<Integer,DataObject>(30,0.75f);
   subObjects[3]=new HashMap<Integer,DataObject>(8,0.75f);
   subObjects[4]=new HashMap<Integer,DataObject>(8,0.75f);
   subObjects[7]=new HashMap<Integer,DataObject>(8,0.75f);
 }

 //-----------------------------------------------------------------------------------

 private static boolean isEnabled() {return false;}
 
 //-----------------------------------------------------------------------------------

 @Override
 final int getDeviceType()
 {
   // Routes a fixed OID with the payload "1" through parseResponse. The result is whatever
   // StoreResult the current state gives, and name and indexes are overwritten as a side effect.
   return(parseResponse("1.3.6.1.4.1.7244.1.2.1.3.9.0","1".getBytes()));
 }

 //-----------------------------------------------------------------------------------

 @Override
 final AlarmReport collectErrors(FibreDevice device)
 {
   Set<Integer> keys;
   QuantaSinoFru fruRecord;
   String text;
   // Scans FRU records for the first one whose field 3 starts with mb in any case; null field 3 is
   // skipped by the short-circuit test.
   for(Integer n: keys=subObjects[5].keySet())
   {
     if((text=(fruRecord=(QuantaSinoFru)subObjects[5].get(n)).getText(3))!=null &&
         text.toLowerCase().startsWith("mb"))
     {
       boolean identified=false;
       if((text=fruRecord.getText(12))!=null)
       {
         // Field 12 is split on spaces and the first term with a known prefix becomes the model.
         // For example, "Board D51B-2U rev" sets device field 22 to D51B-2U.
         String terms[]=text.split(" ");
         for(String entry: terms)
         {
           String lower=entry.toLowerCase();
           if(lower.startsWith("t41") ||
               lower.startsWith("d51") ||
               lower.startsWith("d52") ||
               lower.startsWith("q72") ||
               lower.startsWith("ds"))
           {
             device.setField(22,entry);
             identified=true;
             break;
           }
         }
         if(!identified)
         {
           // Both the no-match case and a null field 12 leave the model as Undefined.
           device.setField(22,"Undefined");
         }
       }
       else
       {
         device.setField(22,"Undefined");
       }
       // Device field 3 takes FRU field 6 unless it is empty or the model starts with t41;
       // otherwise it takes field 15 if that is non-empty, else it is left alone.
       if
       (
         (text=fruRecord.getText(6))!=null && text.length()>0 &&
         !device.getFieldString(22).toLowerCase().startsWith("t41")
       )
       {
         device.setField(3,text);
       }
       else if((text=fruRecord.getText(15))!=null && text.length()>0)
       {
         device.setField(3,text);
       }
// One is enough
       break;
     }
   }
   // Runs whether or not an mb FRU was found; without one, device fields 22 and 3 keep their
   // earlier values.
   return(super.collectErrors(device));
 }

 //-----------------------------------------------------------------------------------

 @Override
 final String getProperty(int type)
 {
   // Negative codes are answered here; any other type goes to the base class.
   switch(type)
   {
     case -1:
       return("Server");
     case -2:
       // findDevice fills the device field; with no device, the model falls back to T41S-2U,
       // otherwise it is device field 22 as set by collectErrors.
       findDevice();
       if(device==null)
       {
         return("T41S-2U");
       }
       return(device.getFieldString(22));
     case -4:
       return("quanta2U");
     case -3:
       return("unknown");
   }
   return(super.getProperty(type));
 }

 //-----------------------------------------------------------------------------------

 @Override
 final byte getTypeCode()
 {
   return(85);
 }

 //-----------------------------------------------------------------------------------

 @Override
 final String getDescription()
 {
   // Relies on configure having run first, since state starts null.
   return(state.toString());
 }

 //-----------------------------------------------------------------------------------

 @Override
 protected final String[] getPrefixes()
 {
   return(lastErrors);
 }

 //----------------------------------------------------------

 @Override
 protected final String buildJsonDetail(FibreDevice device,boolean restrict)
 {
   QuantaDisplayPage cgi=new QuantaDisplayPage(device,restrict);
   // The title embeds device field 3; for example, a name of X gives "Quanta X Detail".
   return(cgi.render("Quanta "+device.getFieldString(3)+" Detail"));
 }

 //-----------------------------------------------------------------------------------

 private void loadFromXml(XmlNode root)
 {
   XmlNode node,root2;
   int i,n;

   // Without a SystemArea child, the fields are left untouched and only a log line is written; the
   // lists below are still loaded.
   if((root2=root.findChild(systemAreaTag))!=null)
   {
     for(i=0;i<fields.length;i++)
     {
       if(fields[i]!=null)
       {
         // A field is set only when a child with its tag name exists; fields without a tag keep
         // their current value.
         if((node=root2.findChild(StringUtil.toTagName(fields[i].getName())))!=null)
         {
           setField2(i,node.value);
         }
       }
     }
   }
   else
   {
     Logger.log(LOG_CODE_BASE+500,"No "+systemAreaTag+" !");
   }
   // The loop index is both the subObjects slot and the listNames position, so each list rebuilds
   // its own kind of record.
   for(i=0;i<8;i++)
   {
     // Each of the eight list tags is expected to be present, since the getChild result is used
     // directly.
     XmlNode elements[]=root.getChild(listNames[i]).findChildren("Element");
     for(XmlNode elem: elements)
     {
       String temp=elem.getChild("Index").value;
       try
       {
         n=Integer.parseInt(temp);
       }catch(NumberFormatException ex)
       {
         Logger.log(LOG_CODE_BASE+500,"Invalid "+listNames[i]+" Index: "+temp);
         // An unparsable Index is logged and falls back to key -1 rather than skipping the
         // element.
         n=-1;
       }
       // A record already held under this index is reused and reconfigured; only a missing one is
       // created.
       DataObject obj=(DataObject)subObjects[i].get(n);
       if(obj==null)
       {
         switch(i)
         {
           case 0:
             obj=new QuantaSinoProcessorRecord(n);
             break;
           case 1:
             obj=new QuantaSinoMemoryRecord(n);
             break;
           case 2:
             obj=new QuantaSinoFan(n);
             break;
           case 3:
             obj=new QuantaSinoTempRecord(n);
             break;
           case 4:
             obj=new QuantaSinoVoltageRecord(n);
             break;
           case 5:
             obj=new QuantaSinoFru(n);
             break;
           case 6:
             obj=new QuantaSinoSelRecord(n);
             break;
           case 7:
             obj=new QuantaSinoHddRecord(n);
             break;
           // i only runs 0 to 7, so every element gets a record of the matching kind.
           default:
             Logger.log(LOG_CODE_BASE+500,"Invalid Quanta SubType: "+i);
             break;
         }
       }
       addSubObject(i,obj);
       // Configuration is applied after the record is added, to new and reused records alike.
       obj.applyConfig(elem);
     }
   }
 }

 //-----------------------------------------------------------------------------------

  @Override
  final boolean fetch(Snmpmgr snmpgr) throws TelbeNoException
  {
    RevisionRange tableOids[]=null;
    boolean ok=true;
    
    // Config flag 64 turns on a log of the state at each fetch.
    if(ConfigManager.hasFlags(64))
    { 
      Logger.log(LOG_CODE_BASE+401,"performPoll state: "+state);
    }

// Pick the appropriate OID array for the sub-item if applicable
//--------------------------------------------------------------------------------------------
    switch(state)
    {
      case procDiscovery:
      case proc:
        tableOids=QuantaSinoProcessorRecord.processorFieldQueries;
        break;
      case memoryDiscovery:
      case memory:
        tableOids=QuantaSinoMemoryRecord.memoryFieldQueries;
        break;
      case fanDiscovery:
      case fan:
        tableOids=QuantaSinoFan.indexRules;
        break;
      case tempDiscovery:
      case temp:
        tableOids=QuantaSinoTempRecord.ranges;
        break;
      case voltageDiscovery:
      case voltage:
        tableOids=QuantaSinoVoltageRecord.ranges;
        break;
      case fruDiscovery:
      case fru:
        tableOids=QuantaSinoFru.indexRules;
        break;
      case hddDiscovery:
      case hdd:
        tableOids=QuantaSinoHddRecord.hddFieldQueries;
        break;
    }
     switch(state)
     {
// Discovery Methods
      case procDiscovery:
      // Discovery asks GETNEXT from the first column plus the current suffix; the OID in the reply
      // tells parseResponse whether the walk is still inside the table.
      case memoryDiscovery:
      case fanDiscovery:
      case tempDiscovery:
      case voltageDiscovery:
      case fruDiscovery:
        snmpgr.getObjects().clear();
        snmpgr.getObjects().add(new SNMPObject(tableOids[0].getOidString()+getOidSuffix()));
        // Flag set 1088 turns on request logging for discovery, and for each SEL column below.
        if(ConfigManager.hasFlags(1088))
        {
          Logger.log(LOG_CODE_BASE+402,"Discovery: "+snmpgr.getObjects().item(0).getOid());
        }
        snmpgr.sendGetNextRequest();
        break;
      case proc:
      case memory:
      case fan:
      case temp:
      case voltage:
      case fru:
      case hdd:
        // Data states request every column of the row found by discovery, using the indexes kept
        // from the last reply.
        sendRequests(indexes,tableOids,snmpgr,getOidSuffix());
        break;
      case hddDiscovery:
        // Disk discovery needs at least two timeouts left. Otherwise, the timeouts are reset and
        // fetch returns false without sending anything.
        if(!(ok=((SnmpPoller)context).getRemainingTimeouts()>=2))
        {
          ((SnmpPoller)context).resetTimeouts();
          break;
        }
        snmpgr.getObjects().clear();
        snmpgr.getObjects().add(new SNMPObject(tableOids[0].getOidString()+getOidSuffix()));
        if(ConfigManager.hasFlags(1088))
        {
          Logger.log(LOG_CODE_BASE+402,"Discovery: "+snmpgr.getObjects().item(0).getOid());
        }
        snmpgr.sendGetNextRequest();
        break;
      case system:
        // System OIDs are complete scalars, so no suffix is added.
        sendRequests(indexes,systemOids,snmpgr,"");
        break;
      case selDiscovery:
        tableOids=QuantaSinoSelRecord.INDEX_RANGES;
        snmpgr.getObjects().clear();
        snmpgr.getObjects().add(new SNMPObject("1.3.6.1.4.1.7244.1.2.1.3.7.4.0"));
        if(ConfigManager.hasFlags(1088))
        {
          Logger.log(LOG_CODE_BASE+402,"Discovery: "+snmpgr.getObjects().item(0).getOid());
        }
        // The SEL discovery walks the fixed OID with a 15 timeout, then queues the same OID again
        // and sends a GETNEXT.
        snmpgr.setTimeout(15);
        snmpgr.walk(snmpgr.getObjects().item(0).getOid());
        snmpgr.getObjects().add(new SNMPObject("1.3.6.1.4.1.7244.1.2.1.3.7.4.0"));
        snmpgr.setTimeout(15);
        snmpgr.sendGetNextRequest();
        break;
      case sel:
        // Requests the first four SEL columns for the current entry in one GET, with a 15 timeout.
        tableOids=QuantaSinoSelRecord.INDEX_RANGES;
        snmpgr.getObjects().clear();
        for(int i=0;i<4;i++)
        {
          String text=tableOids[i].getOidString()+getOidSuffix();
          if(ConfigManager.hasFlags(1088))
          {
            Logger.log(LOG_CODE_BASE+404,"Request: ["+(i+1)+"] "+text);
          }
          snmpgr.getObjects().add(new SNMPObject(text));
        }
        snmpgr.setTimeout(15);
        snmpgr.sendGetRequest();
        break;
      default:
        // Any other state sends nothing and makes fetch return false.
        ok=false;
    }
    return(ok);
  }

 //-----------------------------------------------------------------------------------

 @Override
 final boolean isValidFor(FibreDevice device,char what)
 {
   // Writes a full XML dump of this record to a file named from the template, then reports success
   // or failure.
   DumpWriter writer=new DumpWriter
   (
     device,"<siteid>_<serial>_<timestamp>_<unique>_quanta_<model>.xml",what
   );
   try
   {
     writer.write(device.buildReportXml(what));
     // The header is written after the device's own report XML, and SystemArea follows with every
     // non-null field.
     writer.writeHeader(device.getDeviceIndex(),device.periodicType,0);
     writer.write("<SystemArea>\r\n");
     for(int i=0;i<fields.length;i++)
     {
       if(fields[i]!=null)
       {
         writer.write(StringUtil.toXml(fields[i]));
       }
     }
     writer.write("</SystemArea>\r\n");
     // Lists come out in slot order with the tags loadFromXml reads; keys within each list are
     // sorted.
     for(int i=0;i<subObjects.length;i++)
     {
       writer.write("<"+listNames[i]+">\r\n");
       Integer keys[]=getSortedKeys(i,true);
       for(int j=0;j<keys.length;j++)
       {
         DataObject obj=(DataObject)subObjects[i].get(keys[j]);
         if(obj!=null)
         {
           writer.write(obj.toXml());
         }
       }
       writer.write("</"+listNames[i]+">\r\n");
     }
     writer.write("</Report>\r\n");
   }catch(Exception ex)
   {
     // Any exception is logged, the writer is closed and false is returned; the success path also
     // closes before returning true.
     Logger.log(LOG_CODE_BASE+603,"FAILED TO CREATE REPORT ["+writer+"]: "+ex);
     writer.close();
     return(false);
   }
   writer.close();
   return(true);
 }

 //-----------------------------------------------------------------------------------

 private static String renderPage(int type)
 {
   // Builds a throwaway record only to render its field layout as an HTML page.
   QuantaSinoSysRecord sys=null;
   
   // A null file is passed; any exception is swallowed and leaves sys null, which returns the
   // message below.
   try{sys=new QuantaSinoSysRecord((RandomAccessFile)null);}catch(Exception ex){}
   if(sys==null)
   {
     return("<p>No QuantaSinoSys "+"object!</p>\n");
   }
   switch(type)
   {
     case 0:
       // Type 0 renders the field table with its indexes; type 1 renders it under SystemArea
       // inside Report.
       return(FieldSet.render(sys.fields,sys.getFieldIndexes(),"Quanta Sino(2U) Sys"));
     case 1:
       return(FieldSet.render(sys.fields,(int[])null,"SystemArea","Report"));
     default:
       return("<p>Bad Type: "+type+"</p>\n");
   }
 }

 //-----------------------------------------------------------------------------------

 @Override
 final void runPoll()
 {
   Integer keys[];
   DataObject obj;
   // Logs the device, then every sub-record of all eight kinds in sorted key order.
   Logger.log(LOG_CODE_BASE+201,"  "+getName()+" QuantaSino(2U) Sys");
   for(int i=0;i<8;i++)
   {
     keys=getSortedKeys(i,true);
     for(Integer n: keys)
     {
       obj=getSubObject(i,n);
       Logger.log(LOG_CODE_BASE+202,"   "+obj.getName()+" "+obj);
     }
   }
 }

 //-----------------------------------------------------------------------------------
 
 @Override
 final void configure(DevicePoller context)
 {
   // Restarts the poll cycle at the system scalars and clears the row indexes from any earlier
   // cycle.
   this.context=context;
   state=SensorKind.system;
   indexes=null;
 }

 //-----------------------------------------------------------------------------------

  @Override
  final int parseResponse(String oid,byte buffer[])
  {
    int i;
    DataObject obj;
    QuantaSinoSelRecord selRecord;
    // name and indexes are set from every reply before dispatch; fetch reads indexes when building
    // the next request.
    name=new String(buffer);
    indexes=SnmpOid.parseOid(oid);
    // Each discovery case falls through into its data case on purpose once a row is found. A table
    // whose walk has left it moves on to the next discovery state, in the order proc, memory, fan,
    // temp, voltage, fru, hdd, then SEL.
    switch(state)
    {
      case procDiscovery:
        // A reply that no longer matches the table's index pattern ends this table;
        // resetInstance(1) restarts the instance numbering for the next one.
        if(!matchesIndex(indexes))
        {
          resetInstance(1);
          state=SensorKind.memoryDiscovery;
          break;
        }
        state=SensorKind.proc;
      case proc:
        obj=(DataObject)subObjects[0].get(i=instanceIndex[0]);
        if(obj==null)
        {
          obj=new QuantaSinoProcessorRecord(i,this);
          addSubObject(0,obj);
        }
        // When store returns true, the state goes back to discovery so the next fetch does a
        // GETNEXT for the following row; otherwise it stays on this row.
        if(((QuantaSinoProcessorRecord)obj).store(indexes,name))
        {
          state=SensorKind.procDiscovery;
        }
        break;
      case memoryDiscovery:
        if(!matchesIndex(indexes))
        {
          resetInstance(1);
          state=SensorKind.fanDiscovery;
          break;
        }
        state=SensorKind.memory;
      case memory:
        obj=(DataObject)subObjects[1].get(i=instanceIndex[0]);
        if(obj==null)
        {
          obj=new QuantaSinoMemoryRecord(i,this);
          addSubObject(1,obj);
        }
        if(((QuantaSinoMemoryRecord)obj).store(indexes,name))
        {
          state=SensorKind.memoryDiscovery;
        }
        break;
      case fanDiscovery:
        if(!matchesIndex(indexes))
        {
          resetInstance(1);
          state=SensorKind.tempDiscovery;
          break;
        }
        state=SensorKind.fan;
      case fan:
        obj=(DataObject)subObjects[2].get(i=instanceIndex[0]);
        if(obj==null)
        {
          obj=new QuantaSinoFan(i,this);
          addSubObject(2,obj);
        }
        if(((QuantaSinoFan)obj).store(indexes,name))
        {
          state=SensorKind.fanDiscovery;
        }
        break;
      case tempDiscovery:
        if(!matchesIndex(indexes))
        {
          resetInstance(1);
          state=SensorKind.voltageDiscovery;
          break;
        }
        state=SensorKind.temp;
      case temp:
        obj=(DataObject)subObjects[3].get(i=instanceIndex[0]);
        if(obj==null)
        {
          obj=new QuantaSinoTempRecord(i,this);
          addSubObject(3,obj);
        }
        if(((QuantaSinoTempRecord)obj).store(indexes,name))
        {
          state=SensorKind.tempDiscovery;
        }
        break;
      case voltageDiscovery:
        if(!matchesIndex(indexes))
        {
          resetInstance(1);
          state=SensorKind.fruDiscovery;
          break;
        }
        state=SensorKind.voltage;
      case voltage:
        obj=(DataObject)subObjects[4].get(i=instanceIndex[0]);
        if(obj==null)
        {
          obj=new QuantaSinoVoltageRecord(i,this);
          addSubObject(4,obj);
        }
        if(((QuantaSinoVoltageRecord)obj).store(indexes,name))
        {
          state=SensorKind.voltageDiscovery;
        }
        break;
      case fruDiscovery:
        if(!matchesIndex(indexes))
        {
          resetInstance(1);
          state=SensorKind.hddDiscovery;
          break;
        }
        state=SensorKind.fru;
      case fru:
        obj=(DataObject)subObjects[5].get(i=instanceIndex[0]);
        if(obj==null)
        {
          obj=new QuantaSinoFru(i,this);
          addSubObject(5,obj);
        }
        if(((QuantaSinoFru)obj).store(indexes,name))
        {
          state=SensorKind.fruDiscovery;
        }
        break;
      case hddDiscovery:
        if(!matchesIndex(indexes))
        {
          // The end of the disk table decides the SEL step; both SEL Entry and SEL Count must be
          // set, else the poll stops with IS.
          if(((IndexField)fields[21]).isSet() && ((IndexField)fields[22]).isSet())
          {
            // An unchanged latest entry means nothing new; for example, previous 120 and current
            // 120 logs NS and stops.
            if(getFieldInt(21)==getFieldInt(20))
            {
              context.appendLog("NS");
              return(StoreResult.STOP);
            }
            resetInstance(1);
            // The backward walk starts at the controller's latest entry number.
            instanceIndex[0]=getFieldInt(21);
            // indexes is pointed at the first SEL column for this suffix so the following steps
            // start from it.
            indexes=SnmpOid.parseOid(QuantaSinoSelRecord.INDEX_RANGES[0].getOidString()+getOidSuffix());
            state=SensorKind.selDiscovery;
            counter=0;
            break;
          }
          else
          {
            context.appendLog("IS");
            return(StoreResult.STOP);
          }
        }
        state=SensorKind.hdd;
      case hdd:
        obj=(DataObject)subObjects[7].get(i=instanceIndex[0]);
        if(obj==null)
        {
          obj=new QuantaSinoHddRecord(i,this);
          addSubObject(7,obj);
        }
        if(((QuantaSinoHddRecord)obj).store(indexes,name))
        {
          state=SensorKind.hddDiscovery;
        }
        break;
      case system:
// Scan recognized tags and update their fields
        if((i=RevisionRange.findInstance(indexes,systemOids))>=0)
        {
          fields[i].setFromString(name);
          // The SEL Count reply ends the system state and starts processor discovery.
          if(i==22)
          {
            state=SensorKind.procDiscovery;
            resetInstance(1);
          } 
        }
        break;
      case selDiscovery:
        // The SEL discovery reply carries nothing to store; it only moves on to reading entries.
        state=SensorKind.sel;
        break;
// Walk the SEL backwards from the latest entry until an entry is not new
      case sel:
        // Reads the current SEL entry, creating its record on first sight.
        selRecord=(QuantaSinoSelRecord)subObjects[6].get(i=instanceIndex[0]);
        if(selRecord==null)
        {
          selRecord=new QuantaSinoSelRecord(i,this);
          addSubObject(6,selRecord);
        }
        if(selRecord.storeField(indexes,name))
        {
          counter++;
          // The walk stops at a blank or expired entry, at one whose dirty flag is clear, or once
          // more records than SEL Count have been read. For example, a count of 3 starting at 2
          // reads 2, 1, 3, then 2 again, where the counter reaches 4 and stops.
          if
          (
            selRecord.isBlank() || selRecord.isExpired() || !selRecord.dirty ||
            counter>getFieldInt(22)
          )
          {
            context.appendLog(StringUtil.format("SE:%d-%d",getFieldInt(21),i));
            return(StoreResult.STOP);
          }
          // Steps back one entry and wraps to SEL Count below 1; for example, from entry 1 with a
          // count of 50 the next entry is 50.
          instanceIndex[0]=i-1;
          if(instanceIndex[0]<=0)
          {
            instanceIndex[0]=getFieldInt(22);
          }
          state=SensorKind.sel;
        }
        break;
      default:
        // States with no case here are reported as unsupported rather than OK.
        return(StoreResult.UNSUPPORTED);
    }
    return(StoreResult.OK);
  }

  //-----------------------------------------------------------------------------------
}
