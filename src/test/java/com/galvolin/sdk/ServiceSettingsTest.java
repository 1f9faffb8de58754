/*
 * Checks that ServiceSettings comes back equal after save and load through app storage, and again
 * after a trip through a Parcel. Equality covers every field the test sets.
 */
package com.galvolin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ServiceSettingsTest {

    @Test
    public void savedSettingsLoadBackAndSurviveAParcel() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceSettings settings = new ServiceSettings();
        settings.enableWorkInBackground = false;
        settings.locale = new Locale("de", "AT");
        settings.subdomain = "demo";
        settings.apiKey = "key";
        settings.endpointsUrl = "http://localhost:1/%s/endpoints";
        settings.notificationIcon = 7;
        settings.save(app);

        ServiceSettings loaded = ServiceSettings.load(app);
        // Compares the whole object, so every field set above has to survive load.
        assertEquals(settings, loaded);
        assertEquals("de", loaded.locale.getLanguage());

        Parcel parcel = Parcel.obtain();
        loaded.writeToParcel(parcel, 0);
        // Rewinds to the start of the parcel; without this, createFromParcel would start reading
        // at the end of what was written.
        parcel.setDataPosition(0);
        ServiceSettings fromParcel = ServiceSettings.CREATOR.createFromParcel(parcel);
        assertEquals(settings, fromParcel);
        assertEquals("key", fromParcel.apiKey);

        fromParcel.apiKey = "other";
        // Shows that equals compares apiKey, so the equalities above are not true regardless of
        // content.
        assertNotEquals(settings, fromParcel);
    }
}
