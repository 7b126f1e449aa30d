/*
 * Sells in-app items through the Play billing service, version 3. bind() connects to the service,
 * and the connection callback stores the binder interface and tells listeners on a fresh thread.
 * query() turns SKU detail JSON into Items, and purchase() opens the buy screen from the host
 * activity. That activity's result has to be passed to gotPurchaseResult for a started purchase to
 * be reported. mService is shared between main-thread callbacks and worker threads, and
 * mPurchaseSku carries the SKU from purchase() to its result, each outcome reaching listeners as
 * success, cancel or failure.
 */
package com.tordenor.kudoskit;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// In-app purchases over Google Play's in-app billing, version 3.
class BasicInApps extends InApps {
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";
    /**
     * Marks the buy screen's result; gotPurchaseResult returns at once for any other request code.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;
    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;

    private final Context mContext;
    private final String mPackageName;
    /**
     * Volatile because the connection callbacks set it on the main thread while query and purchase
     * read it on other threads; null before connecting and after a disconnect or unbind.
     */
    private volatile IInAppBillingService mService;
    /**
     * True only if bindService accepted the binding, so unbind() never unbinds a connection that
     * was not made.
     */
    private boolean mBound;
    /**
     * SKU of the latest purchase() call, reported when the result carries no readable purchase
     * data.
     */
    private String mPurchaseSku;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = IInAppBillingService.Stub.asInterface(binder);
            // The listeners query the service, which blocks.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    notifyConnected();
                }
            }).start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    public BasicInApps(Context context, String appId) {
        mContext = context;
        mPackageName = appId;
    }

    @Override
    public void bind() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Pinning the package keeps the intent from resolving to another app's service.
        intent.setPackage("com.android.vending");
        mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void unbind() {
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        // Cleared even when nothing was bound, so later calls throw into their own catch blocks.
        mService = null;
    }

    @Override
    public List<Item> query(List<String> skus) {
        List<Item> items = new ArrayList<>();
        try {
            Bundle request = new Bundle();
            // putStringArrayList needs an ArrayList, so whatever List was given is copied into
            // one.
            request.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
            Bundle details = mService.getSkuDetails(API_VERSION, mPackageName, ITEM_TYPE, request);
            // A non-OK response code gives an empty list, with no warning logged.
            if (details.getInt("RESPONSE_CODE") == RESPONSE_OK) {
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    JSONObject item = new JSONObject(json);
                    // All four fields stay strings; a price of $0.99 comes with 990000 as its
                    // micros.
                    items.add(new Item(item.getString("productId"), item.getString("price"),
                        item.getString("price_amount_micros"), item.getString("price_currency_code")));
                }
            }
        } catch (Exception e) {
            KudosKit.whine(Log.WARN, "In-app query failed: " + e);
        }
        return items;
    }

    @Override
    public void purchase(Activity activity, String sku, String payload) {
        // Set first so that a failure below, or the later result, can name this SKU.
        mPurchaseSku = sku;
        try {
            Bundle buy = mService.getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE, payload);
            if (buy.getInt("RESPONSE_CODE") != RESPONSE_OK) {
                // Thrown into the catch below so that a refused buy intent is reported as failure,
                // like any other error.
                throw new IllegalStateException("Buy intent refused: " + buy.getInt("RESPONSE_CODE"));
            }
            PendingIntent intent = buy.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(intent.getIntentSender(), PURCHASE_REQUEST_CODE,
                new Intent(), 0, 0, 0);
        } catch (Exception e) {
            KudosKit.whine(Log.WARN, "Purchase of " + sku + " failed: " + e);
            notifyPurchase("failure", sku);
        }
    }

    @Override
    public void gotPurchaseResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return;
        }
        // Null data gives -1, which is neither OK nor cancelled and so ends as failure; data
        // without the extra counts as OK.
        int response = (null == data) ? -1 : data.getIntExtra("RESPONSE_CODE", RESPONSE_OK);
        String result = "failure";
        String sku = mPurchaseSku;
        // Example: RESULT_OK with response 0 and valid purchase JSON gives success for that
        // productId; RESULT_CANCELED or response 1 gives cancel; RESULT_OK with null data gives
        // failure.
        if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK) {
            try {
                sku = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).getString("productId");
                result = "success";
            } catch (Exception e) {
                // Unparsable purchase data leaves the result at failure, reported with the
                // remembered SKU.
                KudosKit.whine(Log.WARN, "Bad purchase data: " + e);
            }
        } else if (resultCode == Activity.RESULT_CANCELED || response == RESPONSE_USER_CANCELED) {
            result = "cancel";
        }
        notifyPurchase(result, sku);
    }
}
