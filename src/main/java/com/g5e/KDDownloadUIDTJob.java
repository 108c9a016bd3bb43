/*
 * JobService that runs a user-initiated data-transfer download. onStartJob reads url, headers and
 * tempPath from the job extras, starts a UrlDownloader and returns true, so the job keeps running
 * until a listener callback calls jobFinished. Each progress callback updates the reported network
 * bytes and the job notification. onStopJob cancels the download and returns true.
 */
package com.g5e;

import android.app.job.JobParameters;
import android.app.job.JobService;

import androidx.annotation.RequiresApi;

@RequiresApi
public class KDDownloadUIDTJob extends JobService {
    private UrlDownloader download;

    public KDDownloadUIDTJob() {
    }

    private void updateNotification(JobParameters params, String url, long bytes, long bytesTotal) {
        // Upload sizes are always reported as 0; only download byte counts are passed.
        this.updateEstimatedNetworkBytes(params, bytesTotal, 0L);
        this.updateTransferredNetworkBytes(params, bytes, 0L);
        // With the REMOVE end policy, the notification is dismissed when the job ends.
        this.setNotification(params, 1, UrlDownloader.buildProgressNotification(this, bytes, bytesTotal), JOB_END_NOTIFICATION_POLICY_REMOVE);
    }

    public void onCreate() {
        super.onCreate();
        UrlDownloader.createNotificationChannel(this);
    }

    public boolean onStartJob(final JobParameters params) {
        String url = params.getExtras().getString("url");
        String headers = params.getExtras().getString("headers");
        String tempPath = params.getExtras().getString("tempPath");
        if (url != null && tempPath != null) {
            // The initial notification shows 0 bytes of an unknown total, passed as -1.
            this.updateNotification(params, url, 0L, -1L);
            this.download = new UrlDownloader();
            this.download.start(this, url, headers, tempPath, new UrlDownloader.DownloadListener() {
                public void onSucceeded(String url, long bytesDownloaded) {
                    // Before finishing, a successful download writes its URL to a sidecar file
                    // next to the temp path.
                    KDNativeDownload.writeUrlFile(tempPath, url);
                    KDDownloadUIDTJob.this.updateNotification(params, url, bytesDownloaded, bytesDownloaded);
                    // Passing false to jobFinished means the job is not rescheduled.
                    KDDownloadUIDTJob.this.jobFinished(params, false);
                    KDDownloadUIDTJob.this.download = null;
                }

                public void onCanceled(String url) {
                    KDDownloadUIDTJob.this.jobFinished(params, false);
                    KDDownloadUIDTJob.this.download = null;
                }

                public void onProgress(String url, long bytesDownloaded, long bytesTotal) {
                    KDDownloadUIDTJob.this.updateNotification(params, url, bytesDownloaded, bytesTotal);
                }

                public void onFailed(String url, String error) {
                    KDDownloadUIDTJob.this.jobFinished(params, false);
                    KDDownloadUIDTJob.this.download = null;
                }
            });
            return true;
        } else {
            // Missing extras end the job at once, and returning false tells the system no work is
            // still running.
            this.jobFinished(params, false);
            return false;
        }
    }

    public boolean onStopJob(JobParameters params) {
        if (this.download != null) {
            this.download.cancel();
            this.download = null;
        }

        // Under the JobService contract, returning true asks for the stopped job to be
        // rescheduled.
        return true;
    }

    static void setDownload(KDDownloadUIDTJob job, UrlDownloader download) {
        job.download = download;
    }

    static void reportProgress(KDDownloadUIDTJob job, JobParameters params, String url, long bytesDownloaded, long bytesTotal) {
        job.updateNotification(params, url, bytesDownloaded, bytesTotal);
    }

    public void onNetworkChanged(JobParameters params) {
    }
}
