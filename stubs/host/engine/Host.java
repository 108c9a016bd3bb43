// Part of the host stand-in: what a device does at process start that Robolectric does not. The
// manifest's providers (WorkManager's start-up and Firebase's initialisation) are never created by
// Robolectric, and its bindService hands no service over, so the start and the tests call this instead.
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;

import com.google.firebase.FirebaseApp;
import com.google.firebase.sessions.SessionLifecycleService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystem;

public final class Host {
    private Host() {}

    public static void startProviders(Application application) {
        // Every device has an id, which Robolectric's settings lack.
        if (Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID) == null)
            Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000001");

        // Each test is a new process on a device: a new WorkManager on this test's application (initialize would
        // keep the first one), reading the clock the app reads (Robolectric's).
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(application,
                new Configuration.Builder().setClock(ShadowSystem::currentTimeMillis).build()));

        // Firebase sessions bind to their own service, which a device runs in the app's process.
        Intent sessions = new Intent(application, SessionLifecycleService.class)
                .setAction(String.valueOf(Process.myPid())).setPackage(application.getPackageName());
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(sessions,
                new ComponentName(application, SessionLifecycleService.class),
                Robolectric.buildService(SessionLifecycleService.class, sessions).create().get().onBind(sessions));
        // Android's runtime has a default handler for uncaught exceptions, to which Crashlytics hands them on;
        // without one Crashlytics ends the JVM. This one logs, where a device would then end the process.
        if (Thread.getDefaultUncaughtExceptionHandler() == null)
            Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> failure.printStackTrace());
        FirebaseApp.initializeApp(application);
    }
}
