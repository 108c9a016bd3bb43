/*
 * Static helpers that act through the activity of a KDNativeContext: clipboard read and write,
 * rotation mapping, the launch URL, Custom Tabs, the share chooser, install referrer handling and
 * push data. Results go back either as return values or through the native callbacks
 * ClipboardCallbak and OnPushReceived. RetrieveInstallReferrer fills the "referrer" preference and
 * the mInstallReferrer cache in the background. GetInstallReferrer later reads that value,
 * extracts the pgplReferrerId parameter once, and then blanks both copies.
 */
package com.g5e.pgpl;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Surface;
import android.view.WindowManager;

import androidx.browser.customtabs.CustomTabsIntent;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.g5e.KDNativeContext;

import java.net.URLDecoder;

import org.json.JSONObject;

public class Util
{
  private static Util mInstance;

  /**
   * Null means not yet loaded from preferences; "" means nothing is left to extract. It is
   * volatile because the referrer thread writes it and callers read it on their own thread.
   */
  private static volatile String mInstallReferrer = null;
  /**
   * Set only by OnPushReceived(JSONObject) once a push has opened the app.
   */
  private static String mLastCustomPushData = null;

  /**
   * Preferences file name and keys; KEY_REFERRER stores the raw referrer, and PGPL_KEY_REFERRER is
   * the parameter searched for inside it.
   */
  public static final String PGPL_PREFS = "com.g5e.pgpl.prefs";
  public static final String PGPL_KEY_REFERRER = "pgplReferrerId";
  public static final String KEY_REFERRER = "referrer";

  /**
   * Codes returned by GetDeviceOrientation.
   */
  public static final int DEVICE_ORIENTATION_UNKNOWN = 0;
  public static final int DEVICE_ORIENTATION_PORTRAIT = 1;
  public static final int DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN = 2;
  public static final int DEVICE_ORIENTATION_LANDSCAPE_LEFT = 3;
  public static final int DEVICE_ORIENTATION_LANDSCAPE_RIGHT = 4;

  /**
   * Result goes to native code through ClipboardCallbak, not as a return value.
   */
  public static void GetClipboardText(KDNativeContext nativeContext)
  {
    String text;
    try
    {
      ClipboardManager clipboard = (ClipboardManager) nativeContext.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip = clipboard.getPrimaryClip();
      // A null clipboard, an empty clip or an item without text throws here and yields "".
      text = clip.getItemAt(0).getText().toString();
    }
    catch (Exception e)
    {
      text = "";
    }

    ClipboardCallbak(text);
  }

  public static int GetDeviceOrientation(KDNativeContext nativeContext)
  {
    final WindowManager windowManager = (WindowManager) nativeContext.getActivity().getSystemService(Context.WINDOW_SERVICE);
    final int rotation = windowManager.getDefaultDisplay().getOrientation();
    // ROTATION_270 maps to landscape left and ROTATION_90 to landscape right; any unlisted value
    // gives UNKNOWN.
    switch (rotation)
    {
      case Surface.ROTATION_270:
      {
        return DEVICE_ORIENTATION_LANDSCAPE_LEFT;
      }
      case Surface.ROTATION_180:
      {
        return DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN;
      }
      case Surface.ROTATION_90:
      {
        return DEVICE_ORIENTATION_LANDSCAPE_RIGHT;
      }
      case Surface.ROTATION_0:
      {
        return DEVICE_ORIENTATION_PORTRAIT;
      }
    }
    return DEVICE_ORIENTATION_UNKNOWN;
  }

  public static String GetInstallReferrer(KDNativeContext nativeContext)
  {
    // On first use the raw value is loaded from preferences, defaulting to "" when
    // RetrieveInstallReferrer has not stored one yet.
    if (mInstallReferrer == null)
    {
      SharedPreferences prefs = nativeContext.getActivity().getSharedPreferences(PGPL_PREFS, Context.MODE_PRIVATE);
      mInstallReferrer = prefs.getString(KEY_REFERRER, "");
    }

    System.out.println("[pgpl] received install referrer: " + mInstallReferrer);

    String referrer;
    try {
      // The cache keeps the value as received, so each call decodes it once.
      referrer = URLDecoder.decode(mInstallReferrer, "UTF-8");
    } catch (Throwable e) {
      return "";
    }

    // Locate substring, starting with the key string.
    int startIndex = referrer.indexOf(PGPL_KEY_REFERRER);
    // A referrer without the key leaves the stored copy untouched, so each later call finds it
    // again and again returns "".
    if (startIndex == -1)
    {
      System.out.println("[pgpl] pgplReferrerId not found");
      return "";
    }

    // Erase the value, so this method doesn't return it next time.
    SharedPreferences prefs = nativeContext.getActivity().getSharedPreferences(PGPL_PREFS, Context.MODE_PRIVATE);
    // The stored copy is cleared to "" rather than removed, so RetrieveInstallReferrer will not
    // query again.
    prefs.edit().putString(KEY_REFERRER, "").apply();

    // Extract just the value (trim the beginning and end).
    startIndex += PGPL_KEY_REFERRER.length() + 1;
    // Skipping the 14-character key plus one separator, "utm=x&pgplReferrerId=abc&f=1" leaves
    // "abc&f=1", and the '&' cut gives "abc".
    String myReferrerValue = referrer.substring(startIndex);
    int endIndex = myReferrerValue.indexOf('&');
    if (endIndex != -1)
    {
      myReferrerValue = myReferrerValue.substring(0, endIndex);
    }

    // Blanking the cache makes the next call decode "" and return "".
    mInstallReferrer = "";
    return myReferrerValue;
  }

  /**
   * Lazily creates the shared instance on the first call.
   */
  public static Util GetInstance()
  {
    if (mInstance == null)
    {
      mInstance = new Util();
    }
    return mInstance;
  }

  public static String GetLastCustomPushData()
  {
    return mLastCustomPushData == null ? "" : mLastCustomPushData;
  }

  /**
   * Only an ACTION_VIEW intent that carries data gives a URL; otherwise "".
   */
  public static String GetLaunchURL(KDNativeContext nativeContext)
  {
    String url = "";
    Intent intent = nativeContext.getActivity().getIntent();
    if (Intent.ACTION_VIEW.equals(intent.getAction()))
    {
      Uri intentData = intent.getData();
      if (intentData != null)
      {
        url = intentData.toString();
      }
    }
    return url;
  }

  /**
   * Launch failures are printed and not passed to the caller.
   */
  public static void OpenURLInCustomTabs(KDNativeContext nativeContext, String url)
  {
    try
    {
      CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
      CustomTabsIntent customTabsIntent = intentBuilder.build();
      customTabsIntent.launchUrl(nativeContext.getActivity(), Uri.parse(url));
    }
    catch (Exception e)
    {
      System.out.println("[pgpl] exception: " + e.getMessage());
    }
  }

  public static void RetrieveInstallReferrer(KDNativeContext nativeContext)
  {
    SharedPreferences prefs = nativeContext.getActivity().getSharedPreferences(PGPL_PREFS, Context.MODE_PRIVATE);
    // Any stored value, including the "" left by GetInstallReferrer, stops a new query.
    if (prefs.contains(KEY_REFERRER))
    {
      return;
    }

    final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(nativeContext.getActivity()).build();

    System.out.println("[pgpl] Install Referrer API client created");

    referrerClient.startConnection(new InstallReferrerStateListener() {

      @Override
      public void onInstallReferrerServiceDisconnected() {

        System.out.println("[pgpl] Install Referrer API disconnected");
      }

      @Override
      public void onInstallReferrerSetupFinished(int responseCode) {
          // Only an OK connection is kept, for the query below.
          if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK)
              referrerClient.endConnection();
          // Response codes not listed here only end the connection.
          switch (responseCode) {
              case InstallReferrerClient.InstallReferrerResponse.OK:
                // The query runs on its own thread, away from the listener callback.
                new Thread( () -> {
                    try
                    {
                        ReferrerDetails response = referrerClient.getInstallReferrer();
                        mInstallReferrer = response.getInstallReferrer();
                        SharedPreferences prefs = nativeContext.getActivity().getSharedPreferences(PGPL_PREFS, Context.MODE_PRIVATE);
                        // The cache and preferences get the same raw, undecoded string.
                        prefs.edit().putString(KEY_REFERRER, mInstallReferrer).apply();
                        referrerClient.endConnection();
                        System.out.println("[pgpl] received install referrer: " + mInstallReferrer);
                    }
                    catch (Exception e)
                    {
                        // On failure nothing is stored, so the next RetrieveInstallReferrer call
                        // queries again.
                        System.err.println("[pgpl] Install Referrer API exception. getInstallReferrer will be unavailable: " + e.getMessage());
                        e.printStackTrace(System.err);
                        referrerClient.endConnection();
                    }
                } ).start();
                break;
              case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                System.out.println("[pgpl] Install Referrer API not supported by the app");
                break;
              case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                System.out.println("[pgpl] Install Referrer API failed to initiate connection");
                break;
          }
      }
    });
  }

  public static void SetClipboardText(KDNativeContext nativeContext, String text)
  {
    ClipboardManager clipboard = (ClipboardManager)nativeContext.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    // The text serves as both the clip label and its content.
    ClipData clip = ClipData.newPlainText(text, text);
    if (clipboard != null && clip != null)
    {
      clipboard.setPrimaryClip(clip);
    }
  }

  public static void ShareText(KDNativeContext nativeContext, String text, String title)
  {
    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);
    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
    sendIntent.setType("text/plain");

    // The chooser shows the title and lets the user pick the app that receives the plain-text
    // ACTION_SEND.
    Intent shareIntent = Intent.createChooser(sendIntent, title);
    nativeContext.getActivity().startActivity(shareIntent);
  }

  /**
   * Only a push marked "onStart" is forwarded; a missing flag reads as false.
   */
  public void OnPushReceived(JSONObject json)
  {
    String data = json.optString("u");
    boolean wasOpened = json.optBoolean("onStart");

    if (data != null && wasOpened)
    {
      try
      {
        // Errors from the native handler are swallowed, so the data is still recorded below.
        OnPushReceived(data);
      }
      catch (Throwable e)
      {
      }

      mLastCustomPushData = data;
    }
  }

  /**
   * Native overload receiving the push's "u" string.
   */
  public native void OnPushReceived(String data);

  /**
   * Native receiver for the text read by GetClipboardText.
   */
  public static native void ClipboardCallbak(String text);
}
