/*
 * Drives the library through NativeIAP in the same order a game would, printing Android log output
 * to the console. The SKU part runs first: it starts a local SKU server at the meta-data address,
 * then runs version, createIAP, initialize, skuList, two purchases, remain transactions and a
 * consume. Then it reads NMZone's sandbox payment addresses through reflection. Last, it installs
 * an extra package into the package manager, initializes NmssMid against it and dismisses each
 * alert that it shows.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import billingserver.SkuServer;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import net.zalvovan.m.billing.pluto.helper.Utility;
import net.zalvovan.m.billing.pluto.impl.NMZone;
import net.zalvovan.m.billing.raven.ext.NativeIAP;
import nmss.app.NmssMid;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays a Unity game's part: calls the library as a game does, on a device where a flagged
 * program is installed. Unity's stand-in prints every reply, the log shows the engine's lines.
 * Run it with: mvn test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private static final String SHOP = "Shop";

    @Test
    public void play() throws Exception {
        // Sends Log output to the console, so the library's log lines show up among the printed
        // replies.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The server must listen at the address the library reads from the same meta-data key, or
        // skuList answers SKU_LIST_FAIL.
        HttpServer skuServer = SkuServer.start(Utility.getMetaData(activity, "raven.sku.url"));

        NativeIAP iap = new NativeIAP();
        iap.getVersion(SHOP, "OnVersion");
        // testMode true turns on IAP.logIAP, so library log lines are written.
        iap.createIAP("GooglePlay", true, SHOP, "OnCreateIAP");
        iap.initialize(activity, activity.getPackageName(), SHOP, "OnInitialize");
        iap.skuList(activity, "{\"expireHour\":24,\"gameCd\":\"G001\",\"storeCd\":\"GP\",\"nationCd\":\"KR\",\"langCd\":\"ko\"}",
                SHOP, "OnSkuList");
        // Takes the second SKU object from the skuList reply; this needs the server to answer at
        // least two SKUs.
        String sku = new JSONObject(lastReply()).getJSONArray("skulist").getJSONObject(1).toString();
        iap.purchase(activity, 1001L, "gem_100", SHOP, "OnPurchase");
        // Buys by passing a SKU object instead of a product id; IAP reads only its productId.
        iap.purchase(activity, sku, 1002L, SHOP, "OnPurchase");
        iap.getRemainTransactions(activity, SHOP, "OnRemainTransactions");
        // The reply's "purchases" array is handed to consumeItems unchanged, because both sides
        // use PurchaseImpl's JSON keys.
        JSONArray remaining = new JSONObject(lastReply()).getJSONArray("purchases");
        iap.consumeItems(activity, remaining.toString(), SHOP, "OnConsumeItems");
        // The argument 0 stops the server without waiting for open exchanges to finish.
        skuServer.stop(0);

        NMZone zone = new NMZone(activity, "pluto.zone");
        // Asks for the sandbox addresses; the result is typed Object, so its getters are reached
        // through call.
        Object payUrl = zone.getPayUrl(true);
        System.out.println("NMZone " + zone.getZone() + ": sandbox MAIN " + call(payUrl, "getMAIN")
                + ", API " + call(payUrl, "getAPI"));

        PackageInfo hack = new PackageInfo();
        hack.packageName = "com.example.gamehacker";
        hack.applicationInfo = new ApplicationInfo();
        // Registers the package with the package manager before init, so NmssMid can find it among
        // the installed apps.
        shadowOf(activity.getPackageManager()).installPackage(hack);
        NmssMid nmss = NmssMid.getInstObj();
        nmss.init(activity, (code, msg) -> System.out.println("NmssMid callback: " + code + " \"" + msg + "\""),
                "device-0001");
        // pressOk expects init to have shown an alert: with no dialog, getLatestAlertDialog gives
        // nothing to read or click.
        pressOk();
        System.out.println("NmssMid cert value of order-1: " + nmss.getCertValue("order-1"));
        System.out.println("NmssMid cert value of order-2: " + nmss.getCertValue("order-2"));
        nmss.onResume();
        nmss.onPause();
        // A second alert is expected after this call, and it is dismissed the same way before the
        // log is sent.
        nmss.detectApkIntgError(true, false);
        pressOk();
        nmss.sendLogApkIntgError();
    }

    private static String lastReply() {
        // Each message is a String array whose element 2 is the reply text; the list must not be
        // empty here.
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2];
    }

    /** Calls a public method on the object's own class, as Unity does through JNI. */
    private static Object call(Object target, String method) throws Exception {
        // getMethod finds public methods only and takes no argument types here, so only public
        // no-argument getters can be called.
        return target.getClass().getMethod(method).invoke(target);
    }

    /** Shows the alert's message and presses its OK. */
    private static void pressOk() {
        // Runs the main looper's pending work first, so a dialog posted to the main thread has
        // been shown.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("NmssMid alert: " + shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles again so the work that the OK click posts runs before the next call.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
