package com.g5e;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

/**
 * Downloads a URL's contents to a file with Cronet. If the target file already
 * exists, the download resumes from its current length with an HTTP Range request.
 */
public class UrlDownloader
{
    /**
     * One engine is shared by all downloads. volatile lets the unlocked check in getEngine see a
     * fully built engine.
     */
    private static volatile CronetEngine engine;
    /**
     * Callbacks of every download run one at a time on this single thread.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    private UrlRequest request;
    private FileChannel channel;
    /**
     * totalSize stays -1 until a usable Content-Length arrives.
     */
    private long bytesDone, lastUpdateTime, totalSize = -1;
    private DownloadListener listener;

    static final ConcurrentHashMap<String,Long> sizesByName=new ConcurrentHashMap<>();

    private static CronetEngine getEngine(Context context)
    {
        if (engine != null)
            return engine;
        synchronized (UrlDownloader.class)
        {
            if (engine == null)
            {
                // Built from the application context so the shared engine holds no Activity.
                engine = new CronetEngine.Builder(context.getApplicationContext())
                        .enableHttp2(true).enableBrotli(true).build();
            }
        }
        return engine;
    }

    /**
     * Resumes from the current length of outPath. outPath must name a parent directory, because
     * parent.mkdirs() is called on it unchecked.
     */
    public void start(final Context context, final String url, final String headers, final String outPath, DownloadListener downloadListener)
    {
        // ensure the target directory exists and read current file length for resume
        File outFile = new File(outPath);
        File parent = outFile.getParentFile();
        parent.mkdirs();
        long resumeFrom = outFile.exists() ? outFile.length() : 0;

        this.listener = downloadListener;
        this.bytesDone = resumeFrom;
        final long PROGRESS_INTERVAL = 1500; // ms between progress callbacks

        class Callback extends UrlRequest.Callback
        {
            @Override public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newUrl) { request.followRedirect(); }
            @Override
            public void onResponseStarted(UrlRequest request, UrlResponseInfo info)
            {
                int code = info.getHttpStatusCode();
                if (code == 416)
                { // Range Not Satisfiable: drop the partial file and report the failure
                    // Cancelling also makes Cronet call onCanceled, so the listener hears
                    // onCanceled after this onFailed.
                    request.cancel();
                    bytesDone = 0;
                    new File(outPath).delete();
                    listener.onFailed(url, "download_failed_fetching_url");
                    return;
                }
                if (code < 200 || code >= 300)
                {
                    request.cancel();
                    listener.onFailed(url, "download_failed_fetching_url");
                    return;
                }
                // 200 instead of 206 for our Range request means the server ignored it and is
                // sending the whole file from the start — don't keep the stale resume offset,
                // or the recorded total size gets added to twice.
                if (code == 200 && resumeFrom > 0)
                    bytesDone = 0;
                // total length: bytes-to-come plus what we already have is the real size.
                try
                {
                    List<String> clens = info.getAllHeaders().get("Content-Length");
                    if (clens != null && !clens.isEmpty())
                    {
                        totalSize = Long.parseLong(clens.get(0)); // for a 206 response ("Content-Length") covers only the bytes sent now
                        // A resumed 206 reports only the remaining bytes. For example, 300 bytes
                        // on disk plus Content-Length 700 gives totalSize 1000.
                        totalSize+=bytesDone;
                        // Keyed by bare file name, not full path. Written before any body byte
                        // arrives.
                        sizesByName.put(new File(outPath).getName(),totalSize);
                    }
                }
                catch (NumberFormatException ignored) { }
                // Appends only when bytesDone > 0, which means a 206 resume. A 200 after a resume
                // attempt has reset bytesDone to 0, so the file is truncated and rewritten from
                // the start.
                try { channel = new FileOutputStream(outPath, bytesDone > 0).getChannel(); }
                catch (IOException e)
                {
                    request.cancel();
                    closeChannel();
                    listener.onFailed(url, "download_failed_file_missing_body");
                    return;
                }
                request.read(ByteBuffer.allocateDirect(64 * 1024));
                listener.onProgress(url, bytesDone, totalSize);
            }

            @Override
            public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer buffer)
            { // a chunk landed — write it and keep reading
                // Cronet leaves the position after the received bytes; flip makes them readable
                // from index 0.
                buffer.flip();
                try
                {
                    // A single write may take fewer bytes than remain, so keep writing until the
                    // buffer is drained.
                    while (buffer.hasRemaining())
                        bytesDone += channel.write(buffer);
                    // lastUpdateTime starts at 0, so the first chunk always reports progress.
                    // After that, reports come at most every 1500 ms.
                    if (System.currentTimeMillis() - lastUpdateTime >= PROGRESS_INTERVAL)
                    {
                        lastUpdateTime = System.currentTimeMillis();
                        listener.onProgress(url, bytesDone, totalSize);
                    }
                }
                catch (IOException e)
                {
                    request.cancel();
                    closeChannel();
                    String reason = (e.getMessage() != null && e.getMessage().contains("No space"))
                            ? "download_failed_sdcard_full"
                            : "download_failed_file_missing_body";
                    listener.onFailed(url, reason);
                    return;
                }
                // The same 64 KiB direct buffer is reused for every read.
                buffer.clear();
                request.read(buffer);
            }

            @Override
            public void onSucceeded(UrlRequest request, UrlResponseInfo info)
            {
                // The channel is closed before success is reported, so the listener sees a
                // finished file.
                closeChannel();
                // Without a Content-Length header totalSize is still its -1 sentinel;
                // fall back to the number of bytes actually written.
                if (totalSize < 0)
                    totalSize = bytesDone;
                // Records bytesDone, which includes any bytes kept from before a resume.
                sizesByName.put(new File(outPath).getName(),bytesDone);
                listener.onSucceeded(url, bytesDone);
            }
            @Override public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException error)
            { // release the output file, then report an HTTP error or a generic failure
                closeChannel();
                // info is null when no response arrived at all; that case, like statuses below
                // 400, reports the generic failure.
                String userErr = (info != null && info.getHttpStatusCode() >= 400) ? "download_failed_fetching_url" : "download_failed";
                listener.onFailed(url, userErr);
            }
            @Override public void onCanceled(UrlRequest request, UrlResponseInfo info) {closeChannel();listener.onCanceled(url);}
        }
        UrlRequest.Builder b = getEngine(context).newUrlRequestBuilder(url, new Callback(),executor);
        b.setHttpMethod("GET");
        if (resumeFrom > 0)
        	b.addHeader("Range", "bytes=" + resumeFrom + "-");
        if (headers != null)
        {
            // Each CR or LF is its own delimiter, so blank lines between headers are skipped.
            StringTokenizer strtok = new StringTokenizer(headers, "\r\n");
            while (strtok.hasMoreTokens())
            {
                String tk = strtok.nextToken();
                int pos = tk.indexOf(": "); // will be < 0 if not found
                // pos > 0 skips lines without ": " and lines starting with it. The value begins
                // after the two-character separator.
                if (pos > 0)
                    b.addHeader(tk.substring(0, pos), tk.substring(pos + 2));
            }
        }
        request = b.build();
        request.start();
    }
    /**
     * Stops the request and releases the file; bytes already written stay on disk for a later
     * resume.
     */
    public void cancel()
    {
        if (request != null)
        {
            request.cancel();
            request = null;
        }
        // release the output file on the callbacks' thread, after any write under way; what was
        // already written stays for a later resume
        executor.execute(this::closeChannel);
    }
    /**
     * Safe to call repeatedly; a second call finds channel null and returns.
     */
    private void closeChannel()
    {
        FileChannel channelNow = this.channel;
        if (channelNow == null)
            return;
        try
        { channelNow.close(); }
        catch (IOException ignored) {}
        channel = null;
    }

    public interface DownloadListener
    {
        void onProgress(String url, long done, long total);
        void onCanceled(String url);
        void onFailed(String url, String error);
        /** @param totalBytes the number of bytes in the downloaded file. */
        void onSucceeded(String url, long totalBytes);
    }
    public static Notification buildProgressNotification(Context context, long bytesDone, long totalSize)
    {
        // For example, 512 of 2048 bytes gives 25. An unknown or zero total shows 0 and an
        // indeterminate bar.
        int pct = totalSize > 0 ? (int) (bytesDone * 100 / totalSize) : 0;
        return new NotificationCompat.Builder(context, "kd_download")
                .setContentTitle("Downloading...").setContentText(pct + "%")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setProgress(100, pct, totalSize <= 0).setOngoing(true).build();
    }
    /**
     * The channel id must match the one used in buildProgressNotification.
     */
    public static void createNotificationChannel(Context context)
    {
        NotificationManagerCompat.from(context).createNotificationChannel(
                new NotificationChannelCompat.Builder("kd_download", NotificationManagerCompat.IMPORTANCE_LOW).setName("Downloads").build());
    }
}
