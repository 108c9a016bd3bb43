/*
 * Connects an Android Context to a native engine through environment variables, native calls and
 * callbacks. start() first fills the native environment from application and activity meta-data,
 * launch extras, app paths and device details, and only then calls kdInitNative. Other methods
 * answer attribute queries, open URLs, show dialogs, list languages, create platform objects and
 * request permissions. Activity callbacks fan out to the public listener sets. m_DisplayInsets is
 * shared state: onConfigurationChanged refreshes it and kdQueryAttrib_SAFEAREA reads it.
 * Permission requests wait on a FuturePermission that is registered and removed on the main
 * dispatch queue.
 */
package com.g5e;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.icu.util.ULocale;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.RoundedCorner;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.g5e.jinke.KDStore;
import com.safedk.android.utils.Logger;

import amazon.AmazonStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParser;

public class KDNativeContext {
    /**
     * Type codes accepted by dispatchSourceCreate; any other value makes it return null.
     */
    static final int KD_DISPATCH_SOURCE_TYPE_DISPLAYLINK = 0;
    static final int KD_DISPATCH_SOURCE_TYPE_MEMORYPRESSURE = 1;
    static final int KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS = 2;

    /**
     * A Future that completes when the permission result carrying its own request code arrives.
     * The get methods block on this object's monitor until onRequestPermissionsResult stores a
     * result and calls notifyAll.
     */
    static class FuturePermission implements Future<Integer>, ActivityCompat.OnRequestPermissionsResultCallback {
        /**
         * Shared by all instances, so each FuturePermission gets a distinct code; incrementAndGet
         * makes the first code one above the seed.
         */
        private static final AtomicInteger lastRequestCode = new AtomicInteger(49374);

        final int requestCode;

        /**
         * Stays null until a matching result arrives; it is volatile so isDone can read it outside
         * the lock.
         */
        private volatile Integer mResult;

        FuturePermission() {
            requestCode = lastRequestCode.incrementAndGet();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancellation changes nothing and reports false, because isCancelled returns false.
            return isCancelled();
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return mResult != null;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Results for other request codes are ignored, so several pending futures can sit in
            // the same listener set.
            if (requestCode != this.requestCode)
                return;

            synchronized (this) {
                // The result is granted when KDUtils.allZero accepts the grant array,
                // PERMISSION_GRANTED being 0; otherwise it is denied.
                mResult = KDUtils.allZero(grantResults) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                // Wakes every thread blocked in either get method.
                notifyAll();
            }
        }

        public Integer get() throws InterruptedException, ExecutionException {
            synchronized (this) {
                // The loop re-checks after each wakeup and returns only once a result is stored.
                while (!isDone())
                    wait();
            }

            return mResult;
        }

        public Integer get(long timeout, TimeUnit unit) throws InterruptedException,
                                                               ExecutionException,
                                                               TimeoutException {
            // Each pass waits at most timeoutMs. If the result is still missing and timeout is
            // positive, it throws; for example get(2, SECONDS) waits up to 2000 ms, then throws
            // TimeoutException. A timeout of 0 becomes wait(0), which has no limit.
            long timeoutMs = unit.toMillis(timeout);

            synchronized (this) {
                while (!isDone()) {
                    wait(timeoutMs);

                    if (timeout > 0 && !isDone())
                        throw new TimeoutException();
                }
            }

            return mResult;
        }
    }

    public interface OnNewIntentListener {
        void onNewIntent(Activity activity, Intent intent);
    }
    public interface OnResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * onConfigurationChanged measures again only while this field is still the Insets.NONE
     * instance, or when it is passed a null configuration; kdQueryAttrib_SAFEAREA reads it.
     */
    private Insets m_DisplayInsets = Insets.NONE;
    private final Context m_Context;

    public Runnable onMainLayoutAdded;
    public Runnable onMainLayoutRemoved;
    public final Set<OnNewIntentListener> onNewIntentListeners = new HashSet<>();
    public final Set<OnResultListener> onResultListeners = new HashSet<>();
    /**
     * Permission futures from promisePermissions add and remove themselves here through
     * dispatchMainAsync.
     */
    public final Set<ActivityCompat.OnRequestPermissionsResultCallback> onPermissionsResultListeners =
        new HashSet<>();

    public KDNativeContext(Context context) {
        m_Context = context;
    }

    /**
     * Expands a language tag with its likely script and region, for example "zh" to "zh-Hans-CN".
     * Before API 24 it reaches the platform's internal ICU class by reflection, and any reflection
     * failure propagates to the caller.
     */
    static String addLikelySubtags(String languageTag) throws Exception {
        String result;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Locale locale = Locale.forLanguageTag(languageTag);
            Locale localeMax = (Locale)Class.forName("libcore.icu.ICU").
                getMethod("addLikelySubtags", Locale.class).
                invoke(null, locale);

            result = localeMax.toLanguageTag();
        } else {
            ULocale locale = ULocale.forLanguageTag(languageTag);
            ULocale localeMax = ULocale.addLikelySubtags(locale);

            result = localeMax.toLanguageTag();
        }

        return result;
    }

    /**
     * Variables are set in this order: application meta-data, then launcher activity meta-data,
     * then launch extras, then fixed paths and device values. For a key that repeats, the later
     * call is the last one made.
     */
    private void init() throws PackageManager.NameNotFoundException {
        PackageManager pm = m_Context.getPackageManager();

        {
            ApplicationInfo ai = pm.getApplicationInfo(m_Context.getPackageName(),
                                                       PackageManager.GET_META_DATA);

            if (ai.metaData != null)
                kdSetenvBundle(ai.metaData);
        }

        Intent intent;

        if (m_Context instanceof Activity) {
            Activity activity = (Activity)m_Context;

            intent = activity.getIntent();
        } else
            intent = null;

        if (intent != null) {
            ActivityInfo ai;

            // The activity's own meta-data is looked up from the component of the launch intent.
            ai = pm.getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA);

            if (ai.metaData != null)
                kdSetenvBundle(ai.metaData);

            Bundle extras = intent.getExtras();

            if (extras != null) {
                kdSetenvBundle(extras);

                // An unreadable expansion file path makes startup fail with an Error; start()
                // catches only Exception, so the Error reaches start()'s caller.
                if (extras.containsKey("KD_OBB_PATH")) {
                    String path = extras.get("KD_OBB_PATH").toString();

                    if (!new File(path).canRead())
                        throw new Error("can't read " + path);
                }

                if (extras.containsKey("KD_OBB_PATCH_PATH")) {
                    String path = extras.get("KD_OBB_PATCH_PATH").toString();

                    if (!new File(path).canRead())
                        throw new Error("can't read " + path);
                }
            }
        }

        ApplicationInfo appInfo = m_Context.getApplicationInfo();

        kdSetenvNative("KD_APK_PATH", appInfo.sourceDir);

        String[] splitSourceDirs = appInfo.splitSourceDirs;

        if (splitSourceDirs != null) {
            // Each split APK gets an indexed name: KD_APK_SPLIT_PATH0, KD_APK_SPLIT_PATH1, and so
            // on.
            for (int i = 0; i != splitSourceDirs.length; i++)
                kdSetenvNative("KD_APK_SPLIT_PATH" + i, splitSourceDirs[i]);
        }

        kdSetenvNative("KD_APP_PATH", appInfo.nativeLibraryDir);
        kdSetenvNative("KD_TMP_PATH", KDUtils.getCacheDirPath(m_Context));
        kdSetenvNative("KD_DATA_PATH", KDUtils.getFilesDirPath(m_Context));
        kdSetenvNative("KD_LOCALDATA_PATH", KDUtils.getExternalFilesDirPath(m_Context));
        kdSetenvNative("KD_CACHE_PATH", KDUtils.getExternalCacheDirPath(m_Context));
        kdSetenvNative("KD_APP_ID", m_Context.getPackageName());
        kdSetenvNative("KD_UDID", KDUtils.getAndroidId(m_Context));

        // The first supported ABI is the device's preferred one.
        String abi = Build.SUPPORTED_ABIS[0];

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String board = Build.BOARD;
        // Builds a string of the form "Android (maker; model; board; abi) v" plus the release
        // string.
        String platform = "Android (" + manufacturer + "; " + model + "; " + board +
                          "; " + abi + ") v" + Build.VERSION.RELEASE;

        kdSetenvNative("KD_ATTRIB_PLATFORM", platform);

        try {
            String bluetoothName;

            // The device name is optional. The secure setting is tried first, then the system
            // setting, and any failure is only logged.
            bluetoothName = Settings.Secure.
                getString(m_Context.getContentResolver(), "bluetooth_name");

            if (bluetoothName == null) {
                bluetoothName = Settings.System.
                    getString(m_Context.getContentResolver(), "bluetooth_name");
            }

            if (bluetoothName != null)
                kdSetenvNative("COMPUTERNAME", bluetoothName);
        } catch (Throwable failure) {
            failure.printStackTrace();
        }
    }

    static Class<?> kdGetClass(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    /**
     * Only the length is checked: "us" passes, and so would "12"; null and strings of any other
     * length fail.
     */
    private boolean kdIsValidCountryCode(String cc) {
        boolean result;

        if (cc != null)
            result = cc.length() == 2;
        else
            result = false;

        return result;
    }

    /**
     * Tells the native side the outcome through kdOpenURL_done: 0 once startActivity returns, 1 if
     * building or starting the intent throws.
     */
    private void kdOpenURL_generic(long calldata, String url) {
        try {
            safedk_Context_startActivity(m_Context, KDUtils.createShareIntent(m_Context, url));

            kdOpenURL_done(calldata, 0);
        } catch (Throwable e) {
            e.printStackTrace();

            kdOpenURL_done(calldata, 1);
        }
    }

    /**
     * Store links already in their direct form open at once. Any other link is requested with
     * automatic redirects off, and each 301 or 302 Location is followed by calling this method
     * again. For example, a short link answering 302 with a direct details link matches the prefix
     * check on the second call and opens it.
     */
    private void kdOpenURL_market(final long calldata, String path, final String storeName)
    throws IOException {
        if (path.startsWith("http://play.google.com/store/apps/details?") ||
            path.startsWith("http://www.amazon.com/gp/mas/dl/android?") ||
            path.startsWith("https://play.google.com/store/apps/details?") ||
            path.startsWith("https://www.amazon.com/gp/mas/dl/android?")) {
            kdOpenURL_generic(calldata, path);

            return;
        }

        // Follow redirects manually until a direct store link is reached
        final HttpURLConnection uc = (HttpURLConnection)new URL(path).openConnection();
        // Redirects are read by hand so every hop can be checked against the direct store
        // prefixes.
        uc.setInstanceFollowRedirects(false);

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
            // The toast must be shown on the UI thread, while this method may be running on a
            // background task during redirect recursion.
            getActivity().
                runOnUiThread(new Runnable() {public void run() {
                    String format = KDUtils.getLocalized("contacting_%s");
                    String message = String.format(format, storeName);

                    Toast.makeText(m_Context, message, Toast.LENGTH_SHORT).show();
                }});
        }

        // getResponseCode performs the network request, so it runs on the AsyncTask executor
        // instead of the calling thread.
        AsyncTask.execute(new Runnable() {public void run() {
            String url = uc.getURL().toString();

            try {
                int responseCode = uc.getResponseCode();

                // Any status other than 301 or 302, including errors, opens the URL reached so
                // far.
                if (responseCode != HttpURLConnection.HTTP_MOVED_PERM &&
                    responseCode != HttpURLConnection.HTTP_MOVED_TEMP) {
                    kdOpenURL_generic(calldata, url);
                } else {
                    // url is reassigned before recursing, so if the next hop throws, the catch
                    // below opens the Location value.
                    url = uc.getHeaderField("Location");

                    kdOpenURL_market(calldata, url, storeName);
                }
            } catch (Throwable e) {
                try {
                    kdOpenURL_generic(calldata, url);
                } finally {
                    // The connection is released even if the fallback open throws.
                    uc.disconnect();
                }

                return;
            }

            uc.disconnect();
        }});
    }

    boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(m_Context, permission) ==
            PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Acquires a partial wake lock that keeps the CPU running. It is returned as an opaque Object
     * that must be passed to endOperation, which casts it back and releases it.
     */
    Object beginOperation(String name) {
        PowerManager pm = (PowerManager)m_Context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock result = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);

        result.acquire();

        return result;
    }

    KDNativeDispatchSource dispatchSourceCreate(int type) {
        KDNativeDispatchSource result;

        switch (type) {
            case KD_DISPATCH_SOURCE_TYPE_DISPLAYLINK:
                result = new FrameDispatchSource(m_Context);

                break;

            case KD_DISPATCH_SOURCE_TYPE_MEMORYPRESSURE:
                result = new MemoryPressureDispatchSource(m_Context);

                break;

            case KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS:
                // The network status source is created only when ACCESS_NETWORK_STATE is granted;
                // otherwise the caller gets null, as for an unknown type.
                if (checkPermission(Manifest.permission.ACCESS_NETWORK_STATE))
                    result = new ConnectivityDispatchSource(m_Context);
                else
                    result = null;

                break;

            default:
                result = null;
        }

        return result;
    }

    void endOperation(Object operation) {
        ((PowerManager.WakeLock)operation).release();
    }

    /**
     * Keeps the user's languages, in the user's order, that KDUtils.localesMatch pairs with any
     * manifest language. The user's tag is kept, not the manifest's, and duplicates are dropped.
     * For example, user [fr-CA, de-DE] and manifest [en, fr] yield [fr-CA] if fr matches fr-CA.
     * When nothing matches, the first manifest language is used, or "en-US" if there is none.
     */
    String[] enumLanguages() throws Exception {
        String[] userLanguages = enumUserLanguages();
        String[] manifestLanguages = enumManifestLanguages();
        List<String> matchingLanguages = new LinkedList<>();

        for (int i = 0; i != userLanguages.length; i++) {
            java.util.Locale userLocale = Locale.forLanguageTag(userLanguages[i]);

            for (int j = 0; j != manifestLanguages.length; j++) {
                java.util.Locale manifestLocale =
                    Locale.forLanguageTag(manifestLanguages[j]);

                if (KDUtils.localesMatch(manifestLocale, userLocale)) {
                    String languageTag = userLocale.toLanguageTag();

                    if (!matchingLanguages.contains(languageTag)) {
                        matchingLanguages.add(languageTag);
                    }
                }
            }
        }

        if (matchingLanguages.isEmpty()) {
            matchingLanguages.add(manifestLanguages.length >
                                  0 ? manifestLanguages[0] : "en-US");
        }

        return matchingLanguages.toArray(new String[0]);
    }

    /**
     * The deprecated KD_LOCALE_LIST meta-data only triggers a warning while locale_config exists.
     * Its comma-separated list is used only when that resource is absent; with neither, none is listed.
     */
    String[] enumManifestLanguages() throws Exception {
        String deprecatedManifestLanguages = KDUtils.getMetaDataValue(m_Context,
                                                                      "KD_LOCALE_LIST");

        if (deprecatedManifestLanguages != null) {
            Log.w("kdLogMessage", "KD_LOCALE_LIST is deprecated, migrate to locale_config.xml");
        }

        // getIdentifier returns 0 when the app has no xml/locale_config resource.
        int resourceId = m_Context.getResources().
            getIdentifier("xml/locale_config", null, m_Context.getPackageName());

        if (resourceId == 0) {
            return deprecatedManifestLanguages != null ? deprecatedManifestLanguages.split(",") : new String[0];
        }

        XmlPullParser parser = m_Context.getResources().getXml(resourceId);
        List<String> languages = new LinkedList<>();

        // Reads events until END_DOCUMENT and collects the android:name attribute of each <locale>
        // element; other elements are skipped.
        while (true) {
            int eventType = parser.next();
            String attributeValue;

            switch (eventType) {
                case XmlPullParser.END_DOCUMENT:
                    return languages.toArray(new String[0]);

                case XmlPullParser.START_TAG:
                    if (!parser.getName().equals("locale"))
                        break;

                    attributeValue = parser.
                        getAttributeValue("http://schemas.android.com/apk/res/android",
                                          "name");

                    languages.add(attributeValue);

                    break;
            }
        }
    }

    String[] enumUserLanguages() {
        String result[];

        // From API 24 the adjusted default list gives every preferred language in order, joined by
        // commas; older versions have only the single default locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = LocaleList.getAdjustedDefault();

            result = localeList.toLanguageTags().split(",");
        } else {
            java.util.Locale locale = Locale.getDefault();

            result = new String[] {locale.toLanguageTag()};
        }

        return result;
    }

    /**
     * Returns null when the context is not an Activity; kdGetIdleTimerState, kdSetIdleTimerState
     * and kdOpenURL_market's toast call methods on the result directly.
     */
    public Activity getActivity() {
        return m_Context instanceof Activity ? (Activity)m_Context : null;
    }

    public Context getContext() {
        return m_Context;
    }

    String getPrimaryLanguageOverride() {
        return KDNativeApplication.getLanguageOverride(m_Context);
    }

    /**
     * Tries the SIM country, then the network country, then the configuration locale's country.
     * The network step is skipped on CDMA phones, where the platform documents the network country
     * as possibly unreliable. Each result is lower-cased with Locale.US so the default locale
     * cannot change the letters. Any exception, or no valid code, gives null.
     */
    public String getUserCountry() {
        try {
            TelephonyManager tm;

            tm = (TelephonyManager)
                m_Context.getSystemService(android.content.Context.TELEPHONY_SERVICE);

            String simCountry = tm.getSimCountryIso();

            if (kdIsValidCountryCode(simCountry))
                return simCountry.toLowerCase(java.util.Locale.US);

            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = tm.getNetworkCountryIso();

                if (kdIsValidCountryCode(networkCountry))
                    return networkCountry.toLowerCase(java.util.Locale.US);
            }

            Configuration cfg = m_Context.getResources().getConfiguration();

            String countryLocale = cfg.locale.getCountry();

            if (kdIsValidCountryCode(countryLocale))
                return countryLocale.toLowerCase(java.util.Locale.US);
        } catch (Throwable failure) {}

        return null;
    }

    KDNativeDownload kdCreateDownload(String url, String headers, boolean metered) {
        return KDNativeDownload.create(this, url, headers, metered);
    }

    KDNativeNotification kdCreateNotification(long userdata) {
        return new KDNativeNotification(m_Context, userdata);
    }

    /**
     * The store backend is chosen from a substring of the package name, tested in this order with
     * the first match winning; a name with none of them gets the fallback backend. For example, a
     * package ending in ".amzn" gets AmazonStore.
     */
    KDNativeStore kdCreateStore(long userdata, String eventTarget) throws Exception {
        String applicationId = m_Context.getPackageName();
        KDNativeStore result;

        if (applicationId.contains(".jinke")) {
            result = new KDNativeStore(this, userdata, KDStore.class);
        } else if (applicationId.contains(".amzn")) {
            result = new KDNativeStore(this, userdata, AmazonStore.class);
        } else if (applicationId.contains(".onestore")) {
            result = new KDNativeStore(this, userdata, com.g5e.onestore.KDStore.class);
        } else if (applicationId.contains(".samsung")) {
            result = new KDNativeStore(this, userdata, com.g5e.samsung.KDStore.class);
        } else if (applicationId.contains(".huawei")) {
            result = new KDNativeStore(this, userdata, com.g5e.huawei.KDStore.class);
        } else if (applicationId.contains(".rustore")) {
            result = new KDNativeStore(this, userdata, com.g5e.rustore.KDStore.class);
        } else {
            result = new KDNativeStore(this, userdata, com.g5e.google.KDStore.class);
        }

        return result;
    }

    KDNativeVideoWindow kdCreateVideoWindow(long userdata) {
        return new KDNativeVideoWindow(this, userdata);
    }

    KDNativeWebWindow kdCreateWebWindow(long userdata) {
        return new KDNativeWebWindow(m_Context, userdata);
    }

    KDNativeWindow kdCreateWindow(long userdata) {
        return new KDNativeWindow(m_Context, userdata);
    }

    /**
     * True means the idle timer runs, that is, the keep-screen-on flag is clear.
     */
    boolean kdGetIdleTimerState() {
        Window activityWindow = getActivity().getWindow();
        boolean result;

        result = (activityWindow.getAttributes().flags & WindowManager.LayoutParams.
                FLAG_KEEP_SCREEN_ON) == 0;

        return result;
    }

    boolean kdGetVibrateAvailability() {
        Vibrator vibrator = (Vibrator)m_Context.getSystemService(Context.VIBRATOR_SERVICE);

        return vibrator.hasVibrator();
    }

    /**
     * An http or https URL that mentions either store host anywhere goes through the redirect
     * resolver. Any exception there, such as a malformed URL when opening the connection, falls
     * through to the plain open below.
     */
    void kdOpenURL(long calldata, String url, String eventTarget) {
        try {
            boolean play = url.contains("play.google.com");
            boolean amazon = url.contains("amazon.com");

            if (url.startsWith("http") && (play || amazon)) {
                String storeName;

                storeName = (play ? "Play Store" : "Amazon Appstore");

                kdOpenURL_market(calldata, url, storeName);

                return;
            }
        } catch (Exception exception) {}

        kdOpenURL_generic(calldata, url);
    }

    int kdQueryAttrib_DPI() {
        DisplayMetrics metrics = KDUtils.getDisplayMetrics(m_Context);

        // The cast applies to the sum before dividing: xdpi 400.5 and ydpi 399.7 give 800, then
        // 400.
        return (int)(metrics.xdpi + metrics.ydpi) / 2;
    }

    int kdQueryAttrib_HEIGHT() {
        return KDUtils.getDisplayMetrics(m_Context).heightPixels;
    }

    /**
     * Returns {left, top, width, height} of the safe rectangle. With a 1080x2400 display and
     * insets of 100 at the top and 50 at the bottom, the result is {0, 100, 1080, 2250}.
     */
    @SuppressLint("NewApi")
    int[] kdQueryAttrib_SAFEAREA() {
        DisplayMetrics metrics = KDUtils.getDisplayMetrics(m_Context);
        int[] result = {0, 0, metrics.widthPixels, metrics.heightPixels};

        try {
            result[0] = m_DisplayInsets.left;
            result[1] = m_DisplayInsets.top;
            result[2] -= result[0] + m_DisplayInsets.right;
            result[3] -= result[1] + m_DisplayInsets.bottom;
        } catch (Throwable e) {
            // Crop the display by aspect ratio
            int bandHeight = Math.max(0, Math.max(metrics.widthPixels, metrics.heightPixels) -
                                         Math.min(metrics.widthPixels, metrics.heightPixels) *
                                         16 / 9) /
                             4;

            if (metrics.widthPixels > metrics.heightPixels) {
                result[0] += bandHeight;
                result[2] -= bandHeight + bandHeight;
            } else {
                result[1] += bandHeight;
                result[3] -= bandHeight + bandHeight;
            }
        }

        return result;
    }

    int kdQueryAttrib_WIDTH() {
        return KDUtils.getDisplayMetrics(m_Context).widthPixels;
    }

    KDNativeDownload kdQueryDownload(String id) {
        return KDNativeDownload.query(this, id);
    }

    String kdQueryNotificationLaunchTag() {
        return KDNativeNotification.queryLaunch(m_Context);
    }

    Object[] kdQueryScheduledNotifications() {
        return KDNativeNotification.queryScheduledNotifications(m_Context);
    }

    /**
     * requireNonNull throws NullPointerException when no current WebView package is reported.
     */
    String kdQueryWebWindowVersion() throws Exception {
        return Objects.
            requireNonNull(KDNativeWebWindow.Query.getCurrentWebViewPackage(m_Context)).
            versionName;
    }

    /**
     * True lets the screen turn off by clearing keep-screen-on; false keeps it on.
     */
    void kdSetIdleTimerState(boolean state) {
        if (state)
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Every non-null value is passed as its toString form, so a boolean extra becomes "true" or
     * "false" and a number becomes its decimal text.
     */
    void kdSetenvBundle(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);

            if (value == null)
                continue;

            String stringValue = value.toString();

            if (stringValue != null)
                kdSetenvNative(key, stringValue);
        }
    }

    /**
     * The done flag makes sure the native side hears exactly once per dialog. A click reports
     * -(which + 1), mapping positive (-1), negative (-2) and neutral (-3) to 0, 1 and 2, the
     * indexes of buttonLabels. A dismissal without a click reports -1. Labels past the third are
     * ignored.
     */
    void kdShowMessage(String title, String text, String[] buttonLabels, long calldata) {
        final boolean[] done = new boolean[1];
        final DialogInterface.OnClickListener onClickListener;

        onClickListener = (di, which) -> {
            if (done[0])
                return;

            kdShowMessageNative(calldata, -(which + 1));

            done[0] = true;

            // The click handler sets done before dismissing, so the dismiss listener sees the flag
            // and does not report a second time.
            di.dismiss();
        };

        final android.app.AlertDialog dialog;

        dialog = new android.app.AlertDialog.Builder(m_Context).create();

        dialog.setTitle(title);
        dialog.setMessage(text);
        dialog.setOnDismissListener(di -> {
            if (done[0])
                return;

            kdShowMessageNative(calldata, -1);

            done[0] = true;
        });

        if (buttonLabels != null) {
            if (buttonLabels.length > 0)
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                 buttonLabels[0], onClickListener);

            if (buttonLabels.length > 1)
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                 buttonLabels[1], onClickListener);

            if (buttonLabels.length > 2)
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                                 buttonLabels[2], onClickListener);
        }

        dialog.show();

        {
            Window window = dialog.getWindow();

            // Runs after show(), and requires the dialog to have a window.
            KDUtils.setupImmersiveWindow(Objects.requireNonNull(window), window.getDecorView(), null);
        }
    }

    /**
     * Each listener runs in its own try block, so one failure is logged and the rest still run;
     * HashSet iteration gives no fixed order.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (OnResultListener onResultListener : onResultListeners) {
            try {
                onResultListener.onActivityResult(requestCode, resultCode, data);
            } catch (Throwable failure) {
                failure.printStackTrace();
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        final Activity activity = getActivity();

        if (activity == null)
            return;

        // A new measurement is made only while no insets are stored yet or the caller passes a
        // null configuration. Otherwise the cached metrics and insets stay in place.
        if (m_DisplayInsets == Insets.NONE || newConfig == null) {
            final DisplayMetrics oldMetrics = KDUtils.getDisplayMetrics(m_Context);

            // Clears the cached metrics so the next read reflects the new configuration, after
            // keeping the old value for comparison.
            KDUtils.resetDisplayMetricsCache(m_Context);

            final DisplayMetrics newMetrics = KDUtils.getDisplayMetrics(m_Context);
            final Insets oldSafeAreaInsets = m_DisplayInsets;
            final WindowInsetsCompat windowInsets;

            windowInsets = ViewCompat.
                getRootWindowInsets(activity.getWindow().getDecorView());

            if (windowInsets != null) {
                // Starts from the display cutout insets; from API 31, rounded-corner radii can
                // only enlarge them.
                m_DisplayInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The value should be a safe area around the round corners and other
                    // display elements

                    WindowInsets platformInsets = windowInsets.toWindowInsets();

                    if (platformInsets != null) {
                        // When height exceeds width, each radius is applied to the corner's
                        // horizontal edge (top or bottom); otherwise to its vertical edge (left or
                        // right).
                        RoundedCorner rc0 = platformInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
                        RoundedCorner rc1 = platformInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
                        RoundedCorner rc2 = platformInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT);
                        RoundedCorner rc3 = platformInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
                        boolean portrait = newMetrics.heightPixels > newMetrics.widthPixels;

                        // Insets.max keeps the larger value on each side. In portrait, a top-left
                        // radius of 60 becomes a top inset of 60; in landscape it becomes a left
                        // inset of 60.
                        if (rc0 != null)
                            m_DisplayInsets = Insets.max(m_DisplayInsets, Insets.of(portrait ? 0
                                                                                  : rc0.getRadius(),
                                                                                  portrait ? rc0.getRadius()
                                                                                  : 0,
                                                                                  0, 0));

                        if (rc1 != null)
                            m_DisplayInsets = Insets.max(m_DisplayInsets, Insets.of(0, portrait ? rc1.getRadius()
                                                                                  : 0,
                                                                                  portrait ? 0 : rc1.getRadius(),
                                                                                  0));

                        if (rc2 != null)
                            m_DisplayInsets = Insets.max(m_DisplayInsets, Insets.of(0, 0, portrait ? 0
                                                                                  : rc2.getRadius(),
                                                                                  portrait ? rc2.getRadius()
                                                                                  : 0));

                        if (rc3 != null)
                            m_DisplayInsets = Insets.max(m_DisplayInsets, Insets.of(portrait ? 0
                                                                                  : rc3.getRadius(),
                                                                                  0, 0,
                                                                                  portrait ? rc3.getRadius()
                                                                                  : 0));
                    }
                }
            }

            final Insets newSafeAreaInsets = m_DisplayInsets;

            // The native side hears of a change only if the size changed or the insets differ,
            // compared first by reference and then by equals.
            if (oldMetrics.widthPixels != newMetrics.widthPixels ||
                oldMetrics.heightPixels != newMetrics.heightPixels ||
                !(oldSafeAreaInsets == newSafeAreaInsets ||
                oldSafeAreaInsets.equals(newSafeAreaInsets)))
                kdDisplayChanged();
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        for (OnNewIntentListener onNewIntentListener : onNewIntentListeners) {
            try {
                onNewIntentListener.onNewIntent(activity, intent);
            } catch (Throwable failure) {
                failure.printStackTrace();
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        for (ActivityCompat.OnRequestPermissionsResultCallback onPermissionResult : onPermissionsResultListeners) {
            try {
                onPermissionResult.onRequestPermissionsResult(requestCode,
                                                              permissions,
                                                              grantResults);
            } catch (Throwable failure) {
                failure.printStackTrace();
            }
        }
    }

    /**
     * The native call returns a file descriptor and fills out[0] with the start offset and out[1]
     * with the length; -1 means the asset was not found. adoptFd gives the descriptor to the
     * returned object, so closing it closes the fd.
     */
    AssetFileDescriptor openAssetFd(String iRelativePath) throws IOException {
        long[] out = new long[2];
        int fd = kdOpenAssetFd(iRelativePath, out);

        if (-1 == fd)
            throw new FileNotFoundException("Asset file: " + iRelativePath);

        return new AssetFileDescriptor(ParcelFileDescriptor.adoptFd(fd), out[0], out[1]);
    }

    /**
     * detachFd hands the raw descriptor to the caller, who then owns it and must close it.
     */
    int openContentFd(String url, String mode) throws FileNotFoundException {
        ParcelFileDescriptor parcelFd;
        ContentResolver contentResolver;
        Uri uri;

        contentResolver = m_Context.getContentResolver();
        uri = Uri.parse(url);

        parcelFd = contentResolver.openFileDescriptor(uri, mode);

        return parcelFd.detachFd();
    }

    /**
     * Returns null when there is no Activity. Registering the future and sending the request are
     * both posted to the main dispatch queue. On completion the future removes itself in a further
     * main-queue task, not while onRequestPermissionsResult is still iterating the set.
     */
    public Future<Integer> promisePermissions(String[] permissions) {
        Activity activity = getActivity();
        FuturePermission result;

        if (activity == null)
            return null;

        // Calls the base method first so isDone reflects this result before it decides whether to
        // remove itself.
        result = new FuturePermission() {
            @Override
            public void onRequestPermissionsResult(int requestCode,
                                                   String[] permissions,
                                                   int[] grantResults) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                if (isDone()) {
                    // Remove after queue flush
                    dispatchMainAsync(() -> onPermissionsResultListeners.remove(this));
                }
            }
        };

        dispatchMainAsync(() -> {
            onPermissionsResultListeners.add(result);

            ActivityCompat.requestPermissions(activity, permissions, result.requestCode);
        });

        return result;
    }

    /**
     * Off the main thread, this blocks until the user answers. On the main thread it does not
     * wait, since the result would come on that same thread, and it returns false even if the
     * permission is granted later.
     */
    boolean requestPermission(String permission)
    throws InterruptedException, ExecutionException {
        Future<Integer> promise = promisePermissions(new String[] {permission});
        int granted = PackageManager.PERMISSION_DENIED;

        if (promise == null)
            return false;

        if (Looper.myLooper() != Looper.getMainLooper())
            granted = promise.get();

        return granted == PackageManager.PERMISSION_GRANTED;
    }

    void setPrimaryLanguageOverride(String value) {
        KDNativeApplication.setLanguageOverride(m_Context, value);
    }

    /**
     * init runs first so every environment variable is set before kdInitNative. Checked failures
     * from init are rethrown as an Error.
     */
    public void start() {
        try {
            init();
        } catch (Exception failure) {
            throw new Error(failure);
        }

        kdInitNative();
    }

    public void stop() {
        kdShutdownNative();
    }

    /**
     * Native entry points: the dispatch functions queue Runnables on the engine's global or main
     * queue, and the private functions carry the calls made from this class.
     */
    public static native void dispatchGlobalAfter(long delay, Runnable task);
    public static native void dispatchGlobalAsync(Runnable task);
    public static native void dispatchInvoke(long queueLabel, long block);
    public static native void dispatchMainAsync(Runnable task);
    public static native void dispatchMainPump();
    private native void kdDisplayChanged();
    private native void kdInitNative();
    private native int kdOpenAssetFd(String iRelativePath, long[] out);
    private native void kdOpenURL_done(long calldata, int error);
    private native int kdSetenvNative(String name, String value);
    private native void kdShowMessageNative(long calldata, int button);
    private native void kdShutdownNative();

    // Logs the call, then starts the activity unless the intent is null
    public static void safedk_Context_startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");

        if (intent == null)
            return;

        context.startActivity(intent);
    }
}
