package net.zalvovan.m.billing.raven.impl.google.googleplay;

/**
 * Base64 on one line, as purchase data travels to Unity and back.
 */
public class Base64 {
    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
    }
}
