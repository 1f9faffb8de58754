/*
 * Holds the SDK's configuration as eight public fields and moves it between three forms: the app's
 * default SharedPreferences through load and save, an Android Parcel through writeToParcel and
 * CREATOR, and value comparison through equals and hashCode. Galvolin uses that comparison to
 * decide whether to restart its service. Each field has a default that serves both for a fresh
 * instance and for any key missing from preferences. The locale is stored and parcelled as
 * separate language, country and variant strings.
 */
package com.galvolin.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import java.util.Locale;

public class ServiceSettings implements Parcelable {

    private static final boolean DEFAULT_ENABLE_WORK_IN_BACKGROUND = true;
    private static final boolean DEFAULT_ENABLE_START_ON_BOOT = true;
    private static final boolean DEFAULT_ENABLE_CONFIG_AUTO_UPDATE = true;
    /**
     * This is captured once when the class loads, so later changes to the device default locale do
     * not alter the default.
     */
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();
    private static final String DEFAULT_SUBDOMAIN = "";
    private static final String DEFAULT_APIKEY = "";
    private static final String DEFAULT_ENDPOINTS_URL = "";
    private static final int DEFAULT_NOTIFICATION_ICON = 0;

    /**
     * These are the preference keys; renaming any of them makes load fall back to the default for
     * values saved under the old key.
     */
    private static final String PREF_ENABLE_WORK_IN_BACKGROUND = "ess_enable_work_in_background";
    private static final String PREF_ENABLE_START_ON_BOOT = "ess_enable_start_on_boot";
    private static final String PREF_ENABLE_CONFIG_AUTO_UPDATE = "ess_enable_config_auto_update";
    private static final String PREF_LOCALE_LANGUAGE = "ess_locale_language";
    private static final String PREF_LOCALE_COUNTRY = "ess_locale_country";
    private static final String PREF_LOCALE_VARIANT = "ess_locale_variant";
    private static final String PREF_SUBDOMAIN = "ess_dubdomain";
    private static final String PREF_APIKEY = "ess_apikey";
    private static final String PREF_ENDPOINTS_URL = "ess_endpoints_url";
    private static final String PREF_NOTIFICATION_ICON = "ess_notification_icon";

    /**
     * The locale and the three strings must stay non-null, because equals and hashCode call
     * methods on them and save reads the locale's parts.
     */
    public boolean enableWorkInBackground = DEFAULT_ENABLE_WORK_IN_BACKGROUND;
    public boolean enableStartOnBoot = DEFAULT_ENABLE_START_ON_BOOT;
    public boolean enableConfigAutoUpdate = DEFAULT_ENABLE_CONFIG_AUTO_UPDATE;
    public Locale locale = DEFAULT_LOCALE;
    public String subdomain = DEFAULT_SUBDOMAIN;
    public String apiKey = DEFAULT_APIKEY;
    public String endpointsUrl = DEFAULT_ENDPOINTS_URL;
    public int notificationIcon = DEFAULT_NOTIFICATION_ICON;

    @NonNull
    public static ServiceSettings load(@NonNull Context context) {
        ServiceSettings serviceSettings = new ServiceSettings();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Each getter returns the field's default when its key was never saved.
        serviceSettings.enableWorkInBackground = sharedPref.getBoolean(PREF_ENABLE_WORK_IN_BACKGROUND, DEFAULT_ENABLE_WORK_IN_BACKGROUND);
        serviceSettings.enableStartOnBoot = sharedPref.getBoolean(PREF_ENABLE_START_ON_BOOT, DEFAULT_ENABLE_START_ON_BOOT);
        serviceSettings.enableConfigAutoUpdate = sharedPref.getBoolean(PREF_ENABLE_CONFIG_AUTO_UPDATE, DEFAULT_ENABLE_CONFIG_AUTO_UPDATE);

        String language = sharedPref.getString(PREF_LOCALE_LANGUAGE, DEFAULT_LOCALE.getLanguage());
        String country = sharedPref.getString(PREF_LOCALE_COUNTRY, DEFAULT_LOCALE.getCountry());
        String variant = sharedPref.getString(PREF_LOCALE_VARIANT, DEFAULT_LOCALE.getVariant());
        // The locale is rebuilt from its three stored parts, so other locale data such as a script
        // is not kept.
        serviceSettings.locale = new Locale(language, country, variant);

        serviceSettings.subdomain = sharedPref.getString(PREF_SUBDOMAIN, DEFAULT_SUBDOMAIN);

        serviceSettings.apiKey = sharedPref.getString(PREF_APIKEY, DEFAULT_APIKEY);

        serviceSettings.endpointsUrl = sharedPref.getString(PREF_ENDPOINTS_URL, DEFAULT_ENDPOINTS_URL);

        serviceSettings.notificationIcon = sharedPref.getInt(PREF_NOTIFICATION_ICON, DEFAULT_NOTIFICATION_ICON);

        return serviceSettings;
    }

    /**
     * The public no-argument constructor leaves every field at its default.
     */
    public ServiceSettings() { }

    public void save(@NonNull Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sharedPref.edit();

        edit.putBoolean(PREF_ENABLE_WORK_IN_BACKGROUND, enableWorkInBackground);
        edit.putBoolean(PREF_ENABLE_START_ON_BOOT, enableStartOnBoot);
        edit.putBoolean(PREF_ENABLE_CONFIG_AUTO_UPDATE, enableConfigAutoUpdate);
        edit.putString(PREF_LOCALE_LANGUAGE, locale.getLanguage());
        edit.putString(PREF_LOCALE_COUNTRY, locale.getCountry());
        edit.putString(PREF_LOCALE_VARIANT, locale.getVariant());
        edit.putString(PREF_SUBDOMAIN, subdomain);
        edit.putString(PREF_APIKEY, apiKey);
        edit.putString(PREF_ENDPOINTS_URL, endpointsUrl);
        edit.putInt(PREF_NOTIFICATION_ICON, notificationIcon);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after this already sees the new values.
        edit.apply();
    }

    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 hash over the same eight fields that equals compares. For
        // example, with all three flags true the first steps give 17, 528, 16369 and 507440.
        int result = 17;
        result = 31 * result + (enableWorkInBackground ? 1 : 0);
        result = 31 * result + (enableStartOnBoot ? 1 : 0);
        result = 31 * result + (enableConfigAutoUpdate ? 1 : 0);
        result = 31 * result + locale.hashCode();
        result = 31 * result + subdomain.hashCode();
        result = 31 * result + apiKey.hashCode();
        result = 31 * result + endpointsUrl.hashCode();
        result = 31 * result + notificationIcon;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServiceSettings)) {
            return false;
        }
        ServiceSettings other = (ServiceSettings) obj;
        // Every field is compared, so any change, including the notification icon, makes
        // Galvolin's initialize restart the service.
        return enableWorkInBackground == other.enableWorkInBackground && enableStartOnBoot == other.enableStartOnBoot
                && enableConfigAutoUpdate == other.enableConfigAutoUpdate && locale.equals(other.locale)
                && subdomain.equals(other.subdomain) && apiKey.equals(other.apiKey)
                && endpointsUrl.equals(other.endpointsUrl) && notificationIcon == other.notificationIcon;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    /**
     * Reads in exactly the order writeToParcel writes: three flag ints, three locale strings, then
     * subdomain, apiKey, endpointsUrl and the icon. Reordering either side corrupts every later
     * field.
     */
    private ServiceSettings(@NonNull Parcel in) {
        enableWorkInBackground = in.readInt() != 0;
        enableStartOnBoot = in.readInt() != 0;
        enableConfigAutoUpdate = in.readInt() != 0;

        String language = in.readString();
        String country = in.readString();
        String variant = in.readString();
        locale = new Locale(language, country, variant);

        subdomain = in.readString();

        apiKey = in.readString();

        endpointsUrl = in.readString();

        notificationIcon = in.readInt();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Booleans are written as the ints 1 or 0, and any non-zero value reads back as true.
        dest.writeInt(enableWorkInBackground ? 1 : 0);
        dest.writeInt(enableStartOnBoot ? 1 : 0);
        dest.writeInt(enableConfigAutoUpdate ? 1 : 0);

        dest.writeString(locale.getLanguage());
        dest.writeString(locale.getCountry());
        dest.writeString(locale.getVariant());

        dest.writeString(subdomain);

        dest.writeString(apiKey);

        dest.writeString(endpointsUrl);

        dest.writeInt(notificationIcon);
    }

    /**
     * Parcelable needs this to rebuild instances from a parcel; it calls the private constructor.
     */
    public static final Creator<ServiceSettings> CREATOR = new Creator<ServiceSettings>() {
        public ServiceSettings createFromParcel(Parcel source) {
            return new ServiceSettings(source);
        }

        // Creates an array of the requested size with every slot null.
        public ServiceSettings[] newArray(int size) {
            return new ServiceSettings[size];
        }
    };
}
