package hds.hitrack.dfmon;

import java.util.Iterator;
import java.util.List;

/**
 * One incident report of a device, kept in the device's recent reports. A new report is let
 * through while fewer than three of the same kind (status change or other) went out in the
 * last 24 hours; older entries are dropped from the list.
 */
final class CallHomeThrottle {
    static final int MAX_PER_DAY = 3;
    private static final long DAY_MS = 86400000L;
    private final boolean statusChange;
    private final long time = System.currentTimeMillis();

    CallHomeThrottle(boolean statusChange) {
        this.statusChange = statusChange;
    }

    boolean check(List recent) {
        int same = 0;
        for (Iterator it = recent.iterator(); it.hasNext(); ) {
            Object o = it.next();
            if (!(o instanceof CallHomeThrottle))
                continue;
            CallHomeThrottle t = (CallHomeThrottle) o;
            if (time - t.time >= DAY_MS)
                it.remove();
            else if (t.statusChange == statusChange)
                same++;
        }
        return same < MAX_PER_DAY;
    }
}
