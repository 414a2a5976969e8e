/*
 * Pairs a field name with a direction. BendQuery.toQueryString writes Asc as 1 and Desc as -1 in
 * its sort map.
 */
package com.melronex.bend;

import android.support.annotation.NonNull;

public class BendSorting {

    public String mField;
    public BendSortingDirection mDirection;

    public BendSorting(@NonNull String field, @NonNull BendSortingDirection direction) {
        mField = field;
        mDirection = direction;
    }

    public static enum BendSortingDirection {
        Asc,
        Desc
    }
}
