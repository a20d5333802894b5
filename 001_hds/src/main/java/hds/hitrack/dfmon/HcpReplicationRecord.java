/*
 * Holds one row of the HCP replication table as a persistent DataStore record whose 21 field slots
 * are filled column by column from table values and rendered as XML or HTML. A record is either
 * created live for an HcpSystem, which allocates and writes its DataStore entry under
 * DataStore.lock, or read back from a file, in which case the parent stays null until onLoaded
 * resolves it from the stored parent address and attaches the record. The parent's MIB version
 * selects which columns apply in each of getFieldIndexes, toXml and storeField, so the parent must
 * be set before those calls.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

final class HcpReplicationRecord extends DataObject {
  // A row of the HCP replication table.

  private static final int timeoutMillis = 90000;

  // Field indexes
  private static int index0 = 0;
  private static int index1 = 1;
  private static int index2 = 2;
  private static int index3 = 3;
  private static int index4 = 4;
  private static int index5 = 5;
  private static int index6 = 6;
  private static int index7 = 7;
  private static int index8 = 8;
  private static int index9 = 9;
  private static int index10 = 10;
  private static int index11 = 11;
  private static int index12 = 12;
  private static int index13 = 13;
  private static int index14 = 14;
  /**
   * The 'b' names repeat the slot number of their plain counterpart, so index14b and index14, for
   * example, address the same slot.
   */
  private static int index14b = 14;
  private static int index15 = 15;
  private static int index16 = 16;
  private static int index16b = 16;
  private static int index17 = 17;
  private static int index17b = 17;
  private static int index18 = 18;
  private static int index18b = 18;
  private static int index19 = 19;
  private static int index20 = 20;
  private static int index20b = 20;
  private static int index21 = 21;

  // Strings for enum types
  private static String[] roleNames = { null, "Source", "Target" }; // index is role
  private static String[] suspendStateNames = { null, "Suspended", "Resumed" }; // index is state
  private static String[] masterNames = { null, "Primary", "Replica" }; // index is flag
  private static String[] activeModeNames = { null, "Active/Passive", "Active/Active" }; // index is mode

  // Field index lists by MIB version
  private static final int[] basicFieldIds = { 1, 2, 3, 4, 5, 6,  7,  8, 9, 10, 11, 12, 13, 14 };
  private static final int[] extendedFieldIds = { 1, 2, 3, 4, 5, 6,  7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
  private static final int[] fieldIds17 = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 };
  private static final int[] fieldIds18 = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 };
  private static final int[] fieldIds20 = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };
  private static final String replicationTypeName = "Replication";

  // Field definitions
  static final RevisionRange replicationRootType = new RevisionRange(HcpSystem.replicationRoot,1);
  /**
   * Each RevisionRangeImpl below pairs a column number under the replication group with the field
   * slot that receives it; columns 15 and 16 have no entry, so from column 17 on the slot is two
   * lower, for example column 20 lands in slot 18, Link Type.
   */
  private static RevisionRange replicationGroupType = new RevisionRangeFactory(replicationRootType, 1);
  private static RevisionRange fieldType2 = new RevisionRangeImpl(replicationGroupType, 2, index2);
  private static RevisionRange fieldType3 = new RevisionRangeImpl(replicationGroupType, 3, index3);
  private static RevisionRange fieldType4 = new RevisionRangeImpl(replicationGroupType, 4, index4);
  private static RevisionRange fieldType5 = new RevisionRangeImpl(replicationGroupType, 5, index5);
  private static RevisionRange fieldType6 = new RevisionRangeImpl(replicationGroupType, 6, index6);
  private static RevisionRange fieldType7 = new RevisionRangeImpl(replicationGroupType, 7, index7);
  private static RevisionRange fieldType8 = new RevisionRangeImpl(replicationGroupType, 8, index8);
  private static RevisionRange fieldType9 = new RevisionRangeImpl(replicationGroupType, 9, index9);
  private static RevisionRange fieldType10 = new RevisionRangeImpl(replicationGroupType, 10, index10);
  private static RevisionRange fieldType11 = new RevisionRangeImpl(replicationGroupType, 11, index11);
  private static RevisionRange fieldType12 = new RevisionRangeImpl(replicationGroupType, 12, index12);
  private static RevisionRange fieldType13 = new RevisionRangeImpl(replicationGroupType, 13, index13);
  private static RevisionRange fieldType14 = new RevisionRangeImpl(replicationGroupType, 14, index14);
  private static RevisionRange fieldType17 = new RevisionRangeImpl(replicationGroupType, 17, index15);
  private static RevisionRange fieldType18 = new RevisionRangeImpl(replicationGroupType, 18, index16);
  private static RevisionRange fieldType19 = new RevisionRangeImpl(replicationGroupType, 19, index17);
  private static RevisionRange fieldType20 = new RevisionRangeImpl(replicationGroupType, 20, index18);
  private static RevisionRange fieldType21 = new RevisionRangeImpl(replicationGroupType, 21, index19);
  private static RevisionRange fieldType22 = new RevisionRangeImpl(replicationGroupType, 22, index20b);

  /**
   * Column tables that storeField chooses from by MIB version; each longer table repeats the
   * shorter one and appends newer columns, the five tables ending at column 14, 18, 19, 20 and 22
   * in turn.
   */
  static final RevisionRange[] basicFieldTypes = { fieldType2, fieldType3, fieldType4, fieldType5, fieldType6,
    fieldType7, fieldType8, fieldType9, fieldType10, fieldType11, fieldType12, fieldType13, fieldType14};

  static final RevisionRange[] fieldTypes15 = { fieldType2, fieldType3, fieldType4, fieldType5, fieldType6,
    fieldType7, fieldType8, fieldType9, fieldType10, fieldType11, fieldType12, fieldType13, fieldType14, fieldType17, fieldType18};

  static final RevisionRange[] fieldTypes16 = { fieldType2, fieldType3, fieldType4, fieldType5, fieldType6,
    fieldType7, fieldType8, fieldType9, fieldType10, fieldType11, fieldType12, fieldType13, fieldType14, fieldType17, fieldType18, fieldType19};

  static final RevisionRange[] fieldTypes17 = { fieldType2, fieldType3, fieldType4, fieldType5, fieldType6,
    fieldType7, fieldType8, fieldType9, fieldType10, fieldType11, fieldType12, fieldType13, fieldType14, fieldType17, fieldType18, fieldType19, fieldType20};

  static final RevisionRange[] fieldTypes19 = { fieldType2, fieldType3, fieldType4, fieldType5, fieldType6,
    fieldType7, fieldType8, fieldType9, fieldType10, fieldType11, fieldType12, fieldType13, fieldType14, fieldType17, fieldType18, fieldType19, fieldType20, fieldType21, fieldType22};

  /**
   * Creates a new row for a live system: position allocation, field setup, the parent address in
   * slot 0, the row index in slot 1 and the first write all happen together under the store lock,
   * and initState runs afterwards because it needs the Index field set.
   */
  HcpReplicationRecord(int index, HcpSystem system) {
    super('\u00c3');
    this.parent = system;
    synchronized (DataStore.lock) {
      position = DataStore.allocateRecord(entryType);
      createFields();
      ((AddressField) fields[index0]).setValue(system.getAddress());
      ((IntField) fields[index1]).setValue(index);
      DataStore.writeRecord(this);
    }
    initState();
  }

  /**
   * Rebuilds a row from the data file; parent stays null here until onLoaded sets it, so
   * version-dependent methods must not run before then.
   */
  HcpReplicationRecord(RandomAccessFile bfile) throws IOException {
    super('\u00c3');
    parent = null;
    createFields();
    FieldSet.readFields(fields, bfile);
    initState();
  }

  /**
   * Shared by both constructors and run only once the fields hold their values, since name comes
   * from toString, which reads the Index field; slotIndex 2 is the slot passed to the parent's
   * attach in onLoaded, where storage records use 1.
   */
  private void initState() {
    ifIndex = setDefaultType(1);
    name = toString();
    slotIndex = 2;
  }

  /**
   * Allocates slots 0 to 20; the column tables and the id lists address fields by these slot
   * numbers, so moving a field to another slot means changing them as well. Slot 0 keeps the
   * parent's DataStore address and slot 1 the row index; the rest receive table columns.
   */
  private void createFields() {
    fields = new FieldSet[21];
    fields[index0] = new AddressField("Parent DataStore Address");
    fields[index1] = new IntField("Index");
    fields[index2] = new StringField("Link Name", 30);
    fields[index3] = new StringField("Link ID", 20);
    fields[index4] = new StringField("Remote Name", 30);
    fields[index5] = new IntField("Remote Port");
    fields[index6] = new StringField("State", 30);
    fields[index7] = new EnumField("Authoritative", roleNames);
    fields[index8] = new EnumField("Suspended", suspendStateNames);
    fields[index9] = new EnumField("Master", masterNames);
    fields[index10] = new AddressField("Backlog Seconds");
    fields[index11] = new ByteCountFormatter("Total Bytes");
    fields[index12] = new AddressField("Byte Transfer Rate");
    fields[index13] = new AddressField("Total Operations");
    fields[index14] = new AddressField("Operations Rate");
    fields[index15] = new AddressField("Objects To Be Replicated");
    fields[index16b] = new ByteCountFormatter("Bytes To Be Replicated");
    fields[index17] = new StringField("Link Network", 80, 2);
    fields[index18] = new EnumField("Link Type",activeModeNames);
    fields[index19] = new StringField("Replication Verification Service", 80, 2);
    // The verification time starts at the epoch, Date(0), until a value is stored.
    fields[index20b] = new DateField("Last Verification Time", new Date(0), new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy"));
    ((DateField) fields[index20b]).setStyle(2);
  }


  @Override
  final int[] getFieldIndexes() {
    // The small margin lets a version held as a value just under a threshold, such as 6.99999 for
    // 7.0, still reach its band. Each band lists slots in display order: from 6.0 on Link Network
    // (17) follows Remote Name (4), from 7.0 on Link Type (18) also follows Link ID (3), and at
    // 7.2 the verification slots 19 and 20 follow State (6).
    double version = ((HcpSystem)parent).getMibVersion() + 0.0001;
    int[] fieldIds;
    if(version >= 7.2)
        fieldIds = new int[] { 2,3,18,4,17,5,6,19,20,7,8,9,10,11,12,13,14,15,16 };

    else if(version >= 7.0)
      fieldIds = new int[] { 2,3,18,4,17,5,6,7,8,9,10,11,12,13,14,15,16 };
    else if(version >= 6.0)
      fieldIds = new int[] { 2,3,4,17,5,6,7,8,9,10,11,12,13,14,15,16 };
    else if(version >= 4.0)
      fieldIds = new int[] { 2,3,4,5,6,7,8,9,10,11,12,13,14,15,16 };
    else
      fieldIds = new int[] { 2,3,4,5,6,7,8,9,10,11,12,13,14 };

    return fieldIds;
  }

  @Override
  final void onLoaded() {
    // Resolves the parent from the address kept in slot 0 and registers this record with it under
    // slotIndex; a record read from file needs this before any version-dependent method runs.
    parent = (HcpSystem) DataStore.getSpecific2(fields[index0].getValue());
    parent.attach(slotIndex, this);
  }

  @Override
  final String toXml() {
    // Emits slots in plain ascending order starting at 1, so the row index is included and the
    // parent address in slot 0 is never written; a 6.5 system, for example, gets slots 1 to 17
    // inside one Replication element.
    StringBuffer buffer = new StringBuffer(1000);
    int[] fieldIds;
    double version = ((HcpSystem)parent).mibVersion;
    if(version >= 7.2)
      fieldIds = fieldIds20;
    else if(version >= 7.0)
      fieldIds = fieldIds18;
    else if(version >= 6.0)
      fieldIds = fieldIds17;
    else if (version >= 4.0)
      fieldIds = extendedFieldIds;
    else
      fieldIds = basicFieldIds;

    buffer.append("<"+replicationTypeName+">\r\n");
    for(int i = 0; i < fieldIds.length; i++)
      buffer.append(StringUtil.fieldToXml(fields[fieldIds[i]]));
    buffer.append("</"+replicationTypeName+">\r\n");
    return buffer.toString();
  }

  @Override
  final byte[] getRawData() {
    return null;
  }

  /**
   * Builds a throwaway record through the file constructor with no file, only to reach its field
   * definitions; any exception there yields the 'No HcpReplicationRecord object' paragraph. Type 0
   * renders slots 1 to 20 as a table, type 1 renders slots 1 to 17 as a list, and any other type
   * returns a 'Bad Type' paragraph.
   */
  static String describeType(int type) {
    HcpReplicationRecord thisHcpRepl = null;
    try { thisHcpRepl = new HcpReplicationRecord(null); }
    catch (Exception e) {}
    if (thisHcpRepl == null) return "<p>No HcpReplicationRecord object!</p>\n";
    String helper;
    switch (type) {
      case 0:
        helper = FieldSet.renderTable(thisHcpRepl.fields, fieldIds20, "Hcp Replication");
        break;
      case 1:
        helper = FieldSet.renderList(thisHcpRepl.fields, fieldIds17, "Replication", "ReplicationList");
        break;
      default:
        helper = "<p>Bad Type: " + type + "</p>\n";
    }
    return helper;
  }

  /**
   * Stores one table value into the slot its column id maps to and returns true only when that
   * slot is the last column for the parent's MIB version, signalling a complete row. The last
   * element of the caller's id array is set to zero in place before matching, so the array must be
   * non-empty and is changed for the caller. At version 6.5, for example, fieldTypes16 is searched
   * and a value for column 19 lands in slot 17, Link Network, which equals lastValue and returns
   * true.
   */
  final boolean storeField(int[] targetFieldId, String value) {
    targetFieldId[targetFieldId.length - 1] = 0;
    RevisionRange[] fieldTypes;
    int lastValue;
  	double version = ((HcpSystem)parent).mibVersion;
    if(version >= 7.2){
      lastValue = index20;
      fieldTypes = fieldTypes19;
    }
    else if(version >= 7.0){
      lastValue = index18;
      fieldTypes = fieldTypes17;
    }
    else if(version >= 6.0){
      lastValue = index17;
      fieldTypes = fieldTypes16;
    }
    else if(version >= 4.0){
      lastValue = index16;
      fieldTypes = fieldTypes15;
    }
    else {
      lastValue = index14;
      fieldTypes = fieldTypes17;
    }
    int index;
    // findInstance gives the slot of the matching column, or a negative value when none matches; a
    // match marks the record dirty before the value is set.
    if ((index = RevisionRange.findInstance(targetFieldId, fieldTypes)) >= 0) {
      dirty = true;
      fields[index].setValue(value);
      // Clear the verification time when it is within two days of the epoch.
      if(index == index20 && setDefaultType(index20b) < 172800000L)
        ((DateField) fields[index20b]).setValue(0L);
      // Return true if this is the last instanced field in the row.
      if (index == lastValue) return true;
      else return false;
    }
    // Unmatched ids are logged only when configuration flag 64 is set; the method then returns
    // false, as it does for any non-final column.
    if (ConfigManager.hasFlags(64))
        Logger.log(90612, "HcpReplicationRecord.store() ILLEGAL INDEX: "+index);
    return false;
  }

  /**
   * The text is 'Replication: (' plus the Index field, so name depends on slot 1 being set.
   */
  @Override
  public final String toString() { return "Replication: (" + fields[index1] + ")"; }
}
