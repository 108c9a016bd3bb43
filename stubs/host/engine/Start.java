// The start: Robolectric, as the host, creates NativeApplication and launches MainActivity through
// create, start and resume, then prints the environment the app exported to the engine and the
// windows it shows. Run it with the README's start command.
package engine;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.g5e.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        android.app.Application application = RuntimeEnvironment.getApplication();
        Host.startProviders(application);
        System.out.println("application: " + application.getClass().getName());

        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch);
        MainActivity activity = controller.create().start().resume().visible().get();
        ShadowLooper.idleMainLooper();

        System.out.println("activity: " + activity.getClass().getName() + " resumed, focused " + activity.hasWindowFocus());
        System.out.println("environment exported to the engine:");
        Engine.environment.forEach((key, value) -> System.out.println("  " + key + " = " + value));
        System.out.println("windows:");
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews())
            print(view, "  ");
    }

    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)")
                + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i), indent + "  ");
    }
}
