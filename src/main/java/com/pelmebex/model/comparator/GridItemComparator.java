/*
 * Sorts grid items in descending order by the key set through setCompareKey: duration, file size,
 * or last-modified date, which is the default and also the branch for any unrecognized key. Each
 * branch compares the second item to the first, so larger values come first.
 */
package com.pelmebex.model.comparator;

import com.pelmebex.model.GridItem;

import java.util.Comparator;

public class GridItemComparator implements Comparator<GridItem> {

    public static final int COMPARE_KEY_DATE = 1;
    public static final int COMPARE_KEY_FILE_SIZE = 2;
    public static final int COMPARE_KEY_DURATION = 3;
    private int compareKey = COMPARE_KEY_DATE;


    public void setCompareKey(int compareKey) {
        this.compareKey = compareKey;
    }

    @Override
    public int compare(GridItem grid1, GridItem grid2) {
        if (compareKey == COMPARE_KEY_DURATION) {
            return new Long(grid2.getDuration()).compareTo(grid1.getDuration());
        } else if (compareKey == COMPARE_KEY_FILE_SIZE) {
            return grid2.getSize().compareTo(grid1.getSize());
        } else {
            return grid2.getLastModified().compareTo(grid1.getLastModified());
        }
    }
}
