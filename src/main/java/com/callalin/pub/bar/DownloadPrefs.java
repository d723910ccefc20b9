/*
 * Gathers app, device and network facts from PackageManager and Android system services, reading
 * each one fresh on every call. When a fact is unavailable it returns null, 0 or -1 rather than
 * throwing. The patch version calls pass straight through to PatchFileManager. DownloadManager ids
 * are kept as a string set under one key of the private "nxpub" SharedPreferences, and every
 * change rewrites the whole set. No method keeps state of its own between calls.
 */
package com.callalin.pub.bar;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * App, device and SDK facts for requests and reports, and the state kept across service
 * instances (SharedPreferences, patch version files).
 */
class DownloadPrefs {
    /**
     * Fixed in code, so it changes only with a new SDK build and never with the host app's own
     * version.
     */
    private static final String SDK_VERSION = "1.0.0";
    /**
     * Key under which the download ids live in the "nxpub" preferences.
     */
    private static final String DOWNLOAD_IDS = "download_ids";

    /**
     * Private mode keeps the file readable only by this app, and the same name always returns the
     * same shared instance.
     */
    static SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static String getMarketGameId(Context context) {
        return context.getPackageName();
    }

    /**
     * Returns null instead of throwing when the lookup fails. getBuildVersion turns that into null
     * and getBuildNumber into 0.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    static String getBuildVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    static int getBuildNumber(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    static String getSdkVersion() {
        return SDK_VERSION;
    }

    static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * Play services does the lookup. Any failure, including a call on the main thread, which that
     * client refuses, is logged as a warning and gives null.
     */
    static String getAdvertisingId(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            PubLog.warn("Advertising id is not available : " + e);
            return null;
        }
    }

    /**
     * Asks which installer put this app on the device. The platform answers null for an app not
     * installed through a store, and IllegalArgumentException for an unknown package is also
     * turned into null.
     */
    static String getMarketCode(Context context) {
        try {
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The downloaded (temp) patch version is written and read through PatchFileManager, while
     * getPatchVersion reads the version committed to resources.
     */
    static boolean saveDownloadPatchVersion(Context context, int version) {
        return PatchFileManager.savePatchVersion(context, version);
    }

    static int getDownloadPatchVersion(Context context) {
        return PatchFileManager.getTempPatchVersion(context);
    }

    static int getPatchVersion(Context context) {
        return PatchFileManager.getResourcePatchVersion(context);
    }

    /**
     * A null receiver makes registerReceiver return only the last sticky ACTION_BATTERY_CHANGED
     * intent without registering anything, so nothing needs unregistering. The result can be null.
     */
    static Intent getBatteryStatus(Context context) {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Scales the raw level to a percentage with integer division: level 45 of scale 50 gives 90,
     * and level 1 of scale 3 gives 33. A missing intent, a negative level or a non-positive scale
     * gives -1, which also rules out dividing by zero.
     */
    static int getBatteryLevel(Intent batteryStatus) {
        if (batteryStatus == null) {
            return -1;
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return (level < 0 || scale <= 0) ? -1 : level * 100 / scale;
    }

    /**
     * Passes BatteryManager's status constant through unchanged, with -1 when the intent or the
     * extra is missing.
     */
    static int getBatteryState(Intent batteryStatus) {
        return batteryStatus == null ? -1 : batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    }

    static String getModel() {
        return Build.MODEL;
    }

    static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * availMem is the system's available memory in bytes at the moment of the call.
     */
    static long getFreeMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Null when the device has no telephony service; otherwise the platform may still return an
     * empty string.
     */
    static String getCarrierName(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    /**
     * The operator's numeric code (MCC followed by MNC), null under the same condition as the
     * name.
     */
    static String getCarrierCode(Context context) {
        TelephonyManager tm = getTelephonyManager(context);
        return tm == null ? null : tm.getNetworkOperator();
    }

    /**
     * Null when there is no connectivity service or no active network; otherwise a type name such
     * as "WIFI" or "MOBILE".
     */
    static String getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null ? null : info.getTypeName();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because context may be the Application rather than an
     * Activity. When nothing handles the market scheme it logs and returns false instead of
     * throwing.
     */
    static boolean moveToMarket(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            PubLog.error("Can't open the market : " + e);
            return false;
        }
    }

    static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Resolves the package's MAIN/LAUNCHER Activity, such as the GameActivity that Host registers.
     * Null when the package has no launch intent or the intent has no component.
     */
    static String getActivityClassName(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return (launchIntent == null || launchIntent.getComponent() == null) ? null : launchIntent.getComponent().getClassName();
    }

    /**
     * Copies the stored set because Android forbids changing the instance getStringSet returns. A
     * missing key yields an empty set.
     */
    private static Set<String> getDownloadIdSet(Context context) {
        return new HashSet<>(getPreferences(context, "nxpub").getStringSet(DOWNLOAD_IDS, new HashSet<String>()));
    }

    private static void saveDownloadIdSet(Context context, Set<String> ids) {
        getPreferences(context, "nxpub").edit().putStringSet(DOWNLOAD_IDS, ids).apply();
    }

    /**
     * Read, copy and write of the whole set: adding an id already present changes nothing, and
     * apply writes to disk asynchronously.
     */
    static void addDownloadId(Context context, long id) {
        Set<String> ids = getDownloadIdSet(context);
        ids.add(String.valueOf(id));
        saveDownloadIdSet(context, ids);
    }

    /**
     * Removing an id that isn't stored leaves the contents as they were but still rewrites the
     * set.
     */
    static void removeDownloadId(Context context, long id) {
        Set<String> ids = getDownloadIdSet(context);
        ids.remove(String.valueOf(id));
        saveDownloadIdSet(context, ids);
    }

    /**
     * Drops the key altogether, so the next read sees an empty set.
     */
    static void clearDownloadIds(Context context) {
        getPreferences(context, "nxpub").edit().remove(DOWNLOAD_IDS).apply();
    }

    /**
     * Returns null rather than an empty array when no ids are stored. Order follows the HashSet
     * and is unspecified: stored {"1","2"} gives 1 and 2 in either order.
     */
    static Long[] getDownloadIds(Context context) {
        Set<String> ids = getDownloadIdSet(context);
        if (ids.isEmpty()) {
            return null;
        }
        Long[] result = new Long[ids.size()];
        int i = 0;
        for (String id : ids) {
            result[i++] = Long.valueOf(id);
        }
        return result;
    }
}
