/*
 * Stand-in for Google Play's billing service, which is not rebuilt here. It answers SKU
 * details from the items that its caller gives it, and a buy intent for a known item.
 * The purchase it hands back is unpaid (the user cancelled) unless setPaid(true) is called.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers billing calls from items given to addItem; getBuyIntent records the purchase that answer
 * later reports, paid or cancelled as setPaid decides.
 */
public class StandInBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    private final Context mContext;
    private final Map<String, JSONObject> mItems = new HashMap<>();
    private boolean mPaid;
    private JSONObject mPurchase;

    public StandInBillingService(Context context) {
        mContext = context;
    }

    public void addItem(String sku, String price, long priceAmountMicros, String currency) throws JSONException {
        mItems.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
            .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currency));
    }

    public void setPaid(boolean paid) {
        mPaid = paid;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mItems.containsKey(sku)) {
                details.add(mItems.get(sku).toString());
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (!mItems.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return bundle;
        }
        try {
            // Unlike Google Play's purchase data, this record has no orderId, purchaseTime or
            // purchaseToken.
            mPurchase = new JSONObject().put("packageName", packageName).put("productId", sku)
                .put("purchaseState", 0).put("developerPayload", developerPayload);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    // What the purchase screen of the last buy intent answers: its result code and its data.
    public int answerCode() {
        return mPaid ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    public Intent answer() {
        Intent data = new Intent().putExtra("RESPONSE_CODE", mPaid ? RESULT_OK : RESULT_USER_CANCELED);
        if (mPaid) {
            // The signature is left empty, where Google Play signs the purchase data.
            data.putExtra("INAPP_PURCHASE_DATA", mPurchase.toString()).putExtra("INAPP_DATA_SIGNATURE", "");
        }
        return data;
    }
}
