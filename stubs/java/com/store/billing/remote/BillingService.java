/*
 * Stand-in for the store's remote billing service interface (com.store.billing.remote), an
 * AIDL-style interface written for this project from BillingHelper's calls. Stub is the
 * local binder side; StoreBillingStub is the stand-in store behind it.
 */
package com.store.billing.remote;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface BillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    abstract class Stub extends Binder implements BillingService {

        public static BillingService asInterface(IBinder binder) {
            if (binder instanceof BillingService) {
                return (BillingService) binder;
            }
            // Any other binder gives null here, where a generated AIDL stub would wrap it in a
            // proxy.
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
