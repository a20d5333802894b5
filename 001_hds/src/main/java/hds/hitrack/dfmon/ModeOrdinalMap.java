/*
 * Maps the ordinals of four DumpState constants to 1–4; each lookup that throws NoSuchFieldError
 * is skipped, and its slot, like every other one, stays 0.
 */
package hds.hitrack.dfmon;

final class ModeOrdinalMap {
  static final int[] ordinalMap = new int[DumpState.values().length];

  static {
    try {
      ordinalMap[DumpState.STATE_1.ordinal()] = 1;
    } catch (NoSuchFieldError ignored) {

    }
    try {
      ordinalMap[DumpState.STATE_2.ordinal()] = 2;
    } catch (NoSuchFieldError ignored) {

    }
    try {
      ordinalMap[DumpState.STATE_3.ordinal()] = 3;
    } catch (NoSuchFieldError ignored) {

    }
    try {
      ordinalMap[DumpState.STATE_4.ordinal()] = 4;
    } catch (NoSuchFieldError ignored) {

    }
  }
}
