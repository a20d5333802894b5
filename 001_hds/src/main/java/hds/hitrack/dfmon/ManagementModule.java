package hds.hitrack.dfmon;

/** Represents a management module.
  * 
  * @see SubModule
  */
final class ManagementModule extends SubModule {
  /** Base error code. */
  private static final int ERROR_CODE = 90000;
  
  /** LED names. */
  private static String[] LED_FIELDS = {
    "LID", "PWR", "MSR", "HB", "ALM"
  };
  /** Module status names. */
  private static String[] STATUS_FIELDS = {
    "power", "health", "mode"
  };
  
  /** Return total version value. */
  private static String[] VERSION_FIELDS = { "totalVersion" };
  
  /** Empty component names. */
  private static String[] EMPTY_NAMES3 = { };
  
  /** Create a management module for the specified slot.
    * 
    * @param slotNumber module index
    * @see #LED_FIELDS
    * @see #STATUS_FIELDS
    */
  ManagementModule (int slotNumber) {
    // The arrays passed are status, LED, version and slot-count names; getNames returns them for
    // indices 1 to 4.
    super (slotNumber, STATUS_FIELDS, LED_FIELDS, VERSION_FIELDS,
      EMPTY_NAMES3);
  }
  
  @Override
  final void report (AlarmReport minder) {
    LedEntry led;
    
    // The ALM alarm fires only when the LED turned on since the last parse. A health failure is
    // still checked afterwards.
    led = (LedEntry) (ledMap.get ("ALM"));
    if ((led != null) && led.isLit ()) {
      minder.addAlarm ("MgmtModule Slot #" + slotNumber + "ALM LED");
    }
    reportHealthFailure (minder, "MgmtModule");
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
      return (LED_FIELDS);
    case 3:
      return (VERSION_FIELDS);
    case 4:
      return (EMPTY_NAMES3);
    }
    return (EMPTY_NAMES);
  }
}
