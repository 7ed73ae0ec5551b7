/*
 * Works purely on indexes in row-major order. With 10 items and 4 columns, moving down from 9
 * gives row 3 and index 13, which is past the end, so -1.
 */
package eu.ya5.home;

// Returns the index one step away in a grid with the given column count, or -1
// when the move leaves the grid or lands past the last item of a partial row.
final class MenuGrid {
    static int neighbor(int items, int columns, int current, int deltaColumn, int deltaRow) {
        if (current < 0 || current >= items || columns < 1) return -1;
        int column = current % columns + deltaColumn, row = current / columns + deltaRow;
        if (column < 0 || column >= columns || row < 0) return -1;
        int index = row * columns + column; return index < items ? index : -1;
    }
}
