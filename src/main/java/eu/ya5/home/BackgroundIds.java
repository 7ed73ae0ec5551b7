/*
 * The background styles offered in the grid: the drawn styles (colours and patterns, which need
 * no file) together with the given catalog wallpaper ids, each once, in style order. Style 20 is
 * the own photo, which has its own entry.
 */
package eu.ya5.home;

import java.util.ArrayList;
import java.util.TreeSet;

final class BackgroundIds {
    static final int[] DRAWN = {0, 1, 2, 3, 4, 5, 6, 7, 16, 17, 18, 19, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32};
    static int[] select(ArrayList<Integer> catalog) {
        TreeSet<Integer> ids = new TreeSet<Integer>(catalog);
        for (int style : DRAWN) ids.add(style);
        ids.remove(20);
        int[] result = new int[ids.size()]; int index = 0;
        for (int id : ids) result[index++] = id;
        return result;
    }
}
