/*
 * Models one disk drive below a QuantaSino system record as thirteen fields: the parent's address,
 * the drive index and eleven status or text values. A record is built in one of three ways. With a
 * parent, it reserves a DataStore position and registers itself. With an index only, it does
 * neither. From a file, onLoaded later finds the parent by its stored address and attaches the
 * record at slot 7. store fills fields from query results one at a time, and toXml and buildHtml
 * render them in indexOrder.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class QuantaSinoHddRecord extends FoundryRecord {

  // Constants
  private static final int MAX_ANALYSIS_TICKS = 90000;
  private static int slot0 = 0;

  private static int slot1 = 1;
  private static int slot2 = 2;
  private static int slot3 = 3;
  private static int slot4 = 4;
  private static int slot5 = 5;
  private static int slot6 = 6;
  private static int slot7 = 7;
  private static int slot8 = 8;
  private static int slot9 = 9;
  private static int slot10 = 10;
  private static int slot11 = 11;
  private static int slot12 = 12;
  private static int slot13 = 13;

  /**
   * Fault, Predictive Failure and the two array fields pair these labels with statusValidCodes;
   * the other enum fields take the labels alone.
   */
  private static final String statusLabels[] = {
    "DeAsserted", "Asserted", "Not Available"};
  private static final int statusValidCodes[] = {1, 3, 4};
  /**
   * Rendering order for XML and HTML, leaving out field 0, the parent address.
   */
  private static final int indexOrder[] = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

  private static final String hddTag = "Hdd";

  // This uses the queries in QuantaSinoSysRecord
  private static RevisionRange rootQuery = new RevisionRange(
    QuantaSinoSysRecord.sensorOid, 8);
  private static RevisionRange hddQuery = new RevisionRangeFactory(rootQuery, 1);
  /* package scope */ static final RevisionRange hddFieldQueries[] = {
    // 0: Parent Address
    // 1: Index
    new RevisionRangeImpl(hddQuery, 2, 2), // 2: Status
    new RevisionRangeImpl(hddQuery, 3, 3), // 3: Location
    new RevisionRangeImpl(hddQuery, 4, 4), // 4: Presence
    new RevisionRangeImpl(hddQuery, 5, 5), // 5: Fault
    new RevisionRangeImpl(hddQuery, 6, 6), // 6: Predictive Failure
    new RevisionRangeImpl(hddQuery, 7, 7), // 7: Hot Spare
    new RevisionRangeImpl(hddQuery, 8, 8), // 8: Consistency Check In Progress
    new RevisionRangeImpl(hddQuery, 9, 9), // 9: In Critical Array
    new RevisionRangeImpl(hddQuery, 10, 10), // 10: In Failed Array
    new RevisionRangeImpl(hddQuery, 11, 11), // 11: Rebuild Remap In Progress
    new RevisionRangeImpl(hddQuery, 12, 12) // 12: Rebuild Remap Aborted
  };

  // Constructors
  /* package scope */
  QuantaSinoHddRecord(int index, QuantaSinoSysRecord parent) {
    super('\u009e');
    this.parent = parent;
    // The id lookup, field setup and registration run under DataStore.lock, so no other record
    // can interleave between taking an id and registering.
    synchronized (DataStore.lock) {
      // Registration follows both field assignments, so the registered record already carries its
      // parent address and index.
      position = DataStore.findSpace(entryType);
      createFields();
      ((ParentAddressField) fields[0]).setValue(parent.getId());
      ((IndexField) fields[1]).setValue(index);
      DeviceLookup.register(this);
    }
    finishInit();
  }

  QuantaSinoHddRecord(int index) {
    super('\u009e');
    parent = null;
    createFields();
    ((IndexField) fields[1]).setValue(index);
    finishInit();
  }

  /* package scope */
  QuantaSinoHddRecord(RandomAccessFile inFile)
    throws IOException {
    super('\u009e');
    parent = null;
    createFields();
    // Loading fills the fields createFields just built, in array order; the parent link is
    // restored later in onLoaded.
    FieldSet.load(fields, inFile);
    finishInit();
  }

  private void finishInit() {
    ifIndex = getValue(1);
    name = this.toString();
    // onLoaded attaches the record at this slot on its parent, and buildHtml uses the same number
    // for listNames[7].
    slotIndex = 7;
  }

  private void createFields() {

    // Field Sets
    fields = new FieldSet[13];
    // Parent Address
    fields[0] = new ParentAddressField("Parent DataStore Address");
    // Index
    fields[1] = new IndexField("Index");
    // Status
    fields[2] = new EnumField("Status", QuantaSinoSysRecord.detailStatusNames,
                              QuantaSinoSysRecord.fieldWidths);
    // Location
    fields[3] = new TextField("Location", 64, 2);
    // Disk Presence
    fields[4] = new EnumField("Presence", statusLabels);
    // Device Fault
    fields[5] = new EnumField("Fault", statusLabels, statusValidCodes);
    // Predictive Failure
    fields[6] = new EnumField("Predictive Failure", statusLabels, statusValidCodes);
    // Hot Spare
    fields[7] = new EnumField("Hot Spare", statusLabels);
    // Consistency Check In Progress
    fields[8] = new EnumField("Consistency Check In Progress", statusLabels);
    // In Critical Array
    fields[9] = new EnumField("In Critical Array", statusLabels, statusValidCodes);
    // In Failed Array
    fields[10] = new EnumField("In Failed Array", statusLabels, statusValidCodes);
    // Rebuild Remap In Progress
    fields[11] = new EnumField("Rebuild Remap In Progress", statusLabels);
    // Rebuild Remap Aborted
    fields[12] = new EnumField("Rebuild Remap Aborted", statusLabels);
  }

  /* internally used */
  @Override
  final int[] getFieldIndexes() {
    // Returns a fresh array on each call, so callers may change it without touching indexOrder.
    return new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
  }

  /* internally used		*/
  @Override
  final void onLoaded() {
    // The parent must already be registered with DeviceLookup, since the result is used at once.
    parent = (QuantaSinoSysRecord) DeviceLookup.lookup(fields[0].getValue());
    parent.attach(slotIndex, this);
  }

  @Override
  final String toXml() {
    StringBuffer xml = new StringBuffer(1000);
    xml.append("<" + hddTag + ">\r\n");
    for (int p = 0; p < indexOrder.length; p++) {
      xml.append(ByteUtils.toText(fields[indexOrder[p]]));
    }
    xml.append("</" + hddTag + ">\r\n");
    return ((xml.toString()));
  }

  @Override
  final byte[] getRawData() {
    return null;
  }

  private static String buildHtml(int type) {
    QuantaSinoHddRecord hdd = null;
    try {
      // A null argument selects the RandomAccessFile constructor; any exception is swallowed and
      // leaves hdd null.
      hdd = new QuantaSinoHddRecord(null);
    } catch (Exception x) {}
    if (hdd == null) {
      return "<p>No QuantaSinoHdd object!</p>\n";
    }
    String root = "QuantaSino [2U] HDD";
    switch (type) {
      case 0:
        return (FieldSet.toHtml(hdd.fields, hdd.getRootPath(), root));
      case 1:
        // Type 1 renders only the indexOrder fields as a list; type 0 above renders all fields
        // under the root path.
        return (FieldSet.toHtml(hdd.fields, indexOrder,
                                hddTag, QuantaSinoSysRecord.listNames[7]));

      default:
        return "<p>Bad Type: " + type + "</p>\n";
    }
  }

  final boolean store(int[] idx, String value) {
    // The caller's array is changed in place.
    idx[idx.length - 1] = 0; // Zero the trailing index component before matching
    int p = RevisionRange.findInstance(idx, hddFieldQueries);
    if (p >= 0) {
      dirty = true;
      fields[p].setValue(value);
      // True marks the record complete: with thirteen fields, p of 12 returns true and p of 5
      // returns false.
      if (p == fields.length - 1) {
        return true; // Last field of the record
      }
      else {
        return false;
      }
    }
    // Reached only when no query matched; the log line is written only when settings flag 64 is
    // on.
    if (Settings.hasFlags(64)) {
      Logger.log(90600, "QuantaSinoHdd.store() ILLEGAL INDEX: " + p);
    }
    return false;
  }

  // Object Methods
  @Override
  public final String toString() {
    // finishInit copies this into name, so field 1 must be set first.
    return "QuantaSinoHdd [" + fields[1] + "]";
  }

}
