/*
 * Tests engine dispatch sources with the native push shadowed, so each value a source pushes lands
 * in one list. Each test creates a source through KDNativeContext.dispatchSourceCreate, drives the
 * system events it listens to, cancels it, and checks that pushing stops at Cancel.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DispatchSourceTest.ShadowSource.class)
public class DispatchSourceTest {
    /**
     * Static because Robolectric creates the shadow; synchronized because pushes and reads may
     * come from different threads.
     */
    static final List<Long> pushed = Collections.synchronizedList(new ArrayList<>());

    @Implements(KDNativeDispatchSource.class)
    public static class ShadowSource {
        /**
         * Only the native is replaced, so the base class's cancel check still runs before each
         * recorded push.
         */
        @Implementation protected void nativePushData(long data) { pushed.add(data); }
    }

    MainActivity activity;
    KDNativeContext context;

    @Before
    public void launch() {
        activity = Launch.mainActivity(null).get();
        context = Launch.nativeContext(activity);
        // Cleared after launch, so only pushes from the test's own sources are counted.
        pushed.clear();
    }

    @Test
    public void framesPushCountUntilCancelled() {
        // Frames 16 ms apart, as on a 60 Hz display (unpaused, the host runs a re-posting callback forever).
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        KDNativeDispatchSource frames = context.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_DISPLAYLINK);
        // Up to 50 steps of 16 ms, stopping once three frames have been pushed.
        for (int i = 0; i < 50 && pushed.size() < 3; i++)
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        assertTrue(pushed.size() >= 3);
        // Pushed values count frames from 1, so the push at index i is i + 1.
        for (int i = 0; i < pushed.size(); i++)
            assertEquals(i + 1, (long) pushed.get(i));
        frames.Cancel();
        // One idle runs anything already scheduled; the count taken after it must hold through 100
        // ms more, about six frame delays.
        ShadowLooper.idleMainLooper();
        int count = pushed.size();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(count, pushed.size());
        // For this type value, dispatchSourceCreate returns null instead of throwing.
        assertNull(context.dispatchSourceCreate(3));
    }

    @Test
    public void memoryPressurePushesTrimLevel() {
        KDNativeDispatchSource memory = context.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_MEMORYPRESSURE);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        // Calling the activity's trim and low-memory handlers reaches the source, and onLowMemory
        // is pushed as TRIM_MEMORY_COMPLETE.
        activity.onLowMemory();
        memory.Cancel();
        // After Cancel the source has unregistered, so this trim level never reaches the list.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(List.of((long) ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL, (long) ComponentCallbacks2.TRIM_MEMORY_COMPLETE), pushed);
    }

    @Test
    public void networkStatePushedOnlyWithPermission() {
        // Without ACCESS_NETWORK_STATE, no network source is created.
        assertNull(context.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS));
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        KDNativeDispatchSource network = context.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // -1 stands for no active network, so the shadow is given a null NetworkInfo.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, -1}) {
            shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();
        }
        network.Cancel();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // One value per broadcast in loop order (Wi-Fi, mobile, none); the broadcast after Cancel
        // adds nothing.
        assertEquals(List.of(4L, 8L, 1L), pushed);
    }
}
