package net.zalvovan.m.billing.raven;

import org.json.JSONException;

/**
 * A purchase that the store holds for the app, with the game's transaction id.
 */
public interface Purchase {
    long getTransactionId();

    String getProductId();

    String getTransactionIdOnMarket();

    String getPurchaseData();

    String getSignature();

    String getReceipt();

    /**
     * The purchase in the JSON form that NativeIAP sends Unity, which PurchaseImpl reads back.
     */
    String toJSONString() throws JSONException;
}
