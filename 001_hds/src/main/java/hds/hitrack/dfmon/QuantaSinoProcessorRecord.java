/*
 * Models one processor below a QuantaSino system record as seven fields: the parent's address, the
 * processor index, a status and four text values. Construction with a parent reserves a DataStore
 * position and registers the record, while the index-only form does neither. A file-built record
 * restores its parent in onLoaded and attaches at slot 0. store fills fields from query results
 * and signals when the last field arrives, and toXml and buildHtml render fields 1 to 6.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class QuantaSinoProcessorRecord extends FoundryRecord {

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
  private static final int processorFieldIndexes[] = {1, 2, 3, 4, 5, 6};

  private static final String processorTag = "Processor";

  // This uses the queries in QuantaSinoSysRecord
  private static RevisionRange rootQuery = new RevisionRange(
    QuantaSinoSysRecord.sensorOid, 1);
  /**
   * Derived from rootQuery over QuantaSinoSysRecord.sensorOid; each entry below covers a single
   * column under it.
   */
  private static RevisionRange processorQuery = new RevisionRangeFactory(
    rootQuery, 1);
  /* package scope */ static final RevisionRange processorFieldQueries[] = {
    // 0: Parent Address
    // 1: Index
    new RevisionRangeImpl(processorQuery, 2, 2), // 2: Status
    new RevisionRangeImpl(processorQuery, 3, 3), // 3: Location
    new RevisionRangeImpl(processorQuery, 4, 4), // 4: Manufacturer
    new RevisionRangeImpl(processorQuery, 5, 5), // 5: Model
    new RevisionRangeImpl(processorQuery, 6, 6) // 6: Info Frequency
  };

  // Constructors
  /* package scope */
  QuantaSinoProcessorRecord(int index, QuantaSinoSysRecord parent) {
    super('\u0099');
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

  QuantaSinoProcessorRecord(int index) {
    super('\u0099');
    parent = null;
    createFields();
    ((IndexField) fields[1]).setValue(index);
    finishInit();
  }

  /* package scope */
  QuantaSinoProcessorRecord(RandomAccessFile inFile)
    throws IOException {
    super('\u0099');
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
    // Slot 0 is both where onLoaded attaches this record and the listNames entry used by
    // buildHtml.
    slotIndex = 0;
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
    // Manufacturer
    fields[4] = new TextField("Manufacturer", 64, 2);
    // Model
    fields[5] = new TextField("Model", 64, 2);
    // Info Frequency
    fields[6] = new TextField("Info Frequency", 64, 2);
  }

  /* internally used */
  @Override
  final int[] getFieldIndexes() {
    // Returns a fresh array on each call, so callers may change it without touching
    // processorFieldIndexes.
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
    xml.append("<" + processorTag + ">\r\n");
    for (int p = 0; p < processorFieldIndexes.length; p++) {
      xml.append(ByteUtils.toText(fields[processorFieldIndexes[p]]));
    }
    xml.append("</" + processorTag + ">\r\n");
    return ((xml.toString()));
  }

  @Override
  final byte[] getRawData() {
    return null;
  }

  private static String buildHtml(int type) {
    QuantaSinoProcessorRecord proc = null;
    try {
      // A null argument selects the RandomAccessFile constructor; any exception is swallowed and
      // leaves proc null.
      proc = new QuantaSinoProcessorRecord(null);
    } catch (Exception x) {}
    if (proc == null) {
      return "<p>No QuantaSinoProcessor object!</p>\n";
    }
    String root = "QuantaSino [2U] Processor";
    switch (type) {
      case 0:
        return (FieldSet.toHtml(proc.fields, proc.getRootPath(), root));
      case 1:
        return (FieldSet.toHtml(proc.fields, processorFieldIndexes,
                                processorTag,
                                QuantaSinoSysRecord.listNames[0]));

      default:
        return "<p>Bad Type: " + type + "</p>\n";
    }
  }

  final boolean store(int[] idx, String value) {
    // The caller's array is changed in place.
    idx[idx.length - 1] = 0; // Zero the trailing index component before matching
    int p = RevisionRange.findInstance(idx, processorFieldQueries);
    if (p >= 0) {
      dirty = true;
      fields[p].setValue(value);
      // With seven fields, p of 6 returns true to mark the record complete, while p of 2 returns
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
                 "QuantaSinoProc.store() ILLEGAL INDEX: " + p);
    }
    return false;
  }

  // Object Methods
  @Override
  public final String toString() {
    return "QuantaSinoProc [" + fields[1] + "]";
  }

}
