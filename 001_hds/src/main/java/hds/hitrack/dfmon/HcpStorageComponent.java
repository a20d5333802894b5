/*
 * Represents one row of a storage component table kept in the data store, with five fields: parent
 * address, index, name, type and status. The first constructor allocates a new record, fills in
 * the parent address and index, and writes it; the second reads the fields back from a file and
 * leaves parent null until onLoaded resolves the stored address and attaches the row to its
 * HcpSystem. storeField routes incoming values by matching a field id against componentFieldTypes,
 * and toXml emits the fields listed in componentFieldIds.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class HcpStorageComponent extends DataObject {
  // A row of the HCP storage component table.

  private static final int LOG_CODE_BASE = 90000;

  // Field indexes
  private static int index1 = 0;
  private static int index2 = 1;
  private static int index3 = 2;
  private static int index4 = 3;
  private static int index5 = 4;
  private static int index6 = 5;

  private static String[] statusNames = { "Good", "Warning", "Error" };
  private static final int[] statusLevels = { 1, 2, 3 };
  /**
   * These are slots in fields, so the XML and list output cover Index, Name, Type and Status but
   * not the parent address in slot 0.
   */
  private static final int[] componentFieldIds = { 1, 2, 3, 4 };

  private static final String componentTypeName = "StorageComponent";

  // Field definitions
  static final RevisionRange componentRootType = new RevisionRange(HcpSystem.storageRoot,2);
  private static RevisionRange componentGroupType = new RevisionRangeFactory(componentRootType, 1);
  private static RevisionRange fieldType2 = new RevisionRangeImpl(componentGroupType, 2, index3);
  private static RevisionRange fieldType3 = new RevisionRangeImpl(componentGroupType, 3, index4);
  private static RevisionRange fieldType4 = new RevisionRangeImpl(componentGroupType, 4, index5);

  static final RevisionRange[] componentFieldTypes = { fieldType2, fieldType3, fieldType4 };

  HcpStorageComponent(int index, HcpSystem system) {
    super('\u00c7');
    this.parent = system;
    // Holding the lock keeps the record allocation and the single write of the filled-in fields
    // together.
    synchronized (DataStore.lock) {
      position = DataStore.allocateRecord(entryType);
      createFields();
      ((AddressField) fields[index1]).setValue(system.getAddress());
      ((IntField) fields[index2]).setValue(index);
      DataStore.writeRecord(this);
    }
    initState();
  }

  HcpStorageComponent(RandomAccessFile bfile) throws IOException {
    super('\u00c7');
    // Parent is only known after onLoaded looks up the stored address.
    parent = null;
    createFields();
    FieldSet.readFields(fields, bfile);
    initState();
  }

  private void initState() {
    ifIndex = setDefaultType(1);
    name = toString();
    // The slot under which onLoaded attaches this row to its parent.
    slotIndex = 6;
  }

  private void createFields() {
    fields = new FieldSet[5];
    fields[index1] = new AddressField("Parent DataStore Address");
    fields[index2] = new IntField("Index");
    fields[index3] = new StringField("Name", 40, 2);
    fields[index4] = new StringField("Type", 40, 2);
    fields[index5] = new EnumField("Status", statusNames, statusLevels);
  }


  @Override
  final int[] getFieldIndexes() {
    return new int[] { 2,3,4 };
  }

  @Override
  final void onLoaded() {
    // The cast assumes the stored address names an HcpSystem record.
    parent = (HcpSystem) DataStore.getSpecific2(fields[index1].getValue());
    parent.attach(slotIndex, this);
  }

  @Override
  final String toXml() {
    StringBuffer buffer = new StringBuffer(1000);

    buffer.append("<"+componentTypeName+">\r\n");
    for(int i = 0; i < componentFieldIds.length; i++)
      buffer.append(StringUtil.fieldToXml(fields[componentFieldIds[i]]));
    buffer.append("</"+componentTypeName+">\r\n");
    return buffer.toString();
  }

  @Override
  final byte[] getRawData() {
    return null;
  }

  private static String describeType(int type) {
    HcpStorageComponent thisHcpStorageComponent = null;
    // Any exception from building this throwaway instance leaves it null, and the placeholder
    // paragraph is returned instead.
    try { thisHcpStorageComponent = new HcpStorageComponent(null); }
    catch (Exception e) {}
    if (thisHcpStorageComponent == null) return "<p>No HcpStorageComponent object!</p>\n";
    String html;
    switch (type) {
      case 0:
        html = FieldSet.renderTable(thisHcpStorageComponent.fields, thisHcpStorageComponent.getFieldIdList(), "HCP StorageComponent");
        break;
      case 1:
        html = FieldSet.renderList(thisHcpStorageComponent.fields, componentFieldIds, "StorageComponent", "StorageComponentList");
        break;
      // Any other type yields a message, e.g. 7 gives "<p>Bad Type: 7</p>".
      default:
        html = "<p>Bad Type: " + type + "</p>\n";
    }
    return html;
  }

  final boolean storeField(int[] targetFieldId, String value) {
    // This overwrites the caller's array, zeroing its last element before matching.
    targetFieldId[targetFieldId.length - 1] = 0;
    int lastValue = index5;

    int index;
    // A non-negative result is used directly as the slot in fields to set.
    if ((index = RevisionRange.findInstance(targetFieldId, componentFieldTypes)) >= 0) {
      dirty = true;
      fields[index].setValue(value);
      // Return true if this is the last instanced field in the row.
      if (index == lastValue) return true;
      else return false;
    }
    // The logged index is the negative no-match result, and logging happens only when config flag
    // 64 is set.
    if (ConfigManager.hasFlags(64))
      Logger.log(90612, "HcpStorageComponent.store() ILLEGAL INDEX: "+index);
    return false;
  }

  @Override
  public final String toString() { return "StorageComponent: (" + fields[index2] + ")"; }
}
