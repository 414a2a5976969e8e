// Stand-in for the Play billing AIDL interface (com.android.vending.billing.IInAppBillingService),
// which is not served. Only what the app calls: Stub.asInterface and getBuyIntent. The stand-in
// service answers unpaid: it holds no purchases and only hands out a buy intent; nothing here ever
// completes a purchase (a test completes one itself through ContentDetailActivity.onActivityResult).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
        private final Context mContext;

        public Stub(Context context) {
            mContext = context;
            attachInterface(this, DESCRIPTOR);
        }

        /** The local service bound to, or null when nothing (no Play store here) was bound. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Unlike generated AIDL code, which wraps a remote binder in a Proxy, this stub gives
            // null for any binder that is not a local Stub.
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** BILLING_RESPONSE_RESULT_OK and a buy intent for the sku; buying is left to the caller. */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            Intent buy = new Intent(ACTION_PURCHASE).setPackage(packageName).putExtra("productId", sku);
            Bundle result = new Bundle();
            // The code is always 0 here, whatever the arguments, whereas Play returns an error
            // code for an unknown sku.
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy,
                    PendingIntent.FLAG_IMMUTABLE));
            return result;
        }
    }
}
