/*
 * Stand-in for the device's Google Play billing service, which no build or test here can reach. It
 * holds each app's purchases in memory. A buy is unpaid (the user cancels) unless a test's own call
 * to setPaying(true) makes the next buys pay. Purchase data is JSON signed with a key of its own.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    /** Each app's owned purchases: product id to {purchase token, purchase data, signature}. */
    private static final Map<String, Map<String, String[]>> owned = new HashMap<>();
    private static boolean paying = false;
    private static int orders = 0;
    private static KeyPair keys;

    public static void setPaying(boolean pay) {
        paying = pay;
    }

    public static int isBillingSupported(String packageName) {
        return packageName == null || packageName.isEmpty() ? RESULT_BILLING_UNAVAILABLE : RESULT_OK;
    }

    /**
     * The outcome of buying sku: RESPONSE_CODE, and on success the purchase data and signature.
     */
    public static Bundle buy(String packageName, String sku, String developerPayload) throws Exception {
        Bundle bundle = new Bundle();
        Map<String, String[]> appOwned = owned.computeIfAbsent(packageName, name -> new LinkedHashMap<>());
        if (appOwned.containsKey(sku)) {
            bundle.putInt(RESPONSE_CODE, RESULT_ITEM_ALREADY_OWNED);
        } else if (!paying) {
            bundle.putInt(RESPONSE_CODE, RESULT_USER_CANCELED);
        } else {
            String token = UUID.randomUUID().toString();
            String data = new JSONObject().put("orderId", "GPA." + (++orders)).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
            String signature = sign(data);
            appOwned.put(sku, new String[] {token, data, signature});
            bundle.putInt(RESPONSE_CODE, RESULT_OK);
            bundle.putString(INAPP_PURCHASE_DATA, data);
            bundle.putString(INAPP_DATA_SIGNATURE, signature);
        }
        return bundle;
    }

    /**
     * The app's purchases not consumed yet, as parallel lists of purchase data and signatures.
     */
    public static Bundle getPurchases(String packageName) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.getOrDefault(packageName, new HashMap<>()).values()) {
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, RESULT_OK);
        bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        bundle.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return bundle;
    }

    public static int consumePurchase(String packageName, String purchaseToken) {
        Map<String, String[]> appOwned = owned.getOrDefault(packageName, new HashMap<>());
        return appOwned.values().removeIf(purchase -> purchase[0].equals(purchaseToken)) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static String sign(String data) throws Exception {
        if (keys == null) keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }
}
