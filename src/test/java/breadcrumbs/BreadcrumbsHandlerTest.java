package breadcrumbs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BreadcrumbsHandlerTest {
    @Test
    public void eachEventIsOnlyLogged() {
        EventHandler handler = new BreadcrumbsHandler();
        handler.handle(new BreadcrumbCallback() {});
        handler.handle(null);
        assertEquals(2, ShadowLog.getLogsForTag("Logger").size());
        assertEquals("Could not register handler for breadcrumbs events.", ShadowLog.getLogsForTag("Logger").get(1).msg);
    }
}
