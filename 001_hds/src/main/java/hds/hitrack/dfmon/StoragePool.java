package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * HCP Storage Pool.
 */
final class StoragePool
  extends DataObject
{
// Entries:

  private static final int LOG_CODE_BASE = 90000;

  /** Enumeration labels */
  private static String[] statusLabels = { "Good", "Warning", "Error" };
  /**
   * Slot 0 is null, so the two toggle labels sit at positions 1 and 2.
   */
  private static String[] toggleLabels = { null, "Enabled", "Disabled" };

  /**
   * Pairs one value with each entry of statusLabels, in the same order.
   */
  private static final int statusValues[] = { 1, 2, 3 };

  /** Stream XML fields (base) */
  private static final int[] basicFieldOrder = {
    1, 2, 3, 4,
  };

  /** Stream XML fields (mid) */
  private static final int[] extendedFieldOrder = {
    1, 2, 3, 4,
    5, 6, 7,
  };

  /** Stream XML fields (high) */
  private static final int[] fullFieldOrder = {
    1, 2, 3, 4,
    5, 6, 7, 8,
  };

// Fields:

  private static int
    ROLE_STATUS       = 0,
    ROLE_NAME         = 1,
    ROLE_TYPE         = 2,
    ROLE_ALLOW        = 3,
    ROLE_COMPRESSION  = 4,
    ROLE_ENCRYPTION   = 5,
    ROLE_VERIFICATION = 6,
    ROLE_BALANCING    = 7,
    ROLE_RESERVED_A   = 8,
    ROLE_RESERVED_B   = 9;

  private static final String TYPE_NAME = "StoragePool";
  static final RevisionRange rootEntry = new RevisionRange(HcpSystem.storagePoolRoot, 3);

                                        // Tree index
  private static RevisionRange poolEntry = new RevisionRangeFactory(rootEntry, 1);

  /**
   * storeValue's lastIndex values 4, 7 and 8 equal the third argument of entryType,
   * entryVerification and entryBalancing, the last entry of each version list. Change these
   * together.
   */
  private static RevisionRange entryStatus       = new RevisionRangeImpl(poolEntry, 2, 2);
  private static RevisionRange entryName         = new RevisionRangeImpl(poolEntry, 3, 3);
  private static RevisionRange entryType         = new RevisionRangeImpl(poolEntry, 4, 4);
  private static RevisionRange entryCompression  = new RevisionRangeImpl(poolEntry, 5, 5);
  private static RevisionRange entryEncryption   = new RevisionRangeImpl(poolEntry, 6, 6);
  private static RevisionRange entryVerification = new RevisionRangeImpl(poolEntry, 7, 7);
  private static RevisionRange entryBalancing    = new RevisionRangeImpl(poolEntry, 8, 8);

  /**
   * Fields referenced for base MIB (below 8.1)
   */
  static final RevisionRange[] baseEntries = {
    entryStatus, 
    entryName, 
    entryType, 
  };

  /**
   * Fields referenced for mid MIB (8.1 up to 9.0)
   */
  static final RevisionRange[] midEntries = {
    entryStatus, 
    entryName, 
    entryType,
    entryCompression,
    entryEncryption, 
    entryVerification,
  };


  /**
   * Fields referenced for full MIB (9.0 and later)
   */
  static final RevisionRange[] fullEntries = {
    entryStatus, 
    entryName, 
    entryType,
    entryCompression,
    entryEncryption, 
    entryVerification,
    entryBalancing,
  };


/**
 * Constructor for a new storage pool of a system.
 */
StoragePool(final int index, final HcpSystem system)
{
  // Set information for store
  super('\u00c8');
  // Only this constructor sets system. The reload constructor leaves it null until resolveParent.
  this.parent = system;

  // Get global lock
  synchronized(DataStore.lock) {

    // Lookup stored device
    position = DeviceLookup.lookup(getEntryTypeChar());

    // Create fields
    createFields();

    // Set parent and index values from key dimensions
    ((ParentAddressField) fields[0]).set(system.getAddress());
    ((IndexField) fields[1]).set(index);

    // Write record
    DeviceLookup.writeRecord(this);
  }

  // Initialize derived values
  initDerived();
}

/**
 * Constructor reloading a saved device.
 * @param file  The input stream (random access)
 */
StoragePool(final RandomAccessFile file)
  throws IOException
{
  super('\u00c8');
  // System stays null until resolveParent runs. getFieldOrder, toXmlBody and storeValue cast and
  // read it, so they must not be called before then.
  parent = null;

  // Create device fields
  createFields();

  // Read saved field values
  FieldSet.readAll(fields, file);

  // Initialize derived values
  initDerived();
}

/**
 * Initialize derived values.
 * Factored out to permit reuse for different constructors.
 */
private void initDerived()
{
  // Set values after fields read
  ifIndex = setDefaultType(1);
  // Must run after createFields and after the index is set, because toString reads fields[1]. This
  // is why both constructors call initDerived last.
  name = toString();

  // Set type code
  slotIndex = 7;
}

/**
 * Create the object fields.
 * Broken out to permit invocation at separate
 * points in execution sequence.
 */
private void createFields()
{
  // Create fields
  fields = new FieldSet[9];

  // Parent address in DataStore
  fields[0] = new ParentAddressField("Parent DataStore Address");

  // StoragePool index
  fields[1] = new IndexField      ("Index");

  // Section 1 - Stored attributes
  fields[2] = new TextField ("Name", 40,  2);
  fields[3] = new TextField ("Type", 40,  2);
  fields[4] = new EnumField ("Status",
                             statusLabels,
                             statusValues);
  fields[5] = new EnumField ("Compression At Rest",
                             toggleLabels);
  fields[6] = new EnumField ("Encryption At Rest",
                             toggleLabels);
  fields[7] = new EnumField ("Content Verification",
                             toggleLabels);
  fields[8] = new EnumField ("S Series Balancing",
                             toggleLabels);

}

/**
  * getFieldOrder
  * Determines the order of the output fields, based on the MIB version.
  *
  * @return an integer array of field numbers in xml order.
  */
@Override
final int[] getFieldIndexes()
{
  // From 9.0, field 8 is added; from 8.1, fields 5 to 7 are added. Status (4) moves to the end,
  // and the index (1) is left out, unlike the XML order.
  if (((HcpSystem) parent).mibVersion >= 9.0) {
    return new int[] {2, 3, 5, 6, 7, 8, 4};
  }
  if (((HcpSystem) parent).mibVersion >= 8.1) {
    return new int[] {2, 3, 5, 6, 7, 4};
  }
  return new int[] {2, 3, 4};
}

// Processing:

/**
 * Process data after loading.
 * - Resolve the DataStore parent.
 * - Register with the parent
 */
@Override
final void onLoaded()
{
  // Get parent reference and link to parent
  parent = (HcpSystem) DeviceLookup.lookup(fields[0].getValue());
  // The cast requires the stored parent address to resolve to an HcpSystemRecord.
  parent.addChild(slotIndex, this);
}

// Output:

/**
 * StoragePool section
 */
@Override
final String toXml()
{
  StringBuffer buffer = new StringBuffer(1000);
  // Field 0, the parent address, is never written. The tiers are below 8.1 basic, 8.1 up to 9.0
  // extended, and 9.0 and later full.
  int[] xOrder = basicFieldOrder;

  if (((HcpSystem) parent).mibVersion >= 9.0) {
    xOrder = fullFieldOrder;
  } else if (((HcpSystem) parent).mibVersion >= 8.1) {
    xOrder = extendedFieldOrder;
  }

  buffer.append("<StoragePool>\r\n");
  for (int iItem = 0; iItem < xOrder.length; ++iItem) {
    buffer.append(ByteUtils.toXml(fields[xOrder[iItem]]));
  }
  buffer.append("</StoragePool>\r\n");
  return buffer.toString();
}

/**
 * No raw data.
 * Overridden to return null to indicate not supported.
 */
@Override
final byte[] getRawData()    { return null; }

// Lookup:

/**
 * Render HCP Storage Pool record.
 *
 * @param type The rendering type
 *         0 = full rendering
 *         1 = single line
 *
 * @return  The rendered html
 */
private static String render
(final int type)
{
  // Create a prototype
  StoragePool storageprot = null;
  try {
    // The prototype is built from a null file and used only for its field layout. Any exception
    // leaves it null, and the fallback paragraph is returned.
    storageprot = new StoragePool((RandomAccessFile) null);
  } catch(Exception ignore) {}
  if(storageprot == null) {
    return "<p>No HcpStoragePool object!</p>\n";
  }

  // Branch on type
  String result;
  switch(type) {
    case 0 :
                            // Prepare full rendering
                            result = FieldSet.render(storageprot.fields,
                                               storageprot.getFieldIndexes(),
                                               "HCP StoragePool");
                            break;

    // Single-line output uses the base XML order whatever the version.
    case 1 :
                            // Prepare single line
                            result = FieldSet.render(storageprot.fields,
                                               basicFieldOrder,
                                               "StoragePool",
                                               "StoragePoolList");
                            break;

    default                :
                            // Failed!
                            result = "<p>Bad Type: "+type+"</p>\n";
                            break;
  }
  return result;
}

// Collection Processing:

/**
  * Stores a value in the storage pool object.
  * Returns true when the last field of the row was stored.
  */
final boolean storeValue(final int[] index, final String value)
{

  // Index is generic - convert.
  index[index.length-1] = 0;

  // Picks the entry list and final role for the system's MIB version. The thresholds 8.1 and 9.0
  // must match toXmlBody and getFieldOrder. The caller's index array has already been changed in
  // its last element, and an empty array throws there.
  RevisionRange[] expectedEntries;
  int lastIndex;

  if (((HcpSystem) parent).mibVersion >= 9.0) {
    expectedEntries = fullEntries;
    lastIndex = 8;
  } else if (((HcpSystem) parent).mibVersion >= 8.1) {
    expectedEntries = midEntries;
    lastIndex = 7;
  } else {
    expectedEntries = baseEntries;
    lastIndex = 4;
  }

  // Get "role" value
  final int role;

  // A negative role means the index matched no entry in the chosen list. Nothing is stored and
  // false is returned.
  if((role = RevisionRange.findInstance(index, expectedEntries)) >= 0) {
    // Standard role - use it
    dirty = true;
    fields[role].set(value);

    // True marks the row complete only when the final entry's field is stored. If that entry never
    // arrives, every value returns false.
    if (role == lastIndex) {
      return true;
    }

  } else
         // Index unknown - log failure.
         if(Settings.hasFlags(64))
           Logger.log(             90612,
                                         "HcpStoragePool.store() ILLEGAL INDEX: "+role);
  // The log line reports the negative role, not the index, and is written only when flag 64 is
  // set.
  return false;
}

// Utility methods:

/**
 * String representation for debugging.
 */
@Override
public final String toString() { return "StoragePool: ("+fields[1]+")"; }

}
