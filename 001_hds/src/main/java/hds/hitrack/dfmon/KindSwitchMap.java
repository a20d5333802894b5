/*
 * Maps each DeviceKind constant, minus one, to its 1-based position for use as a switch key. The
 * table is sized from DeviceKind.values(), and a NoSuchFieldError leaves that slot 0.
 */
package hds.hitrack.dfmon;

final class KindSwitchMap {
    static final int[] ordinalMap = new int[DeviceKind.values().length];

    static {
        try {
            KindSwitchMap.ordinalMap[DeviceKind.KIND_ONE - 1] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            KindSwitchMap.ordinalMap[DeviceKind.KIND_TWO - 1] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
        try {
            KindSwitchMap.ordinalMap[DeviceKind.KIND_THREE - 1] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {
            // empty catch block
        }
    }
}
