/*
 * Static helpers for locale matching, cached display metrics and tablet detection, storage paths
 * with fallbacks, and manifest metadata lookup. They also build view or send intents from share
 * strings, check device features, convert Parcels to bytes and set up immersive windows. The only
 * shared state is the display-metrics cache, guarded by the class lock in getDisplayMetrics and
 * resetDisplayMetricsCache.
 */
package com.g5e;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.text.ICUCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;

public abstract class KDUtils {
    private static DisplayMetrics displayMetricsCache = null;

    /**
     * Locales match when equal. They also match when they share a language, locale2 has the same
     * maximized script as locale1 (if locale1 has one), and locale1 has no country or the same
     * country. The test is not symmetric: en matches en_US, but en_US does not match en.
     */
    public static boolean localesMatch(Locale locale1, Locale locale2) {
        if (locale1.equals(locale2)) {
            return true;
        }

        if (!locale1.getLanguage().equals(locale2.getLanguage())) {
            return false;
        }

        // Scripts are compared after maximizing, so zh_TW (Hant) fails against zh_CN (Hans) before
        // countries are checked.
        String script1 = ICUCompat.maximizeAndGetScript(locale1);
        if (script1 != null && !script1.isEmpty() &&
            !script1.equals(ICUCompat.maximizeAndGetScript(locale2))) {
            return false;
        }

        String country1 = locale1.getCountry();
        if (country1 == null || country1.isEmpty()) {
            return true;
        }
        return country1.equals(locale2.getCountry());
    }

    /**
     * Returns the real size of the default display, cached until resetDisplayMetricsCache. For an
     * Activity that requests a fixed portrait or landscape orientation, width and height are
     * swapped when they contradict that request.
     */
    public static synchronized DisplayMetrics getDisplayMetrics(Context context)
    {
        DisplayMetrics result = null;
        if (null != (result = displayMetricsCache)) {
            return result;
        }
        result = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(result);
        // Metrics measured for a non-Activity context are returned without being cached.
        if (!(context instanceof Activity)) {
            return result;
        }
        int orientation = ((Activity) context).getRequestedOrientation();
        // Any other request keeps the metrics as measured.
        boolean portrait = orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        boolean landscape = orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        // Metrics that disagree with the requested orientation are swapped and not cached
        if (landscape && result.widthPixels < result.heightPixels || portrait && result.widthPixels > result.heightPixels) {
            // For example, 1080x2340 measured under a landscape request is returned as 2340x1080.
            int tPixels = result.widthPixels;
            result.widthPixels = result.heightPixels;
            result.heightPixels = tPixels;
        } else {
            displayMetricsCache = result;
        }
        return result;
    }

    /**
     * Each path helper returns the Context directory's absolute path and falls back on any
     * Throwable, such as a null directory. The external cache falls back to the internal cache
     * path; the others fall back to a path built from the package name.
     */
    public static String getExternalCacheDirPath(Context context) {
        String path = null;
        try {
            path = context.getExternalCacheDir().getAbsolutePath();
        } catch (Throwable e) {
            path = getCacheDirPath(context);
        }
        return path;
    }
    public static String getExternalFilesDirPath(Context context) {
        String path = null;
        try {
            path = context.getExternalFilesDir(null).getAbsolutePath();
        } catch (Throwable e) {
            // The fallback path ends with a slash, unlike getAbsolutePath results, so callers must
            // accept both forms.
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "Android/data/" + context.getPackageName() + "/" + "files/";
        }
        return path;
    }
    public static String getCacheDirPath(Context context) {
        String path = null;
        try {
            path = context.getCacheDir().getAbsolutePath();
        } catch (Throwable e) {
            path = Environment.getDataDirectory().getAbsolutePath() + "/" + "data/" + context.getPackageName() + "/" + "cache/";
        }
        return path;
    }
    public static String getFilesDirPath(Context context) {
        String path = null;
        try {
            path = context.getFilesDir().getAbsolutePath();
        } catch (Throwable e) {
            path = Environment.getDataDirectory().getAbsolutePath() + "/" + "data/" + context.getPackageName() + "/" + "files/";
        }
        return path;
    }
    /**
     * Looks up the key first in the Activity's component metadata, then in the application
     * metadata. Returns null if neither has it, resolves integers as below, and returns any other
     * value through toString.
     */
    public static String getMetaDataValue(Context context, String meta)
    {
        Object data = null;

        if(context instanceof Activity)
        {
            try {
                // Any failure here, including a missing component or metadata bundle, is swallowed
                // and the application metadata is tried next.
                ComponentName cn = ((Activity)context).getIntent().getComponent();
                ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
                Bundle metaData = activityInfo.metaData;
                data = metaData.get(meta);
            } catch (Throwable ignore) {}
        }

        if(data == null)
        {
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                data = applicationInfo.metaData.get(meta);
            } catch (Throwable ignore) {}
        }

        if(data == null)
            return null;

        // An integer value names a raw resource whose whole content is returned
        if (data instanceof Integer) try {
            // A plain number, such as a version, names no resource and is returned as it is.
            InputStream inputStream = context.getResources().openRawResource((Integer) data);
            // The \A delimiter matches only at the start of input, so the single token is the
            // whole stream, and an empty resource yields "". Closing the Scanner also closes the
            // resource stream.
            try (Scanner s = new Scanner(inputStream).useDelimiter("\\A")) {
                return s.hasNext() ? s.next() : "";
            }
        } catch (Resources.NotFoundException notResource) {}
        return data.toString();
    }

    public static String getAndroidId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Builds a view intent for the string, and an intent query parameter can override its action.
     * A non-mailto string, or a mailto without a body, is returned with the URI as data. A mailto
     * with a body becomes a send intent with extras, except on devices with the HPE feature, where
     * the body becomes plain text inside a rebuilt mailto URI.
     */
    public static Intent createShareIntent(Context context, String shareString) {
      Intent share = new Intent(Intent.ACTION_VIEW);
      share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer(shareString);

      String intentAction = urlQuerySanitizer.getValue("intent");
      if (intentAction != null) {
        shareString = shareString.replace("?intent=" + intentAction + "&", "?");
        shareString = shareString.replace("?intent=" + intentAction, "");
        shareString = shareString.replace("&intent=" + intentAction, "");
        share.setAction(intentAction);
      }

      Uri uri = Uri.parse(shareString);
      // An empty share string, including one emptied by stripping the intent parameter, yields an
      // intent with no data.
      if (Uri.EMPTY.equals(uri)) {
        return share;
      }

      share.setData(uri);

      if (!MailtoUri.isMailto(shareString)) {
        return share;
      }

      MailtoUri mailtoUri = MailtoUri.parse(shareString);
      String body = mailtoUri.getBody();
      if (body == null) {
        return share;
      }

      // Here the intent stays a view intent. Its rebuilt URI carries every parsed field in the
      // query, including the address under "to" rather than in the path.
      if (hasPlayHpeExperience(context)) {
        body = Html.fromHtml(body).toString();
        mailtoUri.setBody(body);
        Uri mailtoRebuilt = Uri.parse(mailtoUri.toString());
        share.setData(mailtoRebuilt);
        return share;
      }

      // The body counts as HTML only when it begins exactly with the lowercase "<html>" tag.
      boolean bodyHtml = body.startsWith("<html>");
      boolean amazonManufacturer = "amazon".equalsIgnoreCase(android.os.Build.MANUFACTURER);

      String to = mailtoUri.getTo();
      // Each address field is passed whole as a one-element array, so "a@x, b@y" stays a single
      // entry.
      if (to != null && !to.isEmpty()) {
        share.putExtra(Intent.EXTRA_EMAIL, new String[]{ to });
      }

      String cc = mailtoUri.getCc();
      if (cc != null && !cc.isEmpty()) {
        share.putExtra(Intent.EXTRA_CC, new String[]{ cc });
      }

      String subject = mailtoUri.getSubject();
      if (subject != null && !subject.isEmpty()) {
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
      }

      // HTML bodies get a rendered Spanned as EXTRA_TEXT and the raw markup as EXTRA_HTML_TEXT.
      // Devices from the one manufacturer checked get the raw markup as EXTRA_TEXT instead, while
      // the type stays text/html.
      if (bodyHtml && !amazonManufacturer) {
        share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        share.putExtra(Intent.EXTRA_HTML_TEXT, body);
      } else {
        share.putExtra(Intent.EXTRA_TEXT, body);
      }

      share.setAction(Intent.ACTION_SEND);
      share.setType(bodyHtml ? "text/html" : "text/plain");
      return share;
    }

    /**
     * Makes the next getDisplayMetrics measure again; the context argument is not used.
     */
    public static synchronized void resetDisplayMetricsCache(Context context)
	{
		displayMetricsCache = null;
    }

    public static boolean isDarkMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean hasPlayHpeExperience(Context context) {
        return context.getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
    }

    public static boolean isArcDevice(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature("org.chromium.arc.device_management") ||
                packageManager.hasSystemFeature("org.chromium.arc");
    }

    /**
     * The diagonal in inches is the pixel diagonal divided by the geometric mean of the two
     * densities. For example, 1200x1920 at 240 dpi on both axes gives sqrt(1200²+1920²)/240 ≈ 9.4,
     * so it counts as a tablet.
     */
    public static boolean isTablet(Context context) {
        DisplayMetrics dm = getDisplayMetrics(context);
        double screenDiagonal = Math.sqrt((dm.widthPixels * dm.widthPixels + dm.heightPixels * dm.heightPixels) /
            (dm.xdpi * dm.ydpi));
        return screenDiagonal >= 7.0;
    }

    /**
     * Writes through a pooled Parcel that is recycled even if writeToParcel throws.
     */
    public static byte[] parcelToBytes(Parcelable parcelable) {
        byte[] bytes;
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            bytes = parcel.marshall();
        } finally {
            parcel.recycle();
        }
        return bytes;
    }

    /**
     * Reverses parcelToBytes. The data position must go back to 0 after unmarshall, which leaves
     * it at the end; otherwise the creator would read past the data.
     */
    public static Parcelable bytesToParcelable(byte[] bytes, Parcelable.Creator creator) {
        Parcelable parcelable;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            parcelable = (Parcelable) creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
        return parcelable;
    }

    /**
     * Lets content draw into display cutouts (API P and later) and behind the system bars, adding
     * the fullscreen flag below API R, then hides the bars. With the keyboard visible, the
     * navigation bar stays shown and the other bars return on swipe. Otherwise all bars hide and
     * reappear briefly on swipe.
     */
    public static void setupImmersiveWindow(Window window, View view, WindowManager.LayoutParams layoutParams) {
        if (layoutParams != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        WindowCompat.setDecorFitsSystemWindows(window, false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowInsetsControllerCompat windowInsetsControllerCompat =
            WindowCompat.getInsetsController(window, view);
        WindowInsetsCompat windowInsetsCompat = ViewCompat.getRootWindowInsets(view);
        if (windowInsetsCompat != null &&
                windowInsetsCompat.isVisible(WindowInsetsCompat.Type.ime())) {
            // systemBars() with the navigationBars bit cleared leaves only the status and caption
            // bars to hide.
            windowInsetsControllerCompat.hide(WindowInsetsCompat.Type.systemBars() &
                    ~WindowInsetsCompat.Type.navigationBars());
            windowInsetsControllerCompat.show(WindowInsetsCompat.Type.navigationBars());
            windowInsetsControllerCompat.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE);
        } else {
            windowInsetsControllerCompat.hide(WindowInsetsCompat.Type.systemBars());
            windowInsetsControllerCompat.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    /**
     * These are implemented in native code, so calling them before the native library is loaded
     * throws UnsatisfiedLinkError.
     */
    static native String getEnvironment(String key);
    static native String getLocalized(String key);

    /**
     * An empty array returns false, so only a non-empty array of zeros counts: {0,0} gives true,
     * while {} and {0,1} give false.
     */
    public static boolean allZero(int[] array) {
        if (array.length < 1) {
            return false;
        }
        for (int x : array) {
            if (x != 0) {
                return false;
            }
        }
        return true;
    }
}
