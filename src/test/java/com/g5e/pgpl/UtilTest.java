/*
 * Exercises Util's static helpers against a launched MainActivity: clipboard, display rotation,
 * install referrer, launch intent, custom tabs, sharing and push data. Util's ClipboardCallbak and
 * String-taking OnPushReceived are shadowed to append to reports, and started intents are read
 * back from the activity's shadow. The install referrer client is shadowed so that startConnection
 * answers at once with referrerAnswer and counts connections. getInstallReferrer returns a fixed
 * encoded referrer, and endConnection counts down ended. launch resets the statics, since they
 * outlive each test.
 */
package com.g5e.pgpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Surface;

import androidx.browser.customtabs.CustomTabsIntent;

import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.g5e.KDNativeContext;
import com.g5e.Launch;
import com.g5e.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UtilTest.ShadowUtil.class, UtilTest.ShadowReferrerClient.class})
public class UtilTest {
    static final List<String> reports = new ArrayList<>();
    // The response code the fake client hands to the listener inside startConnection.
    static int referrerAnswer;
    // Counts startConnection calls, to show that a stored referrer stops further connections.
    static int connections;
    static CountDownLatch ended;

    @Implements(className = "com.g5e.pgpl.Util")
    public static class ShadowUtil {
        @Implementation
        protected static void ClipboardCallbak(String text) { reports.add("clipboard " + text); }

        @Implementation
        protected void OnPushReceived(String data) { reports.add("push " + data); }
    }

    // The Play Store's referrer service is absent on the JVM: the client answers as a connected service would.
    @Implements(className = "com.android.installreferrer.api.InstallReferrerClientImpl")
    public static class ShadowReferrerClient {
        @Implementation
        protected void startConnection(InstallReferrerStateListener listener) {
            connections++;
            // Answers synchronously, on the thread that called startConnection.
            listener.onInstallReferrerSetupFinished(referrerAnswer);
        }

        @Implementation
        protected ReferrerDetails getInstallReferrer() {
            Bundle bundle = new Bundle();
            // A percent-encoded query (%3D is =, %26 is &); the test expects only the
            // pgplReferrerId value, abc123, to be kept.
            bundle.putString("install_referrer", "utm_source%3Dads%26pgplReferrerId%3Dabc123%26utm_medium%3Dcpc");
            return new ReferrerDetails(bundle);
        }

        @Implementation
        protected void endConnection() { ended.countDown(); }
    }

    private MainActivity activity;
    private KDNativeContext context;

    @Before
    public void launch() {
        reports.clear();
        connections = 0;
        ended = new CountDownLatch(2); // the refused connection's end, then the referrer thread's
        activity = Launch.mainActivity(null).get();
        context = Launch.nativeContext(activity);
    }

    @Test
    public void clipboardTextReachesEngine() {
        Util.SetClipboardText(context, "copied");
        Util.GetClipboardText(context);
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        Util.GetClipboardText(context);
        // Reading a cleared clipboard must still report, with empty text rather than null, hence
        // the trailing space.
        assertEquals(List.of("clipboard copied", "clipboard "), reports);
    }

    @Test
    public void deviceOrientationFollowsDisplayRotation() {
        // ROTATION_90 maps to landscape right and ROTATION_270 to landscape left.
        int[][] expected = {{Surface.ROTATION_0, Util.DEVICE_ORIENTATION_PORTRAIT},
            {Surface.ROTATION_90, Util.DEVICE_ORIENTATION_LANDSCAPE_RIGHT},
            {Surface.ROTATION_180, Util.DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN},
            {Surface.ROTATION_270, Util.DEVICE_ORIENTATION_LANDSCAPE_LEFT}};
        for (int[] pair : expected) {
            shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(pair[0]);
            assertEquals(pair[1], Util.GetDeviceOrientation(context));
        }
    }

    @Test
    public void installReferrerIsStoredAndGivenOnce() throws Exception {
        referrerAnswer = InstallReferrerResponse.SERVICE_UNAVAILABLE;
        Util.RetrieveInstallReferrer(context);
        // An unavailable service stores nothing; its connection is still ended, which is the first
        // of ended's two counts.
        assertFalse(activity.getSharedPreferences(Util.PGPL_PREFS, 0).contains(Util.KEY_REFERRER));

        referrerAnswer = InstallReferrerResponse.OK;
        Util.RetrieveInstallReferrer(context);
        // The referrer is read on another thread, so the test waits for that thread's
        // endConnection before reading the stored value.
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        assertEquals("abc123", Util.GetInstallReferrer(context));
        // The stored referrer is given out only once; later calls get an empty string.
        assertEquals("", Util.GetInstallReferrer(context));
        Util.RetrieveInstallReferrer(context);
        // The third retrieval makes no new connection, even after the referrer was handed out.
        assertEquals(2, connections);
    }

    @Test
    public void launchUrlComesFromViewIntent() {
        assertEquals("", Util.GetLaunchURL(context));
        activity.setIntent(new Intent(Intent.ACTION_VIEW));
        // A VIEW intent without data also gives an empty string.
        assertEquals("", Util.GetLaunchURL(context));
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?level=3")));
        assertEquals("game://open?level=3", Util.GetLaunchURL(context));
    }

    @Test
    public void opensUrlInCustomTab() {
        Util.OpenURLInCustomTabs(context, "https://example.com/news");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/news"), started.getData());
        // CustomTabsIntent always puts EXTRA_SESSION, even for a null session, so its presence
        // marks a custom tab rather than a plain VIEW.
        assertTrue(started.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void sharesTextThroughChooser() {
        Util.ShareText(context, "Join me", "Share via");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Join me", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pushPayloadRecordedWhenOpenedFromIt() throws Exception {
        // With onStart false, the payload is neither stored nor passed to the engine.
        Util.GetInstance().OnPushReceived(new JSONObject("{\"u\":\"gift:7\",\"onStart\":false}"));
        assertEquals("", Util.GetLastCustomPushData());
        Util.GetInstance().OnPushReceived(new JSONObject("{\"u\":\"gift:8\",\"onStart\":true}"));
        assertEquals("gift:8", Util.GetLastCustomPushData());
        assertEquals(List.of("push gift:8"), reports);
    }
}
