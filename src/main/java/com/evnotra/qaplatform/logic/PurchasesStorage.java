/*
 * Records purchased product ids in the purchases table off the UI thread, then tells an optional
 * Observer when the work is done. addProduct inserts one row unconditionally. addProducts inserts
 * a batch inside one transaction, checking isPurchaseExists first so that ids already stored are
 * skipped. Every insert stores status 4 and passes the id through escapeSql before it is spliced
 * into the SQL text.
 */
package com.evnotra.qaplatform.logic;

import android.database.Cursor;

import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.db.QueryBuilder;
import com.evnotra.qaplatform.db.table.PurchasesTable;

import java.util.List;
import java.util.Observer;

import roboguice.util.SafeAsyncTask;

public class PurchasesStorage {
    public static void addProduct(final String productId, final Observer observer) {
        // call() runs on a background thread and onSuccess runs afterwards on the UI thread;
        // because call() catches every Exception itself, the observer is notified even when the
        // insert failed.
        new SafeAsyncTask<Void>() {
            @Override
            public Void call() throws Exception {
                Cursor cursor = null;
                try {
                    // The INSERT goes through rawQuery, so the returned cursor has to be stepped
                    // with moveToFirst for the statement to execute; a null productId is written
                    // as the text null by the %s format.
                    cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().rawQuery(
                            new QueryBuilder().insertInto("purchases (product_id, status)")
                                    .values(String.format("('%s', %d)", escapeSql(productId), 4)).result(), null);
                    if (cursor != null)
                        cursor.moveToFirst();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
                return null;
            }

            @Override
            public void onSuccess(Void param) {
                if (observer != null)
                    observer.update(null, null);
            }
        }.execute();
    }

    public static void addProducts(final List<String> productIds, final Observer observer) {
        new SafeAsyncTask<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    // All inserts share one transaction: if any step throws,
                    // setTransactionSuccessful is skipped and endTransaction rolls the whole batch
                    // back.
                    QAPlatformApp.getApp().databaseHelper.getWritableDatabase().beginTransaction();
                    for (String productId : productIds) {
                        // The existence check runs inside the same transaction, so repeats within
                        // the list are skipped too: for ids [a, a, b] with a already stored, only
                        // b is inserted.
                        if (!isPurchaseExists(productId))
                            QAPlatformApp.getApp().databaseHelper.getWritableDatabase()
                                    .execSQL(new QueryBuilder().insertInto("purchases (product_id, status)")
                                            .values(String.format("('%s', %d)", escapeSql(productId), 4)).result());
                    }
                    QAPlatformApp.getApp().databaseHelper.getWritableDatabase().setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    QAPlatformApp.getApp().databaseHelper.getWritableDatabase().endTransaction();
                }
                return null;
            }

            @Override
            public void onSuccess(Void param) {
                if (observer != null)
                    observer.update(null, null);
            }
        }.execute();
    }

    /**
     * Counts the rows whose product id matches the escaped id with LIKE; returns true for a count
     * above zero, and false when the query throws or returns no row.
     */
    private static boolean isPurchaseExists(String productId) {
        Cursor cursor = null;
        try {
            cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().rawQuery(
                    new QueryBuilder().select("COUNT()").from(PurchasesTable.TABLE_NAME)
                            .where(PurchasesTable.C_PRODUCT_ID + " like '" + escapeSql(productId) + "'").result(), null);
            if (cursor != null && cursor.moveToFirst()) {
                final int amount = cursor.getInt(0);
                if (amount > 0)
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
