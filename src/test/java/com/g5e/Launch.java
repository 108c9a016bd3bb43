/*
 * Builds MainActivity from the package's launch intent after Host.startProviders, with any extras
 * merged in, and idles the main looper so work posted during start-up has run when the controller
 * is returned.
 */
package com.g5e;

import android.content.Intent;

import engine.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: launches MainActivity as the host does and hands out the activity's own KDNativeContext. */
public final class Launch {
    private Launch() {}

    public static ActivityController<MainActivity> mainActivity(Intent extras) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Host.startProviders(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null)
            launch.putExtras(extras);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    public static KDNativeContext nativeContext(KDNativeActivity activity) {
        try {
            // The field is looked up on KDNativeActivity, where it is declared, so this works for
            // MainActivity and other subclasses.
            java.lang.reflect.Field field = KDNativeActivity.class.getDeclaredField("m_NativeContext");
            field.setAccessible(true);
            return (KDNativeContext) field.get(activity);
        } catch (ReflectiveOperationException e) {
            // A failed lookup fails the calling test rather than returning null.
            throw new AssertionError(e);
        }
    }
}
