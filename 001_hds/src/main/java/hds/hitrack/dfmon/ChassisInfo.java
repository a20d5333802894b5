/*
 * Holds one chassis snapshot read from an XML document, so monitoring code can read its identity,
 * status, LEDs, firmware versions, redundancy and, for chassis type 2, CPU, DIMM, PCI and fan
 * subcomponents. The three-argument constructor must run first: it creates the LED and firmware
 * entries by name and, for type 2, the subcomponent tables. parseChassis then walks the chassis
 * node section by section, updating those entries and plain fields. Callers read results back
 * through getField with integer codes, through the table getters, and through hasModuleType. XML
 * items whose LED or firmware name has no entry are logged and dropped.
 */
package hds.hitrack.dfmon;

import java.util.Date;
import java.util.Hashtable;

final class ChassisInfo {
  /** Base of the error codes used in this class's log messages. */
  private static final int ERROR_CODE = 90000;

  /** Chassis field enumeration. */
  private static int FIELD_PRODUCT_NAME = 1;
  /** Chassis field enumeration. */
  private static int FIELD_MODEL_NUMBER = 2;
  /** Chassis field enumeration. */
  private static int FIELD_SERIAL_NUMBER = 3;
  /** Chassis field enumeration. */
  private static int FIELD_MANUFACTURE = 4;
  /** Chassis field enumeration. */
  private static int FIELD_CHASSIS_ID = 5;
  /** Chassis field enumeration. */
  private static int FIELD_POWER_STATUS = 6;
  /** Chassis field enumeration. */
  private static int FIELD_HEALTH_STATUS = 7;
  /** Chassis field enumeration. */
  private static int FIELD_POWER_CONSUMPTION = 8;
  /** Chassis field enumeration. */
  private static int FIELD_FRONT_PANEL = 9;
  /** Chassis field enumeration. */
  private static int FIELD_MGMT_REDUNDANCY = 10;
  /** Chassis field enumeration. */
  private static int FIELD_PSU_REDUNDANCY = 11;
  /** Chassis field enumeration. */
  private static int FIELD_FAN_REDUNDANCY = 12;
  /** Chassis field enumeration. */
  private static int FIELD_FRU_PART_NUMBER = 13;
  /** Chassis field enumeration. */
  private static int FIELD_MIDPLANE_PART_NUMBER = 14;
  /** Chassis field enumeration. */
  private static int FIELD_LATEST_EVENT_ID = 15;
  /** Chassis field enumeration. */
  private static int FIELD_LATEST_EVENT_TIMESTAMP = 16;
  
  /** Redundancy type enumeration. */
  private static int REDUNDANCY_MGMT = 1;
  /** Redundancy type enumeration. */
  private static int REDUNDANCY_PSU = 2;
  /** Redundancy type enumeration. */
  private static int REDUNDANCY_FAN = 3;
  
  /** Subcomponent type enumeration. */
  private static int SUBCOMPONENT_CPU = 1;
  /** Subcomponent type enumeration. */
  private static int SUBCOMPONENT_DIMM = 2;
  /** Subcomponent type enumeration. */
  private static int SUBCOMPONENT_PCI = 3;
  /** Subcomponent type enumeration. */
  private static int SUBCOMPONENT_FAN = 4;
  
  /** Module type name. */
  private static String SERVER_BLADE_TYPE = "serverBlade";
  /** Module type name. */
  private static String MANAGEMENT_MODULE_TYPE = "managementModule";
  /** Module type name. */
  private static String SWITCH_MODULE_TYPE = "switchModule";
  /** Module type name. */
  private static String FAN_MODULE_TYPE = "fanModule";
  /** Module type name. */
  private static String POWER_SUPPLY_MODULE_TYPE = "powerSupplyModule";
  /** Module type name. */
  private static String HDD_TYPE = "HDD";
  
  /** Whether there is a front panel. */
  private boolean frontPanelExists;
  /** Whether management is redundant. */
  private boolean managementRedundant;
  /** Whether power supplies are redundant. */
  private boolean powerRedundant;
  /** Whether fans are redundant. */
  private boolean fanRedundant;
  /** Chassis type code. */
  int chassisType;
  /** Module types held by this chassis. */
  private String[] moduleTypes;
  
  /** Product name meta-data. */
  private String productName;
  /** Product model number meta-data. */
  private String productModelNumber;
  /** Product serial number meta-data. */
  private String productSerialNumber;
  /** Product manufacturer meta-data. */
  private String productManufacture;
  /** Chassis identifier meta-data. */
  private String chassisId;
  /** Power sub-system state meta-data. */
  private String powerStatus;
  /** Overall chassis health meta-data. */
  private String healthStatus;
  /** Actual power consumption meta-data. */
  private String powerConsumption;
  /** Front panel part number meta-data. */
  private String frontPanelPartNumber;
  /** Midplane part number meta-data. */
  private String midplanePartNumber;
  /** Latest diagnostic event identifier. */
  private String latestEventId;
  /** Latest diagnostic event timestamp. */
  private String latestEventTimestamp;
  
  /** Map of LedEntry objects, keyed by LED name. */
  private Hashtable ledTable;
  /** Map of FirmwareEntry objects, keyed by firmware name. */
  private Hashtable firmwareTable;
  
  /** Map of CpuComponent objects, keyed by socket number. */
  private Hashtable cpuTable;
  /** Map of DimmComponent objects, keyed by socket number. */
  private Hashtable dimmTable;
  /** Map of TypeStatus objects, keyed by slot number. */
  private Hashtable pciTable;
  /** Map of SpeedModule objects, keyed by slot number. */
  private Hashtable fanTable;
  
  /** Create an empty object. */
  ChassisInfo () {
    // With empty tables every parsed LED and firmware item is logged as having no entry, and
    // chassisType stays 0, so no subcomponent tables exist.
    ledTable = new Hashtable ();
    firmwareTable = new Hashtable ();
  }
  
  /** Allocate internal objects for the specified chassis type.
    * 
    * @param ledNames names of monitored chassis LEDs
    * @param firmwareNames names of monitored chassis firmware modules
    */
  ChassisInfo (int chassisType, String[] ledNames, String[] firmwareNames) {
    this.chassisType = chassisType;
    // Capacity equal to the name count with load factor 1 lets all names fit without a rehash: for
    // 5 names the threshold is 5. A repeated name replaces the earlier entry with a fresh one.
    ledTable = new Hashtable (ledNames.length, 1f);
    for (String name : ledNames) {
      // Each LED starts as "unknown" and not on, so the first parse that shows it on makes isLit
      // true.
      ledTable.put (name, new LedEntry ());
    }
    firmwareTable = new Hashtable (firmwareNames.length, 1f);
    for (String name : firmwareNames) {
      // Versions read "NOT_SET" until a firmware node with this exact type is parsed.
      firmwareTable.put (name, new FirmwareEntry (name));
    }
    // Tables are presized for the expected socket and slot counts; other chassis types leave them
    // null, so getSubComponents returns null for them.
    if (this.chassisType == 2) {
      cpuTable = new Hashtable (4, 0.75f);
      dimmTable = new Hashtable (16, 0.75f);
      pciTable = new Hashtable (12, 1f);
      fanTable = new Hashtable (16, 0.75f);
      moduleTypes = new String[2];
      moduleTypes[0] = POWER_SUPPLY_MODULE_TYPE;
      moduleTypes[1] = HDD_TYPE;
    } else {
      // Default module list for non-type-2 chassis; parseSlotCountList replaces it when given a
      // positive listCount.
      moduleTypes = new String[5];
      moduleTypes[0] = SERVER_BLADE_TYPE;
      moduleTypes[1] = MANAGEMENT_MODULE_TYPE;
      moduleTypes[2] = SWITCH_MODULE_TYPE;
      moduleTypes[3] = FAN_MODULE_TYPE;
      moduleTypes[4] = POWER_SUPPLY_MODULE_TYPE;
    }
  }
  
  /**
   * isLit is true only when the LED is on now and was off before the latest parse, so a steadily
   * lit ALM LED adds one alarm, not one per poll.
   */
  private void addFrontPanelAlarm (AlarmReport minder) {
    LedEntry led;
    
    led = (LedEntry) (ledTable.get ("ALM"));
    if ((led != null) && led.isLit ()) {
      minder.addAlarm ("Chassis Front Panel ALM LED");
    }
  }
  
  /**
   * The timestamp is kept as raw text; getLatestEventTime parses it when asked.
   */
  private void parseEvent (XmlNode event) {
    if (event == null) {
      Logger.log (ERROR_CODE + 500, "'event' null");
    } else {
      latestEventId = event.getAttribute ("latestEventId");
      latestEventTimestamp = event.getAttribute ("latestEventTimestamp");
    }
  }
  
  /**
   * Hashtable keys are case-sensitive, so a firmware type must match a constructor name exactly;
   * other types are logged and skipped.
   */
  private void parseFirmwareList (XmlNode frmwareList) {
    FirmwareEntry entry;
    
    if (frmwareList == null) {
      Logger.log (ERROR_CODE + 500, "'firmwareList' null");
    } else {
      for (XmlNode firmware : frmwareList.getChildren ("firmware")) {
        String type;
        
        type = firmware.getAttribute ("type");
        if (firmwareTable.containsKey (type)) {
          entry = (FirmwareEntry) (firmwareTable.get (type));
          entry.parseVersions (firmware);
        } else {
          Logger.log (ERROR_CODE + 500,
            "No Entry for Firmware: " + type);
        }
      }
    }
  }
  
  /**
   * Only an "exist" value equal to "true", ignoring case, sets the flag; a missing attribute gives
   * false. A missing ledList leaves every LED entry unchanged and is not logged.
   */
  private void parseFrontPanel (XmlNode frontPanel) {
    LedEntry entry;
    XmlNode ledList;
    
    if (frontPanel == null) {
      Logger.log (ERROR_CODE + 500, "'frontPanel' null");
    } else {
      frontPanelExists = "true".equalsIgnoreCase (
        frontPanel.getAttribute ("exist"));
      frontPanelPartNumber = frontPanel.getAttribute ("fruPartNumber");
      ledList = frontPanel.getChild ("ledList");
      if (ledList == null) {
      } else {
        for (XmlNode led : ledList.getChildren ("led")) {
          String type;
          
          type = led.getAttribute ("type");
          if (ledTable.containsKey (type)) {
            entry = (LedEntry) (ledTable.get (type));
            entry.parseLed (led);
          } else {
            Logger.log (ERROR_CODE + 500,
              "No Entry for LED: " + type);
          }
        }
      }
    }
  }
  
  /**
   * Types are matched ignoring case against "managementModule", "powerSupply" and "fan"; a flag
   * whose type is absent from the list keeps its previous value.
   */
  private void parseRedundancyList (XmlNode redundancyList) {
    if (redundancyList == null) {
      Logger.log (ERROR_CODE + 500, "'redundancyList' null");
    } else {
      for (XmlNode item : redundancyList.getChildren ("redundancy")) {
        String type;
        boolean redundant;
        
        type = item.getAttribute ("type");
        redundant = "true".equalsIgnoreCase (item.getAttribute ("status"));
        if (MANAGEMENT_MODULE_TYPE.equalsIgnoreCase (type)) {
          managementRedundant = redundant;
        } else if ("powerSupply".equalsIgnoreCase (type)) {
          powerRedundant = redundant;
        } else if ("fan".equalsIgnoreCase (type)) {
          fanRedundant = redundant;
        } else {
          Logger.log (ERROR_CODE + 500,
            "Unknown RedundancyStatusList Type: " + type);
        }
      }
    }
  }
  
  /**
   * The array size comes from listCount, not from the number of slot children. For listCount 3
   * with slots of types a, b, c the result is [a, b, c]; with only two slots the last element
   * stays null, which hasModuleType never matches. A listCount of 0 or less keeps the current
   * list.
   */
  private void parseSlotCountList (XmlNode slotCountList) {
    int index;
    String moduleType;
    
    if (slotCountList == null) {
      Logger.log (ERROR_CODE + 500, "'SlotCountList' null");
    } else {
      if ((index = slotCountList.getIntAttribute ("listCount")) <= 0) {
        // No modules defined
      } else {
        moduleTypes = new String[index];
        index = 0;
        for (XmlNode slot : slotCountList.getChildren ("slot")) {
          moduleType = slot.getAttribute ("type");
          moduleTypes[index++] = moduleType;
        }
      }
    }
  }
  
  /**
   * Only power consumption is normalized through StringUtil.normalizeNumber; power and health are
   * stored as given.
   */
  private void parseStatusList (XmlNode statusList) {
    if (statusList == null) {
      Logger.log (ERROR_CODE + 500, "'statusList' null");
    } else {
      for (XmlNode status : statusList.getChildren ("status")) {
        String type;
        String value;
        
        type = status.getAttribute ("type");
        value = status.getAttribute ("value");

        if ("power".equalsIgnoreCase (type)) {
          powerStatus = value;
        } else if ("health".equalsIgnoreCase (type)) {
          healthStatus = value;
        } else if ("powerConsumption".equalsIgnoreCase (type)) {
          powerConsumption = StringUtil.normalizeNumber (value);
        } else {
          Logger.log (ERROR_CODE + 500,
            "Unknown StatusList Type: " + type);
        }
      }
    }
  }
  
  /**
   * Only the first fruPartNumber under fruPartsList is read, and it is stored only when its type
   * equals the expected part name exactly; otherwise the previous value stays. A null subComponent
   * or any missing node throws inside the try and sets the part number to the empty string.
   */
  private void parseFruParts (XmlNode subComponent) {
    XmlNode fruParts;
    XmlNode fruPartNumber;
    String type;
    String parts;
    
    if (chassisType == 2) {
      parts = "motherBoard";
    } else {
      parts = "midplane";
    }
    
    try {
      fruParts = subComponent.getChild ("fruPartsList");
      fruPartNumber = fruParts.getChild ("fruPartNumber");
      type = fruPartNumber.getAttribute ("type");
      if (parts.equals (type)) {
        midplanePartNumber = fruPartNumber.getAttribute ("value");
      }
    } catch (Exception except) {
      midplanePartNumber = "";
    }
    
    // The null check is needed here because the try above swallows a null subComponent; each
    // missing list is logged by getChildElements and yields no items.
    if ((chassisType == 2) && (subComponent != null)) {
      for (XmlNode item : getChildElements (
        subComponent, "cpuList", "cpu")
      ) {
        parseSubComponent (cpuTable, item);
      }
      
      for (XmlNode item : getChildElements (
        subComponent, "dimmList", "dimm")
      ) {
        parseSubComponent (dimmTable, item);
      }
      
      for (XmlNode item : getChildElements (
        subComponent, "pciList", "pci")
      ) {
        parseSubComponent (pciTable, item);
      }
      
      for (XmlNode item : getChildElements (
        subComponent, "fanList", "fan")
      ) {
        parseSubComponent (fanTable, item);
      }
    }
  }
  
  /** Get latest diagnostic event timestamp, if any.
    * 
    * @return latest timestamp, or the epoch
    */
  final Date getLatestEventTime () {
    // A null or unparseable timestamp gives the epoch, Date(0), so it sorts as older than any real
    // event.
    try {
      return (StringUtil.timestampFormat.parse (latestEventTimestamp));
    } catch (Exception except) {
      return (new Date (0));
    }
  }
  
  /** Return one chassis data field.
    * 
    * @param index field index
    * @return text of requested data field
    */
  final String getField (int index) {
    // Text fields return null until the matching attribute has been parsed; the boolean fields are
    // turned into fixed words instead.
    if (index == FIELD_PRODUCT_NAME) {
      return (productName);
    }
    if (index == FIELD_MODEL_NUMBER) {
      return (productModelNumber);
    }
    if (index == FIELD_SERIAL_NUMBER) {
      return (productSerialNumber);
    }
    if (index == FIELD_MANUFACTURE) {
      return (productManufacture);
    }
    if (index == FIELD_CHASSIS_ID) {
      return (chassisId);
    }
    if (index == FIELD_POWER_STATUS) {
      return (powerStatus);
    }
    if (index == FIELD_HEALTH_STATUS) {
      return (healthStatus);
    }
    if (index == FIELD_POWER_CONSUMPTION) {
      return (powerConsumption);
    }
    if (index == FIELD_FRONT_PANEL) {
      if (frontPanelExists) {
        return ("Exists");
      }
      return ("Non-Existent");
    }
    if (index == FIELD_MGMT_REDUNDANCY) {
      if (managementRedundant) {
        return ("Redundant");
      }
      return ("Non-Redundant");
    }
    if (index == FIELD_PSU_REDUNDANCY) {
      if (powerRedundant) {
        return ("Redundant");
      }
      return ("Non-Redundant");
    }
    if (index == FIELD_FAN_REDUNDANCY) {
      if (fanRedundant) {
        return ("Redundant");
      }
      return ("Non-Redundant");
    }
    // This code returns the front panel's part number, while FIELD_MIDPLANE_PART_NUMBER returns
    // the motherboard or midplane part found by parseFruParts.
    if (index == FIELD_FRU_PART_NUMBER) {
      return (frontPanelPartNumber);
    }
    if (index == FIELD_MIDPLANE_PART_NUMBER) {
      return (midplanePartNumber);
    }
    if (index == FIELD_LATEST_EVENT_ID) {
      return (latestEventId);
    }
    if (index == FIELD_LATEST_EVENT_TIMESTAMP) {
      return (latestEventTimestamp);
    }
    // For example, getField(17) returns "Bad getField index:17".
    return ("Bad getField index:" + index);
  }
  
  /**
   * The result is the same as hasFrontPanel and depends only on the last parsed front panel node.
   */
  final boolean hasField (int chassisType) { return hasFrontPanel(chassisType); }

  /** Return whether the chassis has a front panel. */
  final boolean hasFrontPanel (int chassisType) {
    // The argument does not affect the result; the flag comes from the "exist" attribute of the
    // last parsed frontPanel node.
    return (frontPanelExists);
  }
  
  /** Return the firmware table containing version data.
    * 
    * @return hashtable with FirmwareEntry values
    */
  final Hashtable getFirmwareTable () {
    // The same table object is returned each time, so callers see updates from later parses.
    return (firmwareTable);
  }
  
  /** Return the LED table containing ON/OFF data.
    *
    * @return hashtable with LedEntry values
    */
  final Hashtable getLedTable () {
    // The same table object is returned each time, so LED state read later reflects the latest
    // parse.
    return (ledTable);
  }
  
  /** Return the children of the named list node, or an empty array
    * if the list node is missing.
    */
  private static XmlNode[] getChildElements (XmlNode parent, String listName,
    String childName) {
    XmlNode list;
    
    // parent must be non-null; parseFruParts calls this only after checking that.
    list = parent.getChild (listName);
    if (list == null) {
      Logger.log (ERROR_CODE + 500, "XmlElement '" + listName + "' null");
      return (new XmlNode[0]);
    }
    return (list.getChildren (childName));
  }
  
  /** Return the table of subcomponents.
    * 
    * @param subType subcomponent type code
    * @return hashtable SubComponent values
    */
  final Hashtable getSubComponents (int subType) {
    // The tables are null unless chassisType is 2, so callers get null then too; an unknown code
    // is logged with the 600 offset and also returns null.
    switch (subType) {
    case 1:
      return (cpuTable);
    case 2:
      return (dimmTable);
    case 3:
      return (pciTable);
    case 4:
      return (fanTable);
    }
    Logger.log (ERROR_CODE + 600,
      "LOGIC ERROR HitCbr_Chassis.getSubModules: " + subType);
    return (null);
  }
  
  /** Return whether the chassis holds modules of the named type.
    * 
    * @return true if the module type is listed for this chassis
    */
  final boolean hasModuleType (String name) {
    // Matching ignores case, so "hdd" matches "HDD" on a type 2 chassis; name must be non-null.
    if (moduleTypes == null) {
      return (false);
    }
    for (int index = 0; index < moduleTypes.length; index++) {
      if (name.equalsIgnoreCase (moduleTypes[index])) {
        return (true);
      }
    }
    return (false);
  }
  
  /** Copy in chassis data.
    */
  final void parseChassis (XmlNode chassis) {
    XmlNode statusList;
    XmlNode frontPanel;
    XmlNode ledList;
    XmlNode redundancyList;
    XmlNode subComponent;
    XmlNode firmwareList;
    XmlNode event;
    
    // Sections are read in a fixed order (identity, status, front panel LEDs, redundancy, FRU
    // parts and subcomponents, firmware, event); a missing section is logged and the rest are
    // still parsed. Calling this once per poll is what lets LedEntry compare each LED with its
    // previous state.
    if (chassis == null) {
      Logger.log (ERROR_CODE + 500, "'chassis' null");
    } else {
      productName = chassis.getAttribute ("productName");
      productModelNumber = chassis.getAttribute ("productModelNumber");
      productSerialNumber = chassis.getAttribute ("productSerialNumber");
      productManufacture = chassis.getAttribute ("productManufacture");
      chassisId = chassis.getAttribute ("chassisID");
      statusList = chassis.getChild ("statusList");
      if (statusList == null) {
        Logger.log (ERROR_CODE + 500, "'statusList' null");
      } else {
        for (XmlNode status : statusList.getChildren ("status")) {
          String type;
          String value;
          
          type = status.getAttribute ("type");
          value = status.getAttribute ("value");
          if ("power".equalsIgnoreCase (type)) {
            powerStatus = value;
          } else if ("health".equalsIgnoreCase (type)) {
            healthStatus = value;
          } else if ("powerConsumption".equalsIgnoreCase (type)) {
            powerConsumption = StringUtil.normalizeNumber (value);
          } else {
            Logger.log (ERROR_CODE + 500,
              "Unknown StatusList Type: " + type);
          }
        }
      }
      frontPanel = chassis.getChild ("frontPanel");
      if (frontPanel == null) {
        Logger.log (ERROR_CODE + 500, "'frontPanel' null");
      } else {
        frontPanelExists = "true".equalsIgnoreCase (
          frontPanel.getAttribute ("exist"));
        frontPanelPartNumber = frontPanel.getAttribute ("fruPartNumber");
        ledList = frontPanel.getChild ("ledList");
        if (ledList == null) {
        } else {
          for (XmlNode led : ledList.getChildren ("led")) {
            String type;
            
            type = led.getAttribute ("type");
            if (ledTable.containsKey (type)) {
              LedEntry entry;
              
              entry = (LedEntry) ledTable.get (type);
              entry.parseLed (led);
            } else {
              Logger.log (ERROR_CODE + 500,
                "No Entry for LED: " + type);
            }
          }
        }
      }
      redundancyList = chassis.getChild ("redundancyStatusList");
      if (redundancyList == null) {
        Logger.log (ERROR_CODE + 500, "'redundancyList' null");
      } else {
        for (XmlNode redundancy : redundancyList.getChildren ("redundancy")) {
          String type;
          boolean redundant;
          
          type = redundancy.getAttribute ("type");
          redundant = "true".equalsIgnoreCase (redundancy.getAttribute ("status"));
          if (MANAGEMENT_MODULE_TYPE.equalsIgnoreCase (type)) {
            managementRedundant = redundant;
          } else if ("powerSupply".equalsIgnoreCase (type)) {
            powerRedundant = redundant;
          } else if ("fan".equalsIgnoreCase (type)) {
            fanRedundant = redundant;
          } else {
            Logger.log (ERROR_CODE + 500,
              "Unknown RedundancyStatusList Type: " + type);
          }
        }
      }

      // A missing subComponent still goes to parseFruParts, which then clears the part number to
      // the empty string and loads no subcomponents.
      subComponent = chassis.getChild ("subComponent");
      parseFruParts (subComponent);

      firmwareList = chassis.getChild ("firmwareList");
      if (firmwareList == null) {
        Logger.log (ERROR_CODE + 500, "'firmwareList' null");
      } else {
        for (XmlNode firmware : firmwareList.getChildren ("firmware")) {
          String type;
          
          type = firmware.getAttribute ("type");
          if (firmwareTable.containsKey (type)) {
            FirmwareEntry entry;
            
            entry = (FirmwareEntry) (firmwareTable.get (type));
            entry.parseVersions (firmware);
          } else {
            Logger.log (ERROR_CODE + 500,
              "No Entry for Firmware: " + type);
          }
        }
      }
      // Both event attributes are overwritten together, so the id and timestamp always come from
      // the same event node.
      event = chassis.getChild ("event");
      if (event == null) {
        Logger.log (ERROR_CODE + 500, "'event' null");
      } else {
        latestEventId = event.getAttribute ("latestEventId");
        latestEventTimestamp = event.getAttribute ("latestEventTimestamp");
      }
    }
  }
  
  /** Log an error if the chassis node is missing.
    * 
    * @param chassis
    */
  static void checkChassis (XmlNode chassis) {
    // Only logs; no state is changed.
    if (chassis == null) {
      Logger.log (ERROR_CODE + 500, "'chassis' null");
    }
  }
  
  /**
   * The key attribute is chosen by which table was passed: PCI and fan items use "slotNumber", CPU
   * and DIMM items use "socketNumber". An existing entry is reused, so loadFrom updates the same
   * object on every poll.
   */
  private void parseSubComponent (Hashtable subTable, XmlNode item) {
    SubComponent module;
    String key;
    int index;
    
    key = "socketNumber";
    if (subTable == pciTable) {
      key = "slotNumber";
    } else if (subTable == fanTable) {
      key = "slotNumber";
    }
    // A negative result is treated as no usable index; the item is logged and skipped.
    index = SubComponent.indexOf (item, key);
    if (index < 0) {
      Logger.log (ERROR_CODE + 600, "Unknown Index: " + item.label);
    } else {
      // The int index is boxed to an Integer key, so the same socket or slot number finds the same
      // entry across parses; for example a CPU with socket 1 seen first creates CpuComponent(1)
      // stored under key 1.
      module = (SubComponent) (subTable.get (index));
      if (module == null) {
        if (subTable == cpuTable) {
          module = new CpuComponent (index);
        } else if (subTable == dimmTable) {
          module = new DimmComponent (index);
        } else if (subTable == pciTable) {
          module = new TypeStatus (index);
        } else if (subTable == fanTable) {
          module = new SpeedModule (index);
        } else {
          Logger.log (ERROR_CODE + 600,
            "Unknown subComponent: " + item.label);
        }
        if (module != null) {
          subTable.put (index, module);
        }
      }
      module.loadFrom (item);
    }
  }
}
