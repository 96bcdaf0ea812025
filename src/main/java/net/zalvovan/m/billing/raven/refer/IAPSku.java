/*
 * Wraps one SKU object from the billing server and reads its fields by name on each call.
 */
package net.zalvovan.m.billing.raven.refer;

import org.json.JSONObject;

/**
 * One SKU of the billing server's list, read from its JSON object.
 */
public class IAPSku {
    private final JSONObject json;

    public IAPSku(JSONObject json) {
        this.json = json;
    }

    public String getProductId() {
        // optString yields "" for a missing key, so a missing productId buys the product "".
        return json.optString("productId");
    }

    public String getMarketId() {
        return json.optString("marketId");
    }

    public double getAmount() {
        // This is NaN when amount is missing or not numeric; callers must check for that before
        // doing arithmetic with it.
        return json.optDouble("amount");
    }

    public String getCurrencyCd() {
        return json.optString("currencyCd");
    }

    public String getCurrencySymbol() {
        return json.optString("currencySymbol");
    }

    public String getDispName() {
        return json.optString("dispName");
    }

    public String getDispNote() {
        return json.optString("dispNote");
    }
}
