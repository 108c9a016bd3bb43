package breadcrumbs;

import logging.Logger;

public class BreadcrumbsHandler implements EventHandler {
    // Registration is not supported here; the attempt is only logged.
    @Override
    public void handle(BreadcrumbCallback event) {
        // The event is ignored and nothing is kept; each call only logs.
        Logger.getLogger().log("Could not register handler for breadcrumbs events.");
    }
}
