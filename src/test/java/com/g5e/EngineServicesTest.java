/*
 * Robolectric tests drive a KDNativeContext built on a launched MainActivity and check its
 * Android-side services: message dialogs, opening URLs, locales and country, display metrics, the
 * idle timer, wake locks, permissions, file descriptors and audio routing. Calls that would reach
 * the engine go through ShadowContext, which appends one string per call to the shared reports
 * list, so each test compares that list with the sequence it expects. Before each test, launch()
 * clears reports and creates a new activity and context. Work that finishes off the main thread is
 * awaited with awaitReports, which keeps running the main looper until enough reports arrive.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.LocaleList;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import engine.Engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineServicesTest.ShadowContext.class)
public class EngineServicesTest {
    /**
     * Shared by the shadow and every test; it is synchronized because awaitReports reads it in a
     * polling loop while a callback from another thread may be appending to it.
     */
    static final List<String> reports = Collections.synchronizedList(new ArrayList<>());

    /**
     * Replaces KDNativeContext's engine entry points. Calls it does not override fall through to
     * Engine.ShadowKDNativeContext, and so does any asset name other than intro.txt.
     */
    @Implements(KDNativeContext.class)
    public static class ShadowContext extends Engine.ShadowKDNativeContext {
        /**
         * The button is reported as an index: the tests expect 1 for the negative button of a
         * two-button dialog and -1 for a cancelled dialog.
         */
        @Implementation protected void kdShowMessageNative(long calldata, int button) { reports.add("message " + calldata + " " + button); }
        @Implementation protected void kdOpenURL_done(long calldata, int error) { reports.add("url " + calldata + " " + error); }
        @Implementation protected void kdDisplayChanged() { reports.add("display"); }

        // The engine's asset archive, given by the test: "intro.txt" is bytes 2 to 7 of the pack file.
        static File pack;
        /**
         * range[0] receives the start offset and range[1] the length, so intro.txt maps to offset
         * 2, length 5, which is "HELLO" inside the pack file "xxHELLOyy". Other names go to the
         * base shadow, which the tests expect to fail with FileNotFoundException for missing.png.
         */
        @Implementation protected int kdOpenAssetFd(String name, long[] range) {
            if (!name.equals("intro.txt"))
                return super.kdOpenAssetFd(name, range);
            range[0] = 2;
            range[1] = 5;
            try {
                // detachFd gives the raw descriptor to the caller, and the ParcelFileDescriptor no
                // longer closes it.
                return ParcelFileDescriptor.open(pack, ParcelFileDescriptor.MODE_READ_ONLY).detachFd();
            } catch (FileNotFoundException e) {
                // If the pack file cannot be opened, the test setup is wrong, so the failure
                // becomes an AssertionError instead of a checked exception.
                throw new AssertionError(e);
            }
        }
    }

    public static class FileProvider extends ContentProvider {
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns a mode string such as "r" into ParcelFileDescriptor mode flags.
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()),
                ParcelFileDescriptor.parseMode(mode));
        }
        @Override public boolean onCreate() { return true; }
        /**
         * The tests only open files, so the query and update methods are inert stubs.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    MainActivity activity;
    KDNativeContext context;

    @Before
    public void launch() {
        reports.clear();
        activity = Launch.mainActivity(null).get();
        context = Launch.nativeContext(activity);
    }

    /**
     * Waits up to 5 seconds (5_000_000_000 ns), running queued main-looper work and sleeping 10 ms
     * per round until count reports exist. The final assertEquals also fails if more than count
     * arrived.
     */
    private void awaitReports(int count) throws InterruptedException {
        for (long end = System.nanoTime() + 5_000_000_000L; reports.size() < count && System.nanoTime() < end; Thread.sleep(10))
            ShadowLooper.idleMainLooper();
        assertEquals(count, reports.size());
    }

    @Test
    public void showMessageReportsOneAnswer() {
        // Buttons "yes" and "no" with calldata 7. Clicking the negative button should report index
        // 1 once, and dismissing the dialog must not add a second report.
        context.kdShowMessage("title", "text", new String[] {"yes", "no"}, 7);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());

        // With no buttons, cancelling the dialog reports -1 for calldata 8.
        context.kdShowMessage("title", "text", null, 8);
        ShadowAlertDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("message 7 1", "message 8 -1"), reports);
    }

    @Test
    public void openUrlStartsIntentsAndReportsFailure() {
        ShadowActivity shadow = shadowOf(activity);
        // Each call reports its calldata with error 0 once an intent has been started.
        context.kdOpenURL(1, "https://example.com/page", null);
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/page"), view.getData());

        // A mailto URL becomes an ACTION_SEND intent whose EXTRA_EMAIL holds the "to" address.
        context.kdOpenURL(2, "mailto:to@example.com?cc=cc@example.com&subject=Hi&body=Text", null);
        Intent mail = shadow.getNextStartedActivity();
        // its fields are parsed as MailtoTest checks
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"to@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // No activity can open it: the failure reaches the engine.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With activity resolution checked, no activity handles this scheme, so the start fails
        // and is reported as error 1.
        context.kdOpenURL(3, "unknown:thing", null);
        assertEquals(List.of("url 1 0", "url 2 0", "url 3 1"), reports);
    }

    /**
     * A local server answers /first with a 301 to /play.google.com/second, and that with a 302 to
     * the Play URL. The context follows both hops off the main thread, starts a view intent for
     * the final location, and only then reports, so the test waits for one report.
     */
    @Test
    public void openUrlFollowsStoreRedirects() throws Exception {
        String target = "https://play.google.com/store/apps/details?id=com.example";
        // Port 0 lets the system pick a free port. The base URL reads it back after binding.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> hits = Collections.synchronizedList(new ArrayList<>());
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.add(path);
            exchange.getResponseHeaders().add("Location", path.endsWith("/first") ? base + "/play.google.com/second" : target);
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(path.endsWith("/first") ? 301 : 302, -1);
            exchange.close();
        });
        server.start();
        try {
            context.kdOpenURL(4, base + "/play.google.com/first", null);
            awaitReports(1);
        } finally {
            // Stopped in finally so the port is released even if the wait or assertions fail.
            server.stop(0);
        }
        assertEquals(List.of("/play.google.com/first", "/play.google.com/second"), hits);
        assertEquals(Uri.parse(target), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals("url 4 0", reports.get(0));
    }

    @Test
    public void languagesAndCountry() throws Exception {
        // The default LocaleList is process-wide, so it is saved and restored in finally to keep
        // other tests unaffected.
        LocaleList saved = LocaleList.getDefault();
        try {
            LocaleList.setDefault(LocaleList.forLanguageTags("fr-CA,en-GB,de-AT"));
            // Only the user's locales that the app supports are returned, in the user's order:
            // en-GB is dropped here. When none match (it-IT, ja-JP), the result falls back to
            // en-US.
            assertArrayEquals(new String[] {"fr-CA", "de-AT"}, context.enumLanguages());
            LocaleList.setDefault(LocaleList.forLanguageTags("it-IT,ja-JP"));
            assertArrayEquals(new String[] {"en-US"}, context.enumLanguages());
            // a package with neither locale_config nor KD_LOCALE_LIST
            assertArrayEquals(new String[] {"en-US"}, new KDNativeContext(new ContextWrapper(activity) {
                @Override public String getPackageName() { return "absent"; }
            }).enumLanguages());
        } finally {
            LocaleList.setDefault(saved);
        }

        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        // With an empty SIM country, the network country "FR" is used, lowercased.
        shadowOf(telephony).setSimCountryIso("");
        shadowOf(telephony).setNetworkCountryIso("FR");
        assertEquals("fr", context.getUserCountry());
        // On a CDMA phone the network country is not used, so the result is the configuration
        // locale's country, lowercased.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals(activity.getResources().getConfiguration().locale.getCountry().toLowerCase(Locale.US), context.getUserCountry());
        // A non-empty SIM country takes precedence over the others.
        shadowOf(telephony).setSimCountryIso("DE");
        assertEquals("de", context.getUserCountry());
    }

    @Test
    public void displayAttributesAndChangeReport() {
        // Resetting the cache and applying one configuration change first lines the cached metrics
        // up with the display. The reports are then cleared so that only the later change is
        // counted.
        KDUtils.resetDisplayMetricsCache(activity);
        context.onConfigurationChanged(null);
        reports.clear();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRealWidth(1080);
        display.setRealHeight(2400);
        display.setXdpi(400.5f);
        display.setYdpi(401.2f);
        // Changing the real size and dpi produces exactly one display report. A second call with
        // nothing changed adds none, so reports are sent only on a real change.
        context.onConfigurationChanged(null);
        assertEquals(List.of("display"), reports);
        context.onConfigurationChanged(null);
        assertEquals(1, reports.size());
        assertEquals(1080, context.kdQueryAttrib_WIDTH());
        assertEquals(2400, context.kdQueryAttrib_HEIGHT());
        // The fractional xdpi 400.5 and ydpi 401.2 yield the integer 400. With no cutouts, the
        // safe area is the whole 1080×2400 screen.
        assertEquals(400, context.kdQueryAttrib_DPI());
        assertArrayEquals(new int[] {0, 0, 1080, 2400}, context.kdQueryAttrib_SAFEAREA());

        // A landscape request turns the portrait display's size around.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Metrics are cached, so the cache must be reset before the landscape request shows up as
        // a width of 2400.
        KDUtils.resetDisplayMetricsCache(activity);
        assertEquals(2400, context.kdQueryAttrib_WIDTH());
    }

    @Test
    public void idleTimerVibratorAndWakeLock() {
        // Disabling the idle timer sets FLAG_KEEP_SCREEN_ON on the window, and the getter reports
        // the state last set.
        context.kdSetIdleTimerState(false);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(context.kdGetIdleTimerState());
        context.kdSetIdleTimerState(true);
        assertTrue(context.kdGetIdleTimerState());

        shadowOf(activity.getSystemService(Vibrator.class)).setHasVibrator(false);
        assertFalse(context.kdGetVibrateAvailability());

        // The operation handle is the wake lock itself. It is held from beginOperation until
        // endOperation releases it.
        Object operation = context.beginOperation("download");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(operation == lock && lock.isHeld());
        context.endOperation(operation);
        assertFalse(lock.isHeld());
    }

    @Test
    public void permissionsCheckedAndPromised() throws Exception {
        assertFalse(context.checkPermission(Manifest.permission.CAMERA));
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(context.checkPermission(Manifest.permission.CAMERA));

        // Runs once with grant 0 and once with -1. The promise must complete with whatever result
        // value the permission request returns.
        for (int grant : new int[] {0, -1}) {
            Future<Integer> promise = context.promisePermissions(new String[] {Manifest.permission.RECORD_AUDIO});
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, names);
            // A result with a different request code (requestCode - 1) must be ignored, so the
            // promise stays pending.
            activity.onRequestPermissionsResult(request.requestCode - 1, names, new int[] {0});
            assertFalse(promise.isDone());
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant}));
            assertEquals(Integer.valueOf(grant), promise.get(1, TimeUnit.SECONDS));
            // After the looper runs, the listener for the finished request has been removed from
            // onPermissionsResultListeners.
            ShadowLooper.idleMainLooper();
            assertTrue(context.onPermissionsResultListeners.isEmpty());
        }
    }

    @Test
    public void fileDescriptorsAndWebViewVersion() throws Exception {
        Robolectric.setupContentProvider(FileProvider.class, "test.files");
        Files.write(new File(activity.getFilesDir(), "save.dat").toPath(), "saved".getBytes(StandardCharsets.UTF_8));
        // openContentFd returns a raw descriptor number, which is read back through /proc/self/fd
        // to check its contents.
        int fd = context.openContentFd("content://test.files/save.dat", "r");
        assertEquals("saved", Files.readString(Path.of("/proc/self/fd/" + fd)));
        assertThrows(FileNotFoundException.class, () -> context.openContentFd("content://test.files/missing.dat", "r"));

        ShadowContext.pack = new File(activity.getFilesDir(), "pack.bin");
        Files.write(ShadowContext.pack.toPath(), "xxHELLOyy".getBytes(StandardCharsets.UTF_8));
        AssetFileDescriptor asset = context.openAssetFd("intro.txt");
        // The start offset and length come straight from the range filled in by the shadow.
        assertEquals(List.of(2L, 5L), List.of(asset.getStartOffset(), asset.getLength()));
        // A stream on the bare descriptor starts at position 0 and ignores the asset's offset and
        // length, so it reads the whole pack file.
        assertEquals("xxHELLOyy", new String(new FileInputStream(asset.getFileDescriptor()).readAllBytes(), StandardCharsets.UTF_8));
        asset.close();
        assertThrows(FileNotFoundException.class, () -> context.openAssetFd("missing.png"));

        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.43";
        // The version string is the versionName of the current WebView package.
        ShadowWebView.setCurrentWebViewPackage(webView);
        assertEquals("120.0.6099.43", context.kdQueryWebWindowVersion());
    }

    @Test
    public void audioVolumeAndHeadsets() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        // Volume is the music stream's current index divided by its maximum, here 6 / max.
        assertEquals(6f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), activity.getAudioVolume(), 1e-6);

        assertFalse(activity.isWiredHeadsetOn() || activity.isBluetoothHeadsetOn());
        shadowOf(audio).setOutputDevices(List.of(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), device(AudioDeviceInfo.TYPE_WIRED_HEADSET)));
        assertTrue(activity.isWiredHeadsetOn());
        assertFalse(activity.isBluetoothHeadsetOn());
        shadowOf(audio).setOutputDevices(List.of(device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)));
        assertTrue(activity.isBluetoothHeadsetOn());
        assertFalse(activity.isWiredHeadsetOn());
    }

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }
}
