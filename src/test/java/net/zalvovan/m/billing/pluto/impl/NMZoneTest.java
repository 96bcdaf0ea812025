/*
 * Checks how NMZone chooses a zone from an app meta-data value and which payment addresses each
 * zone and sandbox flag give. The zone helper writes the value into the application's package info
 * before it builds an NMZone, so each NMZone reads the value current at its creation.
 */
package net.zalvovan.m.billing.pluto.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NMZoneTest {
    private static final String META = "pluto.zone";

    /** An NMZone for the app whose meta-data META holds value (none when null). */
    private static NMZone zone(String value) {
        // Every call uses the same application, so values written earlier in a test stay in place.
        Context context = RuntimeEnvironment.getApplication();
        // Null writes nothing, so zone(null) sees whatever a previous call in the same test left
        // there; that is why it runs first in the zone test.
        if (value != null) {
            shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                    .applicationInfo.metaData.putString(META, value);
        }
        return new NMZone(context, META);
    }

    @Test
    public void theMetaDataNamesTheZoneAndMissingOrEmptyIsReal() {
        assertEquals("real", zone(null).getZone());
        // Names come back lower-cased, so "QaTest" is read as "qatest".
        assertEquals("qatest", zone("QaTest").getZone());
        // An empty value falls back to "real", just as a missing key does.
        assertEquals("real", zone("").getZone());
        assertEquals("cpdev", zone("cpdev").getZone());
    }

    @Test
    public void theSandBoxFlagPicksSandboxOrLiveUrls() {
        // false picks the live addresses for the zone, and true picks the sandbox ones.
        NMZone.PayUrl live = zone("qatest").getPayUrl(false);
        assertEquals("https://alpha-storepay.billing.example/Service/Payment/Main.aspx", live.getMAIN());
        assertEquals("https://alpha-storepay.billing.example/Service/Payment/Success.aspx", live.getSUCC());
        NMZone.PayUrl sandbox = zone("cpdev").getPayUrl(true);
        assertEquals("https://dev-storesandbox.billingapi.example/Service/Payment/AutoTransferPayment.aspx",
                sandbox.getFBAK());
        assertEquals("http://dev-storeapi.billingapi.example/testers", sandbox.getAPI());
    }
}
