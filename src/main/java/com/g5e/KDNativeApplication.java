/*
 * Keeps a per-app language override and applies it to contexts. On Android 13 and later the
 * override lives in LocaleManager, and the first read moves any stored KD_LOCALE preference into
 * it. On older versions the override stays in the default shared preferences.
 * applyLanguageOverride sets the JVM default locale and returns a context with that locale, and is
 * used from attachBaseContext here and in KDNativeActivity.
 */
package com.g5e;

import android.app.Application;
import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import java.util.Locale;

public class KDNativeApplication extends Application
{
	/** Apply the language override, if any, to the given base context. Returns the context unchanged when no override is set. */
	static public Context applyLanguageOverride(Context base) {
		String language = getLanguageOverride(base);
		if (language == null)
			return base;

		// A language tag such as "fr-CA" becomes the French locale for Canada.
		Locale locale = Locale.forLanguageTag(language);
		Locale.setDefault(locale);

		Resources res = base.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(locale);

		// A new context is returned, so callers must use the result for the override to take
		// effect.
		return base.createConfigurationContext(config);
	}

	public static String getLanguageOverride(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String language = prefs.getString("KD_LOCALE", null);

		// With a LocaleManager available, move a stored preference over to it and report its application locale.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			LocaleManager localeManager = context.getSystemService(LocaleManager.class);
			if (language != null) {
				localeManager.setApplicationLocales(LocaleList.forLanguageTags(language));
				// commit writes the removal at once, so the stored preference is moved over only
				// once.
				prefs.edit().remove("KD_LOCALE").commit();
			}
			LocaleList locales = localeManager.getApplicationLocales();
			// The first application locale is returned; an empty list means no override and gives
			// null.
			return !locales.isEmpty() ? locales.get(0).toLanguageTag() : null;
		} else {
			return language;
		}
	}

	/** Set the language override, or clear it when given null, in which case the system locale becomes the default. */
	static public void setLanguageOverride(Context base, String language) {
		// Clearing the override (null) restores the JVM default to the system locale.
		Locale.setDefault(language != null ? Locale.forLanguageTag(language) : systemLocale(base));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			LocaleList localeList = language != null ? LocaleList.forLanguageTags(language) : LocaleList.getEmptyLocaleList();
			LocaleManager localeManager = base.getSystemService(LocaleManager.class);
			localeManager.setApplicationLocales(localeList);
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(base);
			// Storing null through putString removes the key, which clears the override on these
			// versions.
			prefs.edit().putString("KD_LOCALE", language).commit();
		}
	}

	static private Locale systemLocale(Context base) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return base.getSystemService(LocaleManager.class).getSystemLocales().get(0);
		} else {
			Configuration configuration = Resources.getSystem().getConfiguration();
			// From Android N the first entry of the locale list is used; before that, the single
			// locale field.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? configuration.getLocales().get(0) : configuration.locale;
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(applyLanguageOverride(base));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfiguration) {
		super.onConfigurationChanged(newConfiguration);
		// The returned context is discarded here, so after a configuration change only the
		// Locale.setDefault side effect is re-applied.
		applyLanguageOverride(this);
	}
}
