// Stand-in for Google Play Billing (not served by any registry): told of new purchases (never
// called by the stand-in, which sells nothing).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
