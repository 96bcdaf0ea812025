/*
 * Bridges Java to a native library that performs security checks: a single shared instance is
 * created when the class loads, which loads the library, and init stores the host activity and
 * listener and hands both the shared instance and a device id to native code. Resume and pause are
 * forwarded to native code. DetectCallBack shows a blocking alert and notifies the listener. The
 * two Set...CallBack methods walk installed packages, running services and running processes,
 * reporting each other package's paths and system flag to native code. init must run first, since
 * most methods read the stored activity.
 */
package nmss.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class NmssMid extends Activity {
    public void Load() {}

    /**
     * Created during class initialization, so the native library is loaded the first time the
     * class is used; init passes this instance, not the receiver, to native code.
     */
    private static NmssMid m_InstObj = new NmssMid();
    public static  NmssMid getInstObj() { return m_InstObj;   }

    /**
     * Stays null until init; DetectCallBack checks for null before notifying.
     */
    private DetectCallBack m_detectCallBack = null;
    public interface DetectCallBack {
        void onDetectNotify(int code, String msg);
    }

    private native void nmssNativeResume();
    private native void nmssNativePause();
    private native void nmssNativeInit(Activity activity, NmssMid nmssObj, String devid);
    private native String nmssNativeGetCertValue(Activity activity, String strData);
    private native void nmssNativeSendLogApkIntgError();
    // nSetSource: 1 = installed/launcher packages, 2 = running services, 3 = running app processes
    private native void nmssNativeSetPkgInfo(String apkName, String apkPath, String dataPath, boolean bNonSyspkg, int nSetSource);

    public NmssMid() {
        // Runs for every construction, including the static instance above.
        System.loadLibrary("nmsseng");
    }

    private Activity m_activity;
    /**
     * Must precede getCertValue, AlertMsg and the enumeration methods, which dereference
     * m_activity and would throw NullPointerException before it is set.
     */
    public void init(Activity activity, DetectCallBack detectCallBack, String strDevid) {
        m_detectCallBack = detectCallBack;
        m_activity = activity;

        nmssNativeInit(activity, m_InstObj, strDevid);
    }

    public String getCertValue(String strData) {
        return nmssNativeGetCertValue(m_activity, strData);
    }

    /**
     * Always logs the integrity error natively; the dialog appears only when bAlert is true, and
     * bAppExit then decides whether pressing OK ends the process.
     */
    public void detectApkIntgError(boolean bAlert, boolean bAppExit) {
        nmssNativeSendLogApkIntgError();
        if (bAlert)
            AlertMsg(1, "Security Detection", bAppExit);
    }

    public void sendLogApkIntgError() {
        nmssNativeSendLogApkIntgError();
    }

    @Override
    public void onResume() {
        nmssNativeResume();
    }

    @Override
    public void onPause() {
        nmssNativePause();
    }

    /**
     * The listener receives the code with an empty message, whatever strMsg holds; the dialog is
     * only posted to the UI thread, so it may appear after the listener has run.
     */
    public void DetectCallBack(int nCode, String strMsg, boolean bAppExit) {
        AlertMsg(nCode, strMsg, bAppExit);
        if (m_detectCallBack != null) {
            m_detectCallBack.onDetectNotify(nCode, "");
        }
    }

    /**
     * Static gate shared by all instances: while a dialog is pending or shown, further AlertMsg
     * calls return at once and their code and message are dropped.
     */
    private static boolean m_bShowMsg   = false;
    private boolean        m_bAppExit   = true;
    private int            m_nCode;
    private String         m_strMsg;
    public void AlertMsg(int nCode, String strMsg, boolean bAppExit) {
        if (m_bShowMsg == true)         return;
        m_bShowMsg  = true;
        // Copied into fields because the runnable and click listener read them when they run, not
        // when AlertMsg is called.
        m_bAppExit  = bAppExit;
        m_nCode     = nCode;
        m_strMsg    = strMsg;

        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder ab = new AlertDialog.Builder(m_activity);
                ab.setMessage(m_strMsg);
                // Not cancelable, so the OK button is the only way to dismiss it.
                ab.setCancelable(false);
                ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (m_bAppExit == true)
                            System.exit(0);
                        // Reached only when bAppExit was false, since System.exit(0) ends the
                        // process first; clearing the gate lets the next alert through.
                        m_bShowMsg = false;
                    }
                });
                ab.show();
            }
        });
    }

    public void SetApkInfoCallBack() {
        Context baseContext = m_activity.getBaseContext();
        String apkNameThis = baseContext.getPackageName();

        Log.d("NmssMid", "SetApkInfoCallBack: apkNameThis = " + apkNameThis);
        // Flag 0 requests basic package info only.
        List<PackageInfo> AppList = baseContext.getPackageManager().getInstalledPackages(0);
        int nInstalledApkCount = AppList.size();

        // An empty list falls back to launcher activities, which reports only packages that have a
        // launcher entry.
        if ( nInstalledApkCount != 0 ) {
            for (int x = 0; x < nInstalledApkCount; x++) {
                PackageInfo pkgInfo = AppList.get(x);

                Log.d("NmssMid", "SetApkInfoCallBack: pkgInfo.packageName = " + pkgInfo.packageName);
                // The app's own package is skipped in every source.
                if (apkNameThis.equals(pkgInfo.packageName) == false) {
                    // FLAG_SYSTEM is bit 0x1: flags 0x1 gives 1 & 1 = 1, so bNonSyspkg is false;
                    // flags 0x0 gives true.
                    boolean bNonSyspkg = (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
                    nmssNativeSetPkgInfo(pkgInfo.packageName, pkgInfo.applicationInfo.sourceDir, pkgInfo.applicationInfo.dataDir, bNonSyspkg, 1);
                }
            }
        } else {
            PackageManager PackMan = m_activity.getApplicationContext().getPackageManager();
            Intent intentPack = new Intent(Intent.ACTION_MAIN, null);
            intentPack.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> resInfoList = PackMan.queryIntentActivities(intentPack, 0);
            for(ResolveInfo resInfo : resInfoList) {
                try {
                    // A package that cannot be looked up throws NameNotFoundException and is
                    // skipped silently.
                    PackageInfo pkgInfo = PackMan.getPackageInfo(resInfo.activityInfo.packageName, 0);
                    if (apkNameThis.equals(pkgInfo.packageName) == false) {
                        boolean bNonSyspkg = (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
                        nmssNativeSetPkgInfo(pkgInfo.packageName, pkgInfo.applicationInfo.sourceDir, pkgInfo.applicationInfo.dataDir, bNonSyspkg, 1);
                    }
                } catch (PackageManager.NameNotFoundException e) {}
            }
        }
    }

    public void SetProcessInfoCallBack() {
        Context baseContext = m_activity.getBaseContext();
        String apkNameThis = baseContext.getPackageName();

        PackageManager PackMan = m_activity.getApplicationContext().getPackageManager();
        ActivityManager actMgr = (ActivityManager)baseContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);


        // The argument only caps how many entries are returned.
        List<ActivityManager.RunningServiceInfo> runningServices = actMgr.getRunningServices(100000);

        // A package with several running services is reported once per service, so native code may
        // receive the same package more than once.
        for (int x = 0; x < runningServices.size(); x++) {
            ComponentName SerComp = runningServices.get(x).service;
            String strRunServiceName = SerComp.getPackageName();

            try {
                PackageInfo pkgInfo = PackMan.getPackageInfo(strRunServiceName, 0);
                if (apkNameThis.equals(pkgInfo.packageName) == false) {
                    boolean bNonSyspkg = (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
                    nmssNativeSetPkgInfo(pkgInfo.packageName, pkgInfo.applicationInfo.sourceDir, pkgInfo.applicationInfo.dataDir, bNonSyspkg, 2);
                }
            } catch (PackageManager.NameNotFoundException e) {}
        }


        List<ActivityManager.RunningAppProcessInfo> runningProcesses = actMgr.getRunningAppProcesses();

        for (int x = 0; x < runningProcesses.size(); x++) {
            ActivityManager.RunningAppProcessInfo appProcInfo = runningProcesses.get(x);
            // A NameNotFoundException on one package leaves the remaining packages of that process
            // unreported and skips the fallback below.
            try {
                String pkgList[] = appProcInfo.pkgList;
                for (String strRunAppProcPkg : pkgList) {
                    if (apkNameThis.equals(strRunAppProcPkg) == false) {
                        PackageInfo pkgInfo = PackMan.getPackageInfo(strRunAppProcPkg, 0);
                        boolean bNonSyspkg = (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
                        nmssNativeSetPkgInfo(pkgInfo.packageName, pkgInfo.applicationInfo.sourceDir, pkgInfo.applicationInfo.dataDir, bNonSyspkg, 3);
                    }
                }
                // A process with no packages falls back to its process name as the package name; a
                // name with a suffix such as ":remote" fails the lookup and is skipped.
                if (pkgList.length == 0) {
                    String strRunAppProcName = appProcInfo.processName;
                    if (apkNameThis.equals(strRunAppProcName) == false) {
                        PackageInfo pkgInfo = PackMan.getPackageInfo(strRunAppProcName, 0);
                        boolean bNonSyspkg = (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
                        nmssNativeSetPkgInfo(pkgInfo.packageName, pkgInfo.applicationInfo.sourceDir, pkgInfo.applicationInfo.dataDir, bNonSyspkg, 3);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {}
        }
    }
}
