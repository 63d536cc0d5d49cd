package com.fenvotec.space.android.utility;

/**
 * Builds SQL literals for selection strings.
 */
public final class DbQueryUtils {
    private DbQueryUtils() {
    }

    /**
     * Appends s as a quoted SQL string, each ' doubled, e.g. it's gives 'it''s'. A null s appends
     * NULL.
     */
    public static void appendEscapedSQLString(StringBuilder sb, String s) {
        if (s == null) {
            sb.append("NULL");
        } else {
            sb.append('\'').append(s.replace("'", "''")).append('\'');
        }
    }
}
