/*
 * Bridges Unity callers to the IAP billing layer. Each public method takes a GameObject name and a
 * method name, runs one IAP operation, and reports the outcome through UnitySendMessage as a JSON
 * string holding code and msg, plus extra data for some operations. getVersion and createIAP reply
 * at once. initialize, getRemainTransactions, both purchase overloads, consumeItems and skuList
 * instead hand IAP an anonymous listener that captures the two names and replies only when IAP
 * calls it back. No state is kept between calls. Exceptions are printed and swallowed, so a
 * failure before the reply means the Unity side receives nothing.
 */
package net.zalvovan.m.billing.raven.ext;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.impl.google.googleplay.Base64;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnInitializeListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeIAP extends Activity {
    private static final String TAG = "NativeIAP";

    /**
     * Keys of each object in the purchases array that getRemainTransactions sends.
     */
    private static final String KEY_TRANSACTIONID = "transactionId";
    private static final String KEY_ITEMID = "itemId";
    private static final String KEY_TRANSACTIONID_ONMARKET = "marketTID";
    private static final String KEY_RECEIPT = "receiptData";
    private static final String KEY_PURCHASEDATA = "purchaseData";
    private static final String KEY_SIGNATURE = "signature";

    /**
     * Top-level keys of the JSON sent to Unity. Every reply has code and msg; the other keys
     * appear only in the replies that carry that data.
     */
    private static final String RES_CODE = "code";
    private static final String RES_MSG = "msg";
    private static final String RES_VER = "version";
    private static final String RES_PURCHASES = "purchases";
    private static final String RES_PURCHASE = "purchase";
    private static final String RES_SKULIST = "skulist";
    private static final String RES_STORE = "storeType";

    /**
     * Always reports the OK code and message along with IAP.getVersion(). It never sends a failure
     * code; if anything throws, no reply is sent.
     */
    public void getVersion(final String gameObject, final String listener) {
        try {
            JSONObject jsonObj = new JSONObject();
            int code = IAPResult.IAPResponse.RESPONSE_OK.getResponse();
            String msg = IAPResult.IAPResponse.RESPONSE_OK.getMessage();
            String version = IAP.getVersion();

            try {
                jsonObj.put(RES_CODE, code);
                jsonObj.put(RES_MSG, msg);
                jsonObj.put(RES_VER, version);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            IAP.logIAP(TAG, "Android sendmessage : " + jsonObj.toString());
            UnityPlayer.UnitySendMessage(gameObject, listener,
                    jsonObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * storeType is converted with StoreType.getType. A false return from IAP.createIAP turns the
     * reply's code and msg into INITIALIZE_FAIL; otherwise they stay OK.
     */
    public void createIAP(String storeType, boolean testMode, final String gameObject, final String listener) {
        try {
            JSONObject jsonObj = new JSONObject();
            int code = IAPResult.IAPResponse.RESPONSE_OK.getResponse();
            String msg = IAPResult.IAPResponse.RESPONSE_OK.getMessage();

            if (!IAP.createIAP(StoreType.getType(storeType), testMode)) {
                code = IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse();
                msg = IAPResult.IAPResponse.INITIALIZE_FAIL.getMessage();
            }

            try {
                jsonObj.put(RES_CODE, code);
                jsonObj.put(RES_MSG, msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            IAP.logIAP(TAG, "Android sendmessage : " + jsonObj.toString());
            UnityPlayer.UnitySendMessage(gameObject, listener, jsonObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is sent from here. The listener sends code and msg from the IAPResult once
     * IAP.initialize reports back, and the parameters are final so the anonymous listener can
     * capture them.
     */
    public void initialize(Activity activity, String appId, final String gameObject,
                           final String listener) {
        try {
            OnInitializeListener initListener = new OnInitializeListener() {

                @Override
                public void onInitialize(IAPResult result) {
                    JSONObject jsonObj = new JSONObject();
                    int code = result.getResponse();
                    String msg = result.getMessage();

                    try {
                        jsonObj.put(RES_CODE, code);
                        jsonObj.put(RES_MSG, msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    IAP.logIAP(TAG, "Android sendmessage : " + jsonObj.toString());
                    UnityPlayer.UnitySendMessage(gameObject, listener,
                            jsonObj.toString());
                }
            };

            IAP.initialize(activity, appId, initListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getRemainTransactions(Activity activity, final String gameObject, final String listener) {
        try {
            OnGetRemainTransactionsListener getRemainTransactionsListener =
                    new OnGetRemainTransactionsListener() {

                        @Override
                        public void onGetRemainTransactions(IAPResult result,
                                                            List<Purchase> purchases) {
                            JSONObject jsonObj = new JSONObject();
                            JSONArray vData = new JSONArray();
                            int code = result.getResponse();
                            String msg = result.getMessage();

                            // Entries are listed only on success with a non-null list. Null
                            // entries are skipped, and an entry that throws while being read is
                            // printed and left out, so the array can be shorter than the list.
                            if (result.isSuccess() && purchases != null) {
                                for (int i = 0; i < purchases.size(); i++) {
                                    Purchase purchase = purchases.get(i);
                                    if (purchase != null) {
                                        try {
                                            JSONObject obj = new JSONObject();

                                            obj.put(KEY_TRANSACTIONID, purchase.getTransactionId());
                                            obj.put(KEY_ITEMID, purchase.getProductId());
                                            obj.put(KEY_TRANSACTIONID_ONMARKET, purchase.getTransactionIdOnMarket());
                                            // purchaseData is Base64-encoded from the string's
                                            // bytes in the platform default charset; the other
                                            // fields are put in as returned.
                                            obj.put(KEY_PURCHASEDATA, Base64.encode(purchase.getPurchaseData().getBytes()));
                                            obj.put(KEY_SIGNATURE, purchase.getSignature());
                                            obj.put(KEY_RECEIPT, purchase.getReceipt());
                                            vData.put(obj);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            try {
                                jsonObj.put(RES_CODE, code);
                                jsonObj.put(RES_MSG, msg);
                                IAP.logIAP(TAG, "getRemainTransactions : " + vData.toString());
                                // The array is never null, so putOpt always adds it. Even on
                                // failure, Unity receives code, msg and an empty purchases array.
                                jsonObj.putOpt(RES_PURCHASES, vData);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            IAP.logIAP(TAG, "Android sendmessage : " + jsonObj.toString());
                            UnityPlayer.UnitySendMessage(gameObject, listener,
                                    jsonObj.toString());
                        }
                    };

            IAP.getRemainTransactions(activity, getRemainTransactionsListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a purchase by product id; the reply comes from the listener when IAP reports the
     * result.
     */
    public void purchase(Activity activity, long transactionId, String productId, final String gameObject,
                         final String listener) {
        try {
            OnPurchaseListener purchaseListener = new OnPurchaseListener() {

                @Override
                public void onPurchase(IAPResult result, Purchase purchase) {
                    JSONObject jsonObj = new JSONObject();
                    int code = result.getResponse();
                    String msg = result.getMessage();

                    try {
                        jsonObj.put(RES_CODE, code);
                        jsonObj.put(RES_MSG, msg);

                        // The purchase is put in as the string from toJSONString, not as a nested
                        // object, so the Unity side must parse that value a second time. On
                        // failure or a null purchase, only code and msg are sent.
                        if (result.isSuccess() && purchase != null) {
                            IAP.logIAP(TAG, "purchase : " + purchase.toJSONString());
                            jsonObj.put(RES_PURCHASE, purchase.toJSONString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    IAP.logIAP(TAG, "Android sendmessage : " + jsonObj.toString());
                    UnityPlayer.UnitySendMessage(gameObject, listener,
                            jsonObj.toString());
                }
            };

            IAP.purchase(activity, transactionId, productId, purchaseListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same reply format as the other overload; it passes itemInfo instead of a product
     * id, with transactionId second.
     */
    public void purchase(Activity activity, String itemInfo, long transactionId, final String gameObject,
                         final String listener) {
        try {
            OnPurchaseListener purchaseListener = new OnPurchaseListener() {

                @Override
                public void onPurchase(IAPResult result, Purchase purchase) {
                    JSONObject jsonObj = new JSONObject();
                    int code = result.getResponse();
                    String msg = result.getMessage();

                    try {
                        jsonObj.put(RES_CODE, code);
                        jsonObj.put(RES_MSG, msg);

                        if (result.isSuccess() && purchase != null) {
                            IAP.logIAP(TAG, "purchase : " + purchase.toJSONString());
                            jsonObj.put(RES_PURCHASE, purchase.toJSONString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    IAP.logIAP(TAG, "Android sendmessage : " + jsonObj.toString());
                    UnityPlayer.UnitySendMessage(gameObject, listener,
                            jsonObj.toString());
                }
            };

            IAP.purchase(activity, itemInfo, transactionId, purchaseListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * purchases must be a JSON array string, and each element becomes a PurchaseImpl before
     * IAP.consumeItems is called. The reply carries only code and msg.
     */
    public void consumeItems(Activity activity, String purchases,
                             final String gameObject, final String listener) {
        try {
            OnConsumeItemsListener consumeListener = new OnConsumeItemsListener() {

                @Override
                public void onConsumeItems(IAPResult result) {
                    JSONObject jsonObj = new JSONObject();
                    int code = result.getResponse();
                    String msg = result.getMessage();

                    try {
                        jsonObj.put(RES_CODE, code);
                        jsonObj.put(RES_MSG, msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    IAP.logIAP(TAG, "Android sendmessage : " + jsonObj.toString());
                    UnityPlayer.UnitySendMessage(gameObject, listener,
                            jsonObj.toString());
                }
            };

            // Parsing runs after the listener is built but before IAP.consumeItems is called.
            // Malformed JSON or a non-object element throws, is printed, and leaves Unity without
            // a reply; "[]" gives an empty list that is still passed on.
            JSONArray jsonArray = new JSONArray(purchases);
            List<Purchase> purchaseList = new ArrayList<Purchase>();
            for (int i = 0; i < jsonArray.length(); i++)
                purchaseList.add(new PurchaseImpl(jsonArray.getJSONObject(i)));

            IAP.consumeItems(activity, purchaseList, consumeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void skuList(Activity activity, String json, final String gameObject, final String listener) {
        try {
            OnSkuListener skuListener = new OnSkuListener() {
                @Override
                public void onSkuList(IAPResult result, List<IAPSku> skuList) {
                    JSONObject jsonObj = new JSONObject();
                    JSONArray vData = new JSONArray();
                    int code = result.getResponse();
                    String msg = result.getMessage();

                    // Follows the same rules as getRemainTransactions: SKUs are listed only on
                    // success with a non-null list, null entries are skipped, and an entry that
                    // throws is printed and left out.
                    if (result.isSuccess() && skuList != null) {
                        for (int i = 0; i < skuList.size(); i++) {
                            IAPSku sku = skuList.get(i);
                            if (sku != null) {
                                try {
                                    JSONObject obj = new JSONObject();
                                    // Each SKU object uses these seven fixed keys, which the Unity
                                    // side reads by name.
                                    obj.put("productId", sku.getProductId());
                                    obj.put("marketId", sku.getMarketId());
                                    obj.put("amount", sku.getAmount());
                                    obj.put("currencyCd", sku.getCurrencyCd());
                                    obj.put("currencySymbol", sku.getCurrencySymbol());
                                    obj.put("dispName", sku.getDispName());
                                    obj.put("dispNote", sku.getDispNote());
                                    vData.put(obj);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    try {
                        jsonObj.put(RES_CODE, code);
                        jsonObj.put(RES_MSG, msg);
                        IAP.logIAP(TAG, "skuList : " + vData.toString());
                        // The array is always added, so skulist is present, possibly empty, in
                        // every reply from this listener.
                        jsonObj.putOpt(RES_SKULIST, vData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    IAP.logIAP(TAG, "Android sendmessage : " + jsonObj.toString());
                    UnityPlayer.UnitySendMessage(gameObject, listener,
                            jsonObj.toString());
                }
            };

            // json must hold expireHour as an int and gameCd, storeCd, nationCd and langCd as
            // strings. A missing key makes the getter throw, which is printed and leaves Unity
            // without a reply. For example,
            // {"expireHour":24,"gameCd":"g","storeCd":"s","nationCd":"KR","langCd":"ko"} passes
            // 24, "g", "s", "KR" and "ko" to IAP.skuList.
            JSONObject skuObj = new JSONObject(json);

            int expireHour = skuObj.getInt("expireHour");
            String gameCode = skuObj.getString("gameCd");
            String storeCode = skuObj.getString("storeCd");
            String countryCode = skuObj.getString("nationCd");
            String langCode = skuObj.getString("langCd");

            IAP.skuList(activity, expireHour, gameCode, storeCode, countryCode, langCode, skuListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
