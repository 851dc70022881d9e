// Stand-in for Google Play Billing (not served by any registry): connects at once and answers
// unpaid (no purchases); only a test's own setPurchasesForTesting call gives it purchases.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static List<Purchase> purchasesForTesting = new ArrayList<>();

    private final List<Purchase> purchases = new ArrayList<>(purchasesForTesting);
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient() {
    }

    /** For tests only: sets the purchases that clients built from now on report. */
    public static void setPurchasesForTesting(List<Purchase> purchases) {
        purchasesForTesting = new ArrayList<>(purchases);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        handler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK),
                new ArrayList<>(purchases)));
    }

    public static class Builder {
        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    public interface BillingResponseCode {
        int OK = 0;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }
}
