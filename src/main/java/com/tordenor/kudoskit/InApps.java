/*
 * Defines the purchase service that the kit calls, implemented here by BasicInApps and NullInApps,
 * and fans results out to registered listeners. Subclasses report through notifyPurchase and
 * notifyConnected, which run each listener on whatever thread calls them.
 */
package com.tordenor.kudoskit;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// The in-app purchase service. A purchase result is "success", "cancel" or "failure".
abstract class InApps {
    /**
     * Prices stay as the store's strings; the micros field counts millionths of the currency unit.
     */
    public static class Item {
        public final String sku;
        public final String price;
        public final String priceAmountMicros;
        public final String priceCurrencyCode;

        public Item(String sku, String price, String priceAmountMicros, String priceCurrencyCode) {
            this.sku = sku;
            this.price = price;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }
    }

    public interface Listener {
        void onPurchase(String result, String sku);
        void onConnected();
    }

    /**
     * Copy-on-write, so listeners can be added or removed while another thread is notifying them.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    protected void notifyPurchase(String result, String sku) {
        for (Listener listener : mListeners) {
            listener.onPurchase(result, sku);
        }
    }

    protected void notifyConnected() {
        for (Listener listener : mListeners) {
            listener.onConnected();
        }
    }

    public abstract void bind();

    public abstract void unbind();

    // Blocks: not to be called on the main thread.
    public abstract List<Item> query(List<String> skus);

    public abstract void purchase(Activity activity, String sku, String payload);

    public abstract void gotPurchaseResult(int requestCode, int resultCode, Intent data);
}
