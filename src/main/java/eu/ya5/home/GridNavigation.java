/*
 * Maps a D-pad key to the next focused index in a grid paged as columns × visiblePages items. It
 * moves inside the current page and crosses to the neighbouring page at an edge, and every result
 * is clamped to the item range.
 */
package eu.ya5.home;

import android.view.KeyEvent;

public final class GridNavigation {
    public static int target(int position, int itemCount, int columns, int visiblePages, int keyCode) {
        if (itemCount <= 0) return position;
        int pageItems = columns * visiblePages;
        // With 4 columns and 2 visible pages a page holds 8 items, so position 13 has pageStart 8
        // and column 1.
        int pageStart = position / pageItems * pageItems;
        int column = (position - pageStart) % columns;
        int pageEnd = Math.min(itemCount, pageStart + pageItems);
        int target = position;

        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (column < columns - 1 && position + 1 < pageEnd) {
                target = position + 1;
            } else if (pageStart + pageItems < itemCount) {
                int row = (position - pageStart) / columns;
                // Enters the first column of the same row on the next page: position 7 of 20 items
                // goes to 8 + 4 = 12, capped at the last item.
                target = Math.min(itemCount - 1, pageStart + pageItems + row * columns);
            }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (column > 0) {
                target = position - 1;
            } else if (pageStart > 0) {
                int row = (position - pageStart) / columns;
                // Earlier pages are always full, so this lands on the last column of the same row
                // there: position 12 goes to 0 + 4 + 3 = 7.
                target = pageStart - pageItems + row * columns + columns - 1;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (position + columns < pageEnd) {
                target = position + columns;
            } else if (pageStart + pageItems < itemCount) {
                target = Math.min(itemCount - 1, pageStart + pageItems + column);
            }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (position - columns >= pageStart) {
                target = position - columns;
            } else if (pageStart > 0) {
                // Same column in the last row of the previous page.
                target = pageStart - 1 - (columns - 1 - column);
            }
        }
        return Math.max(0, Math.min(itemCount - 1, target));
    }
}
