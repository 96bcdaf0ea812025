/*
 * Holds one store purchase in either of two forms: parsed from the store's raw purchase JSON, or
 * read back from the JSON that toJSONString wrote. The store form becomes a PurchaseImpl in
 * GooglePlay, and Unity gets its toJSONString. The JSONObject constructor reads what Unity
 * returns. The six KEY_ names are the contract between those two ends, so renaming one breaks the
 * purchases that Unity sends back.
 */
package net.zalvovan.m.billing.raven.impl;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.google.googleplay.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase read either from the store's purchase data or from the JSON that Unity sends back.
 * The purchase token is the receipt, which the store consumes by.
 */
public class PurchaseImpl implements Purchase {
    private static final String KEY_TRANSACTIONID = "transactionId";
    private static final String KEY_ITEMID = "itemId";
    private static final String KEY_TRANSACTIONID_ONMARKET = "marketTID";
    private static final String KEY_RECEIPT = "receiptData";
    private static final String KEY_PURCHASEDATA = "purchaseData";
    private static final String KEY_SIGNATURE = "signature";

    /**
     * Set from the developer payload or the JSON key; for example payload "31" gives 31.
     */
    private final long transactionId;
    private final String productId;
    private final String transactionIdOnMarket;
    private final String purchaseData;
    private final String signature;
    private final String receipt;

    /**
     * Reads the keys that NativeIAP and toJSONString write; purchaseData comes Base64-encoded.
     */
    public PurchaseImpl(JSONObject json) throws JSONException {
        transactionId = json.getLong(KEY_TRANSACTIONID);
        productId = json.getString(KEY_ITEMID);
        // The key may be absent, because toJSONString puts a null field, and org.json drops a key
        // put with null. It then comes back as null, not as the text "null".
        transactionIdOnMarket = json.optString(KEY_TRANSACTIONID_ONMARKET, null);
        // This key is required: getString throws JSONException if it is absent. The Base64 text is
        // decoded to bytes and then turned into a String with the platform charset, which matches
        // the getBytes() in toJSONString.
        purchaseData = new String(Base64.decode(json.getString(KEY_PURCHASEDATA)));
        signature = json.optString(KEY_SIGNATURE, null);
        receipt = json.optString(KEY_RECEIPT, null);
    }

    /**
     * Reads the store's purchase data, whose developer payload is the game's transaction id.
     */
    public PurchaseImpl(String purchaseData, String signature) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        // The payload must be the decimal text of a long, as GooglePlay.purchase writes it. Other
        // text throws NumberFormatException, not JSONException.
        transactionId = Long.parseLong(json.getString("developerPayload"));
        productId = json.getString("productId");
        // orderId and purchaseToken are required here; if either is missing the constructor throws
        // JSONException.
        transactionIdOnMarket = json.getString("orderId");
        receipt = json.getString("purchaseToken");
        this.purchaseData = purchaseData;
        this.signature = signature;
    }

    @Override
    public long getTransactionId() {
        return transactionId;
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public String getTransactionIdOnMarket() {
        return transactionIdOnMarket;
    }

    @Override
    public String getPurchaseData() {
        return purchaseData;
    }

    @Override
    public String getSignature() {
        return signature;
    }

    @Override
    public String getReceipt() {
        return receipt;
    }

    @Override
    public String toJSONString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_TRANSACTIONID, transactionId);
        json.put(KEY_ITEMID, productId);
        json.put(KEY_TRANSACTIONID_ONMARKET, transactionIdOnMarket);
        // Encoding keeps the raw store JSON on one line inside this JSON. purchaseData must not be
        // null here.
        json.put(KEY_PURCHASEDATA, Base64.encode(purchaseData.getBytes()));
        json.put(KEY_SIGNATURE, signature);
        json.put(KEY_RECEIPT, receipt);
        return json.toString();
    }
}
