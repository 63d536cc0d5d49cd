/*
 * Sorts MetaData by ascending track number and places entries with track 0 (untagged) after all
 * tagged ones. Two untagged entries compare equal.
 */
package com.fenvotec.space.android.utility;

import com.fenvotec.space.android.model.MetaData;

import java.util.Comparator;

public class TrackComparator implements Comparator<MetaData> {

    @Override
    public int compare(MetaData lhs, MetaData rhs) {

        int trackLhs = lhs.getTrack();
        int trackRhs = rhs.getTrack();

        // set files without tag be the last
        if ((trackLhs == 0) && (trackRhs != 0)) {
            return 1;
        } else if ((trackLhs != 0) && (trackRhs == 0)) {
            return -1;
        }

        // For tracks 3 and 7 this gives -4, so track 3 sorts first.
        return (lhs.getTrack() - rhs.getTrack());
    }
}
