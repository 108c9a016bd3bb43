// Part of the host stand-in: what a device does at process start that Robolectric does not. The
// manifest's providers (WorkManager's start-up and Firebase's initialisation) are never created by
// Robolectric, and its bindService hands no service over, so the start and the tests call this instead.
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;
import com.google.firebase.sessions.SessionLifecycleService;

import org.robolectric.Robolectric;

public final class Host {
    private Host() {}

    public static void startProviders(Application application) {
        // Each test is a new process on a device: forget the WorkManager of an earlier one.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(application, new Configuration.Builder().build());

        // Firebase sessions bind to their own service, which a device runs in the app's process.
        Intent sessions = new Intent(application, SessionLifecycleService.class)
                .setAction(String.valueOf(Process.myPid())).setPackage(application.getPackageName());
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(sessions,
                new ComponentName(application, SessionLifecycleService.class),
                Robolectric.buildService(SessionLifecycleService.class, sessions).create().get().onBind(sessions));
        FirebaseApp.initializeApp(application);
    }
}
