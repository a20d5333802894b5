package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * HCP Tenant.
 */
final class Tenant
  extends DataObject
{

// Entries:

  private static final int DEFAULT_LIMIT = 90000;

  /** Enumeration labels */
  private static String[] yesNoLabels = {
    null, "Yes", "No",
  };
  /**
   * Slot 0 is null, as in yesNoLabels, so the labels sit at positions 1 and 2.
   */
  private static String[] namespaceLabels = {
    null, "All cloud-optimized namespaces",
          "Selected namespaces",
  };



  /** Stream XML fields (min) */
  private static final int[] minimalFieldOrder = {
    1, 2, 3, 4, 5, 6,
    7, 8, 9, 10, 11,
    12, 13,
  };

  /** Stream XML fields (small) */
  private static final int[] smallFieldOrder = {
    1, 2, 3, 4, 5, 6,
    7, 8, 9, 10, 11,
    12, 13, 14, 19
  };

  /** Stream XML fields (medium) */
  private static final int[] mediumFieldOrder = {
    1, 2, 3, 4, 5, 6,
    7, 8, 9, 10, 11,
    12, 13, 14, 15, 19
  };

  /** Stream XML fields (large) */
  private static final int[] largeFieldOrder = {
    1, 2, 3, 4, 5, 6,
    7, 8, 9, 10, 11,
    12, 13, 14, 15, 16,
    17, 19
  };

  /** Stream XML fields (full) */
  private static final int[] fullTenantFieldOrder = {
    1, 2, 3, 4, 5, 6,
    7, 8, 9, 10, 11,
    12, 13, 14, 15, 16,
    17, 18, 19
  };

// Fields:

  private static int 
    ROLE_RESERVED_0  =  0,
    ROLE_RESERVED_1  =  1,
    ROLE_RESERVED_2  =  2,
    ROLE_RESERVED_3  =  3,
    ROLE_RESERVED_4  =  4,
    ROLE_RESERVED_5  =  5,
    ROLE_RESERVED_6  =  6,
    ROLE_RESERVED_7  =  7,
    ROLE_RESERVED_8  =  8,
    ROLE_RESERVED_9  =  9,
    ROLE_RESERVED_10 = 10,
    ROLE_RESERVED_11 = 11,
    ROLE_RESERVED_12 = 12,
    ROLE_RESERVED_13 = 13,
    ROLE_RESERVED_14 = 14,
    ROLE_RESERVED_15 = 15,
    ROLE_RESERVED_16 = 16,
    ROLE_RESERVED_17 = 17,
    ROLE_RESERVED_18 = 18,
    ROLE_RESERVED_19 = 19,
    ROLE_RESERVED_20 = 20;


  private static final String TYPE_NAME = "Tenant";
  static final RevisionRange rootEntry = new RevisionRange(HcpSystem.tenantRoot, 1);

                                        // Tree index
  private static RevisionRange tenantEntry   = new RevisionRangeFactory(rootEntry, 1);
  /**
   * The third argument equals storeValue's lastIndex for each list's final entry: 13 for entry25,
   * 14 for entry27, 15 for entry28, 17 for entry30 and 18 for entry31.
   */
  private static RevisionRange entry2        = new RevisionRangeImpl(tenantEntry,  2,  2);  // First entry
  private static RevisionRange entry15       = new RevisionRangeImpl(tenantEntry, 15,  3);
  private static RevisionRange entry16       = new RevisionRangeImpl(tenantEntry, 16,  4);
  private static RevisionRange entry17       = new RevisionRangeImpl(tenantEntry, 17,  5);
  private static RevisionRange entry18       = new RevisionRangeImpl(tenantEntry, 18,  6);
  private static RevisionRange entry19       = new RevisionRangeImpl(tenantEntry, 19,  7);
  private static RevisionRange entry20       = new RevisionRangeImpl(tenantEntry, 20,  8);
  private static RevisionRange entry21       = new RevisionRangeImpl(tenantEntry, 21,  9);
  private static RevisionRange entry22       = new RevisionRangeImpl(tenantEntry, 22, 10);
  private static RevisionRange entry23       = new RevisionRangeImpl(tenantEntry, 23, 11);
  private static RevisionRange entry24       = new RevisionRangeImpl(tenantEntry, 24, 12);
  private static RevisionRange entry25       = new RevisionRangeImpl(tenantEntry, 25, 13);
  /**
   * entry26 carries 19, out of sequence. It is never the final entry of a list, so storing it
   * never completes a row.
   */
  private static RevisionRange entry26       = new RevisionRangeImpl(tenantEntry, 26, 19);
  private static RevisionRange entry27       = new RevisionRangeImpl(tenantEntry, 27, 14);
  private static RevisionRange entry28       = new RevisionRangeImpl(tenantEntry, 28, 15);
  private static RevisionRange entry29       = new RevisionRangeImpl(tenantEntry, 29, 16);
  private static RevisionRange entry30       = new RevisionRangeImpl(tenantEntry, 30, 17);
  private static RevisionRange entry31       = new RevisionRangeImpl(tenantEntry, 31, 18);

  /**
   * Fields referenced for MIB versions below 4.1.
   */
  static final RevisionRange[] baseEntries = {
    entry2, 
    entry15,
    entry16,
    entry17,
    entry18,
    entry19,
    entry20,
    entry21,
    entry22,
    entry23,
    entry24, 
    entry25, 
  };

  /**
   * Fields referenced for MIB 4.1 (add several)
   */
  static final RevisionRange[] midEntries = {
    entry2, 
    entry15,
    entry16,
    entry17,
    entry18,
    entry19,
    entry20,
    entry21,
    entry22,
    entry23,
    entry24, 
    entry25, 
    entry26, 
    entry27,
  };


  /**
   * Fields referenced for MIB 5.0
   */
  static final RevisionRange[] upperEntries = {
    entry2, 
    entry15,
    entry16,
    entry17,
    entry18,
    entry19,
    entry20,
    entry21,
    entry22,
    entry23,
    entry24, 
    entry25, 
    entry26, 
    entry27,
    entry28,
  };

  /**
   * Fields referenced for MIB 6.0 (add mgmt n/w, data n/w)
   */
  static final RevisionRange[] highEntries = {
    entry2, 
    entry15,
    entry16,
    entry17,
    entry18,
    entry19,
    entry20,
    entry21,
    entry22,
    entry23,
    entry24, 
    entry25, 
    entry26, 
    entry27,
    entry28,
    entry29,
    entry30,
  };

  /**
   * Fields referenced for full MIB (8.0 and later)
   */
  static final RevisionRange[] fullEntries = {
    entry2, 
    entry15,
    entry16,
    entry17,
    entry18,
    entry19,
    entry20,
    entry21,
    entry22,
    entry23,
    entry24, 
    entry25, 
    entry26, 
    entry27,
    entry28,
    entry29,
    entry30,
    entry31,
  };


  /**
   * Constructor for a new tenant of a system.
   */
  Tenant(final int index, final HcpSystem system)
  {
    // Set information for store
    super('\u00c4');
    // Only this constructor sets system. The reload constructor leaves it null until
    // resolveParent.
    this.parent= system;

    // Get global lock
    synchronized(DataStore.lock) {

      // Lookup stored device
      position = DeviceLookup.lookup(entryType);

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
  Tenant(final RandomAccessFile file)
    throws IOException
  {
    super('\u00c4');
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
    // Must run after createFields and after the index is set, because toString reads fields[1].
    name = toString();

    // Set type code
    slotIndex = 3;
  }

  /**
   * Create the object fields.
   * Broken out to permit invocation at separate
   * points in execution sequence.
   */
  private void createFields()
  {
    // Create fields
    fields = new FieldSet[20];

    // Parent Address in DataStore
    fields[0] = new ParentAddressField("Parent DataStore Address");

    // Index
    fields[1] = new IndexField      ("Index");

    // Section 1 - Stored attributes
    fields[2] = new TextField ("Name", 30);
    fields[3] = new EnumField ("Allow Search",
                               yesNoLabels);
    fields[4] = new EnumField ("Allow Versioning",
                               yesNoLabels);
    fields[5] = new EnumField ("Allow Retention Mode Selection",
                               yesNoLabels);
    fields[6] = new EnumField ("Allow Replication",
                               yesNoLabels);
    fields[7] = new ParentAddressField ("Objects Stored");
    fields[8] = new ParentAddressField ("Objects Indexed");
    fields[9] = new ByteCounter("Hard Quota");
    fields[10] = new ByteCounter("Soft Quota");
    fields[11] = new ByteCounter("Allocated Quota");
    fields[12] = new ByteCounter("Physical Bytes Used");
    fields[13] = new ByteCounter("Logical Bytes Used");
    fields[14] = new TextField("Namespace Quota", 30,
                               2);  
    fields[15] = new TextField("Authentication", 80,
                               2);
    fields[16] = new TextField("Management Network", 80,
                               2);
    fields[17] = new TextField("Data Network", 80,
                               2);
    fields[18] = new EnumField("Geo-distributed Erasure Coding",
                               namespaceLabels);
    fields[19] = new EnumField("Non Replicated DPL Safe",
                               yesNoLabels);
  }

  /**
   * getFieldOrder
   * Subroutine that returns the order of field numbers for output.
   * @return      The array of field number items
   */
  @Override
  final int[] getFieldIndexes()
  {
    // The 0.0001 offset lets a version held just under a boundary, such as 5.99999, count as 6.0
    // here. toXmlBody and storeValue compare the raw value.
    double theVer = ((HcpSystem) parent).getMibVersion() + 0.0001;
    if(theVer >= 8.0) {
      // Skip the erasure coding field when replication is not allowed
      if (getText(6).equalsIgnoreCase("no")) {
        // Matches the 6.0 order exactly. Field 18 appears only when field 6 holds anything but
        // "no", in any letter case.
        return new int[] {
          1, 2, 3, 4, 5, 6,
          15, 7, 8, 9, 10, 11,
          12, 13, 19, 14, 16, 17
        };
      } else {
        return new int[] {
          1, 2, 3, 4, 5, 6,
          18, 15, 7, 8, 9, 10, 11,
          12, 13, 19, 14, 16, 17
        };
      }

    } else if(theVer >= 6.0) {
        // 6.0 adds the network fields 16 and 17, 5.0 adds Authentication (15), and 4.1 adds fields
        // 14 and 19.
        return new int[] {
          1, 2, 3, 4, 5, 6,
          15, 7, 8, 9, 10, 11,
          12, 13, 19, 14, 16, 17
        };

    } else if(theVer >= 5.0) {
      return new int[] {
        1, 2, 3, 4, 5, 6,
        15, 7, 8, 9, 10, 11,
        12, 13, 19, 14
      };

    } else if(theVer >= 4.1) {
      return new int[] {
        1, 2, 3, 4, 5, 6,
        7, 8, 9, 10, 11,
        12, 13, 19, 14
      };

    } else {
      return new int[] {
        1, 2, 3, 4, 5, 6,
        7, 8, 9, 10, 11,
        12, 13
      };
    }
  }

// Processing:

  /**
   * Process data after loading.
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
   * Tenant section
   */
  @Override
  final String toXml()
  {
    StringBuffer buffer = new StringBuffer(1000);
    int[] xOrder;

    // The same tiers select the entry list in storeValue. Each XML order keeps fields 1 to 13 and
    // ends with 19. Field 0 is never written.
    double theVer = ((HcpSystem) parent).mibVersion;
    if(theVer >= 8.0) {
      xOrder = fullTenantFieldOrder;
    } else if(theVer >= 6.0) {
      xOrder = largeFieldOrder;
    } else if(theVer >= 5.0) {
      xOrder = mediumFieldOrder;
    } else if(theVer >= 4.1) {
      xOrder = smallFieldOrder;
    } else {
      xOrder = minimalFieldOrder;
    }

    buffer.append("<Tenant>\r\n");
    for (int iItem = 0; iItem < xOrder.length; ++iItem) {
      buffer.append(ByteUtils.toXml(fields[xOrder[iItem]]));
    }
    buffer.append("</Tenant>\r\n");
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
   * Render HCP Tenant record.
   *
   * @param type The rendering type
   *         0 = full rendering
   *         1 = single line
   *
   * @return  The rendered html
   */
  static String render
  (final int type)
  {
    // Create a prototype
    Tenant tenantprot = null;
    try {
      // The prototype is built from a null file and used only for its field layout. Any exception
      // leaves it null, and the fallback paragraph is returned.
      tenantprot = new Tenant((RandomAccessFile) null);
    } catch(Exception ignore) {}
    if(tenantprot == null) {
      return "<p>No HcpTenant object!</p>\n";
    }

    // Branch on type
    String result;
    switch(type) {
      case 0 :
                              // Prepare full rendering
                              result = FieldSet.render(tenantprot.fields,
                                                 fullTenantFieldOrder,
                                                 "Hcp Tenant");
                              break;

      // Single-line output uses the minimal XML order whatever the version.
      case 1 :
                              // Prepare single line
                              result = FieldSet.render(tenantprot.fields,
                                                 minimalFieldOrder,
                                                 "Tenant",
                                                 "TenantList");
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
   * Stores a value in the tenant.
   * Returns true when the last field of the row was stored.
   */
  final boolean storeValue(final int[] index, final String value)
  {

    // Index is generic - convert.
    index[index.length-1] = 0;

    // Get "role" value
    int role;
    double theVer;
    RevisionRange[] entryList;
    int lastIndex;

    // Picks the entry list and final role for the MIB version, with tiers 4.1, 5.0, 6.0 and 8.0.
    // lastIndex must equal the third argument of the list's last entry. The caller's index array
    // has already been changed in its last element, and an empty array throws there.
    if((theVer = ((HcpSystem) parent).mibVersion) >= 8.0) {
      entryList = fullEntries;
      lastIndex = 18;
    } else if(theVer >= 6.0) {
      entryList = highEntries;
      lastIndex = 17;
    } else if(theVer >= 5.0) {
      entryList = upperEntries;
      lastIndex = 15;
    } else if(theVer >= 4.1) {
      entryList = midEntries;
      lastIndex = 14;
    } else {
      entryList = baseEntries;
      lastIndex = 13;
    }
    // A negative role means the index matched no entry in the chosen list. Nothing is stored and
    // false is returned.
    if((role = RevisionRange.findInstance(index, entryList)) >= 0) {
      // Standard role - use it
      dirty = true;
      fields[role].set(value);

      // True marks the row complete only when the final entry's field is stored. If that entry
      // never arrives, every value returns false.
      if (role == lastIndex) {
        return true;
      }

    } else
           // Index unknown - log failure.
           if(Settings.hasFlags(64))
             Logger.log(             90612,
                                           "HcpTenant.store() ILLEGAL INDEX: "+role);

    // The log line reports the negative role, not the index, and is written only when flag 64 is
    // set.
    return false;

  }

// Utility methods:

  /**
   * String representation for debugging.
   */
  @Override
  public final String toString() { return "Tenant: ("+fields[1]+")"; }

}
