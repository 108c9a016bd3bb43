/*
 * Launches MainActivity through Launch with shadows that replace the native lifecycle entry points
 * and kdInitNative by appends to the static calls list, so a test can compare the exact order in
 * which the engine was reached. Engine.environment holds what the activity exported at start-up.
 * reset clears it and calls before each test, because both are static and shared across tests. The
 * other tests check listener isolation and the ignored back key, the splash window, orientation
 * following the auto-rotate setting, and the stored language override.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import engine.Engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LifecycleTest.ShadowNativeActivity.class, LifecycleTest.ShadowMainActivity.class, LifecycleTest.ShadowContext.class})
public class LifecycleTest {
    // Static because Robolectric creates the shadow instances itself, one per activity.
    static final List<String> calls = new ArrayList<>();

    @Implements(KDNativeActivity.class)
    public static class ShadowNativeActivity extends ShadowActivity {
        /**
         * Arguments are joined with commas, so "-a b" shows as the two entries "-a" and "b" after
         * the package name.
         */
        @Implementation protected void onCreateNative(String[] args) { calls.add("create " + String.join(",", args)); }
        @Implementation protected void onStartNative() { calls.add("start"); }
        @Implementation protected void onResumeNative() { calls.add("resume"); }
        @Implementation protected void onPauseNative() { calls.add("pause"); }
        @Implementation protected void onStopNative() { calls.add("stop"); }
    }

    // Named too, or an earlier test class's plain ShadowActivity stays cached for MainActivity.
    @Implements(MainActivity.class)
    public static class ShadowMainActivity extends ShadowNativeActivity {}

    @Implements(KDNativeContext.class)
    public static class ShadowContext extends Engine.ShadowKDNativeContext {
        /**
         * Records KD_APP_ID as it stands when init runs, which shows the environment is filled in
         * before the engine starts. The first test expects it to equal the package name.
         */
        @Implementation protected void kdInitNative() { calls.add("init " + Engine.environment.get("KD_APP_ID")); }
    }

    @Before
    public void reset() {
        calls.clear();
        Engine.environment.clear();
    }

    @Test
    public void startExportsEnvironmentAndLifecycleReachesEngine() {
        Context app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        Bundle meta = new Bundle();
        meta.putString("KD_APP_META", "app");
        meta.putInt("KD_VERSION", 7);
        // Set on the package info Robolectric serves before the launch, so start-up reads this
        // metadata.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.metaData = meta;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123abcd");

        ActivityController<MainActivity> controller =
            Launch.mainActivity(new Intent().putExtra("args", "-a b").putExtra("KD_LEVEL", 5));
        MainActivity activity = controller.get();
        assertEquals("app", Engine.environment.get("KD_APP_META"));
        // The int metadata value 7 comes back as the string "7".
        assertEquals("7", KDUtils.getMetaDataValue(activity, "KD_VERSION"));
        assertEquals("main", Engine.environment.get("android.app.lib_name"));
        assertEquals("5", Engine.environment.get("KD_LEVEL"));
        assertEquals(activity.getApplicationInfo().sourceDir, Engine.environment.get("KD_APK_PATH"));
        assertEquals(activity.getFilesDir().getAbsolutePath(), Engine.environment.get("KD_DATA_PATH"));
        assertEquals(activity.getCacheDir().getAbsolutePath(), Engine.environment.get("KD_TMP_PATH"));
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), Engine.environment.get("KD_CACHE_PATH"));
        assertEquals("0123abcd", Engine.environment.get("KD_UDID"));
        // Expects "Android (", then four fields separated by "; " with the last one non-empty,
        // then ") v" and a non-empty version.
        assertTrue(Engine.environment.get("KD_ATTRIB_PLATFORM").matches("Android \\(.*; .*; .*; .+\\) v.+"));

        controller.pause().stop();
        // init comes before create, and pause and stop reach the engine after start and resume.
        assertEquals(List.of("init " + pkg, "create " + pkg + ",-a,b", "start", "resume", "pause", "stop"), calls);
    }

    @Test
    public void listenersAreIsolatedAndBackIsIgnored() {
        ActivityController<MainActivity> controller = Launch.mainActivity(null);
        MainActivity activity = controller.get();
        KDNativeContext context = Launch.nativeContext(activity);
        List<Object> seen = new ArrayList<>();
        // Each listener records, then throws: the other one must still be reached whichever runs first.
        for (int i = 0; i < 2; i++) {
            final int n = i;
            // Entries carry the listener number and the request code: listener 0 with request 5
            // records "result05".
            context.onNewIntentListeners.add((a, intent) -> { seen.add("intent" + n); throw new RuntimeException(); });
            context.onResultListeners.add((request, result, data) -> { seen.add("result" + n + request); throw new RuntimeException(); });
            context.onPermissionsResultListeners.add((request, p, g) -> { seen.add("permission" + n + request); throw new RuntimeException(); });
        }
        Intent intent = new Intent("next");
        controller.newIntent(intent);
        // Called directly, so the results reach the listeners without any activity having been
        // started for a result.
        activity.onActivityResult(5, Activity.RESULT_OK, null);
        activity.onRequestPermissionsResult(6, new String[] {"p"}, new int[] {0});
        // containsAll rather than equality, since the order between the two listeners is not
        // fixed.
        assertTrue(seen.containsAll(List.of("intent0", "intent1", "result05", "result15", "permission06", "permission16")));
        // The new intent replaces the one the activity was started with.
        assertEquals(intent, activity.getIntent());

        activity.onBackPressed();
        // Back is swallowed: the activity does not start finishing.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void splashShownThenDismissed() {
        MainActivity activity = Launch.mainActivity(null).get();
        // The splash is an ImageView added straight to the window manager, not part of the content
        // view. The loop keeps the last one found, and if none is found the next assertion throws
        // a NullPointerException.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        ImageView splash = null;
        for (View view : windows.getViews())
            if (view instanceof ImageView)
                splash = (ImageView) view;
        assertTrue(splash.getDrawable() != null && splash.isAttachedToWindow());
        // Short-edges mode lets the splash extend into a display cutout.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            ((WindowManager.LayoutParams) splash.getLayoutParams()).layoutInDisplayCutoutMode);

        activity.dismissSplash();
        // Moves the main looper's clock on by a second, so delayed removal work runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(windows.getViews().contains(splash));
        // The drawable is released along with the view.
        assertNull(splash.getDrawable());
        // A later attach must not bring the splash back.
        activity.onAttachedToWindow();
        for (View view : windows.getViews())
            assertFalse(view instanceof ImageView);
    }

    @Test
    public void orientationFollowsAutoRotate() {
        MainActivity activity = Launch.mainActivity(null).get();
        // Trace: unspecified with auto-rotate on becomes SENSOR and returns to unspecified when
        // off. A LANDSCAPE request becomes SENSOR_LANDSCAPE when on and LANDSCAPE again when off.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        autoRotate(activity, 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        autoRotate(activity, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        autoRotate(activity, 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        autoRotate(activity, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    private static void autoRotate(Activity activity, int value) {
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, value);
        // The change is announced on the setting's URI and the looper is idled, so the activity's
        // observer has run before the orientation is read.
        activity.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void languageOverrideSetReadAndApplied() {
        MainActivity activity = Launch.mainActivity(null).get();
        KDNativeContext context = Launch.nativeContext(activity);
        // The override changes the JVM default locale, which finally puts back so later tests are
        // unaffected.
        Locale saved = Locale.getDefault();
        try {
            context.setPrimaryLanguageOverride("de");
            assertEquals("de", context.getPrimaryLanguageOverride());
            assertEquals("de", Locale.getDefault().toLanguageTag());
            // The returned context's configuration lists the override first.
            Context applied = KDNativeApplication.applyLanguageOverride(RuntimeEnvironment.getApplication());
            assertEquals("de", applied.getResources().getConfiguration().getLocales().get(0).toLanguageTag());

            context.setPrimaryLanguageOverride(null);
            assertNull(context.getPrimaryLanguageOverride());
            // A value stored by an older version moves to the locale manager once.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("KD_LOCALE", "fr").commit();
            // Reading picks up the older KD_LOCALE preference and removes it, so the value moves
            // only once.
            assertEquals("fr", context.getPrimaryLanguageOverride());
            assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("KD_LOCALE"));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
