/*
 * Stand-in for the Amazon In-App Purchasing SDK v1 (not served by any registry): only the members
 * this project calls. PurchasingManager delivers the answers to the observer on the main looper.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver
{
    public BasePurchasingObserver(Context context)
    {
    }

    public void onSdkAvailable(boolean isSandboxMode)
    {
    }

    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse)
    {
    }

    public void onPurchaseResponse(PurchaseResponse purchaseResponse)
    {
    }
}
