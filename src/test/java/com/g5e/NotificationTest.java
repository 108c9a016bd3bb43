/*
 * Launches MainActivity and schedules notifications through its native context the way the engine
 * does, then moves the Robolectric clock on so WorkManager delivers them. Delivery is observed
 * through the NotificationManager shadow and scheduling through kdQueryScheduledNotifications. A
 * delivered notification's content intent is relaunched to read back its tag.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.work.WorkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private MainActivity activity;
    private KDNativeContext ctx;
    /**
     * Shadow of the activity's NotificationManager. Its size is the number of notifications
     * posted.
     */
    private ShadowNotificationManager shown;

    @Before
    public void setUp() {
        activity = Launch.mainActivity(null).get();
        ctx = Launch.nativeContext(activity);
        shown = shadowOf(activity.getSystemService(NotificationManager.class));
    }

    // Posts as the engine does, and waits until WorkManager has taken the request.
    private KDNativeNotification post(String title, String tag, long inMillis) throws Exception {
        KDNativeNotification n = ctx.kdCreateNotification(0);
        // The time is absolute, on the ShadowSystem clock that idling the main looper advances, so
        // 60_000 here fires once the looper has moved 60 seconds.
        n.setTime(ShadowSystem.currentTimeMillis() + inMillis);
        n.setTitle(title);
        n.setText(title + " text");
        n.setImage("icon.png");
        n.setTag(tag);
        n.post();
        // Blocks up to 5 seconds for the work with the notification's m_ID, so the request exists
        // before the test moves the clock.
        WorkManager.getInstance(activity).getWorkInfoById(n.m_ID).get(5, TimeUnit.SECONDS);
        return n;
    }

    private static String[] titles(Object[] list) {
        return Arrays.stream(list).map(n -> ((KDNativeNotification) n).getTitle()).toArray(String[]::new);
    }

    private void awaitShown(int count) throws InterruptedException {
        // Idles the main looper on each 5 ms turn, since delivery runs partly off the main thread.
        // Fails after 5 seconds.
        for (long end = System.nanoTime() + 5_000_000_000L; shown.size() < count; Thread.sleep(5)) {
            assertTrue("timed out", System.nanoTime() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    // The app ships no assets: the notification's image goes in as one.
    private void addImageAsset() throws IOException {
        File apk = new File(activity.getCacheDir(), "assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/icon.png"));
            // A 4×4 PNG, stored under the name that the notification's setImage("icon.png") refers
            // to.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
        }
        // Added to the application's AssetManager, where the notification's image is loaded from.
        activity.getApplicationContext().getAssets().addAssetPath(apk.getPath());
    }

    @Test
    public void postDeliversAtItsTimeAndLaunchCarriesTag() throws Exception {
        addImageAsset();
        post("Hello", "tag1", 60_000);
        KDNativeNotification listed = (KDNativeNotification) ctx.kdQueryScheduledNotifications()[0];
        assertEquals("tag1", listed.getTag());
        assertEquals("Hello text", listed.getText());
        // One second short of the time. The sleep gives background work the chance to post before
        // the check that nothing is shown.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        Thread.sleep(100);
        assertEquals(0, shown.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        awaitShown(1);
        Notification n = shown.getAllNotifications().get(0);
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello text", n.extras.getString(Notification.EXTRA_TEXT));
        // The large icon comes from the added asset.
        assertNotNull(n.getLargeIcon());
        // A delivered notification leaves the scheduled list.
        assertEquals(0, ctx.kdQueryScheduledNotifications().length);

        Intent launch = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity launched = Launch.mainActivity(launch).get();
        // Launching with the content intent makes the tag readable from the new activity's
        // context.
        assertEquals("tag1", Launch.nativeContext(launched).kdQueryNotificationLaunchTag());
    }

    @Test
    public void cancelRemovesBeforeItFires() throws Exception {
        post("Kept", "a", 60_000);
        // Cancelled after WorkManager has taken it, so only "Kept" stays listed.
        post("Dropped", "b", 60_000).cancel();
        assertEquals(Arrays.asList("Kept"), Arrays.asList(titles(ctx.kdQueryScheduledNotifications())));
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        awaitShown(1);
        // Waiting again after the first notification appears checks that the cancelled one does
        // not arrive late.
        Thread.sleep(100);
        assertEquals(1, shown.size());
        assertEquals("Kept", shown.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
