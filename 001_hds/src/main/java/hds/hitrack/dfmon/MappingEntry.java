/*
 * Keeps a process-wide list of key/value/name triples and looks them up by linear scan: key to
 * value, value to key, and value to name. Each lookup returns the first entry that matches, so
 * with duplicates the earlier addition wins. A miss gives -1, or "unknown" for names. All members
 * are private and the list and lookups are static.
 */
package hds.hitrack.dfmon;

import java.util.Iterator;
import java.util.LinkedList;

final class MappingEntry {
    /**
     * Raw list kept in insertion order; lookups cast each element back to MappingEntry.
     */
    private static LinkedList entries = new LinkedList();
    private int key;
    private int value;
    private String name;

    private MappingEntry(int key, int value, String name) {
        this.key = key;
        this.value = value;
        this.name = name;
    }

    private static void add(int key, int value, String name) {
        entries.add(new MappingEntry(key, value, name));
    }

    private static int getValue(int key) {
        Iterator iter = entries.iterator();

        while(iter.hasNext()) {
            MappingEntry entry;
            if ((entry = (MappingEntry)iter.next()).key == key) {
                return entry.value;
            }
        }

        return -1;
    }

    private static int getKey(int value) {
        Iterator iter = entries.iterator();

        while(iter.hasNext()) {
            MappingEntry entry;
            if ((entry = (MappingEntry)iter.next()).value == value) {
                return entry.key;
            }
        }

        return -1;
    }

    /**
     * Searches by value, not by key.
     */
    private static String getName(int value) {
        Iterator iter = entries.iterator();

        while(iter.hasNext()) {
            MappingEntry entry;
            if ((entry = (MappingEntry)iter.next()).value == value) {
                return entry.name;
            }
        }

        return "unknown";
    }
}
