package hds.hitrack.dfmon;

/** Tracks the record of one identified chassis light.
  * Determine which LEDs are on and which were switched ON.
  * 
  * @see ChassisInfo
  */
final class LedEntry {
  /** LED status text. */
  String value;
  /** Text of the @type attribute in ledList. */
  String type;
  
  /** Text of the @color attribute in ledList. */
  private String color;
  
  /** Whether the LED was on before the last update. */
  private boolean wasOn;
  
  /** Create default LED entry.
    * Set wasOn to false.
    */
  LedEntry () {
    // "unknown" does not count as on, so isLit stays false until the first parse.
    value = "unknown";
    type = "unknown";
    color = "white";
    wasOn = false;
  }
  
  /** Save LED on-off data to be compared to next LED entry.
    * 
    * @param ledList identifies one on-off LED entry
    */
  private LedEntry (XmlNode ledList) {
    if (ledList == null) {
    } else {
      wasOn = isOn ();
      type = ledList.getAttribute ("type");
      color = ledList.getAttribute ("color");
      value = ledList.getAttribute ("value");
      if (value.startsWith ("turn-")) {
        value = value.substring ("turn-".length ());
      }
      value = value.replace ('-', ' ');
    }
  }
  
  /**
   * On means the value is "on" in any case, or contains "blink" (case-sensitive), such as
   * "fast-blink".
   */
  private boolean isOn () {
    if ("on".equalsIgnoreCase (value) || value.contains ("blink")) {
      return (true);
    }
    return (false);
  }
  
  /** Return true if LED was just turned on.
    * 
    * @return true if LED just turned on.
    */
  final boolean isLit () {
    // True only for an off-to-on change between the last two parses. An LED that stays on reports
    // once.
    if (wasOn || (! isOn ())) {
      return (false);
    }
    return (true);
  }
  
  final String toHtmlCell () {
    StringBuilder buffer;
    
    buffer = new StringBuilder ();
    buffer.append ("<td");
    // A background colour is set only for a lit LED. An unrecognized colour becomes gray.
    if (isOn ()) {
      String text;
      
      buffer.append (" style=\"background-color:");
      if ("blue".equalsIgnoreCase (color)) {
        text = "#0000FF";
      } else if ("green".equalsIgnoreCase (color)) {
        text = "#00FF00";
      } else if ("red".equalsIgnoreCase (color)) {
        text = "#FF0000";
      } else if ("amber".equalsIgnoreCase (color)) {
        text = "#FFBF00";
      } else {
        text = "#808080"; //gray
      }
      buffer.append (text);
      buffer.append ('"');
    }
    buffer.append (">");
    buffer.append (value);
    buffer.append ("</td>");
    return (buffer.toString ());
  }
  
  final void parseLed (XmlNode led) {
    if (led == null) {
    } else {
      // wasOn must be captured before value is overwritten, or isLit could never see the change.
      wasOn = isOn ();
      type = led.getAttribute ("type");
      color = led.getAttribute ("color");
      value = led.getAttribute ("value");
      // The "turn-" prefix is stripped, so "turn-on" becomes "on" and isOn matches it. Hyphens
      // elsewhere are kept.
      if (value.startsWith ("turn-")) {
        value = value.substring ("turn-".length ());
      }
    }
  }
}
