// Stand-in for Google Play Billing (not served by any registry): a purchase, made only by tests.
package com.android.billingclient.api;

public class Purchase {
    private final int purchaseState;

    /** For tests only: a purchase in the given PurchaseState. */
    public Purchase(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public interface PurchaseState {
        int PURCHASED = 1;
    }
}
