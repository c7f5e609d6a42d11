/*
 * Stand-in for the Amazon In-App Purchasing SDK v1: the receipt of a purchase, with its token.
 */
package com.amazon.inapp.purchasing;

public class Receipt
{
    private final String mPurchaseToken;

    Receipt(String purchaseToken)
    {
        mPurchaseToken = purchaseToken;
    }

    public String getPurchaseToken()
    {
        return mPurchaseToken;
    }
}
