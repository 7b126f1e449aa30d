/*
 * Checks purchases end to end. A StandInBillingService is bound as the store's service, the debug
 * page is opened, and the tests send the page's buy command and feed the purchase screen's answer
 * back. Assertions look at the JavaScript the activity loads into the page, the events the app's
 * listener hears and the events the sync server receives.
 */
package com.tordenor.kudoskit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.StandInBillingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class InAppsTest extends KudosKitTestCase {
    private StandInBillingService billing;

    // Shows the debug page once the first sync is over. The main looper has not run until
    // then, so the billing service connects and the items arrive while the page is open.
    private RightspotActivity openDebugSelling(String... skus) throws Exception {
        billing = new StandInBillingService(app);
        // Only coins is known to this billing service, so any other SKU gets no item and its buy
        // intent is refused.
        billing.addItem("coins", "$0.99", 990000, "USD");
        bindBilling(billing);
        start(KEY, null, new String[0], skus);
        // Sleeps rather than calling waitFor, since waitFor would idle the main looper too early.
        while (!kit.isKeyValid()) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        kit.debug();
        RightspotActivity activity = show();
        if (skus.length > 0) {
            // waitFor idles the looper, which delivers the service connection and the item list to
            // the page.
            waitFor("in-app items", () -> heard.contains("EVENT_INAPP_ITEMS"));
        }
        return activity;
    }

    // The page buys, and the purchase screen answers as the billing stand-in says.
    private void buy(RightspotActivity activity) {
        page(activity, "buy coins");
        ShadowActivity shadow = shadowOf(activity);
        // The request code is whatever purchase() passed, so gotPurchaseResult accepts it; the
        // result code and intent come from the billing service's answer.
        shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode,
            billing.answerCode(), billing.answer());
    }

    @Test
    public void pricesReachTheServerTheAppAndThePage() throws Exception {
        RightspotActivity activity = openDebugSelling("coins", "gems");

        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // Only coins appears, since the billing service has no gems item.
        assertEquals("javascript:AppreciateSDK_OnInApps([\"coins\"], [\"$0.99\"])", lastLoaded(activity));
        kit.onStop();
        JSONObject inApps = awaitEvent("state", "in_apps");
        // onStop sends the queued in_apps state event to the server.
        assertEquals("[{\"id\":\"coins\",\"price\":\"$0.99\"}]", inApps.getJSONArray("values").toString());
    }

    @Test
    public void anUnpaidPurchaseTellsThePageNoAndIsSentAsCancelled() throws Exception {
        RightspotActivity activity = openDebugSelling("coins");

        buy(activity);

        // An unpaid answer reaches the page as false, while the server records an attempt and then
        // a cancel.
        assertEquals("javascript:AppreciateSDK_OnBuy(false)", lastLoaded(activity));
        assertEquals("coins", awaitEvent("purchase", "attempt").getString("value"));
        assertEquals("coins", awaitEvent("purchase", "cancel").getString("value"));

        // A buy intent that the service refuses is a failure.
        page(activity, "buy gems");
        // getBuyIntent for an unknown SKU is refused, so purchase() reports failure without
        // opening a screen.
        assertEquals("gems", awaitEvent("purchase", "failure").getString("value"));
    }

    @Test
    public void aPaidPurchaseTellsThePageTheAppAndTheServerAtOnce() throws Exception {
        RightspotActivity activity = openDebugSelling("coins");
        billing.setPaid(true);

        buy(activity);

        assertEquals("javascript:AppreciateSDK_OnBuy(true)", lastLoaded(activity));
        assertTrue(heard.contains("EVENT_PURCHASE_SUCCESS coins"));
        JSONObject success = awaitEvent("purchase", "success");
        // The server's price is 990000 micros divided by a million, written with six decimals:
        // 0.990000.
        assertEquals("coins 0.990000 USD", success.getString("value") + " " + success.getString("price")
            + " " + success.getString("currency"));
    }

    @Test
    public void withoutSkusABuyIsRefused() throws Exception {
        RightspotActivity activity = openDebugSelling();

        page(activity, "buy coins");

        assertEquals("javascript:AppreciateSDK_OnBuy(false)", lastLoaded(activity));
        // With no SKUs the billing service is never bound.
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        assertEquals("coins", awaitEvent("purchase", "failure").getString("value"));

        // The refusal ends that purchase, so the page can buy again.
        page(activity, "buy gems");
        // A second failure event shows that the page was allowed to buy again.
        waitFor("second failure", () -> received("purchase", "failure").size() == 2);
    }
}
