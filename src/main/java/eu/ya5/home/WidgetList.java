/*
 * An ordered, duplicate-free list of widget keys: the four built-in names, or positive app widget
 * ids as decimal strings. parse() and encode() turn it into a pipe-separated string and back, and
 * clampPage() assumes three items per page.
 */
package eu.ya5.home;

import java.util.ArrayList;
import java.util.Collections;

final class WidgetList extends ArrayList<String> {
    private static final long serialVersionUID = 1;
    static final String CLOCK = "clock";
    static final String CALENDAR = "calendar";
    static final String DEVICE = "device";
    static final String WEATHER = "weather";

    /**
     * Invalid and repeated items are dropped while order is kept: "clock|x|0|42|clock" becomes
     * [clock, 42].
     */
    static WidgetList parse(String value) {
        WidgetList result = new WidgetList();
        for (String item : value.split("\\|")) {
            if (valid(item) && !result.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }

    static boolean valid(String item) {
        if (item.equals(CLOCK) || item.equals(CALENDAR) || item.equals(DEVICE) || item.equals(WEATHER)) {
            return true;
        }
        try {
            // Zero, negative numbers, non-numbers and values outside int range all count as
            // invalid.
            return Integer.parseInt(item) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    String encode() {
        StringBuilder value = new StringBuilder();
        for (String item : this) {
            if (value.length() > 0) {
                value.append('|');
            }
            value.append(item);
        }
        return value.toString();
    }

    /**
     * Returns the new index, or the unchanged index (-1 if the item is absent) when the move would
     * leave the list.
     */
    int move(String item, int direction) {
        int index = indexOf(item);
        int target = index + direction;
        if (index < 0 || target < 0 || target >= size()) {
            return index;
        }
        Collections.swap(this, index, target);
        return target;
    }

    int clampPage(int page) {
        // The last page is (size - 1) / 3; with 7 items, page 5 clamps to 2.
        return isEmpty() ? 0 : Math.max(0, Math.min(page, (size() - 1) / 3));
    }
}
