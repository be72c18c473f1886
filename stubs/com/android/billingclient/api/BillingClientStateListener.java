// Stand-in for the Google Play Billing library: no store on these machines; answers unpaid, catalogue from StubCatalogue.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
