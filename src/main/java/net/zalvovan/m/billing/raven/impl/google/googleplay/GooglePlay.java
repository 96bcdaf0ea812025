/*
 * Wraps the device billing service for one app id. create first asks whether billing is supported
 * and returns no store otherwise. Each operation makes one or more service calls, turns the
 * Bundle's response code into an IAPResult, builds PurchaseImpl objects from the returned purchase
 * data, and reports to the listener once before it returns. The game's transaction id goes out as
 * the developer payload and comes back in each purchase.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.refer.IAPResult;

import org.json.JSONException;

/**
 * The Google Play store: drives the device's billing service for the app id it was created for.
 * The game's transaction id travels as the purchase's developer payload.
 */
public class GooglePlay {
    /**
     * Passed to every service call; it is fixed for the life of this store.
     */
    private final String appId;

    private GooglePlay(String appId) {
        this.appId = appId;
    }

    /**
     * The store for appId, or null when the billing service refuses that app.
     */
    public static GooglePlay create(String appId) {
        // Any code other than RESULT_OK, such as the one an empty app id gets in the tests, gives
        // null, and IAP treats null as INITIALIZE_FAIL.
        return InAppBillingService.isBillingSupported(appId) == InAppBillingService.RESULT_OK
                ? new GooglePlay(appId) : null;
    }

    public void purchase(long transactionId, String productId, OnPurchaseListener listener) throws Exception {
        // The payload is the decimal id, for example 1001 becomes "1001", and PurchaseImpl parses
        // it back with Long.parseLong.
        Bundle bundle = InAppBillingService.buy(appId, productId, String.valueOf(transactionId));
        IAPResult result = result(bundle);
        // A purchase is built only on success, and a failure code reaches the listener with null.
        // A malformed success Bundle throws before the listener runs.
        listener.onPurchase(result, result.isSuccess() ? new PurchaseImpl(
                bundle.getString(InAppBillingService.INAPP_PURCHASE_DATA),
                bundle.getString(InAppBillingService.INAPP_DATA_SIGNATURE)) : null);
    }

    public void getRemainTransactions(OnGetRemainTransactionsListener listener) throws JSONException {
        Bundle bundle = InAppBillingService.getPurchases(appId);
        // The two lists are paired by index, so signatures must be at least as long as data. A bad
        // entry throws JSONException before the listener is called.
        List<String> data = bundle.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
        List<String> signatures = bundle.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
        List<Purchase> purchases = new ArrayList<Purchase>();
        for (int i = 0; i < data.size(); i++)
            purchases.add(new PurchaseImpl(data.get(i), signatures.get(i)));
        listener.onGetRemainTransactions(result(bundle), purchases);
    }

    /**
     * Consumes every purchase; the result is the last failure, or OK when all were consumed.
     */
    public void consumeItems(List<Purchase> purchases, OnConsumeItemsListener listener) {
        // Starts at OK, so an empty list reports OK. A code that fails overwrites it: for codes 0,
        // 8, 7 the result is 7, ITEM_ALREADY_OWNED.
        int code = InAppBillingService.RESULT_OK;
        for (Purchase purchase : purchases) {
            int consumed = InAppBillingService.consumePurchase(appId, purchase.getReceipt());
            if (consumed != InAppBillingService.RESULT_OK) code = consumed;
        }
        listener.onConsumeItems(new IAPResult(IAPResult.IAPResponse.getType(code)));
    }

    private static IAPResult result(Bundle bundle) {
        // A code that IAPResponse does not know becomes ERROR.
        return new IAPResult(IAPResult.IAPResponse.getType(bundle.getInt(InAppBillingService.RESPONSE_CODE)));
    }
}
