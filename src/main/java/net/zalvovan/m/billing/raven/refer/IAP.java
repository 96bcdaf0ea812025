package net.zalvovan.m.billing.raven.refer;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.pluto.helper.Utility;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.google.googleplay.GooglePlay;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnInitializeListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static facade over the store that createIAP chose and initialize opened. Each call reports
 * to its listener before it returns; store calls before a successful initialize get INITIALIZE_FAIL.
 */
public class IAP {
    private static final String TAG = "IAP";
    private static final String VERSION = "1.0.0";

    /** The meta-data key of the billing server's SKU list address. */
    private static final String META_SKU_URL = "raven.sku.url";

    private static boolean testMode = false;
    private static StoreType storeType = null;
    private static GooglePlay store = null;

    /** SKU lists by the address they were fetched from, with the time of each fetch. */
    private static final Map<String, List<IAPSku>> skuCache = new HashMap<String, List<IAPSku>>();
    private static final Map<String, Long> skuFetched = new HashMap<String, Long>();

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Chooses the store; false when there is none (storeType null).
     */
    public static boolean createIAP(StoreType storeType, boolean testMode) {
        IAP.storeType = storeType;
        IAP.testMode = testMode;
        store = null;
        return storeType != null;
    }

    /**
     * Writes to the log in test mode only.
     */
    public static void logIAP(String tag, String msg) {
        if (testMode) Utility.logIAP(tag, msg);
    }

    public static void initialize(Activity activity, String appId, OnInitializeListener listener) {
        store = storeType == StoreType.GOOGLEPLAY ? GooglePlay.create(appId) : null;
        listener.onInitialize(new IAPResult(store != null
                ? IAPResult.IAPResponse.RESPONSE_OK : IAPResult.IAPResponse.INITIALIZE_FAIL));
    }

    public static void getRemainTransactions(Activity activity, OnGetRemainTransactionsListener listener)
            throws JSONException {
        if (store == null)
            listener.onGetRemainTransactions(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), null);
        else
            store.getRemainTransactions(listener);
    }

    public static void purchase(Activity activity, long transactionId, String productId, OnPurchaseListener listener)
            throws Exception {
        if (store == null)
            listener.onPurchase(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), null);
        else
            store.purchase(transactionId, productId, listener);
    }

    /**
     * itemInfo is one SKU object as skuList answers it; its productId is bought.
     */
    public static void purchase(Activity activity, String itemInfo, long transactionId, OnPurchaseListener listener)
            throws Exception {
        purchase(activity, transactionId, new IAPSku(new JSONObject(itemInfo)).getProductId(), listener);
    }

    public static void consumeItems(Activity activity, List<Purchase> purchases, OnConsumeItemsListener listener) {
        if (store == null)
            listener.onConsumeItems(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL));
        else
            store.consumeItems(purchases, listener);
    }

    /**
     * The billing server's SKUs for the four codes. A list fetched less than expireHour hours ago
     * for the same codes is answered again; a failed fetch answers SKU_LIST_FAIL and no list.
     */
    public static void skuList(Activity activity, int expireHour, String gameCd, String storeCd,
                               String nationCd, String langCd, OnSkuListener listener) {
        String url = Utility.getMetaData(activity, META_SKU_URL);
        try {
            if (url == null) throw new IOException("no " + META_SKU_URL + " in the app meta-data");
            url = Uri.parse(url).buildUpon().appendQueryParameter("gameCd", gameCd)
                    .appendQueryParameter("storeCd", storeCd).appendQueryParameter("nationCd", nationCd)
                    .appendQueryParameter("langCd", langCd).build().toString();
            Long fetched = skuFetched.get(url);
            long now = SystemClock.elapsedRealtime();
            if (fetched == null || now - fetched >= expireHour * 3600000L) {
                JSONArray skus;
                try (InputStream in = new URL(url).openStream()) {
                    skus = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                List<IAPSku> skuList = new ArrayList<IAPSku>();
                for (int i = 0; i < skus.length(); i++)
                    skuList.add(new IAPSku(skus.getJSONObject(i)));
                skuCache.put(url, skuList);
                skuFetched.put(url, now);
            }
        } catch (IOException | JSONException e) {
            logIAP(TAG, "skuList : " + e);
            listener.onSkuList(new IAPResult(IAPResult.IAPResponse.SKU_LIST_FAIL), null);
            return;
        }
        listener.onSkuList(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), skuCache.get(url));
    }
}
