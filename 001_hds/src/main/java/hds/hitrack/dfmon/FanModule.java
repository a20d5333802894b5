package hds.hitrack.dfmon;

/** Represents a fan module.
  */
final class FanModule extends SubModule {
  /** Base error code. */
  private static final int ERROR_CODE = 90000;
  
  /** LED names. */
  private static String[] ACTIVE_FIELDS = { "ACT" };
  /** Fan module status identifiers. */
  private static String[] STATUS_FIELDS = { "power", "health", "redundancy" };
  /** Return empty names for version values. */
  private static String[] EMPTY_FIELDS = { };
  
  /** Return empty names for slot count categories. */
  private static String[] EMPTY_NAMES2 = { };
  
  /** Text of 'type' attribute from the 'fanModule' XML node.
    * 
    * @see #parseSubModule(XmlNode)
    */
  private String fanType;
  
  /** Text of 'numberOfFan' attribute from the 'fanModule' XML node.
    * 
    * @see #parseSubModule(XmlNode)
    */
  private String fanCount;
  
  /** Create a fan module for the specified index.
    * 
    * @param slotNumber module index
    * @see #STATUS_FIELDS
    */
  FanModule (int slotNumber) {
    // The four arrays are status, LED, version and slot-count names. getNames returns them for
    // indices 1 to 4 in that order.
    super (slotNumber, STATUS_FIELDS, ACTIVE_FIELDS, EMPTY_FIELDS,
      EMPTY_NAMES2);
  }
  
  /**
   * Only a health failure is reported. The ACT LED is tracked but raises no alarm.
   */
  @Override
  final void report (AlarmReport minder) {
    reportHealthFailure (minder, "Fan Module");
  }
  
  /** Return the list of field names, one of the data fields,
    * or a field of the base class.
    * 
    * <p>The field names are the following:
    * 
    * <ul>
    * <li><strong>fanType</strong> - see {@link #fanType}.
    * <li><strong>fanCount</strong> - see {@link #fanCount}.
    * <li><strong>fruNumber</strong> - provided by the base class.
    * </ul>
    * 
    * @param field identifier of requested data
    * @return identified field names or data field
    */
  @Override
  final String getField (String field) {
    // Keys are lower-cased, so matching ignores case. "fieldnames" returns the space-separated
    // keys this class and the base class answer.
    field = field.toLowerCase ();
    if ("fieldnames".equals (field)) {
      return ("fantype fancount frunumber");
    }
    if ("fantype".equals (field)) {
      return (fanType);
    }
    if ("fancount".equals (field)) {
      return (fanCount);
    }
    return (super.getField (field));
  }
  
  /** Return one of the tables of identifiers.
    * 
    * @param table table index
    * @return one of the arrays of identifiers
    */
  @Override
  final String[] getNames (int table) {
    // Index 1 is status, 2 LEDs, 3 versions, 4 slot counts. Any other index returns the base
    // class's EMPTY_NAMES.
    switch (table) {
    case 1:
      return (STATUS_FIELDS);
    case 2:
      return (ACTIVE_FIELDS);
    case 3:
      return (EMPTY_FIELDS);
    case 4:
      return (EMPTY_NAMES2);
    }
    return (EMPTY_NAMES);
  }
  
  /** Copy data from the specified 'fanModule' XML
    * node.
    * 
    * @param module the fanModule XML node
    * @see #fanType
    * @see #fanCount
    */
  @Override
  final void parseSubModule (XmlNode module) {
    // The base class parses first and receives the node even when it is null.
    super.parseSubModule (module);
    if (module == null) {
    } else {
      // The fan type and count change only when the node is present.
      fanType = module.getAttribute ("type");
      fanCount = module.getAttribute ("numberOfFan");
    }
  }
}
