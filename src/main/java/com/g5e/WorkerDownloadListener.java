/*
 * Connects UrlDownloader callbacks to a KDDownloadFGSWorker. Success and failure complete the
 * worker's future with Result data, and cancellation cancels it. Each progress update is published
 * both as WorkManager progress data and as a refreshed foreground notification.
 */
package com.g5e;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;

class WorkerDownloadListener implements UrlDownloader.DownloadListener {
    final KDDownloadFGSWorker worker;
    final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;

    WorkerDownloadListener(KDDownloadFGSWorker worker, CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        this.worker = worker;
        this.completer = completer;
    }

    public void onSucceeded(String url, long bytesDownloaded) {
        // On success the total is set to the downloaded byte count.
        Data output = (new Data.Builder()).putString("url", url).putLong("bytes", bytesDownloaded).putLong("total", bytesDownloaded).build();
        this.completer.set(ListenableWorker.Result.success(output));
    }

    public void onCanceled(String url) {
        this.completer.setCancelled();
    }

    public void onProgress(String url, long bytesDownloaded, long bytesTotal) {
        Data progress = (new Data.Builder()).putLong("bytes", bytesDownloaded).putLong("total", bytesTotal).putString("url", url).build();
        this.worker.setProgressAsync(progress);
        ForegroundInfo foregroundInfo = KDDownloadFGSWorker.foregroundInfoFor(this.worker, bytesDownloaded, bytesTotal);
        // Notifying with the foreground info's own id replaces the current notification instead of
        // adding another.
        NotificationManagerCompat.from(this.worker.getApplicationContext()).notify(foregroundInfo.getNotificationId(), foregroundInfo.getNotification());
    }

    public void onFailed(String url, String error) {
        // The failure data carries both the error text and the url.
        this.completer.set(ListenableWorker.Result.failure((new Data.Builder()).putString("error", error).putString("url", url).build()));
    }
}
