/*
 * Collects identifiers and device and app details into a private preferences file and returns them
 * as request parameters. The constructor first copies an older UUID and user class from the
 * default preferences when the private file lacks them. The first getParams call then gathers and
 * commits the full set once, guarded by the pref_initialized flag. Later calls only read the
 * stored entries back, so the values describe the device as it was at that first call, and each
 * call appends a freshly resolved remoteIp.
 */
package com.evtelin.sdk.events;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.evtelin.sdk.events.util.IpResolver;
import app.logging.Logger;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class DeviceInfo {
    private Context context;

    public DeviceInfo(Context context) {
        this.context = context;
        // Migration runs before any getParams call because saveDeviceInfo reuses key_uuid and
        // key_userclass only when they are already in the private file.
        migrateLegacyPrefs();
    }

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("rm_tracking_prefs", Context.MODE_PRIVATE);
    }

    @SuppressLint("ApplySharedPref")
    private void saveDeviceInfo() {
        SharedPreferences prefs = getPrefs(this.context);
        String uuid = prefs.getString("key_uuid", null);
        String userClass = prefs.getString("key_userclass", null);
        if (TextUtils.isEmpty(uuid)) {
            uuid = generateUuid();
        }
        if (TextUtils.isEmpty(userClass)) {
            userClass = getUserClass();
        }
        String appVersionCode = getAppVersionCode();
        String appVersionName = getAppVersionName();
        String osVersion = getOsVersion();
        String osApiLevel = getOsApiLevel();

        String device = getDevice();
        String deviceModel = getDeviceModel();
        String deviceProduct = getDeviceProduct();

        // Pixel sizes are read once, at the first save, so the orientation at that moment decides
        // which side is reported as height.
        String screenHeight = getScreenHeight();
        String screenWidth = getScreenWidth();

        prefs.edit()
                .putString("uuid", uuid)
                .putString("userclass", userClass)
                .putString("versionCode", appVersionCode)
                .putString("appversion", appVersionName)
                .putString("osVersion", osVersion)
                .putString("OS_API_Level", osApiLevel)
                .putString("Device", device)
                .putString("deviceModel", deviceModel)
                .putString("deviceProduct", deviceProduct)
                .putString("screenHeight", screenHeight)
                .putString("screenWidth", screenWidth)
                .commit();
    }

    private String getUserClass() {
        // Builds the UTC date as eight digits: the year, then month and day padded to two digits.
        // For example, Calendar month index 2 plus 1 gives 3, printed as 03. Locale.US keeps the
        // digits ASCII whatever the device language.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        return String.format(Locale.US, "%d%02d%02d", year, month, day);
    }

    private String generateUuid() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    // If the UUID etc. are still in the default prefs, migrate them to our separate prefs file
    private void migrateLegacyPrefs() {
        // Only fills gaps: a key already in the private file is never overwritten, so running this
        // on every construction changes nothing after the first copy.
        SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String oldUuid = oldPrefs.getString("key_uuid", null);
        String oldUserClass = oldPrefs.getString("key_userclass", null);

        SharedPreferences newPrefs = getPrefs(this.context);
        if (oldUuid != null && !newPrefs.contains("key_uuid")) {
            Logger.log("Migrating old UUID: %s", oldUuid);
            newPrefs.edit().putString("key_uuid", oldUuid).apply();
        }
        if (oldUserClass != null && !newPrefs.contains("key_userclass")) {
            Logger.log("Migrating old Userclass: %s", oldUserClass);
            newPrefs.edit().putString("key_userclass", oldUserClass).apply();
        }
    }

    private String getAppVersionName() {
        PackageManager manager = this.context.getPackageManager();
        // Falls back to -1 when the package is not found; versionName itself can still be null.
        String version = "-1";
        try {
            PackageInfo info = manager.getPackageInfo(this.context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(e);
        }
        return version;
    }

    private String getAppVersionCode() {
        PackageManager manager = this.context.getPackageManager();
        int version = -1;
        try {
            PackageInfo info = manager.getPackageInfo(this.context.getPackageName(), 0);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(e);
        }
        return Integer.toString(version);
    }

    private String getOsVersion() {
        return System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
    }

    private String getOsApiLevel() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    private String getDevice() {
        // Stored plain: appendQueryParameter encodes it once when the query is built.
        return Build.DEVICE;
    }

    private String getDeviceModel() {
        return Build.MODEL;
    }

    private String getDeviceProduct() {
        return Build.PRODUCT;
    }

    private String getScreenHeight() {
        return Integer.toString(context.getResources().getDisplayMetrics().heightPixels);
    }

    private String getScreenWidth() {
        return Integer.toString(context.getResources().getDisplayMetrics().widthPixels);
    }

    public synchronized Map<String, String> getParams() {
        Map<String, String> map = new LinkedHashMap<>();
        SharedPreferences preferences = getPrefs(context);
        // The flag is written only after the save, so every later call skips straight to reading.
        if (!preferences.getBoolean("pref_initialized", false)) {
            saveDeviceInfo();
            preferences.edit().putBoolean("pref_initialized", true).apply();
        }

        // Every entry except the flag becomes a parameter, including migrated key_uuid and
        // key_userclass. The cast assumes all other entries are strings.
        Map<String, ?> prefs = preferences.getAll();
        for (String key : prefs.keySet()) {
            if ("pref_initialized".equals(key)) {
                continue;
            }
            String value = (String) prefs.get(key);
            map.put(key, value);
        }
        // The IP is resolved on every call and never stored.
        map.put("remoteIp", IpResolver.resolveIp());
        return map;
    }
}
