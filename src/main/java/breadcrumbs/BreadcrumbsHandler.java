package breadcrumbs;

import com.google.firebase.crashlytics.internal.Logger;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbHandler;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource;

public class BreadcrumbsHandler implements BreadcrumbSource {
    // Registration is not supported here; the attempt is only logged.
    @Override
    public void registerBreadcrumbHandler(BreadcrumbHandler handler) {
        // The handler is ignored and nothing is kept; each call only logs.
        Logger.getLogger().i("Could not register handler for breadcrumbs events.");
    }
}
