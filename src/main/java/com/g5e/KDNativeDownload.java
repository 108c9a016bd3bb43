/*
 * Abstract base for a background download identified by a random UUID, whose temp file lives under
 * the app's external files directory with that UUID as its name. create chooses
 * KDNativeDownloadUIDT on Android 14 and later and KDNativeDownloadFGS otherwise, and query uses
 * the same split to look up an existing download by id. Subclasses report state with the
 * KD_DOWNLOAD constants and use the helpers here to measure, move or delete the temp file.
 */
package com.g5e;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public abstract class KDNativeDownload {
    /**
     * State codes that subclasses return from GetState.
     */
    public static final int KD_DOWNLOAD_RUNNING = 0;
    public static final int KD_DOWNLOAD_PAUSED = 1;
    public static final int KD_DOWNLOAD_COMPLETED = 2;
    public static final int KD_DOWNLOAD_FAILED = 3;

    protected final Context m_Context;
    protected final String m_Uid;

    static final String JOB_NAMESPACE = "kd_download";
    protected KDNativeDownload(Context context, String jobName) {
        m_Context = context;
        m_Uid = jobName;
    }

    protected long fileLen() {
        File temp = new File(this.m_Context.getExternalFilesDir(null), this.m_Uid);
        // Returns 0 when the temp file does not exist yet.
        return temp.exists() ? temp.length() : 0;
    }

    protected void moveTempFile(String destFilePath) throws IOException {
        File srcFile = new File(this.m_Context.getExternalFilesDir(null), this.m_Uid);
        File destFile = new File(destFilePath);

        if (!srcFile.exists()) {
            throw new IOException("Download temp file not found: " + srcFile.getPath());
        }

        // renameTo can fail, for example across filesystems, so the fallback copies through file
        // channels and then deletes the source.
        if (!srcFile.renameTo(destFile)) {
            try (FileInputStream in = new FileInputStream(srcFile); FileOutputStream out = new FileOutputStream(destFile)) {
                in.getChannel().transferTo(0L, in.getChannel().size(), out.getChannel());
            }

            srcFile.delete();
        }

    }

    protected void deleteTempFile() {
        File srcFile = new File(this.m_Context.getExternalFilesDir(null), this.m_Uid);
        if (srcFile.exists()) {
            srcFile.delete();
        }
    }

    protected static void writeUrlFile(String filePath, String url) {
        // The sidecar path appends ".url", so "/files/abc" becomes "/files/abc.url".
        String urlFilePath = filePath + ".url";

        try (FileOutputStream out = new FileOutputStream(urlFilePath)){
            byte[] bytes = url.getBytes("UTF-8");
            out.write(bytes);
        } catch (IOException ignored) {
        }

    }

    public static KDNativeDownload create(KDNativeContext context, String url, String headers, boolean metered) {
        Context activity = context.getActivity();
        String id = UUID.randomUUID().toString();

        File outputParentDir = activity.getExternalFilesDir(null);
        // mkdirs creates the directory if needed and does nothing when it already exists.
        outputParentDir.mkdirs();

        File tempOutputFile = new File(outputParentDir, id);
        String tempOutputPath = tempOutputFile.getAbsolutePath();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return KDNativeDownloadUIDT.create(context, id, tempOutputPath, url, headers, metered);
        }

        return KDNativeDownloadFGS.create(context, id, tempOutputPath, url, headers, metered);
    }

    public static KDNativeDownload query(KDNativeContext context, String id) {
        // A null or empty id throws KDNativeError with code 24.
        if (id != null && !id.isEmpty()) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? KDNativeDownloadUIDT.query(context, id) : KDNativeDownloadFGS.query(context, id);
        } else {
            throw new KDNativeError(24);
        }
    }

    public String getID() {
        return this.m_Uid;
    }

    public abstract String GetURL();

    public abstract int GetState();

    public abstract long GetBytes();

    public abstract long GetBytesTotal();

    public abstract String GetLocalizedError();

    public abstract void Cancel();

    public abstract void Finish(String outputFilename) throws IOException;

    /**
     * Default no-op that subclasses may override.
     */
    public void destroy() {
    }
}
