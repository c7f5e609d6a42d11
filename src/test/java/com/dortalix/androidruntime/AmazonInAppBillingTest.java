/*
 * Drives the billing part through whole purchases. PurchasingManager answers on the main looper
 * with a status that each test chooses. A local HTTP server answers receipt checks with a chosen
 * status code and records the query it received. The tests pin the codes that requestPurchase and
 * getPurchaseState return, the busy dialog shown during a purchase, and the rule that only a
 * validated receipt counts.
 */
package com.dortalix.androidruntime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AmazonInAppBillingTest
{
    private SlamActivity activity;
    private AmazonInAppBilling billing;
    private HttpServer validation;
    /**
     * Volatile because the server's handler thread reads the status and writes the query, while
     * the test thread does the opposite.
     */
    private volatile int validationStatus;
    private volatile String validationQuery;

    @Before
    public void start() throws Exception
    {
        // The receipt validation server's stand-in
        validation = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        validation.createContext("/aiaprv_sand.php", exchange -> {
            validationQuery = exchange.getRequestURI().getQuery();
            // A length of -1 sends no body; only the status code matters.
            exchange.sendResponseHeaders(validationStatus, -1);
            exchange.close();
        });
        validation.start();

        activity = Robolectric.setupActivity(SlamActivity.class);
        billing = activity.mAmazonInAppBilling;
        // The sandbox validation URL field is redirected to this server on its chosen port, so
        // receipt checks reach the handler above.
        ReflectionHelpers.setField(billing, "baseValidationURLSandbox", "http://127.0.0.1:" + validation.getAddress().getPort() + "/aiaprv_sand.php");
    }

    @After
    public void stop()
    {
        // The purchase status is static in PurchasingManager, so it is reset to FAILED to keep one
        // test's choice from leaking into the next.
        PurchasingManager.setPurchaseRequestStatus(PurchaseRequestStatus.FAILED);
        validation.stop(0);
    }

    // The answer is checked on a worker thread, which then hides the busy dialog on the main thread
    private int finishedPurchaseState(String sku) throws Exception
    {
        // The first idle delivers the queued purchase answer. The loop then waits up to 200 × 25
        // ms = 5 s for bPurchaseInProgress to clear, and the second idle runs the hide that was
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; (i < 200) && (boolean)ReflectionHelpers.getField(billing, "bPurchaseInProgress"); i++)
            Thread.sleep(25);
        shadowOf(Looper.getMainLooper()).idle();
        return billing.getPurchaseState(sku);
    }

    @Test
    public void purchaseBeforeTheSdkIsAvailableIsNotSupported()
    {
        // The flag is static, so it is forced off directly to model an SDK that has not reported
        // in.
        ReflectionHelpers.setStaticField(AmazonInAppBilling.class, "bBillingIsSupported", false);

        assertEquals(-2, billing.requestPurchase("level_pack"));
        assertEquals("Billing not supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidPurchaseEndsCancelled() throws Exception
    {
        assertTrue(billing.isBillingSupported());
        assertEquals(1, billing.requestPurchase("level_pack"));

        // Running a single main-looper task must already show the busy dialog with its purchase
        // message.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Dialog busy = ShadowDialog.getLatestDialog();
        assertTrue(busy.isShowing());
        assertEquals("Purchasing...", shadowOf((ProgressDialog)busy).getMessage().toString());

        // A SKU with no request reads -3, and a second request made while one is pending is
        // refused with -4.
        assertEquals(-3, billing.getPurchaseState("other_pack"));
        assertEquals(-4, billing.requestPurchase("level_pack"));

        // A FAILED answer carries no receipt, so the state ends at 0 and the validation server is
        // never called.
        assertEquals(0, finishedPurchaseState("level_pack"));
        assertFalse(busy.isShowing());
        assertEquals(null, validationQuery);
    }

    @Test
    public void successfulPurchaseCountsOnlyWhenTheReceiptIsValidated() throws Exception
    {
        // SUCCESSFUL brings a receipt whose token is a random UUID: 36 hex digits and hyphens, as
        // the pattern below expects.
        PurchasingManager.setPurchaseRequestStatus(PurchaseRequestStatus.SUCCESSFUL);

        validationStatus = 200;
        assertEquals(1, billing.requestPurchase("level_pack"));
        assertEquals(2, finishedPurchaseState("level_pack"));
        String userId = ReflectionHelpers.getField(billing, "currentUserId");
        // The assertion message is the query itself, so a failure shows what was sent.
        assertTrue(validationQuery, validationQuery.matches("token=[0-9a-f-]{36}&user=" + userId));
        // Guards against the pattern matching with an empty user id.
        assertFalse(userId.isEmpty());

        // A 403 for a new purchase of the same SKU takes its state from 2 back to 0.
        validationStatus = 403;
        assertEquals(1, billing.requestPurchase("level_pack"));
        assertEquals(0, finishedPurchaseState("level_pack"));
    }
}
