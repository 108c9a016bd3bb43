// Stand-in for Cronet's native URL request: one HTTP exchange (redirects, upload, streamed body) over the
// JDK's HttpURLConnection, network steps on a background thread, callbacks through the caller's executor.
package org.chromium.net.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.chromium.net.CronetException;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

final class JavaUrlRequest extends ExperimentalUrlRequest
{
    private final Executor net, executor, uploadExecutor;
    private final UrlRequest.Callback callback;
    private final List<String> headers, urlChain = new ArrayList<>();
    private String url, method, redirect;
    private UploadDataProvider upload;
    private boolean started, uploaded;
    private volatile boolean done;
    private volatile HttpURLConnection conn;
    private InputStream in;
    private volatile Info info;

    private JavaUrlRequest(Builder b)
    {
        net = b.net; executor = b.executor; uploadExecutor = b.uploadExecutor; callback = b.callback;
        headers = b.headers; url = b.url; upload = b.upload;
        method = b.method != null ? b.method : upload != null ? "POST" : "GET";
    }

    /**
     * Nothing checks here that an upload comes with a Content-Type header, which Cronet requires
     * and rejects the request without.
     */
    @Override public synchronized void start()
    {
        if (started)
            throw new IllegalStateException("Request is already started.");
        started = true;
        urlChain.add(url);
        net.execute(this::connect);
    }

    @Override public synchronized void followRedirect()
    {
        if (redirect == null)
            throw new IllegalStateException("No redirect to follow.");
        url = redirect;
        redirect = null;
        urlChain.add(url);
        net.execute(this::connect);
    }

    @Override public void read(ByteBuffer buffer)
    {
        if (!buffer.hasRemaining())
            throw new IllegalArgumentException("ByteBuffer is already full.");
        // No state check: a read before onResponseStarted or while another read is pending is not
        // rejected, while Cronet throws IllegalStateException.
        net.execute(() -> {
            try
            {
                byte[] chunk = new byte[buffer.remaining()];
                int n = in.read(chunk);
                Info now = info;
                if (n < 0)
                {
                    finish(() -> callback.onSucceeded(this, now));
                    return;
                }
                buffer.put(chunk, 0, n);
                now.received += n;
                post(() -> callback.onReadCompleted(this, now, buffer));
            }
            catch (IOException | RuntimeException e) { fail(e); }
        });
    }

    @Override public void cancel()
    {
        Info now = info;
        finish(() -> callback.onCanceled(this, now));
    }

    @Override public boolean isDone() { return done; }

    /**
     * Throws here; Cronet reports the request's current status to the listener.
     */
    @Override public void getStatus(UrlRequest.StatusListener listener) { throw new UnsupportedOperationException(); }

    // One hop: send the request (and body), then report a redirect or the response start.
    private void connect()
    {
        try
        {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            conn = c;
            if (done)
                return;
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod(method);
            // No User-Agent is added when the caller sets none, so HttpURLConnection's default
            // goes out rather than the engine's user agent Cronet would send.
            for (int i = 0; i < headers.size(); i += 2)
                c.setRequestProperty(headers.get(i), headers.get(i + 1));
            if (upload != null)
                sendBody(c);
            int code = c.getResponseCode();
            Info got = new Info(c, url, urlChain);
            info = got;
            String location = c.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null)
            {
                c.disconnect();
                String to = new URL(new URL(url), location).toString();
                synchronized (this) { redirect = to; }
                // 303, and 301/302 after a POST, go on as a GET without the body; 307/308 resend it.
                if (code == 303 && !method.equals("HEAD") || (code == 301 || code == 302) && method.equals("POST"))
                {
                    method = "GET";
                    closeUpload();
                }
                post(() -> callback.onRedirectReceived(this, got, to));
                return;
            }
            InputStream body = code >= 400 ? c.getErrorStream() : c.getInputStream();
            in = body != null ? body : InputStream.nullInputStream();
            post(() -> callback.onResponseStarted(this, got));
        }
        catch (IOException | RuntimeException e) { fail(e); }
    }

    private void sendBody(HttpURLConnection c) throws IOException
    {
        if (uploaded)
            await(sink -> upload.rewind(sink));
        uploaded = true;
        long length = upload.getLength();
        c.setDoOutput(true);
        if (length >= 0)
            c.setFixedLengthStreamingMode(length);
        else
            c.setChunkedStreamingMode(0);
        ByteBuffer buf = ByteBuffer.allocate(16 * 1024);
        try (OutputStream out = c.getOutputStream())
        {
            for (long sent = 0; length < 0 || sent < length; )
            {
                buf.clear();
                boolean last = await(sink -> upload.read(sink, buf));
                // Chunks beyond the declared length are written without the length check Cronet
                // makes, which fails the request.
                out.write(buf.array(), 0, buf.position());
                sent += buf.position();
                if (last)
                    break;
            }
        }
    }

    private interface SinkStep { void run(UploadDataSink sink) throws Exception; }

    // Runs one provider call on the upload executor and waits for its answer through the sink.
    private boolean await(SinkStep step) throws IOException
    {
        BlockingQueue<Object> answer = new ArrayBlockingQueue<>(1);
        UploadDataSink sink = new UploadDataSink()
        {
            @Override public void onReadSucceeded(boolean finalChunk) { answer.offer(finalChunk); }
            @Override public void onReadError(Exception e) { answer.offer(e); }
            @Override public void onRewindSucceeded() { answer.offer(false); }
            @Override public void onRewindError(Exception e) { answer.offer(e); }
        };
        uploadExecutor.execute(() -> {
            try { step.run(sink); }
            catch (Exception e) { answer.offer(e); }
        });
        try
        {
            Object got;
            while ((got = answer.poll(100, TimeUnit.MILLISECONDS)) == null)
                if (done)
                    throw new IOException("Request canceled during upload");
            if (got instanceof Exception)
                throw new IOException("Upload failed", (Exception) got);
            return (Boolean) got;
        }
        catch (InterruptedException e) { throw new IOException(e); }
    }

    private interface Step { void run() throws Exception; }

    // A non-final callback; skipped once the request is done, and an exception it throws fails the request.
    private void post(Step step)
    {
        executor.execute(() -> {
            if (done)
                return;
            try { step.run(); }
            catch (Exception e) { fail(e); }
        });
    }

    private void fail(Exception e)
    {
        Info now = info;
        finish(() -> callback.onFailed(this, now, new Failure(e)));
    }

    // Only the first of success, failure and cancel is reported, and it is the last callback.
    private void finish(Runnable last)
    {
        synchronized (this)
        {
            if (done)
                return;
            done = true;
        }
        // disconnect waits for a read blocked on a stalled body: it runs on a network thread, so this returns at once.
        HttpURLConnection c = conn;
        if (c != null)
            net.execute(c::disconnect);
        closeUpload();
        executor.execute(last);
    }

    private synchronized void closeUpload()
    {
        if (upload == null)
            return;
        try { upload.close(); }
        catch (IOException ignored) { }
        upload = null;
    }

    static final class Failure extends CronetException
    {
        Failure(Exception cause) { super(cause.toString(), cause); }
    }

    static final class Info extends UrlResponseInfo
    {
        private final String url, statusText;
        private final List<String> urlChain;
        private final int status;
        private final List<Map.Entry<String, String>> headerList = new ArrayList<>();
        private final Map<String, List<String>> headerMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        volatile long received;

        Info(HttpURLConnection c, String url, List<String> urlChain) throws IOException
        {
            this.url = url;
            this.urlChain = List.copyOf(urlChain);
            status = c.getResponseCode();
            statusText = c.getResponseMessage() != null ? c.getResponseMessage() : "";
            // Field 0 is the status line (no key); the rest come in the order the server sent them.
            for (int i = 0; c.getHeaderField(i) != null; i++)
            {
                String key = c.getHeaderFieldKey(i);
                if (key == null)
                    continue;
                headerList.add(new AbstractMap.SimpleImmutableEntry<>(key, c.getHeaderField(i)));
                headerMap.computeIfAbsent(key, k -> new ArrayList<>()).add(c.getHeaderField(i));
            }
        }

        @Override public String getUrl() { return url; }
        @Override public List<String> getUrlChain() { return urlChain; }
        @Override public int getHttpStatusCode() { return status; }
        @Override public String getHttpStatusText() { return statusText; }
        @Override public List<Map.Entry<String, String>> getAllHeadersAsList() { return headerList; }
        @Override public Map<String, List<String>> getAllHeaders() { return headerMap; }
        @Override public boolean wasCached() { return false; }
        @Override public String getNegotiatedProtocol() { return "http/1.1"; }
        @Override public String getProxyServer() { return null; }
        @Override public long getReceivedByteCount() { return received; }
    }

    static final class Builder extends ExperimentalUrlRequest.Builder
    {
        private final String url;
        private final UrlRequest.Callback callback;
        private final Executor executor, net;
        private final List<String> headers = new ArrayList<>();
        private String method;
        private UploadDataProvider upload;
        private Executor uploadExecutor;

        Builder(String url, UrlRequest.Callback callback, Executor executor, Executor net)
        {
            this.url = url; this.callback = callback; this.executor = executor; this.net = net;
        }

        @Override public Builder setHttpMethod(String method) { this.method = method; return this; }
        @Override public Builder addHeader(String name, String value) { headers.add(name); headers.add(value); return this; }
        @Override public Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) { upload = provider; uploadExecutor = executor; return this; }
        @Override public Builder setPriority(int priority) { return this; }
        @Override public Builder disableCache() { return this; }
        /**
         * Ignored: without it Cronet rejects callbacks run inline on a direct executor, but this
         * request never checks.
         */
        @Override public Builder allowDirectExecutor() { return this; }
        @Override public ExperimentalUrlRequest build() { return new JavaUrlRequest(this); }
    }
}
