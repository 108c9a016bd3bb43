/*
 * Checks under Robolectric that BreadcrumbsHandler, used as a Crashlytics BreadcrumbSource, writes
 * one log entry under the FirebaseCrashlytics tag for each registration call, whatever handler it
 * is given.
 */
package breadcrumbs;

import static org.junit.Assert.assertEquals;

import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BreadcrumbsHandlerTest {
    @Test
    public void eachRegistrationIsOnlyLogged() {
        BreadcrumbSource source = new BreadcrumbsHandler();
        source.registerBreadcrumbHandler(breadcrumb -> {});
        // A null handler is logged just like a real one, so it produces the second entry.
        source.registerBreadcrumbHandler(null);
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseCrashlytics").size());
        // get(1) is the entry from the second registration, the null one.
        assertEquals("Could not register handler for breadcrumbs events.", ShadowLog.getLogsForTag("FirebaseCrashlytics").get(1).msg);
    }
}
