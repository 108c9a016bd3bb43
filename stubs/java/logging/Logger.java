// Stand-in for the logging.Logger type that BreadcrumbsHandler calls, which no registry serves: only the members the app calls.
package logging;

import android.util.Log;

public final class Logger {
    private static final Logger s_Logger = new Logger();

    private Logger() {
    }

    public static Logger getLogger() {
        return s_Logger;
    }

    public void log(String message) {
        Log.i("Logger", message);
    }
}
