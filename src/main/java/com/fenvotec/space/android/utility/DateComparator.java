/*
 * Orders objects by modification time, newest first unless the sort option says otherwise. compare
 * reads both timestamps from MetaData, java.io.File or the app's own File type.
 */
package com.fenvotec.space.android.utility;

import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.model.MetaData;

import java.util.Comparator;

public class DateComparator implements Comparator<Object> {

    private SpaceApplication.FileSortOption mSort;

    public DateComparator() {
        this(SpaceApplication.FileSortOption.DATE_MODIFIED_NEW_TO_OLD);
    }

    public DateComparator(SpaceApplication.FileSortOption sort) {
        mSort = sort;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        long ret = compare(lhs, rhs, 0);
        // The helper gives older minus newer, so the sign is flipped here: a at 100 and b at 200
        // give -100, and the result 1 puts the newer one first.
        if (mSort == SpaceApplication.FileSortOption.DATE_MODIFIED_NEW_TO_OLD) {
            if (ret > 0) {
                return -1;
            } else if (ret < 0) {
                return 1;
            }
        }
        // signum reduces the long difference to -1, 0 or 1; casting it to int could overflow or
        // flip its sign.
        return Long.signum(ret);
    }
    private long compare(Object lhs, Object rhs, int inversion) {
        long a = 0, b = 0;
        if (lhs instanceof MetaData && rhs instanceof MetaData) {
            a = ((MetaData) lhs).getDateModified();
            b = ((MetaData) rhs).getDateModified();
        } else if (lhs instanceof java.io.File && rhs instanceof java.io.File) {
            a = ((java.io.File) lhs).lastModified();
            b = ((java.io.File) rhs).lastModified();
        } else if (lhs instanceof com.fenvotec.space.android.fs.File
                && rhs instanceof com.fenvotec.space.android.fs.File) {
            a = ((com.fenvotec.space.android.fs.File) lhs).lastModified();
            b = ((com.fenvotec.space.android.fs.File) rhs).lastModified();
        }
        // If the two arguments are of different or unlisted types, both values stay 0, and they
        // count as equal.
        return a - b;
    }
}
