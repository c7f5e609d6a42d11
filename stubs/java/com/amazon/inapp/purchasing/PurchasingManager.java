/*
 * Stand-in for the Amazon In-App Purchasing SDK v1's PurchasingManager; the store is not reached.
 * Answers arrive later on the main looper: onSdkAvailable(true) (sandbox) after registerObserver,
 * a SUCCESSFUL user id, and for a purchase FAILED (unpaid) unless a test's own call sets another
 * status with setPurchaseRequestStatus.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class PurchasingManager
{
    private static final String USER_ID = UUID.randomUUID().toString();

    private static BasePurchasingObserver sObserver = null;
    private static PurchaseResponse.PurchaseRequestStatus sPurchaseStatus = PurchaseResponse.PurchaseRequestStatus.FAILED;

    private PurchasingManager()
    {
    }

    // For tests only: the status that the next purchases answer with
    public static void setPurchaseRequestStatus(PurchaseResponse.PurchaseRequestStatus status)
    {
        sPurchaseStatus = status;
    }

    public static void registerObserver(final BasePurchasingObserver observer)
    {
        sObserver = observer;
        answer(new Runnable()
        {
            @Override
            public void run()
            {
                observer.onSdkAvailable(true);
            }
        });
    }

    public static String initiateGetUserIdRequest()
    {
        final String requestId = UUID.randomUUID().toString();
        final BasePurchasingObserver observer = sObserver;
        answer(new Runnable()
        {
            @Override
            public void run()
            {
                observer.onGetUserIdResponse(new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku)
    {
        final String requestId = UUID.randomUUID().toString();
        final BasePurchasingObserver observer = sObserver;
        final PurchaseResponse.PurchaseRequestStatus status = sPurchaseStatus;
        final boolean bEntitled = (status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) || (status == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED);
        final Receipt receipt = bEntitled ? new Receipt(UUID.randomUUID().toString()) : null;
        answer(new Runnable()
        {
            @Override
            public void run()
            {
                observer.onPurchaseResponse(new PurchaseResponse(status, receipt));
            }
        });
        return requestId;
    }

    private static void answer(Runnable response)
    {
        new Handler(Looper.getMainLooper()).post(response);
    }
}
