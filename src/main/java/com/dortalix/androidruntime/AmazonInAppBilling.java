/*
 * Connects the in-app purchasing SDK's callbacks to calls that poll for a purchase result.
 * onSdkAvailable records sandbox mode, starts a user-ID request and marks billing as supported.
 * onGetUserIdResponse stores the user ID. requestPurchase starts a purchase and marks it in
 * progress. When the SDK answers, onPurchaseResponse passes the receipt to a worker thread. That
 * thread sends the receipt token and user ID to an HTTP validation endpoint and writes the result
 * into purchaseState, which getPurchaseState returns; the callback threads, the worker and callers
 * share this state through volatile fields.
 */
package com.dortalix.androidruntime;

import android.util.Log;
import android.widget.Toast;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AmazonInAppBilling extends BasePurchasingObserver 
{
    private static final String TAG = "com.dortalix.amazoninapp";

    /**
     * Static, so it is shared by every instance. It is set in onSdkAvailable, and until then
     * requestPurchase returns PURCHASE_STATE_BILLING_UNAVAIL and shows a toast.
     */
    private volatile static boolean bBillingIsSupported = false;
    /**
     * Chooses which of the two validation endpoints the worker thread queries.
     */
    private volatile static boolean bSandboxMode = false;
    /**
     * True between starting a user-ID request and getting its response. It blocks a second
     * request, and it makes getPurchaseState report PURCHASE_STATE_NONE_TRIED in the meantime.
     */
    private volatile static boolean bRequestingUserId = false;

    private SlamActivity mSlamAndroid = null;

    private boolean bInitialized = false;
    
    /**
     * Set by requestPurchase and cleared by the worker thread once a response is handled; while it
     * is set, further purchase requests get PURCHASE_STATE_ALREADY_IN_PROGRESS.
     */
    private volatile boolean bPurchaseInProgress = false;
    /**
     * One of the PURCHASE_STATE_* codes. requestPurchase and the worker thread write it, and
     * getPurchaseState returns it once the earlier checks pass.
     */
    private volatile int purchaseState = -3;
    /**
     * Order UID of the latest requested purchase, compared with the UID passed to
     * getPurchaseState.
     */
    private volatile String purchaseUID = "";

    /**
     * Stays empty until a user-ID response succeeds; a failed response leaves the previous value
     * in place.
     */
    private volatile String currentUserId = "";
    
    /**
     * The worker appends the token and user as query parameters to whichever base endpoint
     * applies.
     */
    private volatile String baseValidationURLSandbox = "http://receipts.example/aiaprv_sand.php";
    private volatile String baseValidationURL = "http://receipts.example/aiaprv.php";
    
    /**
     * Runnable that runs on its own thread for each purchase response. It turns the SDK status
     * into a purchaseState, making a blocking HTTP GET for the statuses that need validation.
     */
    public class ProcessPurchaseResponce implements Runnable 
    {
        private PurchaseResponse purchaseResponse;
        private AmazonInAppBilling amazonInAppBilling;
        
        public ProcessPurchaseResponce(AmazonInAppBilling iaBilling, PurchaseResponse response) 
        {
            amazonInAppBilling = iaBilling;
            purchaseResponse = response;
        }
        
        @Override
        public void run() 
        {
            final Receipt receipt = purchaseResponse.getReceipt();
            
            boolean foundResult = false;
                        
            switch (purchaseResponse.getPurchaseRequestStatus()) 
            {
            // SUCCESSFUL falls through to ALREADY_ENTITLED, so both go through server validation
            // before counting as purchased.
            case SUCCESSFUL:
              // Purchase is successful.
            case ALREADY_ENTITLED:
                foundResult = true;
                
                boolean failed = false;
                
                // Newlines are removed from the token before it is placed in the query string.
                final String token = receipt.getPurchaseToken().replaceAll("\n", "");
                
                String validationURL;
                
                if (bSandboxMode)
                {
                    validationURL  = baseValidationURLSandbox;
                }else{
                    validationURL  = baseValidationURL;
                }
                
                // For example, token abc with user u1 gives the chosen base URL followed by
                // ?token=abc&user=u1.
                validationURL += "?token="+token+"&user="+currentUserId;
                
                Log.v(TAG, "onPurchaseResponse validation URL: "+validationURL);
                
                // Submit the receipt information to the validation service.
                
                HttpGet request = null;
                
                // A malformed URI sets failed, which skips the request and leaves responseCode at
                // 0.
                try {
                    request = new HttpGet();
                    request.setURI(new URI(validationURL));
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    failed = true;
                }
                
                HttpResponse response = null;
                
                if (!failed)
                {
                    HttpClient client = new DefaultHttpClient();
                    
                    try {
                        response = client.execute(request);
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                        failed = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
                
                // 0 means no HTTP response was received. Any code other than 200, including 0
                // after an exception, becomes PURCHASE_STATE_CANCELLED.
                int responseCode = 0;
                
                if (!failed)
                {
                    responseCode = response.getStatusLine().getStatusCode();
                }

                if (responseCode == 200)
                {
                    // Only a validated receipt counts as purchased
                    purchaseState = PURCHASE_STATE_PURCHASED;
                }else{
                    purchaseState = PURCHASE_STATE_CANCELLED;
                }
                
                break;
            // Rejected purchases are marked cancelled without contacting the validation service.
            case FAILED:
            case INVALID_SKU:
                purchaseState = PURCHASE_STATE_CANCELLED;
                foundResult = true;
                break;
            default:
                break;
            }
            
            bPurchaseInProgress = false;
            // Any status not handled by the switch leaves foundResult false and is also reported
            // as cancelled.
            if (!foundResult)
            {
                purchaseState = PURCHASE_STATE_CANCELLED;
            }
            
            // Hides the busy indicator that requestPurchase showed.
            mSlamAndroid.mBusyIndicator.hideBusy();
        }
        
    }

    
    /**
     * Keeps the activity for the busy indicator and toasts, then registers with PurchasingManager
     * so that SDK callbacks reach this object.
     */
    public AmazonInAppBilling(SlamActivity contextActivity)
    {
        super(contextActivity);
        mSlamAndroid = (SlamActivity)contextActivity;
        
        bInitialized = true;
        
        /**
         * Register the observer.
         */
        PurchasingManager.registerObserver(this);
    }
    
    //  Lifecycle methods
    public void onStart()
    {
    }
    
    public void onStop()
    {
        
    }

    public void onDestroy()
    {
        
    }
    
    /**
     * Handles the purchase response on a worker thread.
     * 
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) 
    {
        // Validation makes a blocking network call, so each response is handled on a new thread
        // instead of inside the callback.
        Runnable doWork = new ProcessPurchaseResponce(this, purchaseResponse);  // Runnable
        Thread workThread = new Thread(doWork);  // Thread class
        workThread.start();
    }
    
    /**
     * Initiates the request to retrieve the user ID in order to associate it with
     * entitlements.
     */
    public void requestUserId()
    {
        // Only one user-ID request is outstanding at a time. onGetUserIdResponse clears the flag
        // whatever the status.
        if (!bRequestingUserId)
        {
            bRequestingUserId = true;
            PurchasingManager.initiateGetUserIdRequest();
        }
    }


    
    @Override
    public void onSdkAvailable(final boolean isSandboxMode) 
    {
        Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);

        // Recorded before the user-ID request, so later validation uses the matching endpoint.
        bSandboxMode = isSandboxMode;
        
        /**
         * Request the user ID; the answer arrives in onGetUserIdResponse.
         */
        requestUserId();
        
        bBillingIsSupported = true;
    }
    
    @Override
    public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) 
    {
        Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
        Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
        Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
                
        /* Remember the user id returned by the SDK; it is sent along with the receipt
         * for validation.
         */
        if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) 
        {
            final String userId = getUserIdResponse.getUserId();
            currentUserId = userId;
        } 
        else
            Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
        
        // Cleared even when the request fails, so getPurchaseState stops reporting
        // PURCHASE_STATE_NONE_TRIED and falls through to its user-ID check.
        bRequestingUserId = false;
    }

    //  API for native code
    private static final int PURCHASE_STATE_NONE_TRIED = -1;
    /**
     * Integer codes returned by requestPurchase and getPurchaseState. Negative values are pending
     * or error states, 0 is cancelled, 1 is requested and 2 is purchased.
     */
    private static final int PURCHASE_STATE_CANCELLED = 0;
    private static final int PURCHASE_STATE_PURCHASED = 2;
    private static final int PURCHASE_STATE_REQUESTED = 1;
    private static final int PURCHASE_STATE_ALREADY_IN_PROGRESS = -4;
    private static final int PURCHASE_STATE_BILLING_UNAVAIL = -2;
    private static final int PURCHASE_STATE_UID_MISMATCH = -3;
    
    /**
     * Starts the purchase of the given item.
     * @return PURCHASE_STATE_REQUESTED if the request was sent
     */
    public int requestPurchase(final String purchaseOrderUID)
    {
        // -2 is returned when billing is not supported, and also when an exception is caught.
        int returnValue = PURCHASE_STATE_BILLING_UNAVAIL;
        
        try
        {
            
            // While a purchase is pending, another request returns -4 without contacting the SDK.
            if (bPurchaseInProgress)
            {
                returnValue = PURCHASE_STATE_ALREADY_IN_PROGRESS;
            }else if (!bBillingIsSupported){
                Log.d(TAG, "Billing not supported");
                Toast.makeText(mSlamAndroid, "Billing not supported", Toast.LENGTH_LONG).show();
            }else{
                mSlamAndroid.mBusyIndicator.showBusy("Purchasing...");

                //  request the purchase
                PurchasingManager.initiatePurchaseRequest(purchaseOrderUID);
                // purchaseState is reset to -1 and a fresh user-ID request is issued. Polling
                // therefore shows no completed result until the user ID arrives and the worker
                // writes the outcome.
                bPurchaseInProgress = true;
                purchaseState = PURCHASE_STATE_NONE_TRIED;
                purchaseUID = purchaseOrderUID;
                
                requestUserId();
                
                returnValue = PURCHASE_STATE_REQUESTED;

            }
        }catch (Exception e){
            mSlamAndroid.mBusyIndicator.hideBusy();
        }
        
        return returnValue;
    }
    
    
    /**
     * Returns CANCELLED (0) by default, including when no user ID has been stored.
     */
    public int getPurchaseState(final String uID)
    {
        int returnValue = PURCHASE_STATE_CANCELLED; 
        
        try
        {
            
            // The checks run in this order. First, a different non-empty UID while a purchase is
            // pending gives -3; for example, requesting "A" and then polling "B". Next, an
            // outstanding user-ID request gives -1. Next, no user ID keeps the default 0.
            // Otherwise the stored purchaseState is returned.
            if (bPurchaseInProgress && (purchaseUID != null) && (purchaseUID.length() > 0) && (purchaseUID.compareTo(uID) != 0))
            {
                returnValue = PURCHASE_STATE_UID_MISMATCH;
            }else if (bRequestingUserId){
                
                //  We still don't have their ID
                returnValue = PURCHASE_STATE_NONE_TRIED;
            }else if  (currentUserId == ""){
                //  Eh?  We have no user id for them, for some reason
                Log.i(TAG, "ERROR: getPurchaseState currentUserId not set!");
                
            }else{
                returnValue = this.purchaseState;
            }
        }catch (Exception e){
            Log.i(TAG, "ERROR: getPurchaseState - "+e.getMessage());
            mSlamAndroid.mBusyIndicator.hideBusy();
        }

        return returnValue;
    }
    
    /**
     * Get the state of billing support.
     * @return true if billing is supported
     */
    public boolean isBillingSupported()
    {
        // Becomes true once onSdkAvailable has been received and never returns to false in this
        // class.
        return bBillingIsSupported;
    }

}
