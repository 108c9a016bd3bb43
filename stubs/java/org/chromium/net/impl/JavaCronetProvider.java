// Stand-in for Cronet's engine (native Android code that cannot load on the JVM): the served API's
// CronetProvider loads this class by name and it runs requests with the JDK's HttpURLConnection.
package org.chromium.net.impl;

import android.content.Context;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.net.ApiVersion;
import org.chromium.net.BidirectionalStream;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetProvider;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.ICronetEngineBuilder;
import org.chromium.net.UrlRequest;

public class JavaCronetProvider extends CronetProvider
{
    public JavaCronetProvider(Context context) { super(context); }

    @Override public CronetEngine.Builder createBuilder() { return new ExperimentalCronetEngine.Builder(new EngineBuilder()); }
    @Override public String getName() { return PROVIDER_NAME_FALLBACK; }
    @Override public String getVersion() { return ApiVersion.getCronetVersion(); }
    @Override public boolean isEnabled() { return true; }

    // enableHttp2 (and the inherited enableBrotli) are accepted and change nothing: HttpURLConnection speaks HTTP/1.1.
    static final class EngineBuilder extends ICronetEngineBuilder
    {
        @Override public ICronetEngineBuilder enableHttp2(boolean value) { return this; }
        @Override public ExperimentalCronetEngine build() { return new Engine(); }
        /**
         * These builder options throw here, whereas Cronet's own Java fallback builder accepts
         * them, so an app that sets any of them fails on this engine.
         */
        @Override public ICronetEngineBuilder addPublicKeyPins(String host, Set<byte[]> pins, boolean subdomains, Date expiry) { throw new UnsupportedOperationException(); }
        @Override public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) { throw new UnsupportedOperationException(); }
        @Override public ICronetEngineBuilder enableHttpCache(int mode, long maxSize) { throw new UnsupportedOperationException(); }
        @Override public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) { throw new UnsupportedOperationException(); }
        @Override public ICronetEngineBuilder enableQuic(boolean value) { throw new UnsupportedOperationException(); }
        @Override public ICronetEngineBuilder enableSdch(boolean value) { throw new UnsupportedOperationException(); }
        @Override public ICronetEngineBuilder setExperimentalOptions(String options) { throw new UnsupportedOperationException(); }
        @Override public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) { throw new UnsupportedOperationException(); }
        @Override public ICronetEngineBuilder setStoragePath(String path) { throw new UnsupportedOperationException(); }
        @Override public ICronetEngineBuilder setUserAgent(String userAgent) { throw new UnsupportedOperationException(); }
        @Override public String getDefaultUserAgent() { throw new UnsupportedOperationException(); }
    }

    static final class Engine extends ExperimentalCronetEngine
    {
        // Network steps of every request run on these daemon threads; callbacks go to the caller's executor.
        private static final ExecutorService NET = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cronet-http");
            t.setDaemon(true);
            return t;
        });

        @Override public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor)
        {
            return new JavaUrlRequest.Builder(url, callback, executor, NET);
        }
        @Override public void shutdown() { }
        @Override public String getVersionString() { return "Cronet/" + ApiVersion.getCronetVersion() + "@HttpURLConnection"; }
        @Override public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url, BidirectionalStream.Callback callback, Executor executor) { throw new UnsupportedOperationException(); }
        /**
         * Net logging and metrics throw here; Cronet's Java engine treats logging as a no-op and
         * returns empty metrics.
         */
        @Override public void startNetLogToFile(String fileName, boolean logAll) { throw new UnsupportedOperationException(); }
        @Override public void stopNetLog() { throw new UnsupportedOperationException(); }
        @Override public byte[] getGlobalMetricsDeltas() { throw new UnsupportedOperationException(); }
        /**
         * Throws here, while Cronet's Java engine returns the URL's own connection.
         */
        @Override public URLConnection openConnection(URL url) { throw new UnsupportedOperationException(); }
        @Override public URLStreamHandlerFactory createURLStreamHandlerFactory() { throw new UnsupportedOperationException(); }
    }
}
