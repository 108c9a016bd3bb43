/*
 * WorkManager worker that runs a URL download as a foreground service. startWork checks the url
 * and tempPath input, requests foreground status with an initial progress notification, and
 * returns a future that starts a UrlDownloader once that request completes. A
 * WorkerDownloadListener completes the future when the download succeeds, fails or is cancelled.
 * Cancelling the future or stopping the worker cancels the running download and drops the
 * reference.
 */
package com.g5e;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

public class KDDownloadFGSWorker extends ListenableWorker {
    private UrlDownloader download;

    public KDDownloadFGSWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        // The notification channel is created in the constructor, before any progress notification
        // is built.
        UrlDownloader.createNotificationChannel(context);
    }

    /**
     * Static accessor that lets WorkerDownloadListener build progress notifications through the
     * private method.
     */
    static ForegroundInfo foregroundInfoFor(KDDownloadFGSWorker worker, long bytesDownloaded, long bytesTotal) {
        return worker.createForegroundInfo(bytesDownloaded, bytesTotal);
    }

    private ForegroundInfo createForegroundInfo(long bytesDownloaded, long bytesTotal) {
        Notification notification = UrlDownloader.buildProgressNotification(getApplicationContext(), bytesDownloaded, bytesTotal);
        // Notification id 1 is used every time, so each update replaces the same notification.
        return new ForegroundInfo(1, notification);
    }

    private static ListenableFuture<Result> failedFuture(String msg) {
        return CallbackToFutureAdapter.getFuture(completer ->
                completeWithError(msg, completer));
    }

    @NonNull
    public ListenableFuture<Result> startWork() {
        String url = this.getInputData().getString("url");
        String headers = this.getInputData().getString("headers");
        String tempPath = this.getInputData().getString("tempPath");
        if (url == null || tempPath == null) {
            // Missing input ends the work with a failure result carrying an error string, not with
            // an exception.
            return failedFuture("Missing url or tempPath in input data");
        }

        // The first notification reports 0 bytes and a total of -1, before the download size is
        // known.
        ListenableFuture<Void> foregroundFuture = this.setForegroundAsync(this.createForegroundInfo(0L, -1L));
        return CallbackToFutureAdapter.getFuture(completer ->
                awaitAndStart(foregroundFuture, url, headers, tempPath, completer));
    }

    private Object awaitAndStart(ListenableFuture<Void> foregroundFuture, String url, String headers, String tempPath, CallbackToFutureAdapter.Completer<Result> completer) {
        foregroundFuture.addListener(() ->
                startDownload(foregroundFuture, url, headers, tempPath, completer), Runnable::run);
        completer.addCancellationListener(this::stopDownload, Runnable::run);
        // The returned string only labels the adapter's future for debugging.
        return "KDDownloadFGSWorker";
    }

    private void startDownload(ListenableFuture<Void> foregroundFuture, String url, String headers, String tempPath, CallbackToFutureAdapter.Completer<Result> completer) {
        try {
            // get() rethrows any failure of the foreground request, which goes to setException, so
            // the download never starts without foreground status.
            foregroundFuture.get();
            this.download = new UrlDownloader();
            this.download.start(this.getApplicationContext(), url, headers, tempPath, new WorkerDownloadListener(this, completer));
        } catch (Exception e) {
            completer.setException(e);
        }

    }

    private void stopDownload() {
        if (this.download != null) {
            this.download.cancel();
            this.download = null;
        }

    }

    @Override
    public void onStopped() {
        super.onStopped();
        if (this.download != null) {
            this.download.cancel();
            this.download = null;
        }

    }

    private static Object completeWithError(String msg, CallbackToFutureAdapter.Completer<Result> completer) {
        completer.set(Result.failure((new Data.Builder()).putString("error", msg).build()));
        // The returned string only labels the adapter's future.
        return "error";
    }
}
