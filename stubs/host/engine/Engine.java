// Stand-in for the app's native engine, which is not in this repository and is not rebuilt: a few
// Robolectric shadows give bodies to the natives that the Java side waits on. Every other native
// method stays a no-op that returns its type's default.
package engine;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class Engine {
    /** The engine's environment table: what kdSetenvNative sets, KDUtils.getEnvironment reads. */
    public static final Map<String, String> environment = Collections.synchronizedMap(new TreeMap<>());

    static final ExecutorService global = Executors.newCachedThreadPool();
    static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    private Engine() {}

    @Implements(className = "com.g5e.KDNativeContext")
    public static class ShadowKDNativeContext {
        @Implementation
        public static void dispatchMainAsync(Runnable task) {
            new Handler(Looper.getMainLooper()).post(task);
        }

        @Implementation
        public static void dispatchGlobalAsync(Runnable task) {
            global.execute(task);
        }

        /** The delay is in nanoseconds. */
        @Implementation
        public static void dispatchGlobalAfter(long delay, Runnable task) {
            timer.schedule(() -> global.execute(task), delay, TimeUnit.NANOSECONDS);
        }

        @Implementation
        protected int kdSetenvNative(String name, String value) {
            environment.put(name, value);
            return 0;
        }

        /** The engine's asset archive is absent: no asset is found. */
        @Implementation
        protected int kdOpenAssetFd(String name, long[] range) {
            return -1;
        }
    }

    @Implements(className = "com.g5e.KDUtils")
    public static class ShadowKDUtils {
        @Implementation
        public static String getEnvironment(String key) {
            return environment.get(key);
        }

        /** The engine's string table is absent: a key stands for its own text. */
        @Implementation
        public static String getLocalized(String key) {
            return key;
        }
    }
}
