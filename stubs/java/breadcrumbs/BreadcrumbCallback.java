// Stand-in for the breadcrumbs.BreadcrumbCallback type that BreadcrumbsHandler takes, which no registry serves: the app calls none of its members.
package breadcrumbs;

public interface BreadcrumbCallback {
}
