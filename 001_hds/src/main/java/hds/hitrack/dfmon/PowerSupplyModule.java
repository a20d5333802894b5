package hds.hitrack.dfmon;

/** Represents a power supply module.
  */
final class PowerSupplyModule extends SubModule {
  /** Base error code. */
  private static final int ERROR_CODE = 90000;
  
  /** Return empty names for LEDs. */
  private static String[] EMPTY_NAMES4 = { };
  
  /** Power supply status identifiers. */
  private static String[] SENSOR_FIELDS = {
    "power", "health",
    "ambientTemperature", "hotSpotTemperature", "exhaustTemperature",
    "mainVoltage", "subVoltage"
  };
  
  /** Return empty names for version values. */
  private static String[] EMPTY_FIELDS = { };
  
  /** Return empty names for slot categories. */
  private static String[] EMPTY_NAMES_2 = { };
  
  /** Text of the 'partsName' attribute of the 'others' node. */
  private String partsName;
  
  /** Create a power supply module.
    * 
    * @param slotNumber module index
    * @see #SENSOR_FIELDS
    */
  PowerSupplyModule (int slotNumber) {
    // There are no LEDs, versions or slot categories; every reading goes through the status table
    // under SENSOR_FIELDS.
    super (slotNumber, SENSOR_FIELDS, EMPTY_NAMES4, EMPTY_FIELDS,
      EMPTY_NAMES_2);
  }
  
  @Override
  final void report (AlarmReport minder) {
    reportHealthFailure (minder, "PS Module");
  }
  
  /** Return the specified identified data field, if any.
    * 
    * @param key data field identifier
    * @return the field value, if any
    */
  @Override
  final String getField (String key) {
    String field;
    
    // Keys are lower-cased, so the normalized sensor copies stored by parseSubModule are the ones
    // found in statusMap.
    key = key.toLowerCase ();
    if ("fieldnames".equals (key)) {
      return ("productname productmodel productserial manufacture "
        + "frunumber modelnumber modulemanufacture partsname");
    }
    if ("modelnumber".equals (key)) {
      return (boardProduct);
    }
    if ("modulemanufacture".equals (key)) {
      return (boardManufacture);
    }
    if ("partsname".equals (key)) {
      return (partsName);
    }
    // Checked before the base class, so a key such as "ambienttemperature" returns the normalized
    // value.
    if (statusMap != null) {
      field = (String) (statusMap.get (key));
      if (field != null) {
        return (field);
      }
    }
    return (super.getField (key));
  }
  
  /** Return one of the tables of identifiers.
    * 
    * @param table table index
    * @return one of the arrays of identifiers
    */
  @Override
  final String[] getNames (int table) {
    switch (table) {
    case 1:
      return (SENSOR_FIELDS);
    case 2:
      return (EMPTY_NAMES4);
    case 3:
      return (EMPTY_FIELDS);
    case 4:
      return (EMPTY_NAMES_2);
    }
    return (EMPTY_NAMES);
  }
  
  /** Parse data and also normalize the temperature and voltage values,
    * stored under lower-case keys.
    * See {@link #SENSOR_FIELDS}.
    * 
    * @see StringUtil#normalizeNumber(String)
    */
  @Override
  final void parseSubModule (XmlNode module) {
    XmlNode others;
    String value;
    
    super.parseSubModule (module);
    others = module.getChild ("others");
    // The board and parts fields change only when an 'others' node is present.
    if (others != null) {
      boardProduct = others.getAttribute ("moduleModelNumber");
      boardManufacture = others.getAttribute ("moduleManufacture");
      partsName = others.getAttribute ("partsName");
    }
    // Each temperature and voltage reading is stored again, normalized, under its lower-case key;
    // "mainVoltage" becomes "mainvoltage". The raw camelCase entry stays. "power" and "health" are
    // already lower-case and are not normalized.
    for (String key : SENSOR_FIELDS) {
      if (key.endsWith ("Temperature") || key.endsWith ("Voltage")) {
        value = (String) (statusMap.get (key));
        value = StringUtil.normalizeNumber (value);
        statusMap.put (key.toLowerCase (), value);
      }
    }
  }
}
