/*
 * Picks the billing environment's set of payment-page and API URLs from a meta-data value and
 * hands it out as a PayUrl. The constructor reads the value through Utility.getMetaData, picks
 * REAL, QATEST or CPDEV, and stores it in a static field, so the latest construction decides the
 * URLs that every NMZone returns. getPayUrl stores its argument in a second static flag. Every
 * PayUrl implementation reads that flag on each getMAIN, getFBAK and getSUCC call, so the mode set
 * by the latest getPayUrl call applies to all later lookups; getAPI ignores it. Construct first,
 * then call getPayUrl before reading URLs; without a getPayUrl call the flag stays false and live
 * URLs come back.
 */
package net.zalvovan.m.billing.pluto.impl;

import android.content.Context;

import net.zalvovan.m.billing.pluto.helper.Utility;

public class NMZone {

    private static final String TAG = "NMZone";

    /**
     * Raw meta-data value from the most recent construction; because it is static, building a new
     * NMZone overwrites it for all instances.
     */
    private static String zone = null;

    /**
     * Endpoint set chosen by the most recent constructor call that matched a known zone name; it
     * is shared by all instances and returned as-is by getPayUrl.
     */
    private static PayUrl payUrl = null;

    /**
     * Read by the URL getters at call time rather than when the PayUrl was built, so a PayUrl
     * fetched earlier changes mode when getPayUrl is called again with another value. Defaults to
     * false, which means live URLs.
     */
    private static boolean isSandBox = false;

    /**
     * Building an instance replaces the shared zone and URL set for all existing instances. metaKey
     * is the meta-data key to read.
     */
    public NMZone(Context context, String metaKey) {
        zone = Utility.getMetaData(context, metaKey);

        Utility.logIAP(TAG, "MARBLE_STORE ZONE : " + zone);

        // A missing value falls back to REAL, and this check must come first because the branch
        // below calls length and equalsIgnoreCase on zone.
        if (zone == null) {
            payUrl = new REAL();
        } else {
            // Matching ignores case, and only three names are recognized: an empty value or "real"
            // selects REAL, "QaTest" selects QATEST, and "CPDEV" selects CPDEV.
            if (zone.length() <= 0 || zone.equalsIgnoreCase("real")) {
                payUrl = new REAL();
            } else if (zone.equalsIgnoreCase("qatest")) {
                payUrl = new QATEST();
            } else if (zone.equalsIgnoreCase("cpdev")) {
                payUrl = new CPDEV();
            }
        }
    }

    /**
     * The returned object keeps no mode of its own. For example, getPayUrl(true) followed by
     * getMAIN() gives the sandbox main page, and a later getPayUrl(false) on any NMZone makes that
     * same object return the live page.
     */
    public PayUrl getPayUrl(boolean sandBox) {
        isSandBox = sandBox;

        return payUrl;
    }

    /**
     * Reports the environment of the chosen PayUrl, not the raw meta-data value: an empty value
     * gives "real" and "QATEST" gives "qatest".
     */
    public String getZone() {
        return payUrl.getEnv();
    }

    /**
     * Endpoint lookup for one environment: the Main, AutoTransferPayment and Success payment
     * pages, each in a sandbox or live form chosen by the outer isSandBox flag, plus one tester
     * API address.
     */
    interface PayUrl {
        public String getEnv();
        public String getMAIN();
        public String getFBAK();
        public String getSUCC();
        public String getAPI();
    }

    /**
     * Selected for a missing, empty or "real" value. It is an inner class, so the constructor
     * creates it bound to the NMZone being built, and its getters read the outer static flag on
     * each call.
     */
    public class REAL implements PayUrl {
        private static final String LIVE_MAIN = "https://storepay.billing.example/Service/Payment/Main.aspx";
        private static final String LIVE_FBAK = "https://storepay.billing.example/Service/Payment/AutoTransferPayment.aspx";
        private static final String LIVE_SUCC = "https://storepay.billing.example/Service/Payment/Success.aspx";

        private static final String SAND_MAIN = "https://storesandbox.billing.example/Service/Payment/Main.aspx";
        private static final String SAND_FBAK = "https://storesandbox.billing.example/Service/Payment/AutoTransferPayment.aspx";
        private static final String SAND_SUCC = "https://storesandbox.billing.example/Service/Payment/Success.aspx";

        /**
         * The API address has a single value with no sandbox variant, so getAPI returns it in both
         * modes.
         */
        private static final String URL_MS = "http://storeapi.billingapi.example/testers";

        public String getEnv() {
            return "real";
        }

        @Override
        public String getMAIN() {
            String url;
            // The flag is read here on every call, so the result follows the latest getPayUrl
            // argument and not the mode in effect when this object was created.
            if (isSandBox) {
                url = SAND_MAIN;
            } else {
                url = LIVE_MAIN;
            }
            return url;
        }

        @Override
        public String getFBAK() {
            String url;
            if (isSandBox) {
                url = SAND_FBAK;
            } else {
                url = LIVE_FBAK;
            }
            return url;
        }

        @Override
        public String getSUCC() {
            String url;
            if (isSandBox) {
                url = SAND_SUCC;
            } else {
                url = LIVE_SUCC;
            }
            return url;
        }

        @Override
        public String getAPI() {
            return URL_MS;
        }
    }

    /**
     * Selected when the value is "qatest" in any letter case.
     */
    public class QATEST implements PayUrl {
        private static final String LIVE_MAIN = "https://alpha-storepay.billing.example/Service/Payment/Main.aspx";
        private static final String LIVE_FBAK = "https://alpha-storepay.billing.example/Service/Payment/AutoTransferPayment.aspx";
        private static final String LIVE_SUCC = "https://alpha-storepay.billing.example/Service/Payment/Success.aspx";

        private static final String SAND_MAIN = "https://alpha-storesandbox.billing.example/Service/Payment/Main.aspx";
        private static final String SAND_FBAK = "https://alpha-storesandbox.billing.example/Service/Payment/AutoTransferPayment.aspx";
        private static final String SAND_SUCC = "https://alpha-storesandbox.billing.example/Service/Payment/Success.aspx";

        private static final String URL_MS = "http://alpha-storeapi.billing.example/testers";

        public String getEnv() {
            return "qatest";
        }

        @Override
        public String getMAIN() {
            String url;
            if (isSandBox) {
                url = SAND_MAIN;
            } else {
                url = LIVE_MAIN;
            }
            return url;
        }

        @Override
        public String getFBAK() {
            String url;
            if (isSandBox) {
                url = SAND_FBAK;
            } else {
                url = LIVE_FBAK;
            }
            return url;
        }

        @Override
        public String getSUCC() {
            String url;
            if (isSandBox) {
                url = SAND_SUCC;
            } else {
                url = LIVE_SUCC;
            }
            return url;
        }

        @Override
        public String getAPI() {
            return URL_MS;
        }
    }

    /**
     * Holds the same URL constants as QATEST and differs from it only in the name that getEnv
     * reports.
     */
    public class ALPHA implements PayUrl {
        private static final String LIVE_MAIN = "https://alpha-storepay.billing.example/Service/Payment/Main.aspx";
        private static final String LIVE_FBAK = "https://alpha-storepay.billing.example/Service/Payment/AutoTransferPayment.aspx";
        private static final String LIVE_SUCC = "https://alpha-storepay.billing.example/Service/Payment/Success.aspx";

        private static final String SAND_MAIN = "https://alpha-storesandbox.billing.example/Service/Payment/Main.aspx";
        private static final String SAND_FBAK = "https://alpha-storesandbox.billing.example/Service/Payment/AutoTransferPayment.aspx";
        private static final String SAND_SUCC = "https://alpha-storesandbox.billing.example/Service/Payment/Success.aspx";

        private static final String URL_MS = "http://alpha-storeapi.billing.example/testers";

        public String getEnv() {
            return "alpha";
        }

        @Override
        public String getMAIN() {
            String url;
            if (isSandBox) {
                url = SAND_MAIN;
            } else {
                url = LIVE_MAIN;
            }
            return url;
        }

        @Override
        public String getFBAK() {
            String url;
            if (isSandBox) {
                url = SAND_FBAK;
            } else {
                url = LIVE_FBAK;
            }
            return url;
        }

        @Override
        public String getSUCC() {
            String url;
            if (isSandBox) {
                url = SAND_SUCC;
            } else {
                url = LIVE_SUCC;
            }
            return url;
        }

        @Override
        public String getAPI() {
            return URL_MS;
        }
    }

    /**
     * Its live and sandbox constants hold the same URLs, so the isSandBox flag changes nothing in
     * what its getters return.
     */
    public class APPTEST implements PayUrl {
        private static final String LIVE_MAIN = "https://apptestpay.billing.example/Service/Payment/Main.aspx";
        private static final String LIVE_FBAK = "https://apptestpay.billing.example/Service/Payment/AutoTransferPayment.aspx";
        private static final String LIVE_SUCC = "https://apptestpay.billing.example/Service/Payment/Success.aspx";

        private static final String SAND_MAIN = "https://apptestpay.billing.example/Service/Payment/Main.aspx";
        private static final String SAND_FBAK = "https://apptestpay.billing.example/Service/Payment/AutoTransferPayment.aspx";
        private static final String SAND_SUCC = "https://apptestpay.billing.example/Service/Payment/Success.aspx";

        private static final String URL_MS = "http://apptestpayapi.billing.example/testers";

        @Override
        public String getEnv() {
            return "apptest";
        }

        @Override
        public String getMAIN() {
            String url;
            if (isSandBox) {
                url = SAND_MAIN;
            } else {
                url = LIVE_MAIN;
            }
            return url;
        }

        @Override
        public String getFBAK() {
            String url;
            if (isSandBox) {
                url = SAND_FBAK;
            } else {
                url = LIVE_FBAK;
            }
            return url;
        }

        @Override
        public String getSUCC() {
            String url;
            if (isSandBox) {
                url = SAND_SUCC;
            } else {
                url = LIVE_SUCC;
            }
            return url;
        }

        @Override
        public String getAPI() {
            return URL_MS;
        }
    }

    /**
     * Selected when the value is "cpdev" in any letter case; it follows the same live/sandbox
     * pattern as REAL with its own hosts.
     */
    public class CPDEV implements PayUrl {
        private static final String LIVE_MAIN = "https://dev-storepay.billingapi.example/Service/Payment/Main.aspx";
        private static final String LIVE_FBAK = "https://dev-storepay.billingapi.example/Service/Payment/AutoTransferPayment.aspx";
        private static final String LIVE_SUCC = "https://dev-storepay.billingapi.example/Service/Payment/Success.aspx";

        private static final String SAND_MAIN = "https://dev-storesandbox.billingapi.example/Service/Payment/Main.aspx";
        private static final String SAND_FBAK = "https://dev-storesandbox.billingapi.example/Service/Payment/AutoTransferPayment.aspx";
        private static final String SAND_SUCC = "https://dev-storesandbox.billingapi.example/Service/Payment/Success.aspx";

        private static final String URL_MS = "http://dev-storeapi.billingapi.example/testers";

        public String getEnv() {
            return "cpdev";
        }

        @Override
        public String getMAIN() {
            String url;
            if (isSandBox) {
                url = SAND_MAIN;
            } else {
                url = LIVE_MAIN;
            }
            return url;
        }

        @Override
        public String getFBAK() {
            String url;
            if (isSandBox) {
                url = SAND_FBAK;
            } else {
                url = LIVE_FBAK;
            }
            return url;
        }

        @Override
        public String getSUCC() {
            String url;
            if (isSandBox) {
                url = SAND_SUCC;
            } else {
                url = LIVE_SUCC;
            }
            return url;
        }

        @Override
        public String getAPI() {
            return URL_MS;
        }
    }

}
