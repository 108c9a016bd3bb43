/*
 * Tests downloads end to end against a local JDK HttpServer on a free port. serve logs each
 * request's Range and X-Test headers and answers with a 1000-byte body; the status, a Range-based
 * start offset and a mid-body stall are set per test. Downloads are polled through ShadowLooper
 * until they leave the running state, then checked by state, byte counts, temp file and finished
 * file. The tests cover the job path, resume and failure handling, cancelling a stalled transfer,
 * and the path through KDNativeDownloadFGS.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Byte i is i cast to byte, so values repeat every 256: BODY[300] is 44.
     */
    static final byte[] BODY = new byte[1000];
    static { for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i; }

    private HttpServer server;
    private String url;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because server threads read these while the test thread writes them.
     */
    private volatile int status = 200;
    private volatile boolean stall;
    /**
     * Holds a stalled response open; tearDown counts it down so that server thread can finish
     * before stop.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private KDNativeContext ctx;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
        ctx = Launch.nativeContext(Launch.mainActivity(null).get());
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private void serve(HttpExchange x) throws IOException {
        String range = x.getRequestHeaders().getFirst("Range");
        requests.add(range + " " + x.getRequestHeaders().getFirst("X-Test"));
        // With 206 the start is the digits of the Range header, so "bytes=300-" gives 300; every
        // other status starts at 0 and ignores Range.
        int from = status == 206 ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
        // A 2xx answer announces the rest of the body, 1000 - 300 = 700 bytes on a resume; -1 for
        // other statuses sends no body.
        x.sendResponseHeaders(status, status < 300 ? BODY.length - from : -1);
        try (OutputStream out = x.getResponseBody()) {
            // The stall sends 300 bytes and flushes them so they reach the client's temp file,
            // then blocks until release or until 10 s pass.
            if (stall) {
                out.write(BODY, 0, 300);
                out.flush();
                try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            } else if (status < 300) {
                out.write(BODY, from, BODY.length - from);
            }
        }
    }

    /**
     * The temp file is named by the download id in the external files dir, which lets tests see
     * partial progress.
     */
    private File temp(KDNativeDownload d) {
        return new File(ctx.getActivity().getExternalFilesDir(null), d.getID());
    }

    // A download whose temp file already holds some bytes.
    private KDNativeDownload partial(byte[] bytes) throws IOException {
        KDNativeDownload d = ctx.kdCreateDownload(url, null, true);
        // Bytes written right after creation are taken as already fetched: the resume tests see a
        // "bytes=300-" request.
        Files.write(temp(d).toPath(), bytes);
        return d;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms for at most 5 s, idling the main looper each round so callbacks posted
        // there can run; running out of time fails the test.
        for (long end = System.nanoTime() + 5_000_000_000L; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.nanoTime() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    // The host runs the job the app scheduled; waits until it has left the scheduler.
    private KDNativeDownload run(KDNativeDownload d) throws InterruptedException {
        await(() -> d.GetState() != KDNativeDownload.KD_DOWNLOAD_RUNNING);
        return d;
    }

    private static void assertError(int code, ThrowingRunnable call) {
        // KDNativeError puts the code in its message, so comparing messages checks the code.
        assertEquals("KDNativeError " + code, assertThrows(KDNativeError.class, call).getMessage());
    }

    @Test
    public void downloadsThroughUserInitiatedJob() throws Exception {
        // The first download passes a raw header block, which serve records as "null yes"; the
        // second passes none and is recorded as "null null".
        KDNativeDownload[] downloads = {ctx.kdCreateDownload(url, "X-Test: yes\r\n", true), ctx.kdCreateDownload(url, null, true)};
        for (KDNativeDownload d : downloads) {
            assertEquals(url, ctx.kdQueryDownload(d.getID()).GetURL());
            // Both are still running when queried, before anything has idled the looper.
            assertEquals(KDNativeDownload.KD_DOWNLOAD_RUNNING, d.GetState());
        }
        for (KDNativeDownload d : downloads) {
            run(d);
            assertEquals(KDNativeDownload.KD_DOWNLOAD_COMPLETED, d.GetState());
            assertEquals(1000, d.GetBytes());
            assertEquals(1000, d.GetBytesTotal());
            assertEquals(url, d.GetURL());
            File target = new File(ctx.getActivity().getFilesDir(), d.getID() + ".bin");
            // Finish puts the finished file at the target and removes the temp file; after that
            // the id is unknown, and queries fail with the same code as for an id never created.
            d.Finish(target.getPath());
            assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
            assertFalse(temp(d).exists());
            assertError(24, () -> ctx.kdQueryDownload(d.getID()));
        }
        // A set, because the two jobs may reach the server in either order; there is no Range
        // header since neither had a temp file.
        assertEquals(Set.of("null yes", "null null"), Set.copyOf(requests));
        // The notification with id 1 ends at "100%".
        Notification shown = shadowOf(ctx.getActivity().getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("100%", shown.extras.getString(Notification.EXTRA_TEXT));
        assertError(24, () -> ctx.kdQueryDownload("unknown"));
    }

    @Test
    public void resumesRestartsFailsAndCancels() throws Exception {
        status = 206;
        // 206 with 300 bytes already present: the request asks from 300, the server sends the
        // other 700, and the temp file ends equal to BODY.
        KDNativeDownload d = run(partial(Arrays.copyOf(BODY, 300)));
        assertEquals("bytes=300- null", requests.get(0));
        assertArrayEquals(BODY, Files.readAllBytes(temp(d).toPath()));
        assertEquals(1000, d.GetBytesTotal());

        status = 200;
        // A plain 200 to the same range request sends the whole body from 0; the 300 zero bytes do
        // not stay, since the file still ends equal to BODY.
        d = run(partial(new byte[300]));
        assertEquals("bytes=300- null", requests.get(1));
        assertArrayEquals(BODY, Files.readAllBytes(temp(d).toPath()));
        assertEquals(1000, d.GetBytesTotal());

        status = 416;
        // 416 sends no body, so the download fails and its temp file is deleted.
        d = run(partial(new byte[300]));
        assertFalse(temp(d).exists());
        assertEquals(KDNativeDownload.KD_DOWNLOAD_FAILED, d.GetState());

        status = 500;
        // A 500 on a fresh download ends the same way.
        d = run(ctx.kdCreateDownload(url, null, true));
        assertFalse(temp(d).exists());
        assertEquals(KDNativeDownload.KD_DOWNLOAD_FAILED, d.GetState());

        // A running download whose body stalls stops at once when cancelled.
        status = 200;
        stall = true;
        KDNativeDownload c = ctx.kdCreateDownload(url, null, true);
        // Waits until the 300 stalled bytes are on disk, so Cancel hits a transfer in progress.
        await(() -> temp(c).length() == 300);
        long cancelled = System.nanoTime();
        c.Cancel();
        ShadowLooper.idleMainLooper();
        // The server would hold the body for up to 10 s; the 2 s bound shows that Cancel does not
        // wait for it.
        assertTrue(System.nanoTime() - cancelled < 2_000_000_000L);
        assertFalse(temp(c).exists());
        assertEquals(KDNativeDownload.KD_DOWNLOAD_FAILED, c.GetState());
    }

    @Test
    public void downloadsThroughWorkerBelowSdk34() throws Exception {
        // The worker path is given a validated active network before the download is created.
        ConnectivityManager cm = ctx.getActivity().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        String id = UUID.randomUUID().toString();
        File temp = new File(ctx.getActivity().getExternalFilesDir(null), id);
        // Here the caller picks the id and the temp path itself.
        KDNativeDownloadFGS.create(ctx, id, temp.getPath(), url, null, true);
        Supplier<KDNativeDownload> query = () -> KDNativeDownloadFGS.query(ctx, id);
        // Waits for both the temp file and the completed state.
        await(() -> temp.exists() && query.get().GetState() == KDNativeDownload.KD_DOWNLOAD_COMPLETED);
        KDNativeDownload d = query.get();
        assertEquals(url, d.GetURL());
        assertEquals(1000, d.GetBytes());
        assertEquals(1000, d.GetBytesTotal());
        File target = new File(ctx.getActivity().getFilesDir(), "out.bin");
        d.Finish(target.getPath());
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));

        String id2 = UUID.randomUUID().toString();
        File temp2 = new File(ctx.getActivity().getExternalFilesDir(null), id2);
        KDNativeDownload c = KDNativeDownloadFGS.create(ctx, id2, temp2.getPath(), url, null, false);
        // Bytes are written so that Cancel has a temp file to delete.
        Files.write(temp2.toPath(), new byte[300]);
        c.Cancel();
        assertFalse(temp2.exists());
        assertEquals(KDNativeDownload.KD_DOWNLOAD_FAILED, KDNativeDownloadFGS.query(ctx, id2).GetState());
        // An id never created fails with the same code as through kdQueryDownload.
        assertError(24, () -> KDNativeDownloadFGS.query(ctx, UUID.randomUUID().toString()));
    }
}
