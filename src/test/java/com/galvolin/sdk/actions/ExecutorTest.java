/*
 * Runs Executor.executeTarget from a real activity in three steps that share one target. First the
 * app is not installed, so the fallback URL opens. Then a launcher activity is registered, so the
 * app opens with its Android URL. Finally the package is missing and the fallback is empty, so
 * executeTarget returns false.
 */
package com.galvolin.sdk.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.galvolin.protobuf.config.action.nano.TargetFactory;
import com.galvolin.sdk.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExecutorTest {

    /**
     * An installed app is launched with the URL, a missing one sends the target to its fallback;
     * from an activity, as the action and notification screens run targets.
     */
    @Test
    public void aTargetOpensItsInstalledAppOrElseItsFallback() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        TargetFactory.Target target = new TargetFactory.Target();
        target.androidPackage = "org.example.shop";
        target.androidUrl = "shop://offer/1";
        target.fallbackUrl = "https://example.org/offer/1";

        // No activity is registered for the package yet, so the fallback URL is opened, with the
        // trigger id passed along as an extra.
        assertTrue(Executor.executeTarget(screen, target, "t"));
        Intent fallback = shadowOf(screen).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.org/offer/1"), fallback.getData());
        assertEquals("t", fallback.getStringExtra(Executor.NOTIFICATION_TRIGGER_ID));

        ComponentName launcher = new ComponentName("org.example.shop", "org.example.shop.Main");
        shadowOf(AndroidHost.app().getPackageManager()).addActivityIfNotPresent(launcher);
        // Once the package has a MAIN/LAUNCHER activity in the shadow package manager, it counts
        // as installed, as the next result shows.
        shadowOf(AndroidHost.app().getPackageManager()).addIntentFilterForActivity(launcher,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        assertTrue(Executor.executeTarget(screen, target, "t"));
        Intent launched = shadowOf(screen).getNextStartedActivity();
        // The launch intent names the launcher component explicitly and carries the Android URL as
        // its data.
        assertEquals(launcher, launched.getComponent());
        assertEquals(Uri.parse("shop://offer/1"), launched.getData());

        target.androidPackage = "org.example.missing";
        target.fallbackUrl = "";
        // Neither the app nor a fallback is there, so nothing is started and false comes back.
        assertFalse(Executor.executeTarget(screen, target, "t"));
    }
}
