/*
 * Fetches localized store prices for a list of product ids passed in the launching intent and
 * reports them back through JSONManager, never starting a purchase. onCreate optionally arms a
 * timeout, then initExtraAndGoogleIAP cleans the id list and connects a BillingClient. Once setup
 * finishes, retry and queryinventory alternate: retry moves the next batch of up to 19 ids into
 * inputSkuList, and queryinventory queries that batch and appends results to productList before
 * calling retry again. The timeResult and taskResult flags are shared with the timer thread so
 * that each side can tell whether the other has already reported and finished.
 */
package com.brareno.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.brareno.core.exception.MarketFailException;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.ErrorCode;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.JSONManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity whose only job is price lookup; it implements PurchasesUpdatedListener only because the
 * BillingClient builder requires a listener.
 */
public class PPPurchaseGoogleLocalPrice extends PPBaseActivity implements PurchasesUpdatedListener {

    private final String TAG = "pplus_gg_payment";
    private final int REQ_PURCHASE = 100;
    private final int REQ_INCOMPLETE = 101;
    private BillingClient billingClient;
    /**
     * isSubs picks the product type for every query; timeResult is set once the timeout has fired,
     * and taskResult once a normal success or failure path has completed.
     */
    private boolean isSubs, timeResult, taskResult;
    /**
     * productList is the flat output, three entries per priced product; additionalSkuList holds
     * all requested ids; inputSkuList holds only the batch currently being queried.
     */
    private ArrayList<String> productList, additionalSkuList, inputSkuList;
    private String currency_code;
    /**
     * Index of the next 19-id batch, advanced by retry.
     */
    private int count;
    private long measureTime;
    private Timer timer;
    /**
     * Created on the main thread in onCreate, so runnables posted from the timer thread run on the
     * main thread.
     */
    private Handler messageHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PPLog.d(TAG, "onCreate");
        Util.FullScreencall(this);
        additionalSkuList = new ArrayList<>();
        inputSkuList = new ArrayList<>();
        timeResult = false;
        taskResult = false;
        messageHandler = new Handler();
        // Runs on a Timer thread. If no result has been delivered yet, it flags the timeout and
        // posts the failure and finish to the main thread; code 9 maps to API_ERR_TIMEOUT in
        // createMarketException.
        TimerTask timeout = new TimerTask() {
            @Override
            public void run() {
                if (!taskResult) {
                    timeResult = true;
                    messageHandler.post(new Runnable() {
                        public void run() {
                            if (taskResult) {
                                return;
                            }
                            JSONManager.invokeOnLocalPriceFail("", createMarketException(9));
                            PPLog.e("Timeout event occur");
                            finish();
                        }
                    });
                }
                PPLog.e("Timeout event terminate");
            }
        };
        Bundle bundle = getIntent().getExtras();
        // Without extras, the measure read below fails into its catch and initExtraAndGoogleIAP
        // closes the screen.
        isSubs = bundle != null && bundle.getBoolean("isSubs");
        try {
            // A zero or absent "measure" value means no timeout is scheduled, and the lookup may
            // then run without a time limit.
            measureTime = bundle.getLong("measure");
            if (measureTime != 0) {
                timer = new Timer();
                timer.schedule(timeout, measureTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        initExtraAndGoogleIAP();

    }

    private void initExtraAndGoogleIAP() {
        Bundle extra = getIntent().getExtras();
        PPImpl impl = PPImpl.getInstanceIfValid();

        // Without extras or a valid PPImpl instance, the activity closes without calling any
        // JSONManager callback.
        if (extra == null || impl == null) {
            if (!timeResult) {
                taskResult = true;
                finish();
            }
            return;
        }

        additionalSkuList = (ArrayList<String>) getIntent().getSerializableExtra("INAPP_ID");

        // Empty ids are dropped through the iterator so they never reach the store query; removing
        // them while looping over the list directly would throw ConcurrentModificationException.
        for (Iterator<String> iterator = additionalSkuList.iterator(); iterator.hasNext(); ) {
            if (iterator.next().equals("")) {
                iterator.remove();
            }
        }
        // -1003 maps to API_ERR_EMPTY_PARAMETER, so a list of only blank ids fails before any
        // billing connection is opened.
        if (additionalSkuList.isEmpty()) {
            JSONManager.invokeOnLocalPriceFail("", createMarketException(-1003));
            taskResult = true;
            finish();
            return;
        }
        // The listener is this activity, whose onPurchasesUpdated does nothing, which fits a
        // client used only for price queries.
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                PPLog.d(TAG, "startSetup onIabSetupFinished : " + billingResult);
                // A failed setup ends the connection and reports the billing response code,
                // translated by createMarketException, unless the timeout has already reported.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    PPLog.e(TAG, "startSetup error : " + billingResult);
                    if (!timeResult) {
                        billingClient.endConnection();
                        callDelegateAndFinish(createMarketException(billingResult.getResponseCode()), false);
                        taskResult = true;
                        return;
                    }
                }
                // Resets the batch index and the accumulated output, then starts the first batch
                // query.
                count = 0;
                currency_code = "";
                productList = new ArrayList<>();
                retry();
            }

            @Override
            public void onBillingServiceDisconnected() {
                PPLog.e("The BillingClient is fail. Try to restart the connection on the next request to " +
                    "Google Play by calling the startConnection() method.");
            }
        });
    }

    // Get Local price from product id list
    private void queryinventory() {
        // Builds one query entry per id in the current batch, all with the same product type
        // chosen by isSubs.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        String productType = isSubs ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
        for (String sku : inputSkuList) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(productType)
                .build());
        }
        QueryProductDetailsParams queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(productList).build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult detailsResult) {
                PPLog.e("Query ProductDetail is done");
                // A null result is reported as BILLING_UNAVAILABLE, which createMarketException
                // maps to API_ERR_PAY_GOOGLE_NOT_SUPPORTED.
                if (billingResult == null) {
                    billingClient.endConnection();
                    callDelegateAndFinish(createMarketException(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE), false);
                    taskResult = true;
                    return;
                }
                int responseCode = billingResult.getResponseCode();
                List<ProductDetails> productDetailsList = detailsResult.getProductDetailsList();
                // With no detail list, whatever prices were gathered from earlier batches are
                // delivered as a success.
                if (productDetailsList == null) {
                    billingClient.endConnection();
                    JSONManager.invokeOnLocalPrice(PPPurchaseGoogleLocalPrice.this.productList, currency_code);
                    taskResult = true;
                    billingClient.endConnection();
                    finish();
                    return;
                }

                // Any non-OK response reports the store's debug message and code and closes,
                // unless the timeout has already reported.
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    PPLog.e(TAG, "queryInventoryAsync error : " + billingResult);
                    if (!timeResult) {
                        JSONManager.invokeOnLocalPriceFail(billingResult.getDebugMessage(), createMarketException(billingResult.getResponseCode()));
                        taskResult = true;
                        billingClient.endConnection();
                        finish();
                        return;
                    }
                }

                // Details are read by position, so the i-th entry is taken as the i-th requested
                // id. An index or null failure for one id is caught and logged, and the remaining
                // ids are still processed.
                for (int i = 0; i < inputSkuList.size(); i++) {
                    try {
                        ProductDetails productDetails = productDetailsList.get(i);
                        String price = "";
                        long microprice = 0;
                        String currency_code = "";
                        // Subscriptions read price data from the first offer; products with no
                        // offer, or with no one-time offer in the non-subscription case, are
                        // skipped and add nothing to the output.
                        if (isSubs) {
                            List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
                            if (offerDetailsList == null || offerDetailsList.isEmpty()) {
                                continue;
                            }
                            ProductDetails.SubscriptionOfferDetails offerDetails = offerDetailsList.get(0);
                            ProductDetails.PricingPhases pricingPhases = offerDetails.getPricingPhases();
                            List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
                            // Only the first pricing phase is used
                            ProductDetails.PricingPhase pricingPhase = pricingPhaseList.get(0);
                            price = pricingPhase.getFormattedPrice();
                            microprice = pricingPhase.getPriceAmountMicros();
                            currency_code = pricingPhase.getPriceCurrencyCode();
                        } else {
                            ProductDetails.OneTimePurchaseOfferDetails offerDetails =
                                productDetails.getOneTimePurchaseOfferDetails();
                            if (offerDetails == null) {
                                continue;
                            }
                            price = offerDetails.getFormattedPrice();
                            microprice = offerDetails.getPriceAmountMicros();
                            currency_code = offerDetails.getPriceCurrencyCode();
                        }
                        PPLog.e("인앱결제테스트 디테일 : ", productDetails.toString());
                        PPLog.e("인앱결제테스트 price : ", price);
                        PPLog.e("인앱결제테스트 productid : ", productDetails.getProductId());
                        PPLog.e("인앱결제테스트 currency : ", currency_code);
                        PPLog.e("인앱결제테스트 micro_price : ", String.valueOf(microprice));

                        // The currency reported to the caller is the one from the last priced
                        // product, not one per product.
                        PPPurchaseGoogleLocalPrice.this.currency_code = currency_code;
                        // Entries are appended as triples, for example "item_a", "1990000",
                        // "$1.99", so the caller must read the list in groups of three.
                        PPPurchaseGoogleLocalPrice.this.productList.add(productDetails.getProductId());
                        PPPurchaseGoogleLocalPrice.this.productList.add(String.valueOf(microprice));
                        // For TWD, an "NT" prefix is added unless the formatted price already
                        // contains it; for example "$30.00" becomes "NT$30.00".
                        if ("TWD".equals(PPPurchaseGoogleLocalPrice.this.currency_code)) {
                            if (!price.contains("NT")) {
                                price = "NT" + price;
                            }
                        }
                        PPPurchaseGoogleLocalPrice.this.productList.add(price);
                    } catch (Exception e) {
                        PPLog.e("Wrong registered inapp_id : ", inputSkuList.get(i));
                        e.printStackTrace();
                    }
                }

                // Clears the batch so retry can fill it with the next ids before the next query.
                inputSkuList.clear();
                retry();

            }
        });
    }

    /**
     * Loads batch number count, holding indexes count*19 up to but not including min((count+1)*19,
     * size). For example, with 40 ids: count 0 loads 0–18, count 1 loads 19–37, and count 2 loads
     * 38–39. At count 3, the check 3 < (40+18)/19 fails, so the accumulated prices are delivered.
     */
    private void retry() {
        int num =
            (count + 1) * 19 < additionalSkuList.size() ? ((count + 1) * 19) : additionalSkuList.size();
        for (int i = count * 19; i < num; i++) {
            inputSkuList.add(additionalSkuList.get(i));
        }
        // Rounding up makes the limit the number of batches, so the last call may carry a short
        // batch but never an empty one.
        if (count < (additionalSkuList.size() + 18) / 19) {
            count++;
            queryinventory();
        } else {
            // Success is reported only if the timeout has not already sent a failure.
            if (!timeResult) {
                JSONManager.invokeOnLocalPrice(productList, currency_code);
                taskResult = true;
                billingClient.endConnection();
                finish();
            }
        }
    }

    /**
     * Maps a billing response code, or one of this class's own values (-1003, -1004, -1005, 9), to
     * a MarketFailException; unknown codes become API_ERR_PAY_GOOGLE_UNKNOWN.
     */
    private MarketFailException createMarketException(int result) {
        switch (result) {
        case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED);
        case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ITEM_UNAVAILABLE);
        case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_DEVELOPER);
        case BillingClient.BillingResponseCode.ERROR:
            return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ERROR);
        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED);
        case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_ITEM_NOT_OWNED);
        case BillingClient.BillingResponseCode.USER_CANCELED:
        case -1003:
            return new MarketFailException(ErrorCode.API_ERR_EMPTY_PARAMETER);
        case -1004:
            return new MarketFailException(ErrorCode.API_ERR_USING_NONCONSUMABLE);
        case -1005:
            return new MarketFailException(ErrorCode.API_ERR_PAY_USER_CANCEL);
        case 9:
            return new MarketFailException(ErrorCode.API_ERR_TIMEOUT);
        default:
            return new MarketFailException(ErrorCode.API_ERR_PAY_GOOGLE_UNKNOWN);
        }
    }

    /**
     * Every path reports the failure through invokeOnLocalPriceFail with an empty message and then
     * finishes. When isSnackbarMsg is true, a localized text is also built for non-cancel codes,
     * but it is only logged.
     */
    private void callDelegateAndFinish(MarketFailException marketFailException, boolean isSnackbarMsg) {
        if (isSnackbarMsg) {
            if (marketFailException.resultCode.equals(ErrorCode.API_ERR_PAY_USER_CANCEL.code)) {
                JSONManager.invokeOnLocalPriceFail("", marketFailException);
                finish();
            } else {
                String msg = "";
                if (marketFailException.resultCode.equals(ErrorCode.API_ERR_PAY_GOOGLE_NOT_SUPPORTED.code)) {
                    msg = getString(R.string.pp_googleplay_iab_unsupported, marketFailException.resultCode);
                } else if (marketFailException.resultCode.equals(ErrorCode.API_ERR_PAY_NEED_VERIFY.code)) {
                    msg = getString(R.string.pp_googleplay_iab_not_effectuate);
                } else if (marketFailException.resultCode.equals(ErrorCode.API_ERR_PAY_GOOGLEITEM_ALREADY_OWNED.code)) {
                    msg = getString(R.string.pp_googleplay_iab_already_owned_subs_item);
                } else {
                    msg = getString(R.string.pp_googleplay_iab_errcode, marketFailException.resultCode);
                }
                JSONManager.invokeOnLocalPriceFail("", marketFailException);
                PPLog.e(msg);
                finish();
            }
        } else {
            JSONManager.invokeOnLocalPriceFail("", marketFailException);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        PPLog.d(TAG, "onDestroy");
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes simply close the activity; other codes are ignored.
        switch (requestCode) {
        case REQ_PURCHASE:
            finish();
            break;
        case REQ_INCOMPLETE:
            finish();
            break;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Left empty because this activity only queries prices and never starts a purchase flow.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> list) {

    }
}
