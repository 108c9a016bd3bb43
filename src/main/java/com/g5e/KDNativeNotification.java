/*
 * Schedules local notifications: post creates the channel once per process, stores the
 * notification's fields in a SharedPreferences record keyed by its WorkManager request id, and
 * enqueues a delayed Sender worker carrying the launch Intent as bytes. When Sender runs it
 * reloads the record, deletes it and shows the notification, so the record list holds only
 * notifications still scheduled. queryScheduledNotifications rebuilds objects from that list, and
 * cancel removes both the work and the record. Tapping the notification opens the main activity
 * with the tag as the LaunchTag extra, which queryLaunch reads back.
 */
package com.g5e;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class KDNativeNotification
{
    /**
     * Runs at the scheduled time; its work id equals the m_ID stored by post, which is how it
     * finds the record.
     */
    public static final class Sender extends Worker
    {
        public Sender(Context aContext, WorkerParameters aParams)
        {
            super(aContext, aParams);
        }

        @Override
        public Result doWork()
        {
            SharedPreferences   database = openDatabase(getApplicationContext());

            // A record removed by cancel or already delivered makes the work fail without showing
            // anything.
            if(!hasDatabaseRecord(database, getId().toString()))
                return Result.failure();

            var notification = new KDNativeNotification(getApplicationContext(), 0);
            notification.m_ID = getId();
            notification.readDatabaseRecord(database);
            // Delivered, it is no longer scheduled.
            deleteDatabaseRecord(database, getId().toString());

            // The Intent travels as bytes because WorkManager Data holds only simple values and
            // arrays.
            byte[]  bytes = getInputData().getByteArray("intent");

            // The Intent is rebuilt from the bytes with Intent.CREATOR and becomes the tap action.
            notification.sendNotification((Intent)KDUtils.bytesToParcelable(bytes, Intent.CREATOR));

            return Result.success();
        }
    }

    /**
     * aUserData is not used. The time starts at now, the text is empty, and the title defaults to
     * the app label until setters or a stored record override them.
     */
    public KDNativeNotification(Context aContext, long aUserData)
    {
        m_Context = aContext;
        m_Time = System.currentTimeMillis();
        m_Text = "";

        ApplicationInfo appInfo = m_Context.getApplicationInfo();
        PackageManager  packageManager = m_Context.getPackageManager();
        m_Title = appInfo.loadLabel(packageManager).toString();
    }

    static SharedPreferences openDatabase(Context aContext)
    {
        return getDatabase(aContext);
    }

    /**
     * Removes every occurrence of the id followed by the separator from the list, then the
     * per-field keys; for the list "a:b:a:" and name "a" the list becomes "b:". commit writes
     * synchronously.
     */
    static void deleteDatabaseRecord(SharedPreferences aDatabase, String aName)
    {
        SharedPreferences.Editor editor = aDatabase.edit();
        String tokenList = aDatabase.getString(DATABASE_TOKEN_LIST, "");
        String key = aName + DATABASE_TOKEN_SEPARATOR;
        while(true)
        {
            int offset = tokenList.indexOf(key);
            if(offset < 0)
                break;
            tokenList = tokenList.substring(0, offset) + tokenList.substring(offset + key.length());
        }
        editor.putString(DATABASE_TOKEN_LIST, tokenList);
        editor.remove(DATABASE_TOKEN_TIME + aName);
        editor.remove(DATABASE_TOKEN_TEXT + aName);
        editor.remove(DATABASE_TOKEN_TITLE + aName);
        editor.remove(DATABASE_TOKEN_IMAGE + aName);
        editor.remove(DATABASE_TOKEN_TAG + aName);
        editor.commit();
    }

    private static SharedPreferences getDatabase(Context aContext)
    {
        return aContext.getSharedPreferences(DATABASE_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Looks up raw/sound_notification in the app package and builds an android.resource URI from
     * its package, type and entry names; null when the resource is absent.
     */
    private static Uri getSoundUri(Context aContext)
    {
        int soundId = aContext.getResources().getIdentifier("raw/sound_notification", null, aContext.getPackageName());
        if(soundId == 0)
            return null;
        return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
        .authority(aContext.getResources().getResourcePackageName(soundId))
        .appendPath(aContext.getResources().getResourceTypeName(soundId))
        .appendPath(aContext.getResources().getResourceEntryName(soundId)).build();
    }

    static boolean hasDatabaseRecord(SharedPreferences aDatabase, String aName)
    {
        // Ids are compared whole after splitting on the separator.
        StringTokenizer tokens = new StringTokenizer(aDatabase.getString(DATABASE_TOKEN_LIST, ""), DATABASE_TOKEN_SEPARATOR);
        while(tokens.hasMoreTokens())
            if(tokens.nextToken().equals(aName))
                return true;
        return false;
    }

    public static String queryLaunch(Context aContext)
    {
        // aContext must be an Activity; the result is the tag put on the Intent by post, or null
        // when the launching Intent has no such extra.
        return ((Activity) aContext).getIntent().getStringExtra("LaunchTag");
    }

    public static Object[] queryScheduledNotifications(Context aContext)
    {
        Vector<KDNativeNotification>  vector = new Vector<KDNativeNotification>();
        SharedPreferences             database = getDatabase(aContext);
        StringTokenizer               tokens = new StringTokenizer(database.getString(DATABASE_TOKEN_LIST, ""), DATABASE_TOKEN_SEPARATOR);

        while(tokens.hasMoreTokens())
        {
            String id = tokens.nextToken();
            try
            {
                var notification = new KDNativeNotification(aContext, 0);
                notification.m_ID = UUID.fromString(id);
                // UUID.fromString, or a stored value of the wrong type, throws for a damaged
                // entry; such entries are deleted instead of returned.
                notification.readDatabaseRecord(database);
                vector.add(notification);
            }
            catch(Throwable aException)
            {
                deleteDatabaseRecord(database, id);
            }
        }

        // The array holds KDNativeNotification objects.
        return vector.toArray();
    }

    public void cancel()
    {
        // Nothing is scheduled until post assigns an id.
        if(m_ID == null)
            return;
        WorkManager.getInstance(m_Context).cancelWorkById(m_ID);
        deleteDatabaseRecord(getDatabase(m_Context), m_ID.toString());
    }

    public void destroy()
    {
    }

    public String getImage()
    {
        return m_Image;
    }

    public String getTag()
    {
        return m_Tag;
    }

    public String getText()
    {
        return m_Text;
    }

    public long getTime()
    {
        return m_Time;
    }

    public String getTitle()
    {
        return m_Title;
    }

    void insertDatabaseRecord(SharedPreferences aDatabase)
    {
        SharedPreferences.Editor editor = aDatabase.edit();
        // The list keeps a separator after each id, as "id1:id2:". A null image or tag passed to
        // putString removes that key, so reading falls back to the field default.
        String tokenList = aDatabase.getString(DATABASE_TOKEN_LIST, "")+ m_ID + DATABASE_TOKEN_SEPARATOR;
        editor.putString(DATABASE_TOKEN_LIST, tokenList);
        editor.putLong(DATABASE_TOKEN_TIME + m_ID, m_Time);
        editor.putString(DATABASE_TOKEN_TEXT + m_ID, m_Text);
        editor.putString(DATABASE_TOKEN_TITLE + m_ID, m_Title);
        editor.putString(DATABASE_TOKEN_IMAGE + m_ID, m_Image);
        editor.putString(DATABASE_TOKEN_TAG + m_ID, m_Tag);
        editor.commit();
    }

    public void post()
    {
        // m_Context must be an Activity here; the cast throws ClassCastException otherwise.
        Activity activity = (Activity) m_Context;

        // compareAndSet lets only the first post in the process create the channel.
        if(isInitialized.compareAndSet(false, true))
        {
            var channelBuilder = new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT);

            ApplicationInfo appInfo = activity.getApplicationInfo();
            PackageManager  packageManager = activity.getPackageManager();
            channelBuilder.setName(appInfo.loadLabel(packageManager));

            Uri soundUri = getSoundUri(activity);
            if(soundUri != null)
                channelBuilder.setSound(soundUri, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());

            NotificationManagerCompat manager = NotificationManagerCompat.from(activity);
            manager.createNotificationChannel(channelBuilder.build());
        }

        Intent intent = Intent.makeMainActivity(activity.getComponentName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("LaunchTag", m_Tag);

        // The delay is the distance from now to m_Time; for m_Time one minute ahead it is 60000
        // ms.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(Sender.class)
        .setInputData(new Data.Builder().putByteArray("intent", KDUtils.parcelToBytes(intent)).build())
        .setInitialDelay(m_Time - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
        .build();

        // The id must be known before the record is written, since every key ends with it.
        m_ID = request.getId();

        // Writing the record before enqueueing means Sender finds it even if the work runs at
        // once.
        insertDatabaseRecord(getDatabase(m_Context));

        WorkManager.getInstance(m_Context).enqueue(request);
    }

    void readDatabaseRecord(SharedPreferences aDatabase)
    {
        // Each read falls back to the current field, so absent keys keep the constructor's
        // defaults; m_ID must be set first.
        m_Time = aDatabase.getLong(DATABASE_TOKEN_TIME + m_ID, m_Time);
        m_Text = aDatabase.getString(DATABASE_TOKEN_TEXT + m_ID, m_Text);
        m_Title = aDatabase.getString(DATABASE_TOKEN_TITLE + m_ID, m_Title);
        m_Image = aDatabase.getString(DATABASE_TOKEN_IMAGE + m_ID, m_Image);
        m_Tag = aDatabase.getString(DATABASE_TOKEN_TAG + m_ID, m_Tag);
    }

    @SuppressLint("MissingPermission")
    void sendNotification(Intent aIntent)
    {
        var builder = new NotificationCompat.Builder(m_Context, CHANNEL_ID);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setAutoCancel(true);
        builder.setSmallIcon(m_Context.getApplicationInfo().icon);
        builder.setWhen(m_Time);
        builder.setTicker(m_Text);
        builder.setContentText(m_Text);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(m_Text));
        builder.setContentTitle(m_Title);

        // The id's hash serves as both the PendingIntent request code and the notification id;
        // FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with the same code.
        PendingIntent pending = PendingIntent.getActivity(m_Context, m_ID.hashCode(), aIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pending);

        builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // An icon_notification drawable, when present, overrides the app icon set above.
        int smallIconId = m_Context.getResources().getIdentifier("drawable/icon_notification", null, m_Context.getPackageName());
        if(smallIconId != 0)
            builder.setSmallIcon(smallIconId);

        // An asset that fails to open only loses the large icon; the error is printed and the
        // notification still goes out.
        if(m_Image != null)
            try(InputStream asset = m_Context.getAssets().open(m_Image))
        {
            builder.setLargeIcon(BitmapFactory.decodeStream(asset));
        }
        catch(Throwable aException)
        {
            aException.printStackTrace();
        }

        int colorId = m_Context.getResources().getIdentifier("color/app_accent", null, m_Context.getPackageName());
        if(colorId != 0)
            builder.setColor(ContextCompat.getColor(m_Context, colorId));

        Uri soundUri = getSoundUri(m_Context);
        if(soundUri != null)
        {
            // With a custom sound, the default sound flag is cleared so the resource plays
            // instead.
            builder.setDefaults(NotificationCompat.DEFAULT_ALL & ~NotificationCompat.DEFAULT_SOUND);
            builder.setSound(soundUri);
        }

        NotificationManagerCompat manager = NotificationManagerCompat.from(m_Context);
        manager.notify(m_ID.hashCode(), builder.build());
    }

    public void setImage(String aImage)
    {
        m_Image = aImage;
    }

    public void setTag(String aTag)
    {
        m_Tag = aTag;
    }

    public void setText(String aText)
    {
        m_Text = aText;
    }

    public void setTime(long aTime)
    {
        m_Time = aTime;
    }

    public void setTitle(String aTitle)
    {
        m_Title = aTitle;
    }

    protected final static String CHANNEL_ID = "default";
    protected final static String DATABASE_KEY = "notifications";
    /**
     * Key of the id list; every other key is a prefix followed by an id, as "time" plus the id.
     */
    protected final static String DATABASE_TOKEN_LIST = "list";
    /**
     * Splits ids in the list string and follows each id, including the last.
     */
    protected final static String DATABASE_TOKEN_SEPARATOR = ":";
    protected final static String DATABASE_TOKEN_TIME = "time";
    protected final static String DATABASE_TOKEN_TEXT = "text";
    protected final static String DATABASE_TOKEN_TITLE = "title";
    protected final static String DATABASE_TOKEN_IMAGE = "image";
    protected final static String DATABASE_TOKEN_TAG = "tag";

    /**
     * Guards channel creation in post; static, so shared by all instances.
     */
    protected final static AtomicBoolean isInitialized = new AtomicBoolean(false);

    protected UUID m_ID;
    protected String m_Image;
    protected String m_Tag;
    protected String m_Text;
    protected long m_Time;
    protected String m_Title;
    protected Context m_Context;
}
