/*
 * Sorts audio entries largest first by duration, file size or last-modified date, chosen with
 * setCompareKey; date is both the starting key and the branch taken for any other value. Comparing
 * file2 against file1 is what makes the order descending.
 */
package com.pelmebex.model.comparator;

import com.pelmebex.model.MediaAudioInfo;

import java.util.Comparator;

public class MediaAudioInfoComparator implements Comparator<MediaAudioInfo> {


    public static final int COMPARE_KEY_DATE = 1;
    public static final int COMPARE_KEY_FILE_SIZE = 2;
    public static final int COMPARE_KEY_DURATION = 3;
    private int compareKey = COMPARE_KEY_DATE;

    public void setCompareKey(int compareKey) {
        this.compareKey = compareKey;
    }

    @Override
    public int compare(MediaAudioInfo file1, MediaAudioInfo file2) {
        if (compareKey == COMPARE_KEY_DURATION) {
            return new Long(file2.getDuration()).compareTo(file1.getDuration());
        } else if (compareKey == COMPARE_KEY_FILE_SIZE) {
            return file2.getSize().compareTo(file1.getSize());

        } else {
            return file2.getLastModified().compareTo(file1.getLastModified());
        }
    }
}
