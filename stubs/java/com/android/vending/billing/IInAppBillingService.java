/*
 * Stand-in for the interface of Google Play's in-app billing service (version 3), the service the Play store app
 * offers to bind to (action com.android.vending.billing.InAppBillingService.BIND). Only the calls IabHelper makes,
 * and the local-binder plumbing a generated AIDL interface has. The service itself is the store's: under
 * Robolectric its stand-in is stubs/test-java/stubs/billing/PlayStoreBilling.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind a binder handed to onServiceConnected, or null when there is none. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, unlike a generated AIDL stub, which
            // wraps it in a proxy.
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
