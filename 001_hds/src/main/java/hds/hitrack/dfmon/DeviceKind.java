package hds.hitrack.dfmon;

// Enumeration kept as plain int constants numbered from 1.
final class DeviceKind {
    public static final int KIND_ONE;
    public static final int KIND_TWO;
    public static final int KIND_THREE;
    private static final int[] ALL_KINDS;

    static {
        KIND_ONE = 1;
        KIND_TWO = 2;
        KIND_THREE = 3;
        ALL_KINDS = new int[]{1, 2, 3};
    }

    /**
     * Returns a copy so callers cannot change ALL_KINDS. Its length sizes
     * KindSwitchMap.ordinalMap.
     */
    public static int[] values() {
        return (int[]) ALL_KINDS.clone();
    }

    private DeviceKind() {
    }
}
