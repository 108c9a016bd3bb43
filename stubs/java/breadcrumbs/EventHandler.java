// Stand-in for the breadcrumbs.EventHandler type that BreadcrumbsHandler implements, which no registry serves.
package breadcrumbs;

public interface EventHandler {
    void handle(BreadcrumbCallback event);
}
