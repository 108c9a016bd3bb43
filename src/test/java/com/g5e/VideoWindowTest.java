/*
 * Drives KDNativeVideoWindow through Robolectric's MediaPlayer shadow and checks what it reports
 * back. The window's two static report calls are shadowed to append "error <handle>" or "finished
 * <handle>" to the shared reports list. Each test compares that list after advancing the main
 * looper's clock with idle. createWindow registers a 3000 ms clip with a 100 ms preparation delay
 * for URL, records the shadow of each MediaPlayer the window creates into player, and only then
 * creates the window with handle 7. The tests expect no player until the window is realized and
 * its surface created, which realizeWithSurface does by hand.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View.MeasureSpec;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoWindowTest.ShadowVideoWindow.class)
public class VideoWindowTest {
    /**
     * The only source with registered media info; the tests expect any other URL, such as
     * missing.mp4, to make the window report an error.
     */
    static final String URL = "https://cdn.example.com/intro.mp4";
    /**
     * Static because the shadow's static methods cannot reach the test instance; it outlives each
     * test, so createWindow clears it.
     */
    static final List<String> reports = new ArrayList<>();

    /**
     * Extends ShadowSurfaceView so that the window's holder is Robolectric's FakeSurfaceHolder,
     * which realizeWithSurface casts to.
     */
    @Implements(className = "com.g5e.KDNativeVideoWindow")
    public static class ShadowVideoWindow extends ShadowSurfaceView {
        @Implementation
        protected static void kdHandleError(long handle) { reports.add("error " + handle); }

        @Implementation
        protected static void kdHandlePlaybackFinished(long handle) { reports.add("finished " + handle); }
    }

    private MainActivity activity;
    private KDNativeVideoWindow window;
    private ShadowMediaPlayer player;

    @Before
    public void createWindow() {
        reports.clear();
        activity = Launch.mainActivity(null).get();
        // MediaInfo(3000, 100) gives a 3000 ms duration and a 100 ms preparation delay, so
        // isPlaying stays false until idle(100) runs. It must be registered before the window
        // builds a player for this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(URL)), new MediaInfo(3000, 100));
        // Fires for every new MediaPlayer, so player holds the shadow of the last one created and
        // stays null until then.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        // Handle 7 is the number every report line carries.
        window = Launch.nativeContext(activity).kdCreateVideoWindow(7);
    }

    // What the system does once the realized window's surface exists.
    private void realizeWithSurface() {
        window.realize();
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) window.getHolder();
        // Robolectric never creates the surface itself, so every registered callback is told by
        // hand; the player only appears after this step.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
    }

    private static void idle(int millis) {
        // Moves the main looper's clock forward and runs the tasks that fall due, which is how
        // preparation and playback completion fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesStopsAndReportsEnd() {
        window.setURL(URL);
        // play before realize must not create a player yet; it is expected to start once the
        // surface exists.
        assertNull(player);
        window.play();
        realizeWithSurface();
        assertEquals(Uri.parse(URL), player.getSourceUri());
        assertFalse(window.isPlaying());
        idle(100);
        assertTrue(window.isPlaying());

        window.pause();
        assertEquals(State.PAUSED, player.getState());
        // 5000 ms is longer than the 3000 ms clip, yet a paused player must not finish, so reports
        // stays empty.
        idle(5000);
        assertEquals(List.of(), reports);
        window.play();
        // Paused straight after starting at 100 ms, the clip resumes near position 0 and needs the
        // full 3000 ms to finish.
        idle(3000);
        assertEquals(List.of("finished 7"), reports);
        assertFalse(window.isPlaying());

        window.stop();
        // stop releases the player (END) and, once the posted report runs at idle(0), reports
        // finished a second time. A second stop and destroy add nothing, leaving 2.
        assertEquals(State.END, player.getState());
        idle(0);
        assertEquals(List.of("finished 7", "finished 7"), reports);
        window.stop();
        window.destroy();
        idle(0);
        assertEquals(2, reports.size());
    }

    @Test
    public void reportsErrors() {
        window.setURL("https://cdn.example.com/missing.mp4");
        realizeWithSurface();
        // The error for an unregistered source is reported during realize itself, with no idle.
        assertEquals(List.of("error 7"), reports);
        window.setURL(URL);
        window.play();
        idle(100);
        // A server-died error on a playing player must stop playback and add one more error
        // report.
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertFalse(window.isPlaying());
        assertEquals(List.of("error 7", "error 7"), reports);
    }

    @Test
    public void captionShownBelowVideo() {
        window.setText("");
        // An empty caption reads back as null.
        assertNull(window.getText());
        window.setText("Chapter 1");
        // The caption view is detached until realize, which puts it under the video's own parent.
        assertNull(window.m_TextView.getParent());
        window.realize();
        assertNotNull(window.m_TextView.getParent());
        assertEquals(window.getParent(), window.m_TextView.getParent());
        window.setText("Chapter 2");
        assertEquals("Chapter 2", window.getText());
    }

    @Test
    public void measuresToFitOrFill() {
        int width = MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY);
        window.measure(width, height);
        // With no video size known yet, the window takes the whole 1920x1080 box.
        assertEquals(1920, window.getMeasuredWidth());
        window.onVideoSizeChanged(new MediaPlayer() {
            @Override public int getVideoWidth() { return 640; }
            @Override public int getVideoHeight() { return 480; }
        }, 640, 480);
        window.measure(width, height);
        // Fit (the default): a 640x480 video in 1920x1080 is bounded by height, giving a width of
        // 1080*640/480 = 1440.
        assertEquals(1440, window.getMeasuredWidth());
        assertEquals(1080, window.getMeasuredHeight());
        // Scaling 1 fills by width: 1920*480/640 = 1440 high, which exceeds the exact 1080 the
        // spec asked for.
        window.setScaling(1);
        window.measure(width, height);
        assertEquals(1920, window.getMeasuredWidth());
        assertEquals(1440, window.getMeasuredHeight());
    }

    @Test
    public void volumeAppliesToPlayer() {
        // Volume set before any player exists must be applied when the player is created, and
        // later changes go to it directly.
        window.setVolume(0.5f);
        window.setURL(URL);
        realizeWithSurface();
        assertEquals(0.5f, player.getLeftVolume(), 0f);
        window.setVolume(0.25f);
        assertEquals(0.25f, player.getRightVolume(), 0f);
    }
}
