// Part of the host stand-in: what a device does that Robolectric does not. The manifest's providers
// (WorkManager's start-up and Firebase's initialisation) are never created by Robolectric, and its
// bindService hands no service over, so the start and the tests call startProviders instead. The shadows
// below, listed in robolectric.properties, run scheduled jobs and give raw file descriptors a body.
package engine;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;

import com.google.firebase.FirebaseApp;
import com.google.firebase.sessions.SessionLifecycleService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public final class Host {
    private Host() {}

    /** The system's job table of each namespace (Robolectric hands out a new, empty one on every forNamespace). */
    static final Map<String, JobScheduler> namespaces = new ConcurrentHashMap<>();
    /** Started jobs that have not finished, by namespace and id. */
    static final Map<String, Running> running = new ConcurrentHashMap<>();

    record Running(JobScheduler scheduler, JobService service, JobParameters params) {}

    public static void startProviders(Application application) {
        namespaces.clear();
        running.clear();
        // Every device has an id, which Robolectric's settings lack.
        if (Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID) == null)
            Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000001");

        // Each test is a new process on a device: a new WorkManager on this test's application (initialize would
        // keep the first one), reading the clock the app reads (Robolectric's).
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(application,
                new Configuration.Builder().setClock(ShadowSystem::currentTimeMillis).build()));

        // Firebase sessions bind to their own service, which a device runs in the app's process.
        Intent sessions = new Intent(application, SessionLifecycleService.class)
                .setAction(String.valueOf(Process.myPid())).setPackage(application.getPackageName());
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(sessions,
                new ComponentName(application, SessionLifecycleService.class),
                Robolectric.buildService(SessionLifecycleService.class, sessions).create().get().onBind(sessions));
        // Android's runtime has a default handler for uncaught exceptions, to which Crashlytics hands them on;
        // without one Crashlytics ends the JVM. This one logs, where a device would then end the process.
        if (Thread.getDefaultUncaughtExceptionHandler() == null)
            Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> failure.printStackTrace());
        FirebaseApp.initializeApp(application);
    }

    private static String key(String namespace, int id) {
        return namespace + "/" + id;
    }

    // As the system does: a scheduled job starts on the main thread once its delay has passed (other constraints
    // are taken as met), stays pending until it reports itself finished, and a cancel stops it.
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class ShadowJobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @RealObject JobScheduler real;

        @Implementation
        protected JobScheduler forNamespace(String namespace) {
            return namespaces.computeIfAbsent(namespace, name -> reflector(JobsReflector.class, real).forNamespace(name));
        }

        @Override @Implementation
        public int schedule(JobInfo job) {
            int result = super.schedule(job);
            if (result == JobScheduler.RESULT_SUCCESS)
                new Handler(Looper.getMainLooper()).postDelayed(() -> start(job), job.getMinLatencyMillis());
            return result;
        }

        @Override @Implementation
        public void cancel(int id) {
            super.cancel(id);
            Running job = running.remove(key(real.getNamespace(), id));
            if (job != null)
                new Handler(Looper.getMainLooper()).post(() -> job.service.onStopJob(job.params));
        }

        private void start(JobInfo job) {
            if (getPendingJob(job.getId()) != job)
                return;
            JobService service;
            try {
                service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            JobParameters params = new JobParameters(null, real.getNamespace(), job.getId(), job.getExtras(), null, null, 0,
                    false, job.isExpedited(), job.isUserInitiated(), null, null, null);
            running.put(key(real.getNamespace(), job.getId()), new Running(real, service, params));
            if (!service.onStartJob(params))
                service.jobFinished(params, false);
        }
    }

    @ForType(className = "android.app.JobSchedulerImpl")
    interface JobsReflector {
        @Direct JobScheduler forNamespace(String namespace);
    }

    // As the system does: a finished job leaves its table, and the notification a job sets is shown.
    @Implements(JobService.class)
    public static class ShadowJob extends ShadowJobService {
        @RealObject JobService real;

        @Override @Implementation
        protected void setNotification(JobParameters params, int id, Notification notification, int policy) {
            // Unlike Android, the policy argument is ignored, so the notification stays after the
            // job ends, even under JOB_END_NOTIFICATION_POLICY_REMOVE.
            real.getSystemService(NotificationManager.class).notify(id, notification);
        }

        @Override @Implementation
        protected void jobFinished(JobParameters params, boolean reschedule) {
            Running job = running.remove(key(params.getJobNamespace(), params.getJobId()));
            // The reschedule flag changes nothing here. The job is cancelled either way, so
            // neither a periodic job nor one asking to be rescheduled runs again, where Android
            // would run it again.
            if (job != null)
                job.scheduler.cancel(params.getJobId());
            super.jobFinished(params, reschedule);
        }
    }

    // Robolectric's descriptors wrap a JDK file, and Android's raw descriptor calls have no body there.
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowFd extends ShadowParcelFileDescriptor {
        /** Hands the raw descriptor over to the caller, who closes it: the JDK no longer does. */
        @Implementation
        protected int detachFd() {
            int fd = getFd();
            ReflectionHelpers.callInstanceMethod(getFileDescriptor(), "set", ClassParameter.from(int.class, -1));
            return fd;
        }

        /** Takes a raw descriptor over: opens its file again (read-only) and closes the raw one. */
        @Implementation
        protected static ParcelFileDescriptor adoptFd(int fd) throws IOException {
            FileDescriptor raw = new FileDescriptor();
            ReflectionHelpers.callInstanceMethod(raw, "set", ClassParameter.from(int.class, fd));
            try (FileInputStream closed = new FileInputStream(raw)) {
                // Unlike Android's adoptFd, which wraps the same descriptor with its own access
                // mode, this returns a new read-only descriptor. It also needs the host's
                // /proc/self/fd, which Linux provides.
                return ParcelFileDescriptor.open(new File("/proc/self/fd/" + fd), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
    }
}
