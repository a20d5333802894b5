/*
 * Holds one row of the HCP storage table as a persistent DataStore record with ten field slots,
 * created live for an HcpSystem or read back from a file. Slot 0 keeps the parent's DataStore
 * address and slot 1 the row index; slots 2 to 9 receive table columns through storeField. The
 * parent's MIB version, 5.0 and above or below it, decides which columns are stored, listed and
 * written to XML, so onLoaded must set the parent of a file-read record before those calls.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class HcpStorageRecord extends DataObject {
  // A row of the HCP storage table.

  private static final int index0 = 90000;

  // Field indexes
  private static int index1 = 0;
  private static int index2 = 1;
  private static int index3 = 2;
  private static int index4 = 3;
  private static int index5 = 4;
  private static int index6 = 5;
  private static int index7 = 6;
  private static int index8 = 7;
  private static int index9 = 8;
  private static int index10 = 9;
  private static int index11 = 10;

  private static String[] statusNames = { "Unavailable", "Broken", "Suspended", "Initialized", "Available", "Degraded"};
  /**
   * statusLevels pairs with statusNames by position, so Available gets level 1 and Unavailable
   * level 4.
   */
  private static final int[] statusLevels = { 4, 3, 2, 2, 1, 3 };
  /**
   * The short list covers slots 1 to 7, through Status; the full list adds Features (8) and Spin
   * State (9).
   */
  private static final int[] storageFieldIds = { 1, 2, 3, 4, 5, 6, 7 };
  private static final int[] storageFieldIdsAll = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };

  private static final String storageTypeName = "Storage";

  // Field definitions
  static final RevisionRange storageRootType = new RevisionRange(HcpSystem.storageRoot,1);
  private static RevisionRange storageGroupType = new RevisionRangeFactory(storageRootType, 1);
  /**
   * Columns 2 to 7 map to slots 2 to 7; column 9 goes to slot 8, Features, and column 11 to slot
   * 9, Spin State, with no entry for columns 8 and 10.
   */
  private static RevisionRange fieldType2 = new RevisionRangeImpl(storageGroupType, 2, index3);
  private static RevisionRange fieldType3 = new RevisionRangeImpl(storageGroupType, 3, index4);
  private static RevisionRange fieldType4 = new RevisionRangeImpl(storageGroupType, 4, index5);
  private static RevisionRange fieldType5 = new RevisionRangeImpl(storageGroupType, 5, index6);
  private static RevisionRange fieldType6 = new RevisionRangeImpl(storageGroupType, 6, index7);
  private static RevisionRange fieldType7 = new RevisionRangeImpl(storageGroupType, 7, index8);
  private static RevisionRange fieldType9 = new RevisionRangeImpl(storageGroupType, 9, index9);
  private static RevisionRange fieldType11 = new RevisionRangeImpl(storageGroupType, 11, index10);

  static final RevisionRange[] basicFieldTypes = { fieldType2, fieldType3, fieldType4, fieldType5, fieldType6, fieldType7 };
  static final RevisionRange[] extendedFieldTypes = { fieldType2, fieldType3, fieldType4, fieldType5, fieldType6, fieldType7, fieldType9, fieldType11 };

  /**
   * Allocates the record, fills the two key slots and writes it together under DataStore.lock,
   * then derives the name once the Index field is set.
   */
  HcpStorageRecord(int index, HcpSystem system) {
    super('\u00c2');
    this.parent = system;
    synchronized (DataStore.lock) {
      position = DataStore.allocateRecord(entryType);
      createFields();
      ((AddressField) fields[index1]).setValue(system.getAddress());
      ((IntField) fields[index2]).setValue(index);
      DataStore.writeRecord(this);
    }
    initState();
  }

  /**
   * Rebuilds a row from the data file with no parent; onLoaded supplies it later.
   */
  HcpStorageRecord(RandomAccessFile bfile) throws IOException {
    super('\u00c2');
    parent = null;
    createFields();
    FieldSet.readFields(fields, bfile);
    initState();
  }

  /**
   * slotIndex 1 is the slot under which onLoaded attaches this record to its parent.
   */
  private void initState() {
    ifIndex = setDefaultType(1);
    name = toString();
    slotIndex = 1;
  }

  private void createFields() {
    fields = new FieldSet[10];
    fields[index1] = new AddressField("Parent DataStore Address");
    fields[index2] = new IntField("Index");
    fields[index3] = new IntField("Node Number");
    fields[index4] = new ByteCountFormatter("Usage");
    fields[index5] = new ByteCountFormatter("Availability");
    fields[index6] = new ByteCountFormatter("Capacity");
    fields[index7] = new StringField("Channel Unit", 30);
    fields[index8] = new EnumField("Status", statusNames, statusLevels);
    fields[index9] = new StringField("Features", 160, 2);
    fields[index10] = new StringField("Spin State", 80, 2);
  }


  @Override
  final int[] getFieldIndexes() {
  	// The margin keeps a version held just under 5.0, such as 4.99999, in the extended band, where
  	// the display list grows from slots 1 to 7 to slots 1 to 9.
  	double version = ((HcpSystem)parent).getMibVersion() + 0.0001;
    if(version >= 5.0) {
      return new int[] { 1,2,3,4,5,6,7,8,9 };
    }
    else {
      return new int[] { 1,2,3,4,5,6,7 };
    }
  }

  @Override
  final void onLoaded() {
    parent = (HcpSystem) DataStore.getSpecific2(fields[index1].getValue());
    parent.attach(slotIndex, this);
  }

  @Override
  final String toXml() {
    // As in the display list, slot 0, the parent address, is left out of the XML.
    StringBuffer buffer = new StringBuffer(1000);
    int[] fieldIds;
    double version = ((HcpSystem)parent).mibVersion;
    if(version >= 5.0) {
      fieldIds = storageFieldIdsAll;
    }
    else {
      fieldIds = storageFieldIds;
    }

    buffer.append("<"+storageTypeName+">\r\n");
    for(int i = 0; i < fieldIds.length; i++)
      buffer.append(StringUtil.fieldToXml(fields[fieldIds[i]]));
    buffer.append("</"+storageTypeName+">\r\n");
    return buffer.toString();
  }

  @Override
  final byte[] getRawData() {
    return null;
  }

  /**
   * Builds a throwaway record with no file to reach its field definitions; a failure yields the
   * 'No HcpStorageRecord object' paragraph, type 0 renders all nine slots as a table and other
   * types return 'Bad Type'.
   */
  static String describeType(int type) {
    HcpStorageRecord thisHcpStorage = null;
    try { thisHcpStorage = new HcpStorageRecord(null); }
    catch (Exception e) {}
    if (thisHcpStorage == null) return "<p>No HcpStorageRecord object!</p>\n";
    String helper;
    switch (type) {
      case 0:
        helper = FieldSet.renderTable(thisHcpStorage.fields, storageFieldIdsAll, "HCP Storage");
        break;
      case 1:
        // Always the short list.
        helper = FieldSet.renderList(thisHcpStorage.fields, storageFieldIds, "Storage", "StorageList");
        break;
      default:
        helper = "<p>Bad Type: " + type + "</p>\n";
    }
    return helper;
  }

  /**
   * At 5.0 and above the row is complete once Spin State, column 11 in slot 9, is stored; below
   * 5.0 it is complete at Status, column 7 in slot 7. The caller's id array has its last element
   * zeroed in place first, so it must be non-empty.
   */
  final boolean storeField(int[] targetFieldId, String value) {
    targetFieldId[targetFieldId.length - 1] = 0;
    RevisionRange[] fieldTypes;
    int lastValue;
  	double version = ((HcpSystem)parent).mibVersion;
    if(version >= 5.0) {
      lastValue = index10;
      fieldTypes = extendedFieldTypes;
    }
    else {
      lastValue = index8;
      fieldTypes = basicFieldTypes;
    }

    int index;
    if ((index = RevisionRange.findInstance(targetFieldId, fieldTypes)) >= 0) {
      dirty = true;
      fields[index].setValue(value);
      // Return true if this is the last instanced field in the row.
      if (index == lastValue) return true;
      else return false;
    }
    // Unmatched ids are logged only under configuration flag 64, and the row is not reported
    // complete.
    if (ConfigManager.hasFlags(64))
      Logger.log(90612, "HcpStorageRecord.store() ILLEGAL INDEX: "+index);
    return false;
  }

  /**
   * The text is 'Storage: (' plus the Index field from slot 1.
   */
  @Override
  public final String toString() { return "Storage: (" + fields[index2] + ")"; }
}
