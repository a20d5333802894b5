/*
 * Models one memory module below a QuantaSino system record as seven fields: the parent's address,
 * the module index, a status and four text values. Construction with a parent reserves a DataStore
 * position and registers the record. A file-built record instead restores its parent in onLoaded
 * and attaches at slot 1. store fills fields from query results and signals when the last field
 * arrives, and toXml and buildHtml render fields 1 to 6.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class QuantaSinoMemoryRecord extends FoundryRecord {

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
  /**
   * Rendering order for XML and HTML; field 0, the parent address, is never shown.
   */
  private static final int memoryFieldIndexes[] = {1, 2, 3, 4, 5, 6};

  private static final String memoryTag = "Memory";

  // This uses the queries in QuantaSinoSysRecord
  private static RevisionRange rootQuery = new RevisionRange(
    QuantaSinoSysRecord.sensorOid, 2);
  /**
   * Derived from rootQuery over QuantaSinoSysRecord.sensorOid; each entry below covers a single
   * column under it.
   */
  private static RevisionRange memoryQuery = new RevisionRangeFactory(
    rootQuery, 1);
  /* package scope */ static final RevisionRange memoryFieldQueries[] = {
    // 0: Parent Address
    // 1: Index
    new RevisionRangeImpl(memoryQuery, 2, 2), // 2: Status
    new RevisionRangeImpl(memoryQuery, 3, 3), // 3: Location
    new RevisionRangeImpl(memoryQuery, 4, 4), // 4: Model
    new RevisionRangeImpl(memoryQuery, 5, 5), // 5: Info Frequency
    new RevisionRangeImpl(memoryQuery, 6, 6) // 6: Info Size
  };

  // Constructors
  /* package scope */
  QuantaSinoMemoryRecord(int index, QuantaSinoSysRecord parent) {
    super('\u0098');
    this.parent = parent;
    // Id lookup, field setup and registration form one step under DataStore.lock.
    synchronized (DataStore.lock) {
      position = DataStore.findSpace(entryType);
      createFields();
      ((ParentAddressField) fields[0]).setValue(parent.getId());
      ((IndexField) fields[1]).setValue(index);
      // Registration comes after both fields are set, so the registered record carries its parent
      // address and index.
      DeviceLookup.register(this);
    }
    finishInit();
  }

  /**
   * Leaves the record without a DataStore position, parent address or registration.
   */
  QuantaSinoMemoryRecord(int index) {
    super('\u0098');
    parent = null;
    createFields();
    ((IndexField) fields[1]).setValue(index);
    finishInit();
  }

  /* package scope */
  QuantaSinoMemoryRecord(RandomAccessFile inFile)
    throws IOException {
    super('\u0098');
    parent = null;
    createFields();
    // Fields are read in array order into those createFields built; the parent link is restored
    // later in onLoaded.
    FieldSet.load(fields, inFile);
    finishInit();
  }

  private void finishInit() {
    ifIndex = getValue(1);
    name = this.toString();
    // Slot 1 is both where onLoaded attaches this record and the listNames entry used by
    // buildHtml.
    slotIndex = 1;
  }

  private void createFields() {

    // Field Sets
    fields = new FieldSet[7];
    // Parent Address
    fields[0] = new ParentAddressField("Parent DataStore Address");
    // Index
    fields[1] = new IndexField("Index");
    // Status
    fields[2] = new EnumField("Status", QuantaSinoSysRecord.presenceNames);
    // Location
    fields[3] = new TextField("Location", 64, 2);
    // Model
    fields[4] = new TextField("Model", 64, 2);
    // Info Frequency
    fields[5] = new TextField("Info Frequency", 64, 2);
    // Info Size
    fields[6] = new TextField("Info Size", 64, 2);
  }

  /* internally used */
  @Override
  final int[] getFieldIndexes() {
    return new int[] {1, 2, 3, 4, 5, 6};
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
    xml.append("<" + memoryTag + ">\r\n");
    for (int p = 0; p < memoryFieldIndexes.length; p++) {
      xml.append(ByteUtils.toText(fields[memoryFieldIndexes[p]]));
    }
    xml.append("</" + memoryTag + ">\r\n");
    return ((xml.toString()));
  }

  @Override
  final byte[] getRawData() {
    return null;
  }

  private static String buildHtml(int type) {
    QuantaSinoMemoryRecord sinoMemory = null;
    try {
      // A null argument selects the RandomAccessFile constructor; any exception is swallowed and
      // leaves sinoMemory null.
      sinoMemory = new QuantaSinoMemoryRecord(null);
    } catch (Exception x) {}
    if (sinoMemory == null) {
      return "<p>No QuantaSinoMemory object!</p>\n";
    }
    String root = "QuantaSino [2U] Memory";
    switch (type) {
      case 0:
        return (FieldSet.toHtml(sinoMemory.fields, sinoMemory.getRootPath(),
                                root));
      case 1:
        return (FieldSet.toHtml(sinoMemory.fields, memoryFieldIndexes,
                                memoryTag,
                                QuantaSinoSysRecord.listNames[1]));

      default:
        return "<p>Bad Type: " + type + "</p>\n";
    }
  }

  final boolean store(int[] idx, String value) {
    // The caller's array is changed in place.
    idx[idx.length - 1] = 0; // Zero the trailing index component before matching
    int p = RevisionRange.findInstance(idx, memoryFieldQueries);
    if (p >= 0) {
      dirty = true;
      fields[p].setValue(value);
      // With seven fields, p of 6 returns true to mark the record complete, while p of 3 returns
      // false.
      if (p == fields.length - 1) {
        return true; // Last field of the record
      }
      else {
        return false;
      }
    }
    // Reached only when no query matched; logging depends on settings flag 64.
    if (Settings.hasFlags(64)) {
      Logger.log(90600,
                 "QuantaSinoMemory.store() ILLEGAL INDEX: " + p);
    }
    return false;
  }

  // Object Methods
  @Override
  public final String toString() {
    return "QuantaSinoMemory [" + fields[1] + "]";
  }

}
