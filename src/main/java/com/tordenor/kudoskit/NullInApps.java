/*
 * Answers for billing when nothing is sold: nothing connects, queries return an empty list, and
 * every purchase fails at once.
 */
package com.tordenor.kudoskit;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

// The in-app service of an app that sells nothing.
class NullInApps extends InApps {
    @Override
    public void bind() {
    }

    @Override
    public void unbind() {
    }

    @Override
    public List<Item> query(List<String> skus) {
        return new ArrayList<>();
    }

    @Override
    public void purchase(Activity activity, String sku, String payload) {
        // Reported synchronously, before purchase() returns.
        notifyPurchase("failure", sku);
    }

    @Override
    public void gotPurchaseResult(int requestCode, int resultCode, Intent data) {
    }
}
