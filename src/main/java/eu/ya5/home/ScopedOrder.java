/*
 * Merges a stored package order with the currently visible packages. Visible entries keep the
 * slots they hold among the stored ones but take on the visible order, and new visible entries are
 * appended.
 */
package eu.ya5.home;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

final class ScopedOrder {
    static List<String> merge(List<String> baseline, List<String> visible) {
        ArrayList<String> result = new ArrayList<String>();
        // Null, empty and duplicate names are dropped, but neither list itself may be null.
        for (String packageName : baseline) {
            if (packageName != null && packageName.length() > 0
                    && !result.contains(packageName)) {
                result.add(packageName);
            }
        }

        ArrayList<String> current = new ArrayList<String>();
        for (String packageName : visible) {
            if (packageName != null && packageName.length() > 0
                    && !current.contains(packageName)) {
                current.add(packageName);
            }
        }
        // Append visible entries that the baseline does not contain yet.
        for (String packageName : current) {
            if (!result.contains(packageName)) {
                result.add(packageName);
            }
        }

        // Put the visible entries, in their given order, into the slots they
        // already occupy; all other entries keep their positions.
        HashSet<String> visibleSet = new HashSet<String>(current);
        int used = 0;
        // For baseline [a, b, c, d] and visible [d, b, e], the result is [a, b, c, d, e] before
        // this loop. Slots 1, 3 and 4 receive d, b and e, which gives [a, d, c, b, e]. The counter
        // used never overruns current, because each visible entry is in the result exactly once.
        for (int i = 0; i < result.size(); i++) {
            if (visibleSet.contains(result.get(i))) {
                result.set(i, current.get(used++));
            }
        }
        return result;
    }
}
