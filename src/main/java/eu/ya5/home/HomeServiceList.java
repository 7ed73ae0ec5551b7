/*
 * Reads and rewrites the colon-separated accessibility-services setting, removing or re-inserting
 * the HijackService entry of PACKAGE while keeping the other entries and their order.
 */
package eu.ya5.home;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class HomeServiceList {
    static final String PACKAGE = "io.github.toolicious.homeonfire";

    static boolean home(String component) {
        int separator = component.indexOf('/');
        // Accepts both component forms, with the service class relative (".HijackService") or
        // fully qualified.
        if (separator < 0 || !component.substring(0, separator).equals(PACKAGE)) return false;
        String service = component.substring(separator + 1);
        return service.equals(".HijackService") || service.equals(PACKAGE + ".HijackService");
    }

    static List<String> parse(String value) {
        List<String> result = new ArrayList<>();
        // A missing, blank or literal "null" value gives an empty list; empty segments such as the
        // one in "a::b" are dropped.
        if (value == null || value.trim().isEmpty() || value.trim().equals("null")) return result;
        for (String item : value.split(":")) if (!item.isEmpty()) result.add(item);
        return result;
    }

    static String join(List<String> values) {
        StringBuilder result = new StringBuilder();
        for (String value : values) {
            if (result.length() > 0) result.append(':');
            result.append(value);
        }
        return result.toString();
    }

    static boolean contains(String accessibilityList) {
        for (String entry : parse(accessibilityList)) if (home(entry)) return true;
        return false;
    }

    /** Removes only Home on Fire entries; unrelated system accessibility services remain active. */
    static String pause(String accessibilityList) {
        List<String> next = parse(accessibilityList);
        Iterator<String> iterator = next.iterator();
        while (iterator.hasNext()) if (home(iterator.next())) iterator.remove();
        return join(next);
    }

    /** Puts the saved Home on Fire entry back at its former position unless it is already active. */
    static String restore(String currentList, String previousList) {
        List<String> current = parse(currentList);
        // Checks the raw current string; with a matching entry present, the list comes back
        // unchanged apart from dropped empty segments.
        if (contains(currentList)) return join(current);
        List<String> previous = parse(previousList);
        for (int i = 0; i < previous.size(); i++) if (home(previous.get(i))) {
            // The index is capped at the current size, so an entry saved at index 3 in a list that
            // now holds one item goes to the end, at index 1.
            current.add(Math.min(i, current.size()), previous.get(i));
            break;
        }
        return join(current);
    }
}
