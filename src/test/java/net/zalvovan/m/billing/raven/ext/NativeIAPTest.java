/*
 * Exercises NativeIAP through IAP, GooglePlay and the billing service. Each call's reply is read
 * from UnityPlayer.messages, parsed as JSON and checked for its code and fields. setUp gives every
 * test a fresh activity, an empty message list and paying turned off, so a purchase fails as
 * USER_CANCELED until a test turns paying on. The initialize and buy helpers chain createIAP,
 * initialize and purchase in the order the library needs.
 */
package net.zalvovan.m.billing.raven.ext;

import static net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.INITIALIZE_FAIL;
import static net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.ITEM_ALREADY_OWNED;
import static net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.ITEM_NOT_OWNED;
import static net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.RESPONSE_OK;
import static net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.SKU_LIST_FAIL;
import static net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.USER_CANCELED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import billingserver.SkuServer;
import com.android.vending.billing.InAppBillingService;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import net.zalvovan.m.billing.pluto.helper.Utility;
import net.zalvovan.m.billing.raven.refer.IAP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class NativeIAPTest {
    /**
     * Every call passes this game object and method; reply checks that both come back in each
     * message.
     */
    private static final String GAME_OBJECT = "Shop";
    private static final String LISTENER = "OnReply";

    /**
     * IAP keeps its store type, store and test mode in static fields that outlive this object, so
     * tests that use the store call initialize themselves.
     */
    private final NativeIAP nativeIAP = new NativeIAP();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
        // With paying off, the service answers a purchase as cancelled, and that is what
        // purchase_isUnpaid depends on.
        InAppBillingService.setPaying(false);
    }

    /** The one reply that reached Unity since the last one read. */
    private JSONObject reply() throws JSONException {
        // Exactly one message must be waiting: a call that replied twice or not at all fails here.
        assertEquals(1, UnityPlayer.messages.size());
        // Removing the message leaves the list empty for the next call's reply.
        String[] message = UnityPlayer.messages.remove(0);
        assertEquals(GAME_OBJECT, message[0]);
        assertEquals(LISTENER, message[1]);
        return new JSONObject(message[2]);
    }

    private void initialize() throws JSONException {
        nativeIAP.createIAP("GooglePlay", false, GAME_OBJECT, LISTENER);
        // createIAP's reply is read and thrown away, so reply() after initialize sees only
        // initialize's message.
        reply();
        nativeIAP.initialize(activity, activity.getPackageName(), GAME_OBJECT, LISTENER);
        assertEquals(RESPONSE_OK.getResponse(), reply().getInt("code"));
    }

    /** The "purchase" string of a paid purchase. */
    private String buy(long transactionId, String productId) throws JSONException {
        // Paying is left on for the rest of the test.
        InAppBillingService.setPaying(true);
        nativeIAP.purchase(activity, transactionId, productId, GAME_OBJECT, LISTENER);
        // The "purchase" field holds the purchase in PurchaseImpl.toJSONString form.
        return reply().getString("purchase");
    }

    /** The entry of getRemainTransactions' "purchases" with that transactionId, or null. */
    private JSONObject remaining(long transactionId) throws JSONException {
        // Scans the reply's purchases in order and returns the first one with a matching
        // transactionId. Null means the purchase was consumed or never bought.
        nativeIAP.getRemainTransactions(activity, GAME_OBJECT, LISTENER);
        JSONArray purchases = reply().getJSONArray("purchases");
        for (int i = 0; i < purchases.length(); i++) {
            if (purchases.getJSONObject(i).getLong("transactionId") == transactionId) return purchases.getJSONObject(i);
        }
        return null;
    }

    /**
     * expireHour is 1, so moving the clock ahead by one hour makes a cached list stale. nationCd
     * and langCd change the query, which makes a separate cache entry.
     */
    private static String skuRequest(String nationCd, String langCd) {
        return "{\"expireHour\":1,\"gameCd\":\"G001\",\"storeCd\":\"GP\",\"nationCd\":\"" + nationCd
                + "\",\"langCd\":\"" + langCd + "\"}";
    }

    @Test
    public void getVersion_answersOkWithTheVersion() throws Exception {
        nativeIAP.getVersion(GAME_OBJECT, LISTENER);
        JSONObject reply = reply();
        assertEquals(RESPONSE_OK.getResponse(), reply.getInt("code"));
        assertEquals(IAP.getVersion(), reply.getString("version"));
    }

    @Test
    public void createIAP_knowsGooglePlayOnlyAndKeepsTestMode() throws Exception {
        // Lower case is accepted because StoreType.getType ignores case. With testMode false,
        // nothing is logged under the NativeIAP tag.
        nativeIAP.createIAP("googleplay", false, GAME_OBJECT, LISTENER);
        assertEquals(RESPONSE_OK.getResponse(), reply().getInt("code"));
        assertTrue(ShadowLog.getLogsForTag("NativeIAP").isEmpty());

        // An unknown name makes createIAP return false, which answers INITIALIZE_FAIL. testMode
        // true lets the log line through.
        nativeIAP.createIAP("NoSuchStore", true, GAME_OBJECT, LISTENER);
        assertEquals(INITIALIZE_FAIL.getResponse(), reply().getInt("code"));
        assertFalse(ShadowLog.getLogsForTag("NativeIAP").isEmpty());
    }

    @Test
    public void initialize_needsAStoreAndAnAppIdTheServiceTakes() throws Exception {
        // There is no store type, so initialize has nothing to open.
        nativeIAP.createIAP("NoSuchStore", false, GAME_OBJECT, LISTENER);
        reply();
        nativeIAP.initialize(activity, activity.getPackageName(), GAME_OBJECT, LISTENER);
        assertEquals(INITIALIZE_FAIL.getResponse(), reply().getInt("code"));

        nativeIAP.createIAP("GooglePlay", false, GAME_OBJECT, LISTENER);
        reply();
        // The billing service refuses the empty app id, so GooglePlay.create gives null.
        nativeIAP.initialize(activity, "", GAME_OBJECT, LISTENER);
        assertEquals(INITIALIZE_FAIL.getResponse(), reply().getInt("code"));
        // createIAP is not called again: the store type kept from it is enough for a retry with a
        // valid app id.
        nativeIAP.initialize(activity, activity.getPackageName(), GAME_OBJECT, LISTENER);
        assertEquals(RESPONSE_OK.getResponse(), reply().getInt("code"));
    }

    @Test
    public void skuList_fetchesEachSetOfCodesAndKeepsItForExpireHour() throws Exception {
        HttpServer server = SkuServer.start(Utility.getMetaData(activity, "raven.sku.url"));
        try {
            nativeIAP.skuList(activity, skuRequest("KR", "ko"), GAME_OBJECT, LISTENER);
            JSONObject reply = reply();
            assertEquals(RESPONSE_OK.getResponse(), reply.getInt("code"));
            JSONArray skus = reply.getJSONArray("skulist");
            // The server answers two SKUs for KR and ko; each field below matches one IAPSku
            // getter.
            assertEquals(2, skus.length());
            JSONObject sku = skus.getJSONObject(0);
            assertEquals("gem_100", sku.getString("productId"));
            assertEquals("com.game.gem100", sku.getString("marketId"));
            assertEquals(1200, sku.getDouble("amount"), 0);
            assertEquals("KRW", sku.getString("currencyCd"));
            assertEquals("₩", sku.getString("currencySymbol"));
            assertEquals("보석 100개", sku.getString("dispName"));
            assertEquals("보석 100개 충전", sku.getString("dispNote"));

            // Different codes build a different address, so this is a fresh fetch and returns the
            // English list.
            nativeIAP.skuList(activity, skuRequest("US", "en"), GAME_OBJECT, LISTENER);
            assertEquals("100 Gems", reply().getJSONArray("skulist").getJSONObject(0).getString("dispName"));
        } finally {
            server.stop(0);
        }
        // The server is gone: within expireHour the list is answered again, after it asked anew.
        nativeIAP.skuList(activity, skuRequest("KR", "ko"), GAME_OBJECT, LISTENER);
        assertEquals(2, reply().getJSONArray("skulist").length());
        // Now now minus fetched is 3600000, which is not below 1 times 3600000, so IAP fetches
        // again. The server is gone, so the fetch fails.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        nativeIAP.skuList(activity, skuRequest("KR", "ko"), GAME_OBJECT, LISTENER);
        JSONObject failed = reply();
        assertEquals(SKU_LIST_FAIL.getResponse(), failed.getInt("code"));
        // The failed answer carries no list, and it reaches Unity as an empty array.
        assertEquals(0, failed.getJSONArray("skulist").length());

        // Without the four codes in the request, nothing is sent to Unity.
        nativeIAP.skuList(activity, "{\"expireHour\":1}", GAME_OBJECT, LISTENER);
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void purchase_isUnpaidUnlessTheStorePaysThenOwned() throws Exception {
        initialize();
        // Paying is off, so the service cancels this purchase, and the reply has no "purchase"
        // key.
        nativeIAP.purchase(activity, 11L, "gem_100", GAME_OBJECT, LISTENER);
        JSONObject unpaid = reply();
        assertEquals(USER_CANCELED.getResponse(), unpaid.getInt("code"));
        assertFalse(unpaid.has("purchase"));

        JSONObject purchase = new JSONObject(buy(12L, "gem_100"));
        // The id comes back through the developer payload, and the product comes back as itemId.
        assertEquals(12L, purchase.getLong("transactionId"));
        assertEquals("gem_100", purchase.getString("itemId"));

        // gem_100 from transaction 12 is still unconsumed, so a second buy of it is refused.
        nativeIAP.purchase(activity, 13L, "gem_100", GAME_OBJECT, LISTENER);
        assertEquals(ITEM_ALREADY_OWNED.getResponse(), reply().getInt("code"));
    }

    @Test
    public void purchase_buysTheProductOfASkuObject() throws Exception {
        initialize();
        InAppBillingService.setPaying(true);
        // Only productId is read from the SKU object; marketId and amount are ignored.
        nativeIAP.purchase(activity, "{\"productId\":\"gem_500\",\"marketId\":\"com.game.gem500\",\"amount\":5900}",
                21L, GAME_OBJECT, LISTENER);
        JSONObject purchase = new JSONObject(reply().getString("purchase"));
        assertEquals(21L, purchase.getLong("transactionId"));
        assertEquals("gem_500", purchase.getString("itemId"));
    }

    @Test
    public void getRemainTransactions_listsUnconsumedPurchasesWithBase64Data() throws Exception {
        initialize();
        buy(31L, "gem_1000");
        JSONObject entry = remaining(31L);
        assertEquals("gem_1000", entry.getString("itemId"));
        // Base64.DEFAULT decodes the single-line encoding that PurchaseImpl writes.
        JSONObject data = new JSONObject(new String(Base64.decode(entry.getString("purchaseData"), Base64.DEFAULT)));
        // The store keeps the payload as text, so id 31 is stored as "31".
        assertEquals("31", data.getString("developerPayload"));
        // marketTID is the store's orderId.
        assertEquals(data.getString("orderId"), entry.getString("marketTID"));
    }

    @Test
    public void consumeItems_takesEitherFormAndOnlyWhatTheStoreHolds() throws Exception {
        initialize();
        String bought = buy(41L, "gem_2000");
        buy(42L, "gem_3000");
        // One purchase is in toJSONString form and the other comes from getRemainTransactions.
        // Both have the same keys, so PurchaseImpl's JSON constructor reads either one.
        nativeIAP.consumeItems(activity, "[" + bought + "," + remaining(42L) + "]", GAME_OBJECT, LISTENER);
        assertEquals(RESPONSE_OK.getResponse(), reply().getInt("code"));
        assertNull(remaining(41L));
        assertNull(remaining(42L));

        // The purchase has already been consumed, so the service reports ITEM_NOT_OWNED, and
        // GooglePlay answers with its last failure.
        nativeIAP.consumeItems(activity, "[" + bought + "]", GAME_OBJECT, LISTENER);
        assertEquals(ITEM_NOT_OWNED.getResponse(), reply().getInt("code"));
        // An array element that is not a purchase object brings no reply.
        nativeIAP.consumeItems(activity, "[\"not a purchase\"]", GAME_OBJECT, LISTENER);
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}
