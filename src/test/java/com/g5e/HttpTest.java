/*
 * Runs KDNativeHttp against a real HttpServer on a free loopback port. Shadows turn each native
 * callback into a line in reports, such as "7 status 200", "7 body hello" or "7 done 0", where the
 * number is the ptr passed to buildAndStart. The shadowed dispatchGlobalAfter only records the
 * delay and the task, so a test decides when a request's timeout fires. setUp clears the shared
 * lists, starts the server and calls KDNativeHttp.init before any request, and every test then
 * polls reports for that request's "done" line.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import engine.Engine;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HttpTest.ShadowHttp.class, HttpTest.ShadowContext.class})
public class HttpTest {
    // Static because the shadow methods are static. A copy-on-write list because they append from
    // the request's threads while the test thread polls.
    static final List<String> reports = new CopyOnWriteArrayList<>();
    static final List<Long> timeouts = new CopyOnWriteArrayList<>();
    // Filled in step with timeouts, so the task at index i belongs to the i-th request that
    // scheduled a timeout in the test.
    static final List<Runnable> timeoutTasks = new CopyOnWriteArrayList<>();

    @Implements(KDNativeHttp.class)
    public static class ShadowHttp {
        @Implementation
        protected static void nativeOnResponseStarted(long ptr, int status) {
            reports.add(ptr + " status " + status);
        }

        @Implementation
        protected static void nativeOnReadCompleted(long ptr, ByteBuffer buffer, int length) {
            // Takes exactly length bytes from the buffer's current position, so each read
            // completion adds its own body line: the stalled body below shows up as "2 body h".
            byte[] bytes = new byte[length];
            buffer.get(bytes);
            reports.add(ptr + " body " + new String(bytes, StandardCharsets.UTF_8));
        }

        @Implementation
        protected static void nativeOnComplete(long ptr, int error) {
            reports.add(ptr + " done " + error);
        }
    }

    // The timeout is recorded rather than waited for.
    @Implements(className = "com.g5e.KDNativeContext")
    public static class ShadowContext extends Engine.ShadowKDNativeContext {
        @Implementation
        public static void dispatchGlobalAfter(long delay, Runnable task) {
            timeouts.add(delay);
            timeoutTasks.add(task);
        }
    }

    private HttpServer server;
    private final List<String> received = new CopyOnWriteArrayList<>();
    // hung opens once the server has sent the first byte of the stalled body. release lets that
    // handler return, and tearDown opens it so no handler is left waiting.
    private final CountDownLatch hung = new CountDownLatch(1), release = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        reports.clear();
        timeouts.clear();
        timeoutTasks.clear();
        // Port 0 lets the system choose a free port, which url() reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        KDNativeHttp.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Opened before stopping the server, so a handler still stalled in /hang returns at once
        // instead of waiting out its 10 seconds.
        release.countDown();
        server.stop(0);
    }

    private void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        // Reads the whole request body before replying. An absent X-Req header shows as "null" in
        // the entry.
        received.add(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("X-Req") + " "
                + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (path.equals("/hang")) {
            // The body stalls after its first bytes.
            x.sendResponseHeaders(200, 5);
            x.getResponseBody().write('h');
            x.getResponseBody().flush();
            hung.countDown();
            try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            x.close();
            return;
        }
        // /ok answers 200 with "hello"; every other path answers 404 with "nope". Both replies
        // carry the X-Reply header.
        byte[] body = (path.equals("/ok") ? "hello" : "nope").getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("X-Reply", "pong");
        x.sendResponseHeaders(path.equals("/ok") ? 200 : 404, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static KDNativeHttp start(String url, String method, long ptr) {
        KDNativeHttp http = new KDNativeHttp(url, method);
        http.buildAndStart(ptr);
        return http;
    }

    private static void awaitDone(long ptr) throws InterruptedException {
        // Polls every 5 ms and fails after 5 seconds if no line starts with the ptr followed by "
        // done".
        for (long end = System.nanoTime() + 5_000_000_000L; reports.stream().noneMatch(r -> r.startsWith(ptr + " done")); Thread.sleep(5))
            assertTrue("timed out", System.nanoTime() < end);
    }

    @Test
    public void postSendsHeadersAndBodyAndReportsResponse() throws Exception {
        KDNativeHttp http = new KDNativeHttp(url("/ok"), "POST");
        http.addRequestHeader("X-Req", "yes");
        byte[] form = "a=1&b=2".getBytes(StandardCharsets.UTF_8);
        // flip sets the limit to the 7 bytes put and the position back to 0, so the whole form is
        // what gets sent.
        http.setPostByteBuffer(ByteBuffer.allocateDirect(form.length).put(form).flip());
        http.buildAndStart(7);
        awaitDone(7);
        assertEquals(List.of("POST yes a=1&b=2"), received);
        assertEquals(List.of("7 status 200", "7 body hello", "7 done 0"), reports);
        // The server sent "X-Reply", so this lookup is expected to ignore case.
        assertEquals("pong", http.getResponseHeader("x-reply"));
        // One request schedules exactly one timeout, with this delay.
        assertEquals(List.of(60_000_000_000L), timeouts);
    }

    @Test
    public void completionReportsErrorStatusFailureAndTimeout() throws Exception {
        start(url("/missing"), "GET", 1);
        awaitDone(1);
        // A 404 still reports its status and body before completing, with code 24 rather than 0.
        assertEquals(List.of("1 status 404", "1 body nope", "1 done 24"), reports);

        start(url("/hang"), "GET", 2);
        // Waits until the server stalls and then until the one byte has come through, so the
        // timeout hits a read that is waiting for more.
        assertTrue(hung.await(5, TimeUnit.SECONDS));
        for (long end = System.nanoTime() + 5_000_000_000L; !reports.contains("2 body h"); Thread.sleep(5))
            assertTrue("timed out", System.nanoTime() < end);
        Thread.sleep(100);
        long cancelled = System.nanoTime();
        // Index 1 because the /missing request scheduled the first timeout. Running the task here
        // acts as this request's timeout expiring.
        timeoutTasks.get(1).run();
        awaitDone(2);
        // Completion must follow within 2 seconds, well before release would let the server finish
        // the body.
        assertTrue("the timeout waited for the stalled body", System.nanoTime() - cancelled < 2_000_000_000L);
        // Only the last line is checked, because the lines of requests 1 and 2 stay in the list.
        assertEquals("2 done 36", reports.get(reports.size() - 1));

        // The URL is taken while the server still runs, because url() reads its port. After stop
        // nothing listens there, and the request completes with code 18.
        String closed = url("/ok");
        release.countDown();
        server.stop(0);
        start(closed, "GET", 3);
        awaitDone(3);
        assertEquals("3 done 18", reports.get(reports.size() - 1));
    }
}
