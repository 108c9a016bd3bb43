/*
 * Tracks a download run by KDDownloadFGSWorker under WorkManager: create enqueues a unique request
 * whose work name and request id both come from the download name, and query reattaches by that
 * name. Status methods go through refresh, which caches the fetched WorkInfo for 1.5 seconds, then
 * read output data once the work has succeeded or progress data before that. Bytes received come
 * from the temp file length.
 */
package com.g5e;

import android.app.Activity;
import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.IOException;
import java.util.UUID;

// Download run as a unique WorkManager job; the job id is the download name.
class KDNativeDownloadFGS extends KDNativeDownload
{
  public static KDNativeDownload create(KDNativeContext aContext, String aName, String aTempPath, String aUrl, String aHdrs, boolean aMetered)
  {
    Activity   activity = aContext.getActivity();

    // aMetered true accepts any connected network; false holds the work until an unmetered network
    // is available.
    NetworkType netType = (aMetered ? NetworkType.CONNECTED : NetworkType.UNMETERED);
    Constraints constraints = new Constraints.Builder().setRequiredNetworkType(netType).build();

    // The request id is parsed from aName, so aName must be a UUID string or UUID.fromString
    // throws IllegalArgumentException.
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(KDDownloadFGSWorker.class)
    .setId(UUID.fromString(aName))
    .setInputData(new Data.Builder().putString("url", aUrl).putString("headers", aHdrs).putString("tempPath", aTempPath).build())
    .setConstraints(constraints)
    .addTag("kd_download")
    .build();

    // KEEP leaves unfinished work of the same name in place and drops this request, so a repeated
    // create returns a handle to the download already under way.
    WorkManager.getInstance(activity).enqueueUniqueWork(aName, ExistingWorkPolicy.KEEP, request);

    return new KDNativeDownloadFGS(activity, aName);
  }

  private Data data()
  {
    // Only valid after refresh returned true. A finished worker's values sit in its output data;
    // while it runs they are read from progress data.
    return m_CachedInfo.getState() == WorkInfo.State.SUCCEEDED ? m_CachedInfo.getOutputData() : m_CachedInfo.getProgress();
  }

  public static KDNativeDownload query(KDNativeContext aContext, String aName)
  {
    Activity        activity = aContext.getActivity();
    KDNativeDownloadFGS download = new KDNativeDownloadFGS(activity, aName);

    // Without work info the download is still returned when the temp file holds data; only an
    // unknown id with an empty file throws.
    if(!download.refresh())
      if(download.fileLen() <= 0L)
        throw new KDNativeError(24);

    return download;
  }

  KDNativeDownloadFGS(Context aContext, String aName)
  {
    super(aContext, aName);
  }

  // Cached work info is reused for 1.5 seconds.
  private boolean refresh()
  {
    if(m_CachedInfo != null && (System.currentTimeMillis() - m_LastRefreshMs) < 1500L)
      return true;
    try
    {
      m_CachedInfo = WorkManager.getInstance(m_Context).getWorkInfoById(UUID.fromString(m_Uid)).get();
      m_LastRefreshMs = System.currentTimeMillis();
      return m_CachedInfo != null; // null for an id WorkManager does not know
    }
    catch(Exception aException)
    {
      // Clearing the cache makes the next call query WorkManager again instead of reusing old
      // info.
      m_CachedInfo = null;
      return false;
    }
  }

  private WorkInfo m_CachedInfo;

  private long m_LastRefreshMs;

  /// API METHODS: KDNativeDownload

  @Override
  public void Cancel()
  {
    WorkManager.getInstance(m_Context).cancelUniqueWork(m_Uid);
    deleteTempFile();
  }

  @Override
  public void Finish(String aTargetPath) throws IOException
  {
    // The temp file is moved before the work is cancelled, so an IOException from the move leaves
    // the work in place.
    moveTempFile(aTargetPath);
    WorkManager.getInstance(m_Context).cancelUniqueWork(m_Uid);
  }

  @Override
  public long GetBytes()
  {
    return fileLen();
  }

  @Override
  public long GetBytesTotal()
  {
    if(!refresh())
      return -1;
    long total = data().getLong("total", -1);
    return total >= 0 ? total : -1;
  }

  @Override
  public String GetLocalizedError()
  {
    if(!refresh())
      return null;
    // CANCELLED is reported with the same error text as FAILED; every other state gives null.
    switch(m_CachedInfo.getState())
    {
    case FAILED:
    case CANCELLED:
      {
        String key = m_CachedInfo.getOutputData().getString("error");
        if(key == null)
          key = "download_failed";
        return KDUtils.getLocalized(key);
      }
    case BLOCKED:
      return KDUtils.getLocalized("download_paused");
    default:
      return null;
    }
  }

  @Override
  public int GetState()
  {
    if(!refresh())
    {
      // When no work info is available but the temp file has data, the download is reported as
      // completed, the same as SUCCEEDED.
      if(fileLen() <= 0L)
        throw new KDNativeError(17);
      return KD_DOWNLOAD_COMPLETED;
    }
    switch(m_CachedInfo.getState())
    {
    case ENQUEUED:
    case RUNNING:
      return KD_DOWNLOAD_RUNNING;
    case BLOCKED:
      return KD_DOWNLOAD_PAUSED;
    case SUCCEEDED:
      return KD_DOWNLOAD_COMPLETED;
    default:
      return KD_DOWNLOAD_FAILED;
    }
  }

  @Override
  public String GetURL()
  {
    if(!refresh())
      return null;
    return data().getString("url");
  }
}
