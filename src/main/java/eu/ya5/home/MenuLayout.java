/*
 * Sizes the menu grid: up to 10 items use 2 columns, up to 18 use 3, otherwise 4. For example, 11
 * items give 4 rows of height 75.
 */
package eu.ya5.home;

final class MenuLayout {
    static final int CAPACITY = 24;
    static int columns(int items) { return items <= 10 ? 2 : items <= 18 ? 3 : 4; }
    static int rows(int items) { return (items + columns(items) - 1) / columns(items); }
    // Rows share a height of 300, each capped at 76.
    static int rowHeight(int items) { int rows = rows(items); return rows == 0 ? 0 : Math.min(76, 300 / rows); }
}
