/*
 * Robolectric tests for the NmssMid singleton. Each test builds a fresh Activity and runs init
 * with a callback that records every call. It then drives NmssMid and checks three outputs: the
 * alert dialog shown on the main looper, the recorded callback calls, and the lines logged under
 * the "nmsseng" tag. Every helper idles the main looper first, so work NmssMid posts there has run
 * before anything is checked.
 */
package nmss.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NmssMidTest {
    private final NmssMid nmss = NmssMid.getInstObj();
    /**
     * Each callback call is stored as "code:msg", so an empty message reads as "1001:".
     */
    private final List<String> notified = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears old log lines so that engineLog holds only lines logged after this setup, which
        // the exact list comparisons rely on.
        ShadowLog.clear();
    }

    private void init() {
        nmss.init(activity, (code, msg) -> notified.add(code + ":" + msg), "device-1");
        // Runs the tasks init posted to the main looper, so any alert they raise already exists
        // when a test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alert shown now, or null. */
    private static AlertDialog alert() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be dismissed, and the isShowing check makes a dismissed
        // one count as no alert.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Presses OK, which for an alert without exit lets the next one through. */
    private static void pressOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> engineLog() {
        List<String> lines = new ArrayList<>();
        // Keeps only the message text for the "nmsseng" tag and ignores other tags.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("nmsseng")) lines.add(item.msg);
        return lines;
    }

    @Test
    public void init_aFlaggedPackageShowsTheEngineMessageAndHandsTheCallbackTheCode() {
        PackageInfo hack = new PackageInfo();
        hack.packageName = "com.example.speedhack";
        hack.applicationInfo = new ApplicationInfo();
        hack.applicationInfo.packageName = hack.packageName;
        shadowOf(activity.getPackageManager()).installPackage(hack);

        init();
        AlertDialog dialog = alert();
        assertTrue(message(dialog).contains("com.example.speedhack"));
        assertEquals(List.of("1001:"), notified);
        // Dismisses the alert, as the pressOk note above describes.
        pressOk(dialog);
    }

    @Test
    public void init_withoutAFlaggedPackageShowsNothing() {
        init();
        assertNull(alert());
        assertTrue(notified.isEmpty());
        assertEquals(List.of("init"), engineLog());
    }

    @Test
    public void getCertValue_isComputedFromTheData() {
        init();
        String value = nmss.getCertValue("payload-1");
        // Sixteen lowercase hex characters, i.e. 64 bits.
        assertTrue(value.matches("[0-9a-f]{16}"));
        assertEquals(value, nmss.getCertValue("payload-1"));
        assertNotEquals(value, nmss.getCertValue("payload-2"));
    }

    @Test
    public void detectApkIntgError_logsAndAlertsOnlyWhenAsked() {
        init();
        nmss.detectApkIntgError(false, false);
        assertNull(alert());
        nmss.sendLogApkIntgError();
        // Two lines are expected, one from the silent detect call and one from
        // sendLogApkIntgError.
        assertEquals(2, engineLog().stream().filter(line -> line.startsWith("apk integrity error")).count());

        nmss.detectApkIntgError(true, false);
        AlertDialog dialog = alert();
        assertEquals("Security Detection", message(dialog));
        pressOk(dialog);
    }

    @Test
    public void onResumeAndOnPause_reachTheEngine() {
        init();
        nmss.onResume();
        nmss.onPause();
        assertEquals(List.of("init", "resume", "pause"), engineLog());
    }

    @Test
    public void alertOk_letsTheNextAlertThroughAndOneWhileShownIsDropped() {
        init();
        nmss.AlertMsg(2, "first", false);
        AlertDialog first = alert();
        // An alert raised while one is showing is dropped, so the showing dialog is still the
        // first one.
        nmss.AlertMsg(3, "dropped", false);
        assertSame(first, alert());
        pressOk(first);
        // After OK, the dropped alert does not come back.
        assertNull(alert());

        nmss.AlertMsg(4, "next", false);
        AlertDialog next = alert();
        assertEquals("next", message(next));
        pressOk(next);
        assertFalse(next.isShowing());
    }
}
