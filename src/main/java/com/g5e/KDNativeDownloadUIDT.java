/*
 * Runs a download as a user-initiated JobScheduler job in a namespaced scheduler, keyed by a
 * non-negative id derived from the download name's hash. create schedules KDDownloadUIDTJob with
 * the URL, optional headers and temp path as extras; query and the constructor rebuild the same id
 * to find the job. State is inferred from whether the job is still pending and whether the temp
 * file has data.
 */
package com.g5e;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.annotation.RequiresApi;

import java.io.IOException;

@RequiresApi(api=Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
class KDNativeDownloadUIDT extends KDNativeDownload
{
  public static KDNativeDownload create(KDNativeContext aContext, String aName, String aTempPath, String aUrl, String aHdrs, boolean aMetered)
  {
    Activity       activity = aContext.getActivity();
    // Masking clears the sign bit so the id is non-negative; a hashCode of -5 gives 2147483643.
    // query and the constructor repeat this formula and must stay identical to it.
    final int      jobId = aName.hashCode() & 0x7FFFFFFF;
    ComponentName  component = new ComponentName(activity, KDDownloadUIDTJob.class);

    PersistableBundle extras = new PersistableBundle();
    extras.putString("url", aUrl);
    if(aHdrs != null)  extras.putString("headers", aHdrs);
    extras.putString("tempPath", aTempPath);

    JobInfo info = new JobInfo.Builder(jobId, component)
    .setUserInitiated(true)
    .setRequiredNetworkType(aMetered ? JobInfo.NETWORK_TYPE_ANY : JobInfo.NETWORK_TYPE_UNMETERED)
    .setExtras(extras)
    .build();

    // Any result other than RESULT_SUCCESS is thrown as KDNativeError with code 18.
    if(getJobScheduler(activity).schedule(info) != JobScheduler.RESULT_SUCCESS)
      throw new KDNativeError(18);
    return new KDNativeDownloadUIDT(activity, aName, aUrl);
  }

  private static JobScheduler getJobScheduler(Context aContext)
  {
    JobScheduler base = (JobScheduler) aContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    return base.forNamespace(JOB_NAMESPACE);
  }

  public static KDNativeDownload query(KDNativeContext aContext, String aName)
  {
    Activity       activity = aContext.getActivity();
    final int      jobId = aName.hashCode() & 0x7FFFFFFF;
    JobInfo        info = getJobScheduler(activity).getPendingJob(jobId);

    // There is no temp-file fallback here: a job that is no longer pending cannot be queried.
    if(info == null)
      throw new KDNativeError(24);
    return new KDNativeDownloadUIDT(activity, aName, info.getExtras().getString("url"));
  }

  KDNativeDownloadUIDT(Context aContext, String aName, String aUrl)
  {
    super(aContext, aName);
    m_Url = aUrl;
    m_JobId = aName.hashCode() & 0x7FFFFFFF;
  }

  private final String m_Url;
  private final int m_JobId;

  /// API METHODS: KDNativeDownload

  @Override
  public void Cancel()
  {
    getJobScheduler(m_Context).cancel(m_JobId);
    deleteTempFile();
  }

  @Override
  public void Finish(String aTargetPath) throws IOException
  {
    // If the move throws, the job is not cancelled.
    moveTempFile(aTargetPath);
    getJobScheduler(m_Context).cancel(m_JobId);
  }

  @Override
  public long GetBytes()
  {
    return fileLen();
  }

  @Override
  public long GetBytesTotal()
  {
    // Returns -1 when no size has been recorded under m_Uid.
    Long total = UrlDownloader.sizesByName.get(m_Uid);
    return total != null ? total : -1;
  }

  @Override
  public String GetLocalizedError()
  {
    return (GetState() == KD_DOWNLOAD_FAILED) ? KDUtils.getLocalized("download_failed") : null;
  }

  @Override
  public int GetState()
  {
    JobScheduler scheduler = getJobScheduler(m_Context);

    JobInfo info = scheduler.getPendingJob(m_JobId);
    // With no pending user-initiated job, the job has ended, and the outcome is inferred from the
    // temp file: data means completed, none means failed.
    if(info == null || !info.isUserInitiated())
      return fileLen() > 0 ? KD_DOWNLOAD_COMPLETED : KD_DOWNLOAD_FAILED;
    // A pending user-initiated job always reads as running; this class never reports paused.
    return KD_DOWNLOAD_RUNNING;
  }

  @Override
  public String GetURL()
  {
    return m_Url;
  }
}
