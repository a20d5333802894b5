package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;

/**
 * Class to store Firmware and Product Revisions.
 */
final class FcConnRevisionRecord extends DataObject {

    // static fields
    private static final int CONFIG_ID = 90000;
    /**
     * Only TYPE_TWO to TYPE_FOUR are used in this file, as the types of the revision scalars.
     */
    private static int TYPE_ZERO = 0;
    private static int TYPE_ONE = 1;
    private static int TYPE_TWO = 2;
    private static int TYPE_THREE = 3;
    private static int TYPE_FOUR = 4;
    private static int TYPE_FIVE = 5;
    private static final short[] REVISION_FIELD_WIDTHS = {2, 3, 4};
    /**
     * Index formatted as "R" with at least three digits: 7 gives "R007", 1234 gives "R1234".
     */
    private static final DecimalFormat REVISION_FORMAT = new DecimalFormat("R000");
    /**
     * Mibscalars instances of revision range objects
     **/
    final static RevisionRange revisionRange = new RevisionRangeFactory(FcConnUnitRecord.DOMAIN_TYPE, 1);
    /**
     * Order matters: findInstance returns a position in this array, and that position selects the
     * field to update.
     */
    final static RevisionRange[] revisionRanges = new RevisionRange[]{
            new RevisionRangeImpl(revisionRange, 1, TYPE_TWO),
            new RevisionRangeImpl(revisionRange, 3, TYPE_THREE),
            new RevisionRangeImpl(revisionRange, 4, TYPE_FOUR)
    };

    /**
     * Constructor that creates a new record.
     *
     * @param index   The revision index.
     * @param breakId The data break which is the parent
     **/
    FcConnRevisionRecord(int index, FcConnUnitRecord breakId) {
        super('\u0011');
        // Fields are built, filled and written under the store lock, so the record is complete
        // when written.
        synchronized (DataStore.lock) {
            position = DataStore.findSpace(entryType);
            createFields();
            ((AddressField) fields[1]).setValue(breakId.getAddress());
            ((IntField) fields[0]).setValue(index);
            // serialize uses only fields, so the record can be written before parent and labels
            // are set.
            DataStore.writeRecord(this);
        }
        parent = breakId;
        initLabels();
    }

    /**
     * Constructor that reads a record from the current file.
     *
     * @param fi An open data file
     * @throws IOException On an unexpected EOF or an unexpected I/O Error.
     **/
    FcConnRevisionRecord(RandomAccessFile fi) throws IOException {
        // parent stays unset here; linkParent resolves it later from field 1.
        super('\u0011');
        createFields();
        FieldSet.readFields(fields, fi);
        initLabels();
    }

    // init labels
    private void initLabels() {
        name = "Revs [" + getText(0) + "]";
        ifIndex = getValue(0);
        // Always 0, whatever field 0 holds. linkParent registers the child under this value.
        slotIndex = 0;
    }

    /**
     * Create fields
     **/
    private void createFields() {
        // Field 1 must stay the parent address. Both constructors and linkParent rely on that
        // position.
        fields = new FieldSet[5];
        fields[0] = new IntField("Index");
        fields[1] = new AddressField("FcConnUnit Parent Address");
        fields[2] = new IdField("Unit ID.", 16);
        fields[3] = new StringField("Revision ID.", 12);
        fields[4] = new StringField("Description", 40);
    }

    // field overrides
    @Override
    final int[] getFieldIndexes() {
        return new int[]{2, 3, 4};
    }

    /**
     * Register this DataObject with it's parent.
     **/
    @Override
    final void onLoaded() {
        // The parent is found by the address stored in field 1.
        parent = (FcConnUnitRecord) DataStore.getSpecific2(fields[1].getValue());
        parent.addChild(slotIndex, this);
    }

    @Override
    final String toXml() {
        return null;
    }

    /**
     * Format database row.
     **/
    @Override
    final byte[] getRawData() {
        // The formatted index becomes the record prefix, for example "R007".
        return FieldSet.formatRecord(REVISION_FORMAT.format(fields[0].getValue()), fields, REVISION_FIELD_WIDTHS);
    }


    /**
     * Describes the fields of this record type as an HTML table.
     *
     * @param type The numeric type (0 or 1).
     * @return An HTML table of information
     **/
    static String describeForType(int type) {
        FcConnRevisionRecord fr = null;
        try {
            // Any exception is swallowed and handled by the null check below.
            fr = new FcConnRevisionRecord(null);
        } catch (java.lang.Exception ex) {
        }

        String label = "CNT / Inrange Revision";
        if (fr == null)
            return "<p>No FcConnrevision object!</p>\n";

        switch (type) {
            case 0:
                return FieldSet.formatTable(fr.fields, fr.getFieldIndexes(), label);
            case 1:
                return FieldSet.formatTable(fr.fields, REVISION_FIELD_WIDTHS,
                        REVISION_FORMAT.format(fr.fields[0].getValue()), label);
        }
        return "<p>Bad Type: " + type + "</p>\n";
    }

    /**
     * Updates a revision field when the MIB responds.
     *
     * @param idx   Index of the object that was received from CNT / Inrange
     * @param value New value of the revision field.
     * @return true if a field other than the description was updated
     **/
    final boolean applyRevisionUpdate(int[] idx, String value) {
        // Instance parts beyond the range depth are zeroed in the caller's array, so a
        // variable-length index still matches.
        int l = revisionRange.getDepth() + 1;
        int pos;
        for (int i = l; i < idx.length; ++i) // ifindex could be of variable length
            idx[i] = 0;

        // An unmatched instance leaves the record unmodified and returns false.
        if ((pos = RevisionRange.findInstance(idx, revisionRanges)) >= 0) {
            dirty = true;
            fields[pos].setValue(value);
            // Updating the last field, the description, returns false.
            if (pos < fields.length - 1)
                return true;
        }
        return false;
    }

    // object overrides.
    @Override
    public final String toString() {
        return "Revision: " + getText(4);
    }
}
