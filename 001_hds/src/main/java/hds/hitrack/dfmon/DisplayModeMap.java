/*
 * Fills, once when the class loads, the table that UcpDirectorPage.render() indexes with maxRows
 * minus one; slots 0, 1 and 2 hold the case numbers 1, 2 and 3.
 */
package hds.hitrack.dfmon;

// Maps each display mode to the case it takes in UcpDirectorPage.reset().
final class DisplayModeMap {
    static final int[] modeOrdinals;

    static {
        modeOrdinals = new int[FruType.values().length];

        // A NoSuchFieldError leaves its slot at zero, which render() handles as its default case.
        try {
            int kindOne = FruType.KIND_ONE;
            modeOrdinals[0] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            int kindTwo = FruType.KIND_TWO;
            modeOrdinals[1] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            int kindThree = FruType.KIND_THREE;
            modeOrdinals[2] = 3;
        } catch (NoSuchFieldError e) {
        }

    }
}
