/*
 * Loads rows of a purchases query into PurchasesTable objects, each holding a product id, a
 * payment method and an integer status. initialize resolves the three column indexes once. It then
 * creates one object per remaining cursor row.
 */
package com.evnotra.qaplatform.db.table;

import android.database.Cursor;

import java.util.ArrayList;

public class PurchasesTable {
    public static       String TABLE_NAME               = "purchases";
    public static       String C_PRODUCT_ID             = "product_id";
    public static       String C_PAYMENT_METHOD         = "payment_method";
    public static       String C_STATUS                 = "status";

    /**
     * These are values for the status column, 0 through 4. mStatus defaults to -1 when the query
     * lacks a status column, and -1 matches none of these markers.
     */
    public static final int   NOT_PURCHASED_MARKER      = 0;
    public static final int   PURCHASING_MARKER         = 1;
    public static final int   DOWNLOADING_MARKER        = 2;
    public static final int   DOWNLOAD_FAILED_MARKER    = 3;
    public static final int   PURCHASED_MARKER          = 4;

    public String mProductId     = null;
    public String mPaymentMethod = null;
    public int    mStatus        = -1;


    /**
     * A null cursor throws IllegalArgumentException, and an empty cursor returns an empty list.
     * The cursor is not closed here.
     */
    public static ArrayList<PurchasesTable> initialize(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("Cursor is null");
        }

        ArrayList<PurchasesTable> data = new ArrayList<>(cursor.getCount());

        final int indexProductId     = cursor.getColumnIndex(C_PRODUCT_ID);
        final int indexPaymentMethod = cursor.getColumnIndex(C_PAYMENT_METHOD);
        final int indexStatus        = cursor.getColumnIndex(C_STATUS);

        while (cursor.moveToNext()) {

            PurchasesTable content = new PurchasesTable();

            if (indexProductId >= 0)
                content.mProductId = cursor.getString(indexProductId);
            if (indexPaymentMethod >= 0)
                content.mPaymentMethod = cursor.getString(indexPaymentMethod);
            if (indexStatus >= 0)
                content.mStatus = cursor.getInt(indexStatus);

            data.add(content);
        }

        return data;
    }
}
