/*
 * Orders MetaData, java.io.File or fs.File objects by byte length, largest first unless another
 * sort option is given. The public compare gets an ascending -1/0/1 result from the private
 * helper, then flips its sign when the option is SIZE_LARGE_TO_SMALL. A pair of mixed or
 * unrecognised types compares as equal.
 */
package com.fenvotec.space.android.utility;

import com.fenvotec.space.android.application.SpaceApplication;
import com.fenvotec.space.android.application.SpaceApplication.FileSortOption;
import com.fenvotec.space.android.model.MetaData;

import java.io.File;
import java.util.Comparator;

public class SizeComparator implements Comparator<Object> {

    // member
    private SpaceApplication.FileSortOption mSort;

    // ctor
    public SizeComparator() {
        // With no argument, the order is descending by size.
        this(FileSortOption.SIZE_LARGE_TO_SMALL);
    }

    public SizeComparator(FileSortOption sort) {
        mSort = sort;
    }

    // method
    @Override
    public int compare(Object lhs, Object rhs) {

        int ret = compare(lhs, rhs, 0);
        // for DESC
        if (mSort == FileSortOption.SIZE_LARGE_TO_SMALL) {
            // Flips the ascending result. For sizes 10 and 20 the helper gives -1, which becomes
            // 1, so the 20-byte item sorts first.
            if (ret > 0) {
                ret = -1;
            } else if (ret < 0) {
                ret = 1;
            }
        }

        return ret;
    }

    private int compare(Object lhs, Object rhs, int sortType) {

        long sizeLhs;
        long sizeRhs;

        if ((lhs instanceof MetaData) && (rhs instanceof MetaData)) {

            sizeLhs = ((MetaData) lhs).getFileLength();
            sizeRhs = ((MetaData) rhs).getFileLength();
        } else if ((lhs instanceof File) && (rhs instanceof File)) {

            sizeLhs = ((File) lhs).length();
            sizeRhs = ((File) rhs).length();
        } else if ((lhs instanceof com.fenvotec.space.android.fs.File) && (rhs instanceof com.fenvotec
                .space.android.fs.File)) {

            com.fenvotec.space.android.fs.File fileLhs = (com.fenvotec.space.android.fs.File) lhs;
            com.fenvotec.space.android.fs.File fileRhs = (com.fenvotec.space.android.fs.File) rhs;

            // for upnp folder and files, folders have smallest size
            if (fileLhs.isDirectory()) {

                // A directory counts as Long.MIN_VALUE, so it sorts before every file in ascending
                // order and after every file in descending order, and two directories tie.
                sizeLhs = Long.MIN_VALUE;
            } else {

                sizeLhs = fileLhs.length();
            }

            if (fileRhs.isDirectory()) {

                sizeRhs = Long.MIN_VALUE;
            } else {

                sizeRhs = fileRhs.length();
            }
        } else {

            // Mixed types, or objects of none of the three kinds, report equality and keep their
            // relative order in a stable sort.
            return 0;
        }

        // This explicit three-way test avoids subtracting longs, which would overflow when a
        // Long.MIN_VALUE directory meets a positive length.
        return sizeLhs < sizeRhs ? -1 : (sizeLhs == sizeRhs ? 0 : 1);
    }
}
