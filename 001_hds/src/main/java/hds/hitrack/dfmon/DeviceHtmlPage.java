/*
 * Renders the status of one device held in a DumpFileStore in two forms: render() streams HTML
 * through write(), and buildPage() assembles an XmlElement tree of sections, TableBuilder tables
 * and notes. Both paths load the device's status XML and pick column sets from the HtmApi version
 * text, where the exact string "1.0.0" selects the older layouts. They then walk the system,
 * alert, bucket and hardware subtrees, turning each node list into a table whose cells come from
 * the static key and label arrays. Helpers rewrite node text in place (byte counts, threshold
 * ranges, joined lists) before a row reads it. Shared fields carry state between steps: deviceData
 * and htmApiVersion are set first, systemNormal is set by the system section before alerts, and
 * ticketMap is set by the alert section before its Severity cells are coloured.
 */
package hds.hitrack.dfmon;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Builds on CgiPage for write, escape, getParam, request, setTitle and the section helpers. One
 * instance serves one device and keeps working state in its fields, which each render or buildPage
 * call overwrites as it goes.
 */
final class DeviceHtmlPage extends CgiPage {
   /**
    * Ninety seconds in milliseconds: 90 × 1000 = 90000.
    */
   private static final int DEFAULT_TIMEOUT_MS = 90 * 1000;
   /**
    * Each column entry is {XML child tag, header label}, with an optional third element naming a
    * marker in ticketMap. writeRow and addRow look the tag up on the row node, so a key fills its
    * cell only when it matches the status XML tag spelling exactly, case included. Alarm rows use
    * this one layout for every API version.
    */
   private static final String ALARM_COLUMNS[][] = {
      new String[] {"id", "ID."},
      new String[] {"code", "Code"},
      new String[] {"location", "Location"},
      new String[] {"muted", "Muted?"},
      new String[] {"remind", "Remind?"},
      new String[] {"urgency", "Urgency"},
      new String[] {"swap", "Swap?"},
      new String[] {"ident", "Ident?"},
      new String[] {"fail", "Fail?"},
   };
   /**
    * Alert layout for all API versions. The Severity entry's third element names the
    * SeverityMarker that the alert methods put in ticketMap, so that cell's colour follows the
    * marker level while the other columns stay plain. Among the column sets here, only this one
    * has a third element.
    */
   private static final String ALERT_COLUMNS[][] = {
      new String[] {"alertId", "Id"},
      new String[] {"priority", "Priority"},
      new String[] {"severity", "Severity", "ticket"},
      new String[] {"scope", "Scope"},
      new String[] {"message", "Message"},
      new String[] {"pCode", "P-Code"},
   };
   /**
    * Bucket columns. Both byte columns go through formatByteCount before each row is written, so
    * their cells show formatted counts rather than raw numbers.
    */
   private static final String BUCKET_COLUMNS[][] = {
      new String[] {"name", "Name"},
      new String[] {"objectcount", "Objects"},
      new String[] {"logicalUsedBytes", "Used Logical"},
      new String[] {"physicalUsedBytes", "Used Physical"},
   };
   /**
    * Single-row layout for a server's coreHardware node. The six memory, swap and paging keys are
    * byte-formatted first, and the cpus cell is replaced by a count-times-value summary built from
    * the cpu children.
    */
   private static final String CORE_HARDWARE_COLUMNS[][] = {
      new String[] {"vendor", "Vendor"},
      new String[] {"product", "Product"},
      new String[] {"rev", "Revision"},
      new String[] {"serial", "Serial"},
      new String[] {"ntpServer", "NTP Server"},
      new String[] {"cpus", "CPUs"},
      new String[] {"pCode", "pCode"},
      new String[] {"error", "Error?"},
      new String[] {"minuteLoad", "Minute Load"},
      new String[] {"fiveMinuteLoad", "5min Load"},
      new String[] {"fifteenMinuteLoad", "15min Load"},
      new String[] {"loadAvgError", "Load Avg. Error?"},
      new String[] {"totalMemory", "Total Memory"},
      new String[] {"usedMemory", "Used Memory"},
      new String[] {"totalSwap", "Total Swap"},
      new String[] {"freeSwap", "Free Swap"},
      new String[] {"pageSwapIn", "Page In"},
      new String[] {"pageSwapOut", "Page Out"},
      new String[] {"swapError", "Swap Error?"},
      new String[] {"biosVendor", "BIOS Vendor"},
      new String[] {"biosFwRev", "BIOS Firmware"},
      new String[] {"biosDate", "BIOS Date"},
   };
   /**
    * Current-sensor layout chosen when htmApiVersion is exactly "1.0.0". The V2 variant below,
    * which adds warning and error flags, is used for any other version string, including
    * unexpected HtmApi text.
    */
   private static final String CURRENT_SENSOR_COLUMNS_V1[][] = {
      new String[] {"id", "ID."},
      new String[] {"current", "Current"},
      new String[] {"location", "Location"},
      new String[] {"warnOver", "Warn Over?"},
      new String[] {"critOver", "Critical Over?"},
      new String[] {"swap", "Swap?"},
      new String[] {"ident", "Ident?"},
      new String[] {"fail", "Fail?"},
   };
   /**
    * Used by both enclosure detail paths for data that is not "1.0.0". Each current node needs
    * warning and error children, or those cells read Not Found with the tag name.
    */
   private static final String CURRENT_SENSOR_COLUMNS_V2[][] = {
      new String[] {"id", "ID."},
      new String[] {"current", "Current"},
      new String[] {"location", "Location"},
      new String[] {"warnOver", "Warn Over?"},
      new String[] {"critOver", "Critical Over?"},
      new String[] {"swap", "Swap?"},
      new String[] {"ident", "Ident?"},
      new String[] {"fail", "Fail?"},
      new String[] {"warning", "Warning?"},
      new String[] {"error", "Error?"},
   };
   /**
    * Disk columns for a server's disks list when the API version is "1.0.0". The capacity cell is
    * byte-formatted before the row is written.
    */
   private static final String DISK_COLUMNS_V1[][] = {
      new String[] {"id", "ID."},
      new String[] {"vendor", "Vendor"},
      new String[] {"product", "Product"},
      new String[] {"fwRev", "Firmware"},
      new String[] {"serial", "Serial"},
      new String[] {"pCode", "pCode"},
      new String[] {"capacity", "Capacity"},
   };
   /**
    * Disk layout for every other API version. It adds OS, removable, warning and error flags to
    * the V1 columns.
    */
   private static final String DISK_COLUMNS_V2[][] = {
      new String[] {"id", "ID."},
      new String[] {"vendor", "Vendor"},
      new String[] {"product", "Product"},
      new String[] {"fwRev", "Firmware"},
      new String[] {"serial", "Serial"},
      new String[] {"pCode", "pCode"},
      new String[] {"capacity", "Capacity"},
      new String[] {"operatingSystem", "OS?"},
      new String[] {"removable", "Removable?"},
      new String[] {"warning", "Warning?"},
      new String[] {"error", "Error?"},
   };
   /**
    * Enclosure layout for "1.0.0" data. Its lock-down key is spelled lockDownReason, while the V2
    * layout reads lockdownReason, so each layout fills that cell only when the XML tag matches its
    * own spelling.
    */
   private static final String ENCLOSURE_COLUMNS_V1[][] = {
      new String[] {"id", "ID."},
      new String[] {"product", "Product"},
      new String[] {"pCode", "pCode"},
      new String[] {"vendor", "Vendor"},
      new String[] {"fwRev", "Firmware"},
      new String[] {"serial", "Serial"},
      new String[] {"sgDev", "Device"},
      new String[] {"status", "Status"},
      new String[] {"sbbPowerOnState", "Power On State"},
      new String[] {"lockDownReason", "Lock Down Reason"},
   };
   /**
    * Enclosure layout for all other API versions. It drops the sgDev column and adds error,
    * warning and notice flags.
    */
   private static final String ENCLOSURE_COLUMNS_V2[][] = {
      new String[] {"id", "ID."},
      new String[] {"product", "Product"},
      new String[] {"pCode", "pCode"},
      new String[] {"vendor", "Vendor"},
      new String[] {"fwRev", "Firmware"},
      new String[] {"serial", "Serial"},
      new String[] {"status", "Status"},
      new String[] {"sbbPowerOnState", "Power On State"},
      new String[] {"lockdownReason", "Lock Down Reason"},
      new String[] {"error", "Error?"},
      new String[] {"warning", "Warning?"},
      new String[] {"notice", "Notice?"},
   };
   /**
    * Columns for the enclosureX items of an enclosure that is not "1.0.0" when
    * device.isApiAtLeast("2.0.0") is false. The items appear under the caption Servers.
    */
   private static final String ENCLOSURE_CONTROLLER_COLUMNS_V2[][] = {
      new String[] {"id", "ID."},
      new String[] {"scpFwRev", "Firmware"},
      new String[] {"enclConfigRev", "Enclosure Rev."},
      new String[] {"baseboardProduct", "Product"},
      new String[] {"baseboardSerial", "Serial"},
      new String[] {"coverOpen", "Cover Open?"},
      new String[] {"warning", "Warning?"},
      new String[] {"error", "Error?"},
      new String[] {"fail", "Fail?"},
      new String[] {"predictedFailure", "Predicted Fail?"},
      new String[] {"ident", "Ident?"},
      new String[] {"swap", "Swap?"},
   };
   /**
    * Chosen instead of V2 when device.isApiAtLeast("2.0.0") is true. It adds a notice flag and
    * separate SCP A and SCP B firmware columns. That check is separate from the htmApiVersion
    * string test.
    */
   private static final String ENCLOSURE_CONTROLLER_COLUMNS_V3[][] = {
      new String[] {"id", "ID."},
      new String[] {"scpFwRev", "Firmware"},
      new String[] {"enclConfigRev", "Enclosure Rev."},
      new String[] {"baseboardProduct", "Product"},
      new String[] {"baseboardSerial", "Serial"},
      new String[] {"coverOpen", "Cover Open?"},
      new String[] {"warning", "Warning?"},
      new String[] {"error", "Error?"},
      new String[] {"fail", "Fail?"},
      new String[] {"predictedFailure", "Predicted Fail?"},
      new String[] {"ident", "Ident?"},
      new String[] {"swap", "Swap?"},
      new String[] {"notice", "Notice?"},
      new String[] {"scpAFwRev", "SCP A Firmware"},
      new String[] {"scpBFwRev", "SCP B Firmware"},
   };
   /**
    * Fan layout for "1.0.0" data. Fans are listed through the list-section helpers with item tag
    * fan, which reads the fans list node and titles the table Fans.
    */
   private static final String FAN_COLUMNS_V1[][] = {
      new String[] {"id", "ID."},
      new String[] {"actualSpeedCode", "Speed Code"},
      new String[] {"actualFanSpeed", "RPM"},
      new String[] {"location", "Location"},
      new String[] {"off", "Off?"},
      new String[] {"swap", "Swap?"},
      new String[] {"ident", "Ident?"},
      new String[] {"fail", "Fail?"},
   };
   /**
    * Fan layout for other versions, with warning and error flags added.
    */
   private static final String FAN_COLUMNS_V2[][] = {
      new String[] {"id", "ID."},
      new String[] {"actualSpeedCode", "Speed Code"},
      new String[] {"actualFanSpeed", "RPM"},
      new String[] {"location", "Location"},
      new String[] {"off", "Off?"},
      new String[] {"swap", "Swap?"},
      new String[] {"ident", "Ident?"},
      new String[] {"fail", "Fail?"},
      new String[] {"warning", "Warning?"},
      new String[] {"error", "Error?"},
   };
   /**
    * File-system layout for all versions. Available, used and total space are byte-formatted
    * first, while the percentage and inode counts are shown as stored.
    */
   private static final String FILE_SYSTEM_COLUMNS[][] = {
      new String[] {"mountPoint", "Mount Point"},
      new String[] {"availableSpace", "Available Space"},
      new String[] {"usedSpace", "Used Space"},
      new String[] {"totalSpace", "Total Space"},
      new String[] {"usedSpacePercentage", "Used Space %"},
      new String[] {"totalInodes", "Total Inodes"},
      new String[] {"usedInodes", "Used Inodes"},
      new String[] {"cutoff", "Cutoff?"},
      new String[] {"error", "Error?"},
      new String[] {"warning", "Warning?"},
   };
   /**
    * IPMI overview columns for "1.0.0" data, one row per ipmi node. V2 replaces the alarm and
    * warning trigger columns with error and warning flags.
    */
   private static final String IPMI_OVERVIEW_COLUMNS_V1[][] = {
      new String[] {"sensorType", "Type"},
      new String[] {"ipmiAlarmTriggered", "Alarmed?"},
      new String[] {"ipmiWarningTriggered", "Warning?"},
   };
   private static final String IPMI_OVERVIEW_COLUMNS_V2[][] = {
      new String[] {"sensorType", "Type"},
      new String[] {"error", "Error?"},
      new String[] {"warning", "Warning?"},
   };
   /**
    * Sensor columns for "1.0.0" data. sensorType is not a child of the sensor itself; it is added
    * from the parent ipmi node just before the row is written.
    */
   private static final String IPMI_SENSOR_COLUMNS_V1[][] = {
      new String[] {"sensorType", "Type"},
      new String[] {"name", "Name"},
      new String[] {"detailedStatus", "Detail"},
      new String[] {"alarmTriggered", "Alarmed?"},
      new String[] {"warningTriggered", "Warning?"},
   };
   private static final String IPMI_SENSOR_COLUMNS_V2[][] = {
      new String[] {"sensorType", "Type"},
      new String[] {"name", "Name"},
      new String[] {"detailedStatus", "Detail"},
      new String[] {"error", "Error?"},
      new String[] {"warning", "Warning?"},
   };
   /**
    * Used only for "1.0.0" enclosures, one row per larkspur node under the caption Servers. It
    * matches the enclosure controller V2 layout plus two LED columns.
    */
   private static final String LARKSPUR_COLUMNS[][] = {
      new String[] {"id", "Id."},
      new String[] {"scpFwRev", "Firmware"},
      new String[] {"enclConfigRev", "Enclosure Rev."},
      new String[] {"baseboardProduct", "Product"},
      new String[] {"baseboardSerial", "Serial"},
      new String[] {"coverOpen", "Cover Open?"},
      new String[] {"warning", "Warning?"},
      new String[] {"error", "Error?"},
      new String[] {"fail", "Fail?"},
      new String[] {"predictedFailure", "Predicted Fail?"},
      new String[] {"ident", "Ident?"},
      new String[] {"swap", "Swap?"},
      new String[] {"faultLed", "Fault LED"},
      new String[] {"idLed", "ID. LED"},
   };
   /**
    * Metrics layout for "1.0.0" data. Six of its keys end in Bytes, and the system sections
    * byte-format exactly those six. underRepairBytes does not start in systemMetrics; it is added
    * there from protectionMetrics.
    */
   private static final String METRICS_COLUMNS_V1[][] = {
      new String[] {"userCount", "Users"},
      new String[] {"objectcount", "Objects"},
      new String[] {"totalSystemCapacityBytes", "Total Capacity"},
      new String[] {"usedSystemCapacityBytes", "Used Capacity"},
      new String[] {"freeSystemCapacityBytes", "Free"},
      new String[] {"availableSystemCapacityBytes", "Available"},
      new String[] {"usedPhysicalBytes", "Used Physical"},
      new String[] {"underRepairBytes", "Under Repair"},
      new String[] {"percentUsed", "Used %"},
   };
   /**
    * Metrics layout for other versions. None of its keys ends in Bytes, so the suffix-driven
    * formatting loop formats nothing and the capacity values are shown as stored.
    */
   private static final String METRICS_COLUMNS_V2[][] = {
      new String[] {"userCount", "Users"},
      new String[] {"percentUsed", "Used %"},
      new String[] {"bucketCount", "Buckets"},
      new String[] {"objectCount", "Objects"},
      new String[] {"capacity", "Capacity"},
      new String[] {"capacityUsed", "Used"},
      new String[] {"capacityAvailable", "Available"},
   };
   /**
    * Mirror-set layout for "1.0.0" data. Each set's usedDevSize and arraySize are byte-formatted,
    * and its state list is joined into one string. For this version only, a second Devices table
    * follows.
    */
   private static final String MIRROR_STATE_COLUMNS_V1[][] = {
      new String[] {"name", "Name"},
      new String[] {"version", "Version"},
      new String[] {"usedDevSize", "Used Device Size"},
      new String[] {"activeDevices", "Active Devices"},
      new String[] {"spareDevices", "Spare Devices"},
      new String[] {"level", "Level"},
      new String[] {"device", "Device"},
      new String[] {"devNum", "Device #"},
      new String[] {"arraySize", "Array Size"},
      new String[] {"workingDevices", "Working Devices"},
      new String[] {"failedDevices", "Failed Devices"},
      new String[] {"raidDevices", "RAID Devices"},
      new String[] {"totalDevices", "Total Devices"},
      new String[] {"createTime", "Created"},
      new String[] {"events", "Event #"},
      new String[] {"state", "State"},
      new String[] {"rebuildStatus", "Rebuild Status"},
   };
   /**
    * Mirror-set layout for other versions. The methods still run the formatting and join steps,
    * but they return before the Devices table.
    */
   private static final String MIRROR_STATE_COLUMNS_V2[][] = {
      new String[] {"devNum", "Device #"},
      new String[] {"warning", "Warning?"},
      new String[] {"error", "Error?"},
      new String[] {"status", "Status"},
      new String[] {"percentComplete", "% Complete"},
   };
   /**
    * Per-device rows of a "1.0.0" mirror set. Each row carries its set's index attribute in the
    * leading column so it can be matched to the set table, and its state list is joined first.
    */
   private static final String MIRROR_DEVICE_COLUMNS[][] = {
      new String[] {"number", "Nr."},
      new String[] {"deviceNum", "Device Nr."},
      new String[] {"name", "Name"},
      new String[] {"major", "Major"},
      new String[] {"minor", "Minor"},
      new String[] {"state", "State"},
   };
   /**
    * Columns for peer nodes under a server's peerState child. The list-section helper is called
    * with item tag peer, so it reads the peers node and titles the table Peers.
    */
   private static final String PEER_STATE_COLUMNS[][] = {
      new String[] {"ipAddress", "IP Address"},
      new String[] {"bmcOnline", "BMC Online?"},
      new String[] {"powerOn", "Power?"},
   };
   /**
    * Power-supply layout for "1.0.0" data. V2 below adds warning and error flags and is used for
    * every other version.
    */
   private static final String POWER_SUPPLY_COLUMNS_V1[][] = {
      new String[] {"id", "ID."},
      new String[] {"location", "Location"},
      new String[] {"pCode", "pCode"},
      new String[] {"vendor", "Vendor"},
      new String[] {"supplierProduct", "Supplier Product"},
      new String[] {"supplierSerial", "Supplier Serial"},
      new String[] {"supplierRev", "Supplier Rev."},
      new String[] {"rev", "Revision"},
      new String[] {"fwRev", "Firmware"},
      new String[] {"product", "Product"},
      new String[] {"serial", "Serial"},
      new String[] {"off", "Off?"},
      new String[] {"dcFail", "DC Fail?"},
      new String[] {"acFail", "AC Fail?"},
      new String[] {"dcOverVoltage", "DC Over Voltage?"},
      new String[] {"dcOverCurrent", "DC Over Current?"},
      new String[] {"overTempWarn", "Over Temp?"},
      new String[] {"swap", "Swap?"},
      new String[] {"ident", "Ident?"},
      new String[] {"fail", "Fail?"},
   };
   /**
    * Power-supply layout for versions other than "1.0.0"; the other columns match V1.
    */
   private static final String POWER_SUPPLY_COLUMNS_V2[][] = {
      new String[] {"id", "ID."},
      new String[] {"location", "Location"},
      new String[] {"pCode", "pCode"},
      new String[] {"vendor", "Vendor"},
      new String[] {"supplierProduct", "Supplier Product"},
      new String[] {"supplierSerial", "Supplier Serial"},
      new String[] {"supplierRev", "Supplier Rev."},
      new String[] {"rev", "Revision"},
      new String[] {"fwRev", "Firmware"},
      new String[] {"product", "Product"},
      new String[] {"serial", "Serial"},
      new String[] {"off", "Off?"},
      new String[] {"dcFail", "DC Fail?"},
      new String[] {"acFail", "AC Fail?"},
      new String[] {"dcOverVoltage", "DC Over Voltage?"},
      new String[] {"dcOverCurrent", "DC Over Current?"},
      new String[] {"overTempWarn", "Over Temp?"},
      new String[] {"swap", "Swap?"},
      new String[] {"ident", "Ident?"},
      new String[] {"fail", "Fail?"},
      new String[] {"warning", "Warning?"},
      new String[] {"error", "Error?"},
   };
   /**
    * SAS-connector layout for "1.0.0" data. The list section reads sasConnectors and titles the
    * table SasConnectors, because only the first letter is upper-cased.
    */
   private static final String SAS_CONNECTOR_COLUMNS_V1[][] = {
      new String[] {"id", "ID."},
      new String[] {"connectorPhyLink", "Physical Link"},
      new String[] {"connectorType", "Connector Type"},
      new String[] {"location", "Location"},
      new String[] {"swap", "Swap?"},
      new String[] {"ident", "Ident?"},
      new String[] {"fail", "Fail?"},
   };
   /**
    * SAS-connector layout for other versions, with warning and error flags added.
    */
   private static final String SAS_CONNECTOR_COLUMNS_V2[][] = {
      new String[] {"id", "ID."},
      new String[] {"connectorPhyLink", "Physical Link"},
      new String[] {"connectorType", "Connector Type"},
      new String[] {"location", "Location"},
      new String[] {"swap", "Swap?"},
      new String[] {"ident", "Ident?"},
      new String[] {"fail", "Fail?"},
      new String[] {"warning", "Warning?"},
      new String[] {"error", "Error?"},
   };
   /**
    * Server-module layout for "1.0.0" data. The Standby on Fail label is built from two literals
    * that join into one string at compile time.
    */
   private static final String SERVER_COLUMNS_V1[][] = {
      new String[] {"id", "ID."},
      new String[] {"name", "Name"},
      new String[] {"status", "Status"},
      new String[] {"available", "Available?"},
      new String[] {"powerOn", "Power?"},
      new String[] {"bmcOnline", "BMC?"},
      new String[] {"online", "Online?"},
      new String[] {"standby", "Standby?"},
      new String[] {"standby_onfail", "Standby "+ "on Fail?"},
      new String[] {"pending", "Pending?"},
      new String[] {"unclean", "Unclean?"},
      new String[] {"shutdown", "Shutdown?"},
      new String[] {"expected_up", "Expected Up?"},
      new String[] {"is_dc", "DC?"},
      new String[] {"resources_running", "# Resources"},
      new String[] {"type", "Type"},
   };
   /**
    * Server-module layout for other versions, reduced to status, power, BMC and the warning and
    * error flags.
    */
   private static final String SERVER_COLUMNS_V2[][] = {
      new String[] {"id", "ID."},
      new String[] {"status", "Status"},
      new String[] {"powerOn", "Power?"},
      new String[] {"bmcOnline", "BMC?"},
      new String[] {"warning", "Warning?"},
      new String[] {"error", "Error?"},
   };
   /**
    * Slot layout used only for "1.0.0" enclosures. status and maintProcedure are added from the
    * slotX wrapper into its nested slot node so one node can feed every cell. The leading Index
    * column comes from the wrapper's index attribute.
    */
   private static final String SLOT_COLUMNS[][] = {
      new String[] {"id", "ID."},
      new String[] {"location", "Location"},
      new String[] {"status", "Status"},
      new String[] {"maintProcedure", "Maint. Procedure"},
      new String[] {"devById", "Device By Id"},
      new String[] {"consistencyCheck", "Consistency Check?"},
      new String[] {"doNotRemove", "Do Not Remove?"},
      new String[] {"hotSpare", "Hot Spare?"},
      new String[] {"inCriticalArray", "In Critical Array?"},
      new String[] {"inFailedArray", "In Failed Array?"},
      new String[] {"prepareForRemoval", "Prepare For Removal?"},
      new String[] {"readyToInsert", "Ready To Insert?"},
      new String[] {"rebuildRemap", "Rebuild Remap?"},
      new String[] {"rebuildRemapAbort", "Rebuild Remap Abort?"},
      new String[] {"reservedDevice", "Reserved Device?"},
      new String[] {"deviceOff", "Device Off?"},
      new String[] {"sasAddr", "SAS address"},
   };
   /**
    * Drive layout the slot-and-drive paths use for "1.0.0" enclosures. It is paired row by row
    * with the Slot table through the Index column.
    */
   private static final String DRIVE_COLUMNS_V2[][] = {
      new String[] {"vendor", "Vendor"},
      new String[] {"product", "Product"},
      new String[] {"pCode", "pCode"},
      new String[] {"fwRev", "Firmware"},
      new String[] {"serial", "Serial"},
      new String[] {"capacity", "Capacity"},
      new String[] {"ataVersion", "ATA Version"},
      new String[] {"sataVersion", "SATA Version"},
      new String[] {"sataSpeed", "SATA Speed"},
      new String[] {"isAta", "ATA?"},
      new String[] {"driveFailCode", "Fail Code"},
      new String[] {"isDataDrive", "Data Drive?"},
      new String[] {"flaky", "Flaky?"},
      new String[] {"evacuate", "Evacuate?"},
      new String[] {"reinsert", "Reinsert?"},
      new String[] {"logicalDiskId", "Logical ID."},
      new String[] {"devById", "Device By Id"},
   };
   /**
    * Drive layout used by writeSlots and by the branch of buildEnclosureDetail that is not
    * "1.0.0". Rows are keyed by slot index, and empty slots are skipped.
    */
   private static final String DRIVE_COLUMNS_V1[][] = {
      new String[] {"vendor", "Vendor"},
      new String[] {"product", "Product"},
      new String[] {"pCode", "pCode"},
      new String[] {"fwRev", "Firmware"},
      new String[] {"serial", "Serial"},
      new String[] {"capacity", "Capacity"},
      new String[] {"ataVersion", "ATA Version"},
      new String[] {"sataVersion", "SATA Version"},
      new String[] {"sataSpeed", "SATA Speed"},
      new String[] {"failCode", "Fail Code"},
      new String[] {"errorsDetected", "Errors?"},
      new String[] {"evacuate", "Evacuate?"},
      new String[] {"reinsert", "Reinsert?"},
      new String[] {"type", "Type"},
      new String[] {"error", "Error?"},
      new String[] {"notice", "Notice?"},
   };
   /**
    * System identification layout for the HTML path, used for every API version. state and HtmApi
    * are added into systemIdentification from systemHealth and Versions before the row is written.
    */
   private static final String SYSTEM_COLUMNS_V1[][] = {
      new String[] {"domainName", "Domain Name"},
      new String[] {"softwareVersion", "Version"},
      new String[] {"HtmApi", "API"},
      new String[] {"model", "Model"},
      new String[] {"state", "State"},
   };
   /**
    * System layout for the XmlElement path, whatever the version. It adds the health message as a
    * cell; the HTML path shows the message in its own table instead.
    */
   private static final String SYSTEM_COLUMNS_V2[][] = {
      new String[] {"domainName", "Domain Name"},
      new String[] {"softwareVersion", "Version"},
      new String[] {"HtmApi", "API"},
      new String[] {"model", "Model"},
      new String[] {"state", "State"},
      new String[] {"message", "Message"},
   };
   /**
    * Temperature layout for "1.0.0" data. criticalRange and warnRange are not in the XML;
    * formatRange creates them from the crit and warn flag and threshold tags before each row.
    */
   private static final String TEMPERATURE_COLUMNS_V1[][] = {
      new String[] {"id", "ID."},
      new String[] {"temperature", "Temperature"},
      new String[] {"location", "Location"},
      new String[] {"criticalRange", "Critical (Under-Over)"},
      new String[] {"warnRange", "Warn (Under-Over)"},
      new String[] {"swap", "Swap?"},
      new String[] {"ident", "Ident?"},
      new String[] {"fail", "Fail?"},
   };
   /**
    * Temperature layout for other versions. The range cells are built the same way, and warning
    * and error flags are added.
    */
   private static final String TEMPERATURE_COLUMNS_V2[][] = {
      new String[] {"id", "ID."},
      new String[] {"temperature", "Temperature"},
      new String[] {"location", "Location"},
      new String[] {"criticalRange", "Critical (Under-Over)"},
      new String[] {"warnRange", "Warn (Under-Over)"},
      new String[] {"swap", "Swap?"},
      new String[] {"ident", "Ident?"},
      new String[] {"fail", "Fail?"},
      new String[] {"warning", "Warning?"},
      new String[] {"error", "Error?"},
   };
   /**
    * Voltage layout for "1.0.0" data. It is built like the temperatures, with both range cells
    * coming from formatRange.
    */
   private static final String VOLTAGE_COLUMNS_V1[][] = {
      new String[] {"id", "ID."},
      new String[] {"voltage", "Voltage"},
      new String[] {"location", "Location"},
      new String[] {"criticalRange", "Critical (Under-Over)"},
      new String[] {"warnRange", "Warn (Under-Over)"},
      new String[] {"swap", "Swap?"},
      new String[] {"ident", "Ident?"},
      new String[] {"fail", "Fail?"},
   };
   /**
    * Voltage layout for other versions, with warning and error flags added.
    */
   private static final String VOLTAGE_COLUMNS_V2[][] = {
      new String[] {"id", "ID."},
      new String[] {"voltage", "Voltage"},
      new String[] {"location", "Location"},
      new String[] {"criticalRange", "Critical (Under-Over)"},
      new String[] {"warnRange", "Warn (Under-Over)"},
      new String[] {"swap", "Swap?"},
      new String[] {"ident", "Ident?"},
      new String[] {"fail", "Fail?"},
      new String[] {"warning", "Warning?"},
      new String[] {"error", "Error?"},
   };
   /**
    * Used both as query parameter names and inside the generated detail links. render reads them
    * back with getParam, and isBuiltLink recognises links built for these two labels and no
    * others.
    */
   private static final String SERVER_LABEL = "Server";
   private static final String ENCLOSURE_LABEL = "Enclosure";

   /**
    * The device being shown. It is null when the reference did not resolve to a DumpFileStore, and
    * render then stops after an error message.
    */
   private DumpFileStore device;
   /**
    * Numeric reference embedded in pageUrl and in the dump-fetch form. It stays 0 with the
    * (DumpFileStore, boolean) constructor, so the links then end in REF=0.
    */
   private long deviceReference;
   /**
    * Starts as ReportMode2.INITIAL. The first render resolves it to WITH_METRICS or
    * WITHOUT_METRICS from the featureSet setting, and later renders of this object keep that
    * choice.
    */
   private int reportMode;
   /**
    * Base URL for the summary and detail links, fixed in initState from deviceReference. Enclosure
    * and server links append an ampersand, the label, an equals sign and the id.
    */
   private String pageUrl;
   /**
    * HtmApi version text from the loaded status. It defaults to "1.0.0" when Versions has no
    * HtmApi child, and every V1/V2 choice compares against it with equals.
    */
   private String htmApiVersion;
   /**
    * Root of the status tree returned by device.loadStatus(). Most helpers navigate from it and
    * rewrite child text in place.
    */
   private XmlNode deviceData;
   /**
    * Formatter shared by every formatByteCount call. Each call passes it one raw value and takes
    * its formatted text back.
    */
   private ByteCountFormatter byteCounter;
   /**
    * Maps marker keys to FieldSet objects used to colour cells. It stays null until an alert
    * section creates it, so tables written before that get no marking.
    */
   private HashMap ticketMap;
   /**
    * True when systemHealth/state reads normal in any letter case. It is set by the system section
    * and read by the alert section to hide an empty alert list.
    */
   private boolean systemNormal;
   private boolean enabled;

   /**
    * Receives every section created by buildPage and the build helpers. It is assigned only in
    * buildPage, so those helpers depend on buildPage having run first.
    */
   private XmlElement pageComponents;

   /**
    * Creates a page with a null buffer and no request parameters to parse. The device is taken as
    * given, and deviceReference keeps its default of 0.
    */
   DeviceHtmlPage(DumpFileStore device, boolean enabled) {
      super((StringBuffer)null);
      this.device = device;
      this.enabled = enabled;
      initState();
   }

   /**
    * Builds the page for a CGI request. The ref parameter must parse as a decimal long, or
    * Long.parseLong throws NumberFormatException, including when the parameter is absent.
    */
   DeviceHtmlPage(CgiRequest request) {
      super(request);
      deviceReference = Long.parseLong(getParam("ref"));
      // A stored object of another type makes this cast throw ClassCastException. A null result
      // casts without error and leaves device null, which render reports.
      device = (DumpFileStore) DataStore.getSpecific2(deviceReference);
      // initState runs after the reference is known because pageUrl embeds deviceReference.
      initState();
   }

   /**
    * Accepts any Device but keeps it only if it is a DumpFileStore. Another subtype is caught here
    * and leaves device null, so render prints its error block instead of throwing.
    */
   DeviceHtmlPage(StringBuffer buff, Device device) {
      super(buff);
      try {
         this.device = (DumpFileStore)device;
         deviceReference = this.device.getDeviceId();
      } catch (ClassCastException ex) {
         this.device = null;
      }
      initState();
   }

   /**
    * Resets the report mode, creates the byte formatter and fixes pageUrl. Every constructor calls
    * it last, after the device and reference are set.
    */
   private void initState() {
      reportMode = ReportMode2.INITIAL;
      byteCounter = new ByteCountFormatter("ByteCount");
      pageUrl = "CGI-HCPSX0DISPLAY?"
                + "REF=" + deviceReference;
   }

   /**
    * Adds a child named newName plus Range that summarises a threshold pair. The prefixUnder and
    * prefixOver flags count as set only when their text equals true in any case, and each set side
    * shows its UnderThresh or OverThresh text. Example: critUnder true, critUnderThresh 5 and
    * critOver false give criticalRange "5 - (not set)". Both flags false give just "(not set)".
    */
   private static void formatRange(XmlNode parent, String rangePrefix,
                                   String newName)
   {
      StringBuilder buff = new StringBuilder();
      XmlNode elem = new XmlNode(newName + "Range");
      boolean under = parent.getChild(rangePrefix + "Under").text
                      .equalsIgnoreCase("true");
      boolean over = parent.getChild(rangePrefix + "Over").text
                     .equalsIgnoreCase("true");
      if (!under && !over) {
         elem.text = "(not set)";
      } else {
         if (!under) {
            buff.append("(not set)");
         } else {
            buff.append(parent.getChild(rangePrefix+"UnderThresh").text);
         }
         buff.append(" - ");
         if (!over) {
            buff.append("(not set)");
         } else {
            buff.append(parent.getChild(rangePrefix+"OverThresh").text);
         }
         elem.text = buff.toString();
      }
      // The new child is what the criticalRange and warnRange column keys read, so it must be
      // added before the row is written.
      parent.addChild(elem, false);
   }

   /**
    * Writes the Alerts table from alertInfo/alerts. An empty list is hidden entirely when
    * systemNormal is true and shown as a No Alerts heading otherwise, so writeSystemHealth has to
    * set systemNormal first.
    */
   private void writeAlerts()
   {
      XmlNode alertList = deviceData.getChild("alertInfo").getChild("alerts");
      XmlNode[] alerts = alertList.getChildren("alert");
      boolean hideAlerts = alerts == null || alerts.length <= 0;
      if (systemNormal && hideAlerts) {
         return;  // Hide empty alert listing for "normal" systems.
      } else if (hideAlerts) {
         write("<h2>No Alerts</h2>\r\n");
         return;
      }
      writeTableHeader(null, "Alerts", ALERT_COLUMNS);
      // Each call creates a fresh marker and map. Each alert's ticket child is added to the marker
      // before that alert's row is written, so its Severity cell uses the marker level reached
      // after that alert.
      SeverityMarker severity = new SeverityMarker("ticket");
      ticketMap = new HashMap();
      ticketMap.put("ticket", severity);
      for (XmlNode alert : alerts) {
         severity.add(alert.getChild("ticket").text);
         writeRow(null, alert, ALERT_COLUMNS);
      }
      write("</table></p>\n");
      write("<p>A red background for Severity indicates that an Incident"
            +" report is created.</p>");
   }

   /**
    * XmlElement counterpart of writeAlerts, which adds an Alerts section to pageComponents before
    * any check. A normal system with no alerts gets a note, and a system that is not normal gets
    * the table even when the list has zero entries.
    */
   private void buildAlerts()
   {
      XmlElement componentsElement = new XmlElement("components").setDepth(1);
      XmlElement componentElement = createSection("Alerts", componentsElement);
      pageComponents.add(componentElement);
      XmlNode alertList = deviceData.getChild("alertInfo").getChild("alerts");
      XmlNode[] alerts = alertList.getChildren("alert");
      boolean hideAlerts = alerts == null || alerts.length <= 0;
      if (systemNormal && hideAlerts) {
         componentsElement.add(note("No Alerts."));
         return;  // Hide empty alert listing for "normal" systems.
      }
      TableBuilder builder = newTable(null, "Alerts", ALERT_COLUMNS);
      SeverityMarker severity = new SeverityMarker("ticket");
      ticketMap = new HashMap();
      ticketMap.put("ticket", severity);
      for (XmlNode alert : alerts) {
         severity.add(alert.getChild("ticket").text);
         addRow(null, builder, alert, ALERT_COLUMNS);
      }
      componentsElement.add(builder.toElement());
   }

   /**
    * Writes one row per bucket, byte-formatting the two usage counts first. An absent or empty
    * list writes a No Buckets heading instead of a table.
    */
   private void writeBuckets()
   {
      XmlNode bucketList = deviceData.getChild("bucketMetrics").getChild("buckets");
      XmlNode[] buckets = bucketList.getChildren("bucket");
      if (buckets == null || buckets.length <= 0) {
         write("<h3>No Buckets</h3>\r\n");
         return;
      }
      writeTableHeader(null, "Buckets", BUCKET_COLUMNS);
      for (XmlNode bucket : buckets) {
         formatByteCount(bucket, "logicalUsedBytes");
         formatByteCount(bucket, "physicalUsedBytes");
         writeRow(null, bucket, BUCKET_COLUMNS);
      }
      write("</table></p>\n");
   }

   /**
    * Adds a Buckets section holding either a note or a table. The formatting steps are the same as
    * in writeBuckets, and both rewrite the same bucket nodes.
    */
   private void buildBuckets()
   {
      XmlElement componentsElement = new XmlElement("components").setDepth(1);
      XmlElement componentElement = createSection("Buckets", componentsElement);
      pageComponents.add(componentElement);
      XmlNode bucketList = deviceData.getChild("bucketMetrics").getChild("buckets");
      XmlNode[] buckets = bucketList.getChildren("bucket");
      if (buckets == null || buckets.length <= 0) {
         componentsElement.add(note(">No Buckets."));
         return;
      }
      TableBuilder builder = newTable(null, "Buckets", BUCKET_COLUMNS);
      for (XmlNode bucket : buckets) {
         formatByteCount(bucket, "logicalUsedBytes");
         formatByteCount(bucket, "physicalUsedBytes");
         addRow(null, builder, bucket, BUCKET_COLUMNS);
      }
      componentsElement.add(builder.toElement());
   }

   /**
    * Replaces a child's text with the formatter's rendering of it. The literal text null, in any
    * case, becomes Not Set and never reaches the formatter. The rewrite is in place, so any later
    * pass over the node sees the formatted string rather than the raw count.
    */
   private void formatByteCount(XmlNode parent, String child) {
      XmlNode elem = parent.getChild(child);
      if ("null".equalsIgnoreCase(elem.text)) {
         elem.text = "Not Set";
         return;
      }
      byteCounter.add(elem.text);
      elem.text = byteCounter.format();
   }

   /**
    * Collapses a node's Element children into the node's own text, separated by comma and space.
    * Children active and clean give "active, clean"; no children give "(not set)". The children
    * stay in place, and only parent.text changes.
    */
   private static void joinElementValues(XmlNode parent) {
      StringBuilder buf = new StringBuilder();
      for (XmlNode alert : parent.getChildren("Element")) {
         if (buf.length() > 0) {
            buf.append(", ");
         }
         buf.append(alert.text);
      }
      if (buf.length() > 0) {
         parent.text = buf.toString();
      } else {
         parent.text = "(not set)";
      }
   }
   /**
    * Writes a server's coreHardware node as a one-row table. The memory, swap and paging counts
    * are byte-formatted first, and the cpu children are summarised into the cpus cell.
    */
   private void writeCoreHardware(XmlNode parent)
   {
      XmlNode elem = parent.getChild("coreHardware");

      formatByteCount(elem, "totalMemory");
      formatByteCount(elem, "usedMemory");
      formatByteCount(elem, "totalSwap");
      formatByteCount(elem, "freeSwap");
      formatByteCount(elem, "pageSwapIn");
      formatByteCount(elem, "pageSwapOut");

      XmlNode elemCpus = elem.getChild("cpus");
      XmlNode[] cpus = elemCpus.getChildren("cpu");
      String formatted = null;
      // Keeps the first cpu text and switches to various once a later one differs, then stays
      // various. Two cpu nodes both reading X give "2 * X"; X and Y give "2 * various"; no cpu
      // nodes give "none".
      for (XmlNode cpu : cpus) {
         if (formatted == null)
            formatted = cpu.text;
         else if (!formatted.equals(cpu.text))
            formatted = "various";
      }
      if (formatted == null) {
         elemCpus.text = "none";
      } else {
         elemCpus.text = Integer.toString(cpus.length) + " * "
                         + formatted;
      }

      writeNamedTable(null, "Core Hardware", CORE_HARDWARE_COLUMNS, elem);
   }

   /**
    * Prepares the coreHardware node as writeCoreHardware does, then adds its single row as a
    * TableBuilder table to the caller's section.
    */
   private void buildCoreHardware(XmlElement componentElement, XmlNode parent)
   {
      XmlNode elem = parent.getChild("coreHardware");

      formatByteCount(elem, "totalMemory");
      formatByteCount(elem, "usedMemory");
      formatByteCount(elem, "totalSwap");
      formatByteCount(elem, "freeSwap");
      formatByteCount(elem, "pageSwapIn");
      formatByteCount(elem, "pageSwapOut");

      XmlNode elemCpus = elem.getChild("cpus");
      XmlNode[] cpus = elemCpus.getChildren("cpu");
      String formatted = null;
      for (XmlNode cpu : cpus) {
         if (formatted == null)
            formatted = cpu.text;
         else if (!formatted.equals(cpu.text))
            formatted = "various";
      }
      if (formatted == null) {
         elemCpus.text = "none";
      } else {
         elemCpus.text = Integer.toString(cpus.length) + " * "
                         + formatted;
      }

      TableBuilder builder = newTable(null, "Core Hardware", CORE_HARDWARE_COLUMNS);
      addRow(null, builder, elem, CORE_HARDWARE_COLUMNS);
      componentElement.add(builder.toElement());
   }

   /**
    * Writes the device identity table, the timestamp table and the device navigation. render
    * writes the same content inline.
    */
   private void writeDevice()
   {
      final String header1[] = {
         "Name",
         "Location",
         "Site ID.",
         "Serial",
         "Status",
      };
      final String header2[] = {
         "Created",
         "Modified",
         "Last Reported Failure",
         "Last Communication",
      };

      writeHeaderRow("Device", header1);
      write("<tr>"
            +"<td>"+escape(device.getFieldString(0))+"</td>"
            +"<td>"+escape(device.getFieldString(1))+"</td>"
            +"<td>"+escape(device.getFieldString(4))+"</td>"
            +"<td>"+escape(device.getFieldString(3))+"</td>");
      // Only the low four status bits choose the cell class: 1 is good, 2 or 5 is bad time, 3 is
      // not monitored, 4 is bad status, and 0 or 6 to 15 give a plain cell. For status bits 0x13,
      // 0x13 & 15 is 3, so the cell is marked not monitored.
      switch (device.getStatusBits() & 15) {
         case 1:
            write("<td class=goodStatus>");
            break;
         case 2:
         case 5:
            write("<td class=badTime>");
            break;
         case 3:
            write("<td class=notMonitored>");
            break;
         case 4:
            write("<td class=badStatus>");
            break;
         default:
            write("<td>");
            break;
      }
      write(escape(device.getFieldString(5))
            +"</tr>");

      write("</table></p>\n\r\n");

      writeHeaderRow("Timestamps", header2);
      write("<tr>"
            +"<td>"+StringUtil.format(device.getDateField(10), StringUtil.DATE_TIME)+"</td>"
            +"<td>"+StringUtil.format(device.getDateField(11), StringUtil.DATE_TIME)+"</td>"
            +"<td>"+StringUtil.format(device.getDateField(12), StringUtil.DATE_TIME)+"</td>");
      // The Last Communication cell is flagged only for value 3 of the same four bits, matching
      // the not-monitored status above.
      if ((device.getStatusBits() & 15) == 3) {
         write("<td class=notMonitored>");
      } else {
         write("<td>");
      }
      write(StringUtil.format(device.getDateField(8), StringUtil.DATE_TIME)
            +"</td></tr>");
      write("</table></p>\n\r\n");

      writeDeviceNav(device);
   }

   /**
    * Writes a server's disks as one table whose layout follows the API version. Each capacity is
    * byte-formatted before its row.
    */
   private void writeDisks(XmlNode parent)
   {
      XmlNode diskList = parent.getChild("disks");
      XmlNode[] disks = diskList.getChildren("disk");
      if (disks == null || disks.length <= 0) {
         write("<h3>No Disks</h3>\r\n");
         return;
      }
      String[][] columns = DISK_COLUMNS_V1;
      if (!"1.0.0".equals(htmApiVersion)) {
         columns = DISK_COLUMNS_V2;
      }
      writeTableHeader(null, "Disks", columns);
      for (XmlNode disk : disks) {
         formatByteCount(disk, "capacity");
         writeRow(null, disk, columns);
      }
      write("</table></p>\n");
   }

   /**
    * XmlElement form of writeDisks. An absent or empty list becomes a No Disks note.
    */
   private void buildDisks(XmlElement componentsElement, XmlNode parent)
   {
      XmlNode diskList = parent.getChild("disks");
      XmlNode[] disks = diskList.getChildren("disk");
      if (disks == null || disks.length <= 0) {
         componentsElement.add(note("No Disks"));
         return;
      }
      String[][] columns = DISK_COLUMNS_V1;
      if (!"1.0.0".equals(htmApiVersion)) {
         columns = DISK_COLUMNS_V2;
      }
      TableBuilder builder = newTable(null, "Disks", columns);
      for (XmlNode disk : disks) {
         formatByteCount(disk, "capacity");
         addRow(null, builder, disk, columns);
      }
      componentsElement.add(builder.toElement());
   }

   /**
    * Writes the drive table of an enclosure that is not "1.0.0". Each slotX row is keyed by its
    * index attribute and reads the nested drive node. Slots with status none are left out, so the
    * index numbers can have gaps.
    */
   private void writeSlots(XmlNode parent)
   {
      XmlNode slotsList = parent.getChild("slots");
      XmlNode[] slots = slotsList.getChildren("slotX");
      if (slots == null || slots.length <= 0) {
         write("<h3>No Slots</h3>\r\n");
         return;
      }
      String[][] columns = DRIVE_COLUMNS_V1;
      writeTableHeader("Index", "Drive", columns);
      for (XmlNode slot : slots) {
         if ("none".equalsIgnoreCase(slot.getChild("status").text)) {
            continue;  // Skip slots without drives.
         }
         XmlNode drive = slot.getChild("drive");
         formatByteCount(drive, "capacity");
         writeRow(slot.getAttribute("index"), drive, columns);
      }
      write("</table></p>\n");
   }

   /**
    * XmlElement form of writeSlots, with the same skipping of empty slots and the same index
    * keying.
    */
   private void buildSlots(XmlElement componentsElement, XmlNode parent)
   {
      XmlNode slotsList = parent.getChild("slots");
      XmlNode[] slots = slotsList.getChildren("slotX");
      if (slots == null || slots.length <= 0) {
         componentsElement.add(note("No Slots"));
         return;
      }
      String[][] columns = DRIVE_COLUMNS_V1;
      TableBuilder builder = newTable("Index", "Drive", columns);
      for (XmlNode slot : slots) {
         if ("none".equalsIgnoreCase(slot.getChild("status").text)) {
            continue;  // Skip slots without drives.
         }
         XmlNode drive = slot.getChild("drive");
         formatByteCount(drive, "capacity");
         addRow(slot.getAttribute("index"), builder, drive, columns);
      }
      componentsElement.add(builder.toElement());
   }

   /**
    * Generic table for a list node: the item tag names the children, and the list tag and title
    * are derived from it. "fan" reads fans/fan, titled Fans. "currentX" reads currents/currentX,
    * titled Currents. An absent or empty list writes a No-title heading and no table.
    */
   private void writeListSection(String singular, XmlNode parent, String[][] columns)
   {
      String xSingular = singular;
      // A trailing "X" on the item tag is not part of the list tag or the title.
      if (singular.endsWith("X")) {
         singular = singular.substring(0, singular.length() - 1);
      }
      String plural = singular+"s";
      // Only the first character is upper-cased. The singular must be non-empty, or substring
      // throws StringIndexOutOfBoundsException.
      String title = singular.substring(0, 1).toUpperCase()+plural.substring(1);
      XmlNode rootTag = parent.getChild(plural);
      XmlNode[] children = rootTag.getChildren(xSingular);
      if (children == null || children.length <= 0) {
         write("<h3>No "+title+"</h3>\r\n");
         return;
      }
      writeTableHeader(null, title, columns);
      for (XmlNode child : children) {
         writeRow(null, child, columns);
      }
      write("</table></p>\n");
   }

   /**
    * XmlElement form of writeListSection. A non-empty table is given the grid CSS class before it
    * is added.
    */
   private void buildListSection(XmlElement componentsElement, String singular, XmlNode parent, String[][] columns)
   {
      String xSingular = singular;
      // A trailing "X" on the item tag is not part of the list tag or the title.
      if (singular.endsWith("X")) {
         singular = singular.substring(0, singular.length() - 1);
      }
      String plural = singular+"s";
      String title = singular.substring(0, 1).toUpperCase()+plural.substring(1);
      XmlNode rootTag = parent.getChild(plural);
      XmlNode[] children = rootTag.getChildren(xSingular);
      if (children == null || children.length <= 0) {
         componentsElement.add(note("No "+title));
         return;
      }
      TableBuilder builder = newTable(null, title, columns);
      for (XmlNode child : children) {
         addRow(null, builder, child, columns);
      }
      builder.setCssClass("grid");
      componentsElement.add(builder.toElement());
   }

   /**
    * Works like writeListSection, except each child first gains criticalRange and warnRange nodes
    * from formatRange, built from its crit and warn tags. Temperatures and voltages use it.
    */
   private void writeThresholdListSection(String singular, XmlNode parent, String[][] columns)
   {
      String xSingular = singular;
      // A trailing "X" on the item tag is not part of the list tag or the title.
      if (singular.endsWith("X")) {
         singular = singular.substring(0, singular.length() - 1);
      }
      String plural = singular+"s";
      String title = singular.substring(0, 1).toUpperCase()+plural.substring(1);
      XmlNode rootTag = parent.getChild(plural);
      XmlNode[] children = rootTag.getChildren(xSingular);
      if (children == null || children.length <= 0) {
         write("<h2>No "+title+"</h2>\r\n");
       }
      writeTableHeader(null, title, columns);
      for (XmlNode child : children) {
         // Ranges are built per row because each child carries its own flags and thresholds.
         formatRange(child, "crit", "critical");
         formatRange(child, "warn", "warn");
         writeRow(null, child, columns);
      }
      write("</table></p>\n");
   }

   /**
    * XmlElement form of the threshold list. An absent or empty list adds a note and returns;
    * otherwise the grid table is added.
    */
   private void buildThresholdListSection(XmlElement componentsElement, String singular, XmlNode parent, String[][] columns)
   {
      String xSingular = singular;
      // A trailing "X" on the item tag is not part of the list tag or the title.
      if (singular.endsWith("X")) {
         singular = singular.substring(0, singular.length() - 1);
      }
      String plural = singular+"s";
      String title = singular.substring(0, 1).toUpperCase()+plural.substring(1);
      XmlNode rootTag = parent.getChild(plural);
      XmlNode[] children = rootTag.getChildren(xSingular);
      if (children == null || children.length <= 0) {
         componentsElement.add(note("No "+title));
         return;
      }
      TableBuilder builder = newTable(null, title, columns);
      for (XmlNode child : children) {
         formatRange(child, "crit", "critical");
         formatRange(child, "warn", "warn");
         addRow(null, builder, child, columns);
      }
      builder.setCssClass("grid");
      componentsElement.add(builder.toElement());
   }

   /**
    * Writes the detail view for the enclosure whose id matches the Enclosure query parameter.
    * Every enclosure id is collected for the navigation links, with the selected one recorded as
    * "this", but only the match is expanded. An id with no match produces just the links.
    */
   private void writeEnclosureDetail(String enclosureId)
   {
      XmlNode hardware = deviceData.getChild("hardware");
      XmlNode enclosureRoot = hardware.getChild("enclosureInfo");
      XmlNode[] enclosures = enclosureRoot.getChildren("enclosure");
      List enclosureUrls = new LinkedList();
      for (XmlNode enclosure : enclosures) {
         String id = enclosure.getChild("id").text;
         if (id.equals(enclosureId)) {
            enclosureUrls.add("this");
         } else {
            enclosureUrls.add(id);
         } 
         if (!id.equals(enclosureId)) {
            continue;
         }
         String[][] voltageColumns = VOLTAGE_COLUMNS_V1;
         String[][] currentColumns = CURRENT_SENSOR_COLUMNS_V1;
         String[][] sasColumns = SAS_CONNECTOR_COLUMNS_V1;
         String[][] fanColumns = FAN_COLUMNS_V1;
         String[][] temperatureColumns = TEMPERATURE_COLUMNS_V1;
         // The exact string "1.0.0" picks the V1 layouts plus the larkspur server table. Any other
         // value picks the V2 layouts and the enclosureX items, whose column set then depends on
         // the separate device.isApiAtLeast check.
         if ("1.0.0".equals(htmApiVersion)) {
            writeNamedTable(null, "Enclosure", ENCLOSURE_COLUMNS_V1, enclosure);
            writeLarkspurs(enclosure);
         } else {
            voltageColumns = VOLTAGE_COLUMNS_V2;
            currentColumns = CURRENT_SENSOR_COLUMNS_V2;
            sasColumns = SAS_CONNECTOR_COLUMNS_V2;
            fanColumns = FAN_COLUMNS_V2;
            temperatureColumns = TEMPERATURE_COLUMNS_V2;
            writeNamedTable(null, "Enclosure", ENCLOSURE_COLUMNS_V2, enclosure);
            if (device.isApiAtLeast("2.0.0")) {
               writeEnclosureItems(enclosure, ENCLOSURE_CONTROLLER_COLUMNS_V3);
            } else {
               writeEnclosureItems(enclosure, ENCLOSURE_CONTROLLER_COLUMNS_V2);
            }
         }
         // Section order after the enclosure table: power supplies, fans, temperatures, alarms,
         // SAS connectors, voltages, currents, then slots.
         writePowerSupplies(enclosure);
         writeListSection("fan", enclosure, fanColumns);
         writeThresholdListSection("temperatureX", enclosure, temperatureColumns);
         writeListSection("alarm", enclosure, ALARM_COLUMNS);
         writeListSection("sasConnector", enclosure, sasColumns);
         writeThresholdListSection("voltageX", enclosure, voltageColumns);
         writeListSection("currentX", enclosure, currentColumns);
         // For "1.0.0" data the slots and drives come as two tables paired by index. Otherwise
         // only a drive table keyed by slot index is written.
         if ("1.0.0".equals(htmApiVersion)) {
            writeSlotsAndDrives(enclosure);
         } else {
            writeSlots(enclosure);
         }
      }
      // The links are written after the loop so they cover every enclosure, not only the selected
      // one.
      writeEnclosureLinks(enclosureUrls, ENCLOSURE_LABEL);
   }

   /**
    * XmlElement form of the enclosure detail. The hardware section calls it once per enclosure
    * with that enclosure's own id. It adds tables to the given section and builds no navigation
    * list.
    */
   private void buildEnclosureDetail(XmlElement componentsElement, String enclosureId)
   {
      XmlNode hardware = deviceData.getChild("hardware");
      XmlNode enclosureRoot = hardware.getChild("enclosureInfo");
      XmlNode[] enclosures = enclosureRoot.getChildren("enclosure");
      for (XmlNode enclosure : enclosures) {
         String id = enclosure.getChild("id").text;
         if (!id.equals(enclosureId)) {
            continue;
         }
         String[][] voltageColumns = VOLTAGE_COLUMNS_V1;
         String[][] currentColumns = CURRENT_SENSOR_COLUMNS_V1;
         String[][] sasColumns = SAS_CONNECTOR_COLUMNS_V1;
         String[][] fanColumns = FAN_COLUMNS_V1;
         String[][] temperatureColumns = TEMPERATURE_COLUMNS_V1;
         if ("1.0.0".equals(htmApiVersion)) {
            TableBuilder builder = newTable(null, "Enclosure "+enclosureId, ENCLOSURE_COLUMNS_V1);
            addRow(null, builder, enclosure, ENCLOSURE_COLUMNS_V1);
            componentsElement.add(builder.toElement());
            // The larkspur table is built inline. A missing or empty list adds a note, and the
            // table is still added after it.
            XmlNode rootTag = enclosure.getChild("larkspurs");
            XmlNode[] children = rootTag.getChildren("larkspur");
            if (children == null || children.length <= 0) {
               componentsElement.add(note("No Servers Supplies"));
            }
            builder = newTable(null, "Servers", LARKSPUR_COLUMNS);
            for (XmlNode child : children) {
               addRow(null, builder, child, LARKSPUR_COLUMNS);
            }
            componentsElement.add(builder.toElement());
         } else {
            voltageColumns = VOLTAGE_COLUMNS_V2;
            currentColumns = CURRENT_SENSOR_COLUMNS_V2;
            sasColumns = SAS_CONNECTOR_COLUMNS_V2;
            fanColumns = FAN_COLUMNS_V2;
            temperatureColumns = TEMPERATURE_COLUMNS_V2;
            TableBuilder builder = newTable(null, "Enclosure "+enclosureId, ENCLOSURE_COLUMNS_V2);
            addRow(null, builder, enclosure, ENCLOSURE_COLUMNS_V2);
            componentsElement.add(builder.toElement());
            if (device.isApiAtLeast("2.0.0")) {
               buildEnclosureItems(componentsElement, enclosure, ENCLOSURE_CONTROLLER_COLUMNS_V3);
            } else {
               buildEnclosureItems(componentsElement, enclosure, ENCLOSURE_CONTROLLER_COLUMNS_V2);
            }
         }
         XmlNode[] children;
         // Power supplies are built inline here, with the same empty note and version choice as
         // buildPowerSupplies.
         if ((children = enclosure.getChild("powerSupplies").getChildren("powerSupply")) == null || children.length <= 0) {
            componentsElement.add(note("No Power Supplies"));
         } else {
            String[][] powerSupplyColumns = POWER_SUPPLY_COLUMNS_V1;
            if (!"1.0.0".equals(htmApiVersion)) {
               powerSupplyColumns = POWER_SUPPLY_COLUMNS_V2;
            }
            TableBuilder powerSupplyBuilder = newTable(null, "Power Supplies", powerSupplyColumns);
            for (XmlNode powerSupply : children) {
               addRow(null, powerSupplyBuilder, powerSupply, powerSupplyColumns);
            }
            componentsElement.add(powerSupplyBuilder.toElement());
         }
         buildListSection(componentsElement, "fan", enclosure, fanColumns);
         buildThresholdListSection(componentsElement, "temperatureX", enclosure, temperatureColumns);
         buildListSection(componentsElement, "alarm", enclosure, ALARM_COLUMNS);
         buildListSection(componentsElement, "sasConnector", enclosure, sasColumns);
         buildThresholdListSection(componentsElement, "voltageX", enclosure, voltageColumns);
         buildListSection(componentsElement, "currentX", enclosure, currentColumns);
         if ("1.0.0".equals(htmApiVersion)) {
            XmlNode rootTag2 = enclosure.getChild("slots");
            XmlNode[] children2 = rootTag2.getChildren("slotX");
            if (children2 == null || children2.length <= 0) {
               componentsElement.add(note("No Slots"));
               // continue moves on to the next enclosure. The slot block is the last step of each
               // pass, so nothing else in this pass is skipped.
               continue;
            }
            TableBuilder builder2 = newTable("Index", "Slot", SLOT_COLUMNS);
            for (XmlNode child : children2) {
               if ("none".equalsIgnoreCase(child.getChild("status").text)) {
                  continue;
               }
               XmlNode slot = child.getChild("slot");
               // Adding status and maintProcedure to the nested slot node lets one node fill every
               // SLOT_COLUMNS cell.
               slot.addChild(child.getChild("status"), false);
               slot.addChild(child.getChild("maintProcedure"), false);
               addRow(child.getAttribute("index"), builder2, slot, SLOT_COLUMNS);
            }
            componentsElement.add(builder2.toElement());
            componentsElement.add(note("The Drive table below matches the Slot table above. Use the Index number to match entries. Empty slots (Status = None) are not shown."));
            builder2 = newTable("Index", "Drive", DRIVE_COLUMNS_V2);
            // The second pass skips the same none slots, so both tables carry the same Index
            // values row for row.
            for (XmlNode child : children2) {
               if ("none".equalsIgnoreCase(child.getChild("status").text)) {
                  continue;
               }
               XmlNode drive = child.getChild("drive");
               formatByteCount(drive, "capacity");
               addRow(child.getAttribute("index"), builder2, drive, DRIVE_COLUMNS_V2);
            }
            componentsElement.add(builder2.toElement());
         } else {
            XmlNode rootTag2 = enclosure.getChild("slots");
            XmlNode[] children2 = rootTag2.getChildren("slotX");
            if (children2 == null || children2.length <= 0) {
               componentsElement.add(note("No Slots"));
               continue;
            }
            TableBuilder builder2 = newTable("Index", "Drive", DRIVE_COLUMNS_V1);
            for (XmlNode child : children2) {
               if ("none".equalsIgnoreCase(child.getChild("status").text)) {
                  continue;
               }
               XmlNode drive = child.getChild("drive");
               formatByteCount(drive, "capacity");
               addRow(child.getAttribute("index"), builder2, drive, DRIVE_COLUMNS_V1);
            }
            componentsElement.add(builder2.toElement());
         }
      }
   }

   /**
    * Writes the enclosure summary table. With a request, each ID. cell becomes a link back to this
    * page carrying Enclosure=id, which isBuiltLink later lets writeRow output unescaped.
    */
   private void writeEnclosures(XmlNode hardware)
   {
      XmlNode enclosureRoot = hardware.getChild("enclosureInfo");
      XmlNode[] enclosures = enclosureRoot.getChildren("enclosure");
      String[][] columns = ENCLOSURE_COLUMNS_V1;
      if (!"1.0.0".equals(htmApiVersion)) {
         columns = ENCLOSURE_COLUMNS_V2;
      }
      writeTableHeader(null, "Enclosures", columns);
      for (XmlNode enclosure : enclosures) {
         if (request != null) {
            // The id node's text is overwritten in place with the link markup, and the raw id is
            // escaped in both the URL and the link text.
            XmlNode elem = enclosure.getChildNode("id");
            elem.text = StringUtil.format(
                               "<a href=\"%s&%s=%s\">%s</a>",
                               pageUrl, ENCLOSURE_LABEL, escape(elem.text), escape(elem.text));
         }
         writeRow(null, enclosure, columns);
      }
      write("</table></p>\n");
      if (request != null) {
         write("<p>Click the number in the ID. column for detail on that Enclosure.</p>\r\n");
      }
   }

   /**
    * Writes one row per file system, byte-formatting available, used and total space first. An
    * absent or empty list writes a heading instead.
    */
   private void writeFileSystems(XmlNode parent)
   {
      XmlNode rootTag = parent.getChild("fileSystems");
      XmlNode[] children = rootTag.getChildren("fileSystem");
      if (children == null || children.length <= 0) {
         write("<h3>No File Systems</h3>\r\n");
         return;
      }
      writeTableHeader(null, "File Systems", FILE_SYSTEM_COLUMNS);
      for (XmlNode child : children) {
         formatByteCount(child, "availableSpace");
         formatByteCount(child, "usedSpace");
         formatByteCount(child, "totalSpace");
         writeRow(null, child, FILE_SYSTEM_COLUMNS);
      }
      write("</table></p>\n");
   }

   /**
    * XmlElement form of writeFileSystems, with a note for an absent or empty list.
    */
   private void buildFileSystems(XmlElement componentsElement, XmlNode parent)
   {
      XmlNode rootTag = parent.getChild("fileSystems");
      XmlNode[] children = rootTag.getChildren("fileSystem");
      if (children == null || children.length <= 0) {
         componentsElement.add(note("No File Systems"));
         return;
      }
      TableBuilder builder = newTable(null, "File Systems", FILE_SYSTEM_COLUMNS);
      for (XmlNode child : children) {
         formatByteCount(child, "availableSpace");
         formatByteCount(child, "usedSpace");
         formatByteCount(child, "totalSpace");
         addRow(null, builder, child, FILE_SYSTEM_COLUMNS);
      }
      componentsElement.add(builder.toElement());
   }

   /**
    * Writes the enclosure table and then the server table, linking each ID. cell to its detail
    * view when a request is present. It covers the same steps as writeEnclosures and writeServers
    * in one method.
    */
   private void writeHardware()
   {
      XmlNode hardware = deviceData.getChild("hardware");
      XmlNode enclosureRoot = hardware.getChild("enclosureInfo");
      XmlNode[] enclosures = enclosureRoot.getChildren("enclosure");
      String[][] columns = ENCLOSURE_COLUMNS_V1;
      if (!"1.0.0".equals(htmApiVersion)) {
         columns = ENCLOSURE_COLUMNS_V2;
      }
      writeTableHeader(null, "Enclosures", columns);
      for (XmlNode enclosure : enclosures) {
         if (request != null) {
            XmlNode header = enclosure.getChildNode("id");
            header.text = StringUtil.format(
                               "<a href=\"%s&%s=%s\">%s</a>",
                               pageUrl, ENCLOSURE_LABEL, escape(header.text), escape(header.text));
         }
         writeRow(null, enclosure, columns);
      }
      write("</table></p>\n");
      if (request != null) {
         write("<p>Click the number in the ID. column for detail on that Enclosure.</p>\r\n");
      }
      XmlNode serverRoot = hardware.getChild("serverModuleInfo");
      XmlNode[] servers = serverRoot.getChildren("serverModule");
      // The server layout uses the same exact match on "1.0.0" as every other version choice.
      String[][] serverColumns = "1.0.0".equals(htmApiVersion) ? SERVER_COLUMNS_V1 : SERVER_COLUMNS_V2;
      writeTableHeader(null, "Servers", serverColumns);
      for (XmlNode server : servers) {
         if (request != null) {
            XmlNode elem = server.getChildNode("id");
            elem.text = StringUtil.format(
                               "<a href=\"%s&%s=%s\">%s</a>",
                               pageUrl, SERVER_LABEL, escape(elem.text), escape(elem.text));
         }
         writeRow(null, server, serverColumns);
      }
      write("</table></p>\n");
      if (request != null) {
         write("<p>Click the number in the ID. column for detail on that Server.</p>\r\n");
      }
   }

   /**
    * Adds the Hardware section, then for each enclosure and each server a separate section filled
    * by buildEnclosureDetail or buildServer. Those detail sections go into pageComponents inside
    * the loops, before the summary tables are attached to the Hardware section.
    */
   private void buildHardware()
   {
      XmlElement componentsElement = new XmlElement("components").setDepth(1);
      XmlElement componentElement = createSection("Hardware", componentsElement);
      pageComponents.add(componentElement);
      XmlNode hardware = deviceData.getChild("hardware");
      XmlNode enclosureRoot = hardware.getChild("enclosureInfo");
      XmlNode[] enclosures = enclosureRoot.getChildren("enclosure");
      String[][] columns = ENCLOSURE_COLUMNS_V1;
      if (!"1.0.0".equals(htmApiVersion)) {
         columns = ENCLOSURE_COLUMNS_V2;
      }
      TableBuilder builder = newTable(null, "Enclosures", columns);
      builder.setCssClass("grid");
      for (XmlNode enclosure : enclosures) {
         // The id is read before addRow so the detail section can be captioned with it. Unlike the
         // HTML path, no link is written into the id node.
         XmlNode header = enclosure.getChildNode("id");
         String id = header.text;
         addRow(null, builder, enclosure, columns);
         {
            XmlElement componentsElement2 = new XmlElement("components").setDepth(1);
            XmlElement componentElement2 = createSection("Enclosure "+id, componentsElement2);
            pageComponents.add(componentElement2);
            buildEnclosureDetail(componentsElement2, id);
         }
      }
      componentsElement.add(builder.toElement());
      XmlNode serverRoot = hardware.getChild("serverModuleInfo");
      XmlNode[] servers = serverRoot.getChildren("serverModule");
      String[][] serverColumns = "1.0.0".equals(htmApiVersion) ? SERVER_COLUMNS_V1 : SERVER_COLUMNS_V2;
      builder = newTable(null, "Servers", serverColumns);
      builder.setCssClass("grid");
      for (XmlNode server : servers) {
         XmlNode header = server.getChildNode("id");
         String id = header.text;
         addRow(null, builder, server, serverColumns);
         {
            XmlElement componentsElement2 = new XmlElement("components").setDepth(1);
            XmlElement componentElement2 = createSection("Server "+id, componentsElement2);
            pageComponents.add(componentElement2);
            buildServer(componentsElement2, id);
         }
      }
      componentsElement.add(builder.toElement());
   }

   /**
    * Writes an overview row per ipmi node, then a single sensor table that spans the sensors of
    * all ipmis.
    */
   private void writeIpmis(XmlNode parent)
   {
      XmlNode rootTag = parent.getChild("ipmiList");
      XmlNode[] ipmis = rootTag.getChildren("ipmi");
      boolean isEmpty = ipmis == null || ipmis.length <= 0;
      if (isEmpty) {
         write("<h2>No IPMIs</h2>\r\n");
      }
      String[][] overviewColumns = IPMI_OVERVIEW_COLUMNS_V1;
      if (!"1.0.0".equals(htmApiVersion)) {
         overviewColumns = IPMI_OVERVIEW_COLUMNS_V2;
      }
      writeTableHeader(null, "IPMI Overview", overviewColumns);
      for (XmlNode ipmi : ipmis) {
         writeRow(null, ipmi, overviewColumns);
      }
      write("</table></p>\n");
      String[][] sensorColumns = IPMI_SENSOR_COLUMNS_V1;
      if (!"1.0.0".equals(htmApiVersion)) {
         sensorColumns = IPMI_SENSOR_COLUMNS_V2;
      }
      writeTableHeader(null, "IPMI Sensors", sensorColumns);
      for (XmlNode ipmi : ipmis) {
         XmlNode sensorRoot = ipmi.getChild("sensors");
         XmlNode[] sensors = sensorRoot.getChildren("sensor");
         for (XmlNode sensor : sensors) {
            // The parent's sensorType node is added to each sensor so the Type column can be
            // filled from the sensor node alone.
            sensor.addChild(ipmi.getChild("sensorType"), false);
            writeRow(null, sensor, sensorColumns);
         }
      }
      write("</table></p>\n");
   }

   /**
    * XmlElement form of writeIpmis. An absent or empty ipmi list adds only a note and returns
    * before either table.
    */
   private void buildIpmis(XmlElement componentsElement, XmlNode parent)
   {
      XmlNode rootTag = parent.getChild("ipmiList");
      XmlNode[] ipmis = rootTag.getChildren("ipmi");
      boolean isEmpty = ipmis == null || ipmis.length <= 0;
      if (isEmpty) {
         componentsElement.add(note("No IPMIs"));
         return;
      }
      String[][] overviewColumns = IPMI_OVERVIEW_COLUMNS_V1;
      if (!"1.0.0".equals(htmApiVersion)) {
         overviewColumns = IPMI_OVERVIEW_COLUMNS_V2;
      }
      TableBuilder builder = newTable(null, "IPMI Overview", overviewColumns);
      for (XmlNode ipmi : ipmis) {
         addRow(null, builder, ipmi, overviewColumns);
      }
      componentsElement.add(builder.toElement());
      String[][] sensorColumns = IPMI_SENSOR_COLUMNS_V1;
      if (!"1.0.0".equals(htmApiVersion)) {
         sensorColumns = IPMI_SENSOR_COLUMNS_V2;
      }
      builder = newTable(null, "IPMI Sensors", sensorColumns);
      for (XmlNode ipmi : ipmis) {
         XmlNode sensorRoot = ipmi.getChild("sensors");
         XmlNode[] sensors = sensorRoot.getChildren("sensor");
         for (XmlNode sensor : sensors) {
            sensor.addChild(ipmi.getChild("sensorType"), false);
            addRow(null, builder, sensor, sensorColumns);
         }
      }
      componentsElement.add(builder.toElement());
   }

   /**
    * Writes the larkspur children of a "1.0.0" enclosure as a table under the caption Servers.
    */
   private void writeLarkspurs(XmlNode parent)
   {
      XmlNode rootTag = parent.getChild("larkspurs");
      XmlNode[] larkspurs = rootTag.getChildren("larkspur");
      boolean isEmpty = larkspurs == null || larkspurs.length <= 0;
      if (isEmpty) {
         write("<h2>No Servers</h2>\r\n");
      }
      writeTableHeader(null, "Servers", LARKSPUR_COLUMNS);
      for (XmlNode larkspur : larkspurs) {
         writeRow(null, larkspur, LARKSPUR_COLUMNS);
      }
      write("</table></p>\n");
   }

   /**
    * XmlElement form of writeLarkspurs. An absent or empty list adds a note before the table.
    */
   private void buildLarkspurs(XmlElement componentsElement, XmlNode parent)
   {
      XmlNode rootTag = parent.getChild("larkspurs");
      XmlNode[] larkspurs = rootTag.getChildren("larkspur");
      if (larkspurs == null || larkspurs.length <= 0) {
         componentsElement.add(note("No Servers Supplies"));
      }
      TableBuilder builder = newTable(null, "Servers", LARKSPUR_COLUMNS);
      for (XmlNode larkspur : larkspurs) {
         addRow(null, builder, larkspur, LARKSPUR_COLUMNS);
      }
      componentsElement.add(builder.toElement());
   }

   /**
    * Writes the enclosureX children of an enclosure's enclosures node under the caption Servers.
    * The caller picks the V2 or V3 controller columns.
    */
   private void writeEnclosureItems(XmlNode parent, String[][] columns)
   {
      XmlNode rootTag = parent.getChild("enclosures");
      XmlNode[] enclosures = rootTag.getChildren("enclosureX");
      boolean isEmpty = enclosures == null || enclosures.length <= 0;
      if (isEmpty) {
         write("<h2>No Servers</h2>\r\n");
      }
      writeTableHeader(null, "Servers", columns);
      for (XmlNode enclosure : enclosures) {
         writeRow(null, enclosure, columns);
      }
      write("</table></p>\n");
   }

   /**
    * XmlElement form of writeEnclosureItems. An absent or empty list adds a No Servers note and
    * returns.
    */
   private void buildEnclosureItems(XmlElement componentsElement, XmlNode parent, String[][] columns)
   {
      XmlNode rootTag = parent.getChild("enclosures");
      XmlNode[] enclosures = rootTag.getChildren("enclosureX");
      if (enclosures == null || enclosures.length <= 0) {
         componentsElement.add(note("No Servers"));
         return;
      }
      TableBuilder builder = newTable(null, "Servers", columns);
      for (XmlNode enclosure : enclosures) {
         addRow(null, builder, enclosure, columns);
      }
      componentsElement.add(builder.toElement());
   }

   /**
    * Writes the log-fetch control. When the device field checked here holds a value that is
    * non-empty and not none, it refuses within two hours of device.lastLogFetch or while
    * CentralDumpFetch holds a request for this device. Otherwise it writes a form that posts
    * cmd=LogFetch with this reference back to the page.
    */
   private void writeDumpFetch()
   {
      String userId = device.getFieldString(19);
      if (userId != null && userId.length() > 0 && !"none".equalsIgnoreCase(userId)) {
         long now = new Date().getTime();
         long last = device.lastLogFetch.getTime();
         long duration = now - last;
         // 2 × 3600000 ms is two hours. A fetch 90 minutes ago gives a duration of 5,400,000,
         // below 7,200,000, so the request is refused.
         if (duration < 2 * 3600000L) {
            write("<p>No Dump Request allowed within 2 hours of last request."
                  +"<br>Last dump request at: "
                  +StringUtil.format(device.lastLogFetch, StringUtil.DATE_LONG)+"."
                  +"</p>\n");
            return;
         }

         DumpFetchRequest active = CentralDumpFetch.instance.findDumpRequest(device);
         if (active != null) {
            write("<p>Log Fetch Active: "+active.toString()+".</p>\n ");
            return;
         }

         write("<p><form method=\"post\" action=\""+
               "CGI-HCPSX0DISPLAY\">\n");
         write("<input type=\"hidden\" "
               +"name=\"ref\" "
               +"value=\""+deviceReference+"\">\n");
         write("<input type=\"submit\" name=\"cmd\" value=\"LogFetch\">\n");
         write("</form></p>\n");
         write("<p>Collect Log / Diagnostic files from this device.</p>\n");
      } else {
         write("<p>Log Fetch not available: No Remote User ID defined "
               +"for this device.</p>\r\n");
      }
   }

   /**
    * Collects the same three blocking conditions into a dump element's error flag and text. Each
    * later check overwrites the reason, so an active fetch outranks the two-hour window, which
    * outranks a missing user id. Unlike writeDumpFetch, the two-hour check runs even when no user
    * id is set.
    */
   private void buildDumpFetch()
   {
      XmlElement componentsElement = new XmlElement("components").setDepth(1);
      XmlElement componentElement = createSection("Dump Fetch", componentsElement);
      pageComponents.add(componentElement);
      boolean disabled = false;
      String reason = "";
      String userId = device.getFieldString(19);
      if (userId == null || userId.length() <= 0 || "none".equalsIgnoreCase(userId)) {
         disabled = true;
         reason = "Log Fetch not available: No Remote User ID defined for this device.";
      }
      long now = new Date().getTime();
      long last = device.lastLogFetch.getTime();
      long duration = now - last;
      if (duration < 2 * 3600000L) {
         disabled = true;
         reason = "No Dump Request allowed within 2 hours of last request."
                  +" Last dump request at: "
                  +StringUtil.format(device.lastLogFetch, StringUtil.DATE_LONG)
                  +".";
      }
      DumpFetchRequest active = CentralDumpFetch.instance.findDumpRequest(device);
      if (active != null) {
         disabled = true;
         reason = "Log Fetch Active: "+active.toString()+".";
      }
      XmlElement dumpElement = new XmlElement("dump");
      // The flag and text go on the dump element as attributes, and no form is built here.
      dumpElement.setAttribute("error", disabled);
      dumpElement.setAttribute("errorText", reason);
      componentElement.add(dumpElement);
   }

   /**
    * Writes a server's mirror sets keyed by each set's index attribute, byte-formatting the sizes
    * and joining the state lists first. Only for "1.0.0" data does it also write a Devices table
    * tagged with each owning set's index.
    */
   private void writeMirrorStateSets(XmlNode parent)
   {
      XmlNode mirrorState = parent.getChild("mirrorState");
      XmlNode setsNode = mirrorState.getChild("sets");
      XmlNode[] sets = setsNode.getChildren("set");
      boolean isEmpty = sets == null || sets.length <= 0;
      if (isEmpty) {
         write("<h3>No Mirror State Sets</h3>\r\n");
       }
      String[][] stateColumns = MIRROR_STATE_COLUMNS_V1;
      if (!"1.0.0".equals(htmApiVersion)) {
         stateColumns = MIRROR_STATE_COLUMNS_V2;
      }
      writeTableHeader("Index", "Mirror State Sets", stateColumns);
      for (XmlNode set : sets) {
         formatByteCount(set, "usedDevSize");
         formatByteCount(set, "arraySize");
         joinElementValues(set.getChild("state"));
         writeRow(set.getAttribute("index"), set, stateColumns);
      }
      write("</table></p>\n");
      // For other API versions the output ends after the set table, without the Devices table or
      // its note.
      if (!"1.0.0".equals(htmApiVersion)) {
         return;
      }
      write("<p>The Devices table below matches the Mirror State Sets table above.<br>Use the Index number to match entries.</p>\r\n");
      writeTableHeader("Index", "Devices", MIRROR_DEVICE_COLUMNS);
      for (XmlNode set : sets) {
         XmlNode devicesNode = set.getChild("devices");
         XmlNode[] devices = devicesNode.getChildren("device");
         // The loop variable hides the device field within this loop.
         for (XmlNode device : devices) {
            joinElementValues(device.getChild("state"));
            writeRow(set.getAttribute("index"), device, MIRROR_DEVICE_COLUMNS);
         }
      }
      write("</table></p>\n");
   }

   /**
    * XmlElement form of writeMirrorStateSets, with the same version cut-off before the Devices
    * table.
    */
   private void buildMirrorStateSets(XmlElement componentsElement, XmlNode parent)
   {
      XmlNode mirrorState = parent.getChild("mirrorState");
      XmlNode setsNode = mirrorState.getChild("sets");
      XmlNode[] sets = setsNode.getChildren("set");
      boolean isEmpty = sets == null || sets.length <= 0;
      if (isEmpty) {
         componentsElement.add(note("No Mirror State Sets"));
      }
      String[][] stateColumns = MIRROR_STATE_COLUMNS_V1;
      if (!"1.0.0".equals(htmApiVersion)) {
         stateColumns = MIRROR_STATE_COLUMNS_V2;
      }
      TableBuilder builder = newTable("Index", "Mirror State Sets", stateColumns);
      for (XmlNode set : sets) {
         formatByteCount(set, "usedDevSize");
         formatByteCount(set, "arraySize");
         joinElementValues(set.getChild("state"));
         addRow(set.getAttribute("index"), builder, set, stateColumns);
      }
      componentsElement.add(builder.toElement());
      if (!"1.0.0".equals(htmApiVersion)) {
         return;
      }
      componentsElement.add(note("The Devices table below matches the Mirror State Sets table above. Use the Index number to match entries."));
      builder = newTable("Index", "Devices", MIRROR_DEVICE_COLUMNS);
      for (XmlNode set : sets) {
         XmlNode devicesNode = set.getChild("devices");
         XmlNode[] devices = devicesNode.getChildren("device");
         for (XmlNode device : devices) {
            joinElementValues(device.getChild("state"));
            addRow(set.getAttribute("index"), builder, device, MIRROR_DEVICE_COLUMNS);
         }
      }
      componentsElement.add(builder.toElement());
   }

   /**
    * Calls close() on each interface child of the networkInterfaces node.
    */
   private static void closeNetworkInterfaces(XmlNode parent)
   {
      XmlNode interfacesRoot = parent.getChild("networkInterfaces");
      XmlNode[] interfaces = interfacesRoot.getChildren("interface");
      for (XmlNode nicNode : interfaces) {
         nicNode.close();
      }
   }

   /**
    * Writes a Device Summary link and one numbered link per entry, in list order starting at 1.
    * The entry "this" is printed in square brackets without a link. Ids A, B and C with B selected
    * give link 1, plain [2] and link 3. Without a request nothing is written.
    */
   private void writeEnclosureLinks(List enclosureUrls, String label)
   {
      if (request == null) {
         return;
      }
      write("<hr>");
      write("<a href=\""+ pageUrl +"\">Device Summary</a> | ");
      int index = 1;
      // index advances in the loop header, so the continue for "this" still counts that position.
      for (Iterator iter = enclosureUrls.iterator(); iter.hasNext(); ++index) {
         String url = (String)iter.next();
         if ("this".equals(url)) {
            write(" ["+index+"] ");
            continue;
         }
         write(StringUtil.format("<a href=\"%s&%s=%s\">%d</a>",
               pageUrl, label, escape(url), index));
      }
   }

   /**
    * Writes one row per power supply with the columns for the current API version.
    */
   private void writePowerSupplies(XmlNode parent)
   {
      XmlNode rootTag = parent.getChild("powerSupplies");
      XmlNode[] powerSupplies = rootTag.getChildren("powerSupply");
      boolean isEmpty = powerSupplies == null || powerSupplies.length <= 0;
      if (isEmpty) {
         write("<h2>No Power Supplies</h2>\r\n");
      }
      String[][] columns = POWER_SUPPLY_COLUMNS_V1;
      if (!"1.0.0".equals(htmApiVersion)) {
         columns = POWER_SUPPLY_COLUMNS_V2;
      }
      writeTableHeader(null, "Power Supplies", columns);
      for (XmlNode powerSupply : powerSupplies) {
         writeRow(null, powerSupply, columns);
      }
      write("</table></p>\n");
   }

   /**
    * XmlElement form of writePowerSupplies. An absent or empty list adds a note and returns.
    */
   private void buildPowerSupplies(XmlElement componentsElement, XmlNode parent)
   {
      XmlNode rootTag = parent.getChild("powerSupplies");
      XmlNode[] powerSupplies = rootTag.getChildren("powerSupply");
      if (powerSupplies == null || powerSupplies.length <= 0) {
         componentsElement.add(note("No Power Supplies"));
         return;
      }
      String[][] columns = POWER_SUPPLY_COLUMNS_V1;
      if (!"1.0.0".equals(htmApiVersion)) {
         columns = POWER_SUPPLY_COLUMNS_V2;
      }
      TableBuilder builder = newTable(null, "Power Supplies", columns);
      for (XmlNode powerSupply : powerSupplies) {
         addRow(null, builder, powerSupply, columns);
      }
      componentsElement.add(builder.toElement());
   }

   /**
    * Main HTML entry point. It handles a posted LogFetch command first, then writes the device and
    * timestamp tables, the poll timer as the report mode allows, and either the full report or one
    * detail view. With a request it ends with the reference and the log-fetch control.
    */
   @Override
   protected final void render()
   {
      setTitle("HCP S Series Node");
      // A null device means the reference did not resolve to a DumpFileStore, and nothing further
      // can be written without it.
      if (device == null) {
         write("<p> <strong>LOGIC ERROR!</strong>\n");
         write("<br>Supplied reference was invalid.</p>\n");
         return;
      }
      // The form at the end of this method posts back here with cmd=LogFetch. Any other posted cmd
      // is only logged.
      if ((request != null) && request.getMethod().equalsIgnoreCase("post")) {
         String cmd = getParam("cmd");
         if ("LogFetch".equalsIgnoreCase(cmd)) {
            GenericDumpFetch.startLogFetch(device);
            Logger.log(90100, "Starting Log Fetch");
         } else {
            Logger.log(600, "No Command !");
         }
      }
      final String header1[] = {
         "Name",
         "Location",
         "Site ID.",
         "Serial",
         "Status",
      };
      final String header2[] = {
         "Created",
         "Modified",
         "Last Reported Failure",
         "Last Communication",
      };

      writeHeaderRow("Device", header1);
      write("<tr>"
            +"<td>"+escape(device.getFieldString(0))+"</td>"
            +"<td>"+escape(device.getFieldString(1))+"</td>"
            +"<td>"+escape(device.getFieldString(4))+"</td>"
            +"<td>"+escape(device.getFieldString(3))+"</td>");
      switch (device.getStatusBits() & 15) {
         case 1:
            write("<td class=goodStatus>");
            break;
         case 2:
         case 5:
            write("<td class=badTime>");
            break;
         case 3:
            write("<td class=notMonitored>");
            break;
         case 4:
            write("<td class=badStatus>");
            break;
         default:
            write("<td>");
            break;
      }
      write(escape(device.getFieldString(5))
            +"</tr>");

      write("</table></p>\n\r\n");

      writeHeaderRow("Timestamps", header2);
      write("<tr>"
            +"<td>"+StringUtil.format(device.getDateField(10), StringUtil.DATE_TIME)+"</td>"
            +"<td>"+StringUtil.format(device.getDateField(11), StringUtil.DATE_TIME)+"</td>"
            +"<td>"+StringUtil.format(device.getDateField(12), StringUtil.DATE_TIME)+"</td>");
      if ((device.getStatusBits() & 15) == 3) {
         write("<td class=notMonitored>");
      } else {
         write("<td>");
      }
      write(StringUtil.format(device.getDateField(8), StringUtil.DATE_TIME)
            +"</td></tr>");
      write("</table></p>\n\r\n");

      writeDeviceNav(device);

      // INITIAL is resolved once per object from the featureSet setting, where containing the
      // substring dismetrics selects WITH_METRICS. Only WITH_METRICS writes the poll timer HTML,
      // on the first render and on later ones.
      switch (reportMode) {
        case ReportMode2.INITIAL:
            String featureSet = ConfigManager.getStringOrDefault("featureSet", "");
            if (featureSet.indexOf("dismetrics") >= 0) {
               reportMode = ReportMode2.WITH_METRICS;
            } else  {
               reportMode = ReportMode2.WITHOUT_METRICS;
            }
            if (reportMode != ReportMode2.WITHOUT_METRICS) {
               write(device.pollTimer.toHtml());
            }
            break;
        case ReportMode2.WITH_METRICS:
            write(device.pollTimer.toHtml());
            break;
      }

      // The status root reading null in its text, in any case, marks a device with no stored data.
      deviceData = device.loadStatus();
      if (deviceData.text.equalsIgnoreCase("null")) {
         write("<h2>No Device Data Available</h2>\r\n");
      } else {
         // The version must be known before any section runs, because each V1/V2 choice compares
         // against it.
         htmApiVersion = "1.0.0";
         XmlNode node = deviceData.getChild("Versions").getChildNode("HtmApi");
         if (node != null) {
            htmApiVersion = node.text;
         }
         // Without a request only the full report is written. The early return skips the reference
         // line and the log-fetch control.
         if (request == null) {
            writeReport();
            return;
         }
         // An Enclosure parameter takes precedence over a Server parameter. With neither, the full
         // report is written.
         String enclosureIdString = getParam(ENCLOSURE_LABEL);
         if (enclosureIdString != null) {
            writeEnclosureDetail(enclosureIdString);
         } else {
            String serverIdString = getParam(SERVER_LABEL);
            if (serverIdString != null) {
               writeServer(serverIdString);
            } else {
               writeReport();
            }
         }
      }

      if (request != null) {
         writeReference(deviceReference);
      }

      // Same log-fetch control as writeDumpFetch. Its early returns end render.
      String userId = device.getFieldString(19);
      if (userId != null && userId.length() > 0 && !"none".equalsIgnoreCase(userId)) {
         long now = new Date().getTime();
         long last = device.lastLogFetch.getTime();
         long duration = now - last;
         if (duration < 2 * 3600000L) {
            write("<p>No Dump Request allowed within 2 hours of last request."
                  +"<br>Last dump request at: "
                  +StringUtil.format(device.lastLogFetch, StringUtil.DATE_LONG)+"."
                  +"</p>\n");
            return;
         }

         DumpFetchRequest active = CentralDumpFetch.instance.findDumpRequest(device);
         if (active != null) {
            write("<p>Log Fetch Active: "+active.toString()+".</p>\n ");
            return;
         }

         write("<p><form method=\"post\" action=\""+
               "CGI-HCPSX0DISPLAY\">\n");
         write("<input type=\"hidden\" "
               +"name=\"ref\" "
               +"value=\""+deviceReference+"\">\n");
         write("<input type=\"submit\" name=\"cmd\" value=\"LogFetch\">\n");
         write("</form></p>\n");
         write("<p>Collect Log / Diagnostic files from this device.</p>\n");
      } else {
         write("<p>Log Fetch not available: No Remote User ID defined "
               +"for this device.</p>\r\n");
      }
   }

   /**
    * XmlElement entry point. It builds the device block, loads the status, sets htmApiVersion,
    * then adds System, Buckets, Hardware (with one detail section per enclosure and server),
    * Alerts and Dump Fetch sections in that order, and returns the page as a string. System must
    * come before Alerts because it sets systemNormal.
    */
   protected final String buildPage()
   {
      XmlElement pageElement = createSection("HCP S Series Node "+device.getFieldString(3)+" Detail");
      pageComponents = buildDeviceBlock(device);
      pageElement.add(pageComponents);

      deviceData = device.loadStatus();
      // With no data, only a sidebar note is added and the page is returned holding just the
      // device block.
      if (deviceData.text.equalsIgnoreCase("null")) {
         sidebarComponents.add(note(">No Device Data Available."));
         return pageElement.toString();
      }
      htmApiVersion = "1.0.0";
      XmlNode node = deviceData.getChild("Versions").getChildNode("HtmApi");
      if (node != null) {
         htmApiVersion = node.text;
      }

      {
         XmlElement componentsElement = new XmlElement("components").setDepth(1);
         XmlElement componentElement = createSection("System", componentsElement);
         pageComponents.add(componentElement);
         XmlNode systemHealth = deviceData.getChild("systemHealth");
         XmlNode systemInfo = deviceData.getChild("systemIdentification");
         systemInfo.addChild(systemHealth.getChild("state"));
         systemInfo.addChild(deviceData.getChild("Versions").getChild("HtmApi"));
         systemNormal = systemHealth.getChild("state").text
             .equalsIgnoreCase("normal");
         {
            // Newline characters in the health message become spaces for the table cell. The HTML
            // path shows the message in its own table through convertNewlines instead.
            XmlNode elem = systemHealth.getChild("message");
            elem.text = elem.text.replace("\n", " ");
            systemInfo.addChild(elem);
         }
         TableBuilder builder = newTable(null, "System", SYSTEM_COLUMNS_V2);
         addRow(null, builder, systemInfo, SYSTEM_COLUMNS_V2);
         componentsElement.add(builder.toElement());
         XmlNode systemMetrics = deviceData.getChild("systemMetrics");
         XmlNode protectionMetrics = deviceData.getChild("protectionMetrics");
         // underRepairBytes is added from protectionMetrics so the V1 metrics row can read it from
         // the same node.
         systemMetrics.addChild(protectionMetrics.getChild("underRepairBytes"));
         String[][] columns = METRICS_COLUMNS_V1;
         if (!"1.0.0".equals(htmApiVersion)) {
            columns = METRICS_COLUMNS_V2;
         }
         // Byte formatting is driven by the column keys. Under V1 the six keys ending in Bytes are
         // formatted; under V2 none are.
         for (int idx = 0; idx < columns.length; ++idx) {
            if (columns[idx][0].endsWith("Bytes")) {
               formatByteCount(systemMetrics, columns[idx][0]);
            }
         }
         writeNamedTable(null, null, columns, systemMetrics);
         builder = newTable(null, "Metrics", columns);
         addRow(null, builder, systemMetrics, columns);
         componentsElement.add(builder.toElement());
      }

      // buckets
      {
         XmlElement componentsElement = new XmlElement("components").setDepth(1);
         XmlElement componentElement = createSection("Buckets", componentsElement);
         pageComponents.add(componentElement);
         XmlNode bucketList = deviceData.getChild("bucketMetrics")
               .getChild("buckets");
         XmlNode[] buckets = bucketList.getChildren("bucket");
         // Same bucket handling as buildBuckets: a note for an absent or empty list, otherwise a
         // table of byte-formatted rows.
         if (buckets == null || buckets.length <= 0) {
           componentsElement.add(note(">No Buckets."));
         } else {
            TableBuilder builder = newTable(null, "Buckets", BUCKET_COLUMNS);
            for (XmlNode bucket : buckets) {
               formatByteCount(bucket, "logicalUsedBytes");
               formatByteCount(bucket, "physicalUsedBytes");
               addRow(null, builder, bucket, BUCKET_COLUMNS);
            }
            componentsElement.add(builder.toElement());
         }
      }
      // hardware
      {
         XmlElement componentsElement = new XmlElement("components").setDepth(1);
         XmlElement componentElement = createSection("Hardware", componentsElement);
         pageComponents.add(componentElement);
         XmlNode hardware = deviceData.getChild("hardware");
         XmlNode enclosureRoot = hardware.getChild("enclosureInfo");
         XmlNode[] enclosures = enclosureRoot.getChildren("enclosure");
         String[][] columns = ENCLOSURE_COLUMNS_V1;
         if (!"1.0.0".equals(htmApiVersion)) {
            columns = ENCLOSURE_COLUMNS_V2;
         }
         TableBuilder builder = newTable(null, "Enclosures", columns);
         builder.setCssClass("grid");
         // Same per-enclosure loop as buildHardware. Each enclosure gets a row in the summary
         // table and its own detail section.
         for (XmlNode enclosure : enclosures) {
            XmlNode header = enclosure.getChildNode("id");
            String id = header.text;
            addRow(null, builder, enclosure, columns);
            {
               XmlElement componentsElement2 = new XmlElement("components").setDepth(1);
               XmlElement componentElement2 = createSection("Enclosure "+id, componentsElement2);
               pageComponents.add(componentElement2);
               buildEnclosureDetail(componentsElement2, id);
            }
         }
         componentsElement.add(builder.toElement());
         XmlNode serverRoot = hardware.getChild("serverModuleInfo");
         XmlNode[] servers = serverRoot.getChildren("serverModule");
         String[][] serverColumns = "1.0.0".equals(htmApiVersion) ? SERVER_COLUMNS_V1 : SERVER_COLUMNS_V2;    
         builder = newTable(null, "Servers", serverColumns);
         builder.setCssClass("grid");
         for (XmlNode server : servers) {
            XmlNode header = server.getChildNode("id");
            String id = header.text;
            addRow(null, builder, server, serverColumns);
            {
               XmlElement componentsElement2 = new XmlElement("components").setDepth(1);
               XmlElement componentElement2 = createSection("Server "+id, componentsElement2);
               pageComponents.add(componentElement2);
               buildServer(componentsElement2, id);
            }
         }
         componentsElement.add(builder.toElement());
      }

      {
         XmlElement componentsElement = new XmlElement("components").setDepth(1);
         XmlElement componentElement = createSection("Alerts", componentsElement);
         pageComponents.add(componentElement);
         XmlNode alertList = deviceData.getChild("alertInfo")
               .getChild("alerts");
         XmlNode[] alerts = alertList.getChildren("alert");
         boolean isEmpty = alerts == null || alerts.length <= 0;
         // Same rule as buildAlerts: only a normal system with no alerts gets the note instead of
         // a table.
         if (systemNormal && isEmpty) {
            componentsElement.add(note("No Alerts."));
         } else {
            TableBuilder builder = newTable(null, "Alerts", ALERT_COLUMNS);
            SeverityMarker severity = new SeverityMarker("ticket");
            ticketMap = new HashMap();
            ticketMap.put("ticket", severity);
            for (XmlNode alert : alerts) {
               severity.add(alert.getChild("ticket").text);
               addRow(null, builder, alert, ALERT_COLUMNS);
            }
            componentsElement.add(builder.toElement());
         }
      }
      {
         XmlElement componentsElement = new XmlElement("components").setDepth(1);
         XmlElement componentElement = createSection("Dump Fetch", componentsElement);
         pageComponents.add(componentElement);
         boolean disabled = false;
         String reason = "";
         String userId = device.getFieldString(19);
         if (userId == null || userId.length() <= 0 || "none".equalsIgnoreCase(userId)) {
            disabled = true;
            reason = "Log Fetch not available: No Remote User ID defined for this device.";
         }
         // Each check overwrites reason, as in buildDumpFetch, so the last blocking condition
         // found supplies the text.
         long now = new Date().getTime();
         long last = device.lastLogFetch.getTime();
         long duration = now - last;
         if (duration < 2 * 3600000L) {
            disabled = true;
            reason = "No Dump Request allowed within 2 hours of last request."
                     +" Last dump request at: "
                     +StringUtil.format(device.lastLogFetch, StringUtil.DATE_LONG)
                     +".";
         }
         DumpFetchRequest active = CentralDumpFetch.instance.findDumpRequest(device);
         if (active != null) {
            disabled = true;
            reason = "Log Fetch Active: "+active.toString()+".";
         }
         XmlElement dumpElement = new XmlElement("dump");
         dumpElement.setAttribute("error", disabled);
         dumpElement.setAttribute("errorText", reason);
         componentElement.add(dumpElement);
      }
      return pageElement.toString();
   }

   /**
    * Writes the detail view for one server id: the server table, peers from peerState, mirror
    * sets, core hardware, file systems, IPMIs and disks. Navigation links over every server id
    * follow, with the selected one marked.
    */
   private void writeServer(String serverIdString)
   {
      XmlNode hardware = deviceData.getChild("hardware");
      XmlNode serversRoot = hardware.getChild("serverModuleInfo");
      XmlNode[] servers = serversRoot.getChildren("serverModule");
      String[][] columns = "1.0.0".equals(htmApiVersion) ? SERVER_COLUMNS_V1 : SERVER_COLUMNS_V2;
      List serverUrls = new LinkedList();
      for (XmlNode server : servers) {
         String id = server.getChild("id").text;
         if (id.equals(serverIdString)) {
            serverUrls.add("this");
         } else {
            serverUrls.add(id);
         } 
         if (!id.equals(serverIdString)) {
            continue;
         }
         writeNamedTable(null, SERVER_LABEL, columns, server);
         writeListSection("peer", server.getChild("peerState"), PEER_STATE_COLUMNS);
         writeMirrorStateSets(server);
         writeCoreHardware(server);
         writeFileSystems(server);
         writeIpmis(server);
         writeDisks(server);
      }
      writeEnclosureLinks(serverUrls, SERVER_LABEL);
   }

   /**
    * XmlElement form of writeServer. The hardware section calls it once per server id, and it
    * builds no navigation list.
    */
   private void buildServer(XmlElement componentsElement, String serverIdString)
   {
      XmlNode hardware = deviceData.getChild("hardware");
      XmlNode serversRoot = hardware.getChild("serverModuleInfo");
      XmlNode[] servers = serversRoot.getChildren("serverModule");
      String[][] columns = "1.0.0".equals(htmApiVersion) ? SERVER_COLUMNS_V1 : SERVER_COLUMNS_V2;
      for (XmlNode server : servers) {
         String id = server.getChild("id").text;
         if (!id.equals(serverIdString)) {
            continue;
         }
         TableBuilder builder = newTable(null, "Server "+serverIdString, columns);
         addRow(null, builder, server, columns);
         componentsElement.add(builder.toElement());
         buildListSection(componentsElement, "peer", server.getChild("peerState"), PEER_STATE_COLUMNS);
         buildMirrorStateSets(componentsElement, server);
         buildCoreHardware(componentsElement, server);
         buildFileSystems(componentsElement, server);
         buildIpmis(componentsElement, server);
         buildDisks(componentsElement, server);
      }
   }

   /**
    * Writes the server summary table. With a request, each ID. cell is replaced by a link carrying
    * Server=id, and a hint line follows the table.
    */
   private void writeServers(XmlNode hardware)
   {
      XmlNode serverRoot = hardware.getChild("serverModuleInfo");
      XmlNode[] servers = serverRoot.getChildren("serverModule");
      String[][] serverColumns = "1.0.0".equals(htmApiVersion) ? SERVER_COLUMNS_V1 : SERVER_COLUMNS_V2;
      writeTableHeader(null, "Servers", serverColumns);
      for (XmlNode server : servers) {
         if (request != null) {
            XmlNode elem = server.getChildNode("id");
            elem.text = StringUtil.format(
                               "<a href=\"%s&%s=%s\">%s</a>",
                               pageUrl, SERVER_LABEL, escape(elem.text), escape(elem.text));
         }
         writeRow(null, server, serverColumns);
      }
      write("</table></p>\n");
      if (request != null) {
         write("<p>Click the number in the ID. column for detail on that Server.</p>\r\n");
      }
   }

   /**
    * Writes the full report. writeSystemHealth comes first because it sets systemNormal, which
    * writeAlerts reads.
    */
   private void writeReport()
   {
      // Basic system information
      writeSystemHealth();

      // Alerts
      writeAlerts();

      // buckets
      writeBuckets();
      // hardware
      writeHardware();
   }

   /**
    * Writes a single-row table for one node and closes it. A null caption leaves out the caption
    * element.
    */
   private void writeNamedTable(String command, String caption, String columns[][], XmlNode childNode)
   {
      writeTableHeader(null, caption, columns);
      writeRow(null, childNode, columns);
      write("</table></p>\n");
   }

   /**
    * Writes the "1.0.0" slot table, then the matching drive table. Both are keyed by each slotX
    * index attribute and both skip slots whose status is none, so the Index values line up.
    */
   private void writeSlotsAndDrives(XmlNode parent)
   {
      XmlNode slotsList = parent.getChild("slots");
      XmlNode[] slots = slotsList.getChildren("slotX");
      if (slots == null || slots.length <= 0) {
         write("<h3>No Slots</h3>\r\n");
         return;
      }
      {
         String[][] columns = SLOT_COLUMNS;
         writeTableHeader("Index", "Slot", columns);
         for (XmlNode slot : slots) {
            if ("none".equalsIgnoreCase(slot.getChild("status").text)) {
               continue;  // Skip slots without drives.
            }
            XmlNode elem = slot.getChild("slot");
            // Adding status and maintProcedure from the wrapper lets the nested slot node fill
            // every SLOT_COLUMNS cell.
            elem.addChild(slot.getChild("status"), false);
            elem.addChild(slot.getChild("maintProcedure"), false);
            writeRow(slot.getAttribute("index"), elem, columns);
         }
         write("</table></p>\n");
      }
      write("<p>The Drive table below matches the Slot table above."
            +"<br>Use the Index number to match entries"
            +"<br>Empty slots (Status = None) are not shown."
            +"<p>\r\n");
      {
         String[][] columns = DRIVE_COLUMNS_V2;
         writeTableHeader("Index", "Drive", columns);
         for (XmlNode slot : slots) {
            if ("none".equalsIgnoreCase(slot.getChild("status").text)) {
               continue;  // Skip slots without drives.
            }
            XmlNode drive = slot.getChild("drive");
            formatByteCount(drive, "capacity");
            writeRow(slot.getAttribute("index"), drive, columns);
         }
         write("</table></p>\n");
      }
   }

   /**
    * XmlElement form of writeSlotsAndDrives, with the same pairing and skipping.
    */
   private void buildSlotsAndDrives(XmlElement componentsElement, XmlNode parent)
   {
      XmlNode slotsList = parent.getChild("slots");
      XmlNode[] slots = slotsList.getChildren("slotX");
      if (slots == null || slots.length <= 0) {
         componentsElement.add(note("No Slots"));
         return;
      }
      {
         String[][] columns = SLOT_COLUMNS;
         TableBuilder builder = newTable("Index", "Slot", columns);
         for (XmlNode slot : slots) {
            if ("none".equalsIgnoreCase(slot.getChild("status").text)) {
               continue;  // Skip slots without drives.
            }
            XmlNode elem = slot.getChild("slot");
            elem.addChild(slot.getChild("status"), false);
            elem.addChild(slot.getChild("maintProcedure"), false);
            addRow(slot.getAttribute("index"), builder, elem, columns);
         }
         componentsElement.add(builder.toElement());
      }
      componentsElement.add(note("The Drive table below matches the Slot table above."
            +" Use the Index number to match entries. Empty slots"
            +" (Status = None) are not shown."));
      {
         String[][] columns = DRIVE_COLUMNS_V2;
         TableBuilder builder = newTable("Index", "Drive", columns);
         for (XmlNode slot : slots) {
            if ("none".equalsIgnoreCase(slot.getChild("status").text)) {
               continue;  // Skip slots without drives.
            }
            XmlNode elem = slot.getChild("drive");
            formatByteCount(elem, "capacity");
            addRow(slot.getAttribute("index"), builder, elem, columns);
         }
         componentsElement.add(builder.toElement());
      }
   }

   /**
    * Writes the system identification row, a System Health row holding the escaped message with
    * its line-break sequences converted, and the metrics row. It also sets systemNormal for
    * writeAlerts.
    */
   private void writeSystemHealth()
   {
      XmlNode systemHealth = deviceData.getChild("systemHealth");
      XmlNode systemInfo = deviceData.getChild("systemIdentification");
      // state and HtmApi live in other subtrees and are added to systemIdentification so
      // SYSTEM_COLUMNS_V1 can read them from one node.
      systemInfo.addChild(systemHealth.getChild("state"), false);
      systemInfo.addChild(deviceData.getChild("Versions").getChild("HtmApi"), false);
      systemNormal = systemHealth.getChild("state").text
                     .equalsIgnoreCase("normal");
      writeNamedTable(null, "System", SYSTEM_COLUMNS_V1, systemInfo);
      // escape runs before convertNewlines, so the line-break tags it inserts are not escaped.
      write("<table><tr><th>System Health</th><td>"
            +convertNewlines(escape(systemHealth.getChild("message").text))
            +"</td></tr></table>\r\n");

      XmlNode systemMetrics = deviceData.getChild("systemMetrics");
      XmlNode protectionMetrics = deviceData.getChild("protectionMetrics");
      systemMetrics.addChild(protectionMetrics.getChild("underRepairBytes"), false);
      String[][] columns = METRICS_COLUMNS_V1;
      if (!"1.0.0".equals(htmApiVersion)) {
         columns = METRICS_COLUMNS_V2;
      }
      for (int idx = 0; idx < columns.length; ++idx) {
         if (columns[idx][0].endsWith("Bytes")) {
            formatByteCount(systemMetrics, columns[idx][0]);
         }
      }
      writeNamedTable(null, null, columns, systemMetrics);
   }

   /**
    * XmlElement form of the system section. It sets systemNormal, adds the message with newlines
    * replaced by spaces, and byte-formats the metrics by key suffix.
    */
   private void buildSystem()
   {
      XmlElement componentsElement = new XmlElement("components").setDepth(1);
      XmlElement componentElement = createSection("System", componentsElement);
      pageComponents.add(componentElement);
      XmlNode systemHealth = deviceData.getChild("systemHealth");
      XmlNode systemInfo = deviceData.getChild("systemIdentification");
      systemInfo.addChild(systemHealth.getChild("state"));
      systemInfo.addChild(deviceData.getChild("Versions").getChild("HtmApi"));
      systemNormal = systemHealth.getChild("state").text
                     .equalsIgnoreCase("normal");
      {
         XmlNode message = systemHealth.getChild("message");
         message.text = message.text.replace("\n", " ");
         systemInfo.addChild(message);
      }
      TableBuilder builder = newTable(null, "System", SYSTEM_COLUMNS_V2);
      addRow(null, builder, systemInfo, SYSTEM_COLUMNS_V2);
      componentsElement.add(builder.toElement());

      XmlNode systemMetrics = deviceData.getChild("systemMetrics");
      XmlNode protectionMetrics = deviceData.getChild("protectionMetrics");
      systemMetrics.addChild(protectionMetrics.getChild("underRepairBytes"));
      String[][] columns = METRICS_COLUMNS_V1;
      if (!"1.0.0".equals(htmApiVersion)) {
         columns = METRICS_COLUMNS_V2;
      }
      for (int idx = 0; idx < columns.length; ++idx) {
         if (columns[idx][0].endsWith("Bytes")) {
            formatByteCount(systemMetrics, columns[idx][0]);
         }
      }
      writeNamedTable(null, null, columns, systemMetrics);
      builder = newTable(null, "Metrics", columns);
      addRow(null, builder, systemMetrics, columns);
      componentsElement.add(builder.toElement());
   }

   /**
    * Opens a bordered table with an optional caption, an optional leading header such as Index,
    * and one header per column label taken from the second entry. The caller writes the rows and
    * closes the table and paragraph.
    */
   private void writeTableHeader(String first, String caption, String columns[][])
   {
      write("<p><table border>");
      if (caption != null) {
         write("<caption><strong>"+caption+"</strong></caption>");
      }
      write("<tr>");
      if (first != null) {
         write("<th>"+first+"</th>");
      }
      for (int idx = 0; idx < columns.length; idx++) {
         write("<th>"+columns[idx][1]+"</th>");
      }
      write("</tr>\r\n");
   }

   /**
    * The header array has one extra slot when first is given. Index plus the 17 SLOT_COLUMNS
    * entries gives 18 headers, with Index at position 0.
    */
   private static TableBuilder newTable(String first, String caption, String columns[][])
   {
      TableBuilder table = new TableBuilder(caption);
      final String headers[];
      if (first != null) {
         headers = new String[1 + columns.length];
         headers[0] = first;
         for (int idx = 0; idx < columns.length; ++idx) {
            headers[idx + 1] = columns[idx][1];
         }
      } else {
         headers = new String[columns.length];
         for (int idx = 0; idx < columns.length; ++idx) {
            headers[idx] = columns[idx][1];
         }
      }
      table.setHeaders(headers);
      return table;
   }

   /**
    * Writes one row: the optional leading cell, then for each column the text of the child named
    * by the key. A cell class comes from ticketMap only when the column has a third entry mapping
    * to a marker: level 1 good, 2 warn, 3 error. The default 4 and any other level give a plain
    * cell.
    */
   private void writeRow(String first, XmlNode parent, String columns[][])
   {
      write("<tr>");
      if (first != null) {
         write("<td>"+escape(first)+"</td>");
      }
      for (int idx = 0; idx < columns.length; idx++) {
         XmlNode elem;
         // A null from getChildNode makes the text read throw NullPointerException. That and any
         // other exception in this cell are caught, and the cell reads Not Found with the key, so
         // one bad column does not stop the row.
         try {
            elem = parent.getChildNode(columns[idx][0]);
            String value = elem.text;
            int level = 4;
            FieldSet markings;
            if (columns[idx].length > 2 && ticketMap != null &&
                (markings = (FieldSet)ticketMap.get(columns[idx][2])) != null) {
               level = markings.getLevel();
            }
            switch (level) {
             case 1:
               write("<td class=statusGood>");
               break;
             case 2:
               write("<td class=statusWarn>");
               break;
             case 3:
               write("<td class=statusError>");
               break;
             default:
               write("<td>");
           }
            // Links built for the ID. column are written without escaping.
            if (isBuiltLink(value)) {
               write(value);
            } else {
               write(escape(value));
            }
            write("</td>");
         } catch (Exception ex) {
            write("<td>Not Found: "+columns[idx][0]);
         }
      }
      write("</tr>\r\n");
   }

   /**
    * TableBuilder counterpart of writeRow. The level passed to addCell defaults to 0 rather than 4
    * and is taken from the marker the same way.
    */
   private void addRow(String first, TableBuilder builder, XmlNode parent, String columns[][])
   {
      builder.startRow();
      if (first != null) {
         builder.addCell(first);
      }
      for (int idx = 0; idx < columns.length; ++idx) {
         XmlNode elem;
         try {
            elem = parent.getChildNode(columns[idx][0]);
            String value = elem.text;
            int level = 0;
            FieldSet markings;
            if (columns[idx].length > 2 && ticketMap != null &&
                (markings = (FieldSet)ticketMap.get(columns[idx][2])) != null) {
               level = markings.getLevel();
            }
            builder.addCell(value, level);
         } catch (Exception ex) {
            builder.addCell("Not Found: "+columns[idx][0]);
         }
      }
   }

   /**
    * Accepts only the exact link shape the summary tables build, for either label: the anchor
    * prefix with pageUrl and the label, then text T, a quote, a closing bracket, T again and the
    * closing anchor. T must contain no angle bracket or quote. With id 3 the middle is 3, quote,
    * bracket, 3, which splits at index 1 and matches. A middle of 3 then 4 fails, so that value is
    * escaped.
    */
   private boolean isBuiltLink(String value)
   {
      String[] labels = {ENCLOSURE_LABEL, SERVER_LABEL};
      for (String label : labels) {
         String prefix = "<a href=\"" + pageUrl + "&" + label + "=";
         if (!value.startsWith(prefix) || !value.endsWith("</a>")) {
            continue;
         }
         // Subtracting 4 strips the closing anchor tag, which is four characters long.
         String middle = value.substring(prefix.length(), value.length() - 4);
         int split = middle.indexOf("\">");
         if (split < 0) {
            continue;
         }
         String text = middle.substring(0, split);
         if (text.indexOf('<') < 0 && text.indexOf('>') < 0 && text.indexOf('"') < 0
             && middle.equals(text + "\">" + text)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Turns each two-character sequence of backslash then n into a line-break tag. Any other
    * backslash pair is copied unchanged, and a trailing lone backslash is kept. Text with no
    * backslash is returned as-is. For example, a, backslash, n, b becomes a, a line break, b,
    * while a backslash followed by t stays as written.
    */
   private static String convertNewlines(String body)
   {
      if (body.indexOf('\\') < 0) {
         return body;
      }
      StringBuilder buff = new StringBuilder();
      for (int idx = 0; idx < body.length(); ++idx) {
         char ch = body.charAt(idx);
         if (ch == '\\' && idx + 1 < body.length()) {
            ch = body.charAt(++idx);
            switch (ch) {
               case 'n':
                  buff.append("<br>");
                  break;
               default:
                  buff.append('\\');
                  buff.append(ch);
            }
         } else {
            buff.append(ch);
         }
      }
      return buff.toString();
   }
}
