package hds.hitrack.dfmon;

import java.util.LinkedHashMap;
import java.util.Map;

/** The WWNs found in a fibre device's fields and sub-objects, each with where it was found. */
final class PdbScanner {
    final Map<String, String> found = new LinkedHashMap<>();

    /** Records a WWN under the name of the field (path) that holds it; the first place wins. */
    void add(String where, String wwn) {
        if (wwn != null && !wwn.isEmpty())
            found.putIfAbsent(wwn, where);
    }
}
