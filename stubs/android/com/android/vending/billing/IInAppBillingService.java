/*
 * Stand-in for Google Play's in-app billing v3 service interface (AIDL), which is no published
 * artifact. Only the member the project calls. The stand-in service in IabHelper answers
 * "billing unavailable", so nothing is ever bought.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

public interface IInAppBillingService {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;
}
