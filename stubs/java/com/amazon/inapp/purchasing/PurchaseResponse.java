/*
 * Stand-in for the Amazon In-App Purchasing SDK v1: the answer to a purchase request.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse
{
    public enum PurchaseRequestStatus
    {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
    }

    private final PurchaseRequestStatus mStatus;
    private final Receipt mReceipt;

    PurchaseResponse(PurchaseRequestStatus status, Receipt receipt)
    {
        mStatus = status;
        mReceipt = receipt;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus()
    {
        return mStatus;
    }

    public Receipt getReceipt()
    {
        return mReceipt;
    }
}
