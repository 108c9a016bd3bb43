// Part of the host stand-in: what a device does at process start that Robolectric does not. The
// manifest's providers (WorkManager's start-up and Firebase's initialisation) are never created by
// Robolectric, so the start and the tests call this instead.
package engine;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;

public final class Host {
    private Host() {}

    public static void startProviders(Context context) {
        WorkManager.initialize(context, new Configuration.Builder().build());
        FirebaseApp.initializeApp(context);
    }
}
