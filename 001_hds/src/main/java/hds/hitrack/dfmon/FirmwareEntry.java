package hds.hitrack.dfmon;

/** Represents one of the identified chassis firmware module versions.
  * 
  * @see ChassisInfo
  */
final class FirmwareEntry {
  /** Base error code. */
  private static final int ERROR_CODE = 90000;

  /** Firmware module name. */
  private String name;
  
  /** Text of 'currentVersion' attribute from the 'firmware' XML node. */
  String currentVersion;
  
  /** Text of 'nextVersion' attribute from the 'firmware' XML node. */
  private String nextVersion;
  
  /** Create a firmware entry.
    * 
    * @param name firmware module name
    */
  FirmwareEntry (String name) {
    this.name = name;
    // "NOT_SET" marks a module for which no 'firmware' node has been parsed.
    nextVersion = "NOT_SET";
    currentVersion = "NOT_SET";
  }

  /** Parse version data from the 'firmware' XML node.
    * 
    * @see #nextVersion
    * @see #currentVersion
    */
  final void parseVersions (XmlNode data) {
    // A null node keeps the earlier versions.
    if (data == null) {
    } else {
      currentVersion = data.getAttribute ("currentVersion");
      nextVersion = data.getAttribute ("nextVersion");
    }
  }
}
