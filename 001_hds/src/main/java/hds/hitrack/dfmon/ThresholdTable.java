package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A sensor's current value plus six thresholds. Each is an IndexField of size sz, built with -99.
 */
final class ThresholdTable {

  // Constants
  private static final int MAX_SENSOR_TICKS = 90000;
  private static int slot0 = 0; // Current Value
  private static int slot1 = 1; // Upper Non-Recoverable Threshold
  private static int slot2 = 2; // Upper Critical Threshold
  private static int slot3 = 3; // Upper Non-Critical Threshold
  private static int slot4 = 4; // Lower Non-Critical Threshold
  private static int slot5 = 5; // Lower Critical Threshold
  private static int slot6 = 6; // Lower Non-Recoverable Threshold
  private static int slot7 = 7;
  private static int slot7Alt = 7;
  private static int slot8 = 8;

  // Fields
  private FieldSet thresholds[] = null;

  // Constructors
  /* package scope */
  ThresholdTable(int sz) {
    createThresholds(sz);
  }

  private void createThresholds(int sz) {
    thresholds = new FieldSet[7];
    // Value
    thresholds[0] = new IndexField("Current Value", sz, -99);
    // Upper Non-Recoverable Threshold
    thresholds[1] = new IndexField("Upper Non-Recoverable Threshold", sz, -99);
    // Upper Critical Threshold
    thresholds[2] = new IndexField("Upper Critical Threshold", sz, -99);
    // Upper Non-Critical Threshold
    thresholds[3] = new IndexField("Upper Non-Critical Threshold", sz, -99);
    // Lower Non-Critical Threshold
    thresholds[4] = new IndexField("Lower Non-Critical Threshold", sz, -99);
    // Lower Critical Threshold
    thresholds[5] = new IndexField("Lower Critical Threshold", sz, -99);
    // Lower Non-Recoverable Threshold
    thresholds[6] = new IndexField("Lower Non-Recoverable Threshold", sz, -99);
  }

  static void noop() {}

  /**
   * Load and save both walk the array in the same order, so slot positions must not change between
   * them.
   */
  final void load(RandomAccessFile inFile)
    throws IOException {
    FieldSet.load(thresholds, inFile);
  }

  final void save(RandomAccessFile outFile)
    throws IOException {
    FieldSet.save(thresholds, outFile);
  }

  /**
   * An out-of-range index yields DataCell.EMPTY rather than an exception.
   */
  final DataCell getThreshold(int idx) {
    if ((idx < 0) || (idx >= thresholds.length)) {
      return (DataCell.EMPTY);
    }
    DataCell x;
    return (x = new DataCell(thresholds[idx]));
  }

  final String getValueText(int idx) {
    // An out-of-range index yields an empty string.
    if ( (idx < 0) || (idx >= thresholds.length)) {
      return ("");
    }
    return (ByteUtils.toText(thresholds[idx]));
  }

  /**
   * There is no range check here, so idx must be within 0 to thresholds.length - 1.
   */
  final void setValue(int idx, String value) {
    thresholds[idx].setValue(value);
  }

}
