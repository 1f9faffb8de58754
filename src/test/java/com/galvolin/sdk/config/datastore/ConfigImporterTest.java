/*
 * Checks that ConfigImporter stores what a config holds so the datastores can load it back. One
 * test builds a config by hand with actions, a notification and a content container, imports it,
 * and compares every field loaded through ActionDatastore. Another imports the stream
 * FakeConfigConnection produces and checks beacons, groups and triggers in BeaconDatabase as well
 * as the actions. The last test imports a nested group structure twice to show that the second
 * import replaces the first, including which groups end up as geofences.
 */
package com.galvolin.sdk.config.datastore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.galvolin.protobuf.config.action.contentPanel.nano.ButtonContentPanelFactory.ButtonContentPanel;
import com.galvolin.protobuf.config.action.contentPanel.nano.ContentPanelFactory.ContentPanel;
import com.galvolin.protobuf.config.action.contentPanel.nano.ImageContentPanelFactory.ImageContentPanel;
import com.galvolin.protobuf.config.action.contentPanel.nano.TextContentPanelFactory.TextContentPanel;
import com.galvolin.protobuf.config.action.nano.ActionFactory.Action;
import com.galvolin.protobuf.config.action.nano.ContentActionFactory.ContentAction;
import com.galvolin.protobuf.config.action.nano.ContentContainerFactory.ContentContainer;
import com.galvolin.protobuf.config.action.nano.NotificationFactory.Notification;
import com.galvolin.protobuf.config.action.nano.TargetFactory.Target;
import com.galvolin.protobuf.config.action.nano.VideoActionFactory.VideoAction;
import com.galvolin.protobuf.config.nano.BeaconFactory.Beacon;
import com.galvolin.protobuf.config.nano.ConditionFactory;
import com.galvolin.protobuf.config.nano.ConfigFactory.Config;
import com.galvolin.protobuf.config.nano.GeoLocationFactory.GeoLocation;
import com.galvolin.protobuf.config.nano.TriggerFactory.Trigger;
import com.galvolin.protobuf.config.structure.nano.BeaconGroupFactory.BeaconGroup;
import com.galvolin.sdk.config.connection.FakeConfigConnection;
import com.galvolin.sdk.geofencing.GeofenceRegion;
import com.google.protobuf.nano.MessageNano;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigImporterTest {

    /**
     * The config's default UUID in groupConfig, and the single UUID the fake stream is expected to
     * store.
     */
    private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * An empty string leaves that part of the target unused, as in target("", url, "") with only
     * an Android URL.
     */
    private static Target target(String pkg, String url, String fallback) {
        Target t = new Target();
        t.androidPackage = pkg;
        t.androidUrl = url;
        t.fallbackUrl = fallback;
        return t;
    }

    @Test
    public void actionsNotificationsAndContainersComeBackWithTargetsAndPanels() throws Exception {
        // Each panel gets a target with a different mix of package, URL and fallback, so each
        // field is checked on the way back.
        TextContentPanel text = new TextContentPanel();
        text.text = "Hello";
        text.onTap = target("", "http://text.example", "");
        ImageContentPanel image = new ImageContentPanel();
        image.source = "http://img.example/a.png";
        image.onTap = target("", "http://image.example", "http://image-fallback.example");
        ButtonContentPanel button = new ButtonContentPanel();
        button.text = "Go";
        button.onTap = target("com.example.app", "example://open", "http://fallback.example");
        ContentAction content = new ContentAction();
        content.contentContainerId = "cc1";
        content.contents = new ContentPanel[] {
                new ContentPanel().setText(text), new ContentPanel().setImage(image), new ContentPanel().setButton(button)};
        // The first panel's order is left unset; only the image and the button get explicit
        // orders.
        content.contents[1].order = 1;
        content.contents[2].order = 2;
        Action contentAction = new Action();
        contentAction.id = "a1";
        contentAction.setContent(content);

        VideoAction video = new VideoAction();
        video.source = "http://media.example/v.mp4";
        // The video's finish target points at action a1 through a custom scheme, while cancel has
        // only a fallback URL.
        video.onFinish = target("", "galvolin-demo://action/a1", "");
        video.onCancel = target("", "", "http://cancel.example");
        Action videoAction = new Action();
        videoAction.id = "a2";
        videoAction.setVideo(video);

        Notification notification = new Notification();
        notification.id = "n1";
        notification.localText = "Look";
        notification.onTap = target("", "galvolin-demo://action/a2", "http://n.example");

        ContentContainer container = new ContentContainer();
        container.id = "cc1";
        container.horizontalMargin = 16;

        Config config = new Config();
        config.status = 2;
        config.marker = "m1";
        config.actions = new Action[] {contentAction, videoAction};
        config.notifications = new Notification[] {notification};
        config.containers = new ContentContainer[] {container};

        // importConfig returns the config's marker, here "m1".
        assertEquals("m1", ConfigImporter.importConfig(context, MessageNano.toByteArray(config)));

        ContentAction loadedContent = ActionDatastore.loadAction(context, "a1").getContent();
        assertEquals("cc1", loadedContent.contentContainerId);
        assertEquals(3, loadedContent.contents.length);
        assertEquals("Hello", loadedContent.contents[0].getText().text);
        assertEquals("http://text.example", loadedContent.contents[0].getText().onTap.androidUrl);
        assertEquals(1, loadedContent.contents[1].order);
        assertEquals("http://img.example/a.png", loadedContent.contents[1].getImage().source);
        assertEquals("http://image-fallback.example", loadedContent.contents[1].getImage().onTap.fallbackUrl);
        Target buttonTarget = loadedContent.contents[2].getButton().onTap;
        assertEquals("Go", loadedContent.contents[2].getButton().text);
        assertEquals("com.example.app", buttonTarget.androidPackage);
        assertEquals("example://open", buttonTarget.androidUrl);
        assertEquals("http://fallback.example", buttonTarget.fallbackUrl);

        VideoAction loadedVideo = ActionDatastore.loadAction(context, "a2").getVideo();
        assertEquals("http://media.example/v.mp4", loadedVideo.source);
        assertEquals("galvolin-demo://action/a1", loadedVideo.onFinish.androidUrl);
        assertEquals("http://cancel.example", loadedVideo.onCancel.fallbackUrl);

        Notification loadedNotification = ActionDatastore.loadNotification(context, "n1");
        assertEquals("Look", loadedNotification.localText);
        assertEquals("galvolin-demo://action/a2", loadedNotification.onTap.androidUrl);
        assertEquals("http://n.example", loadedNotification.onTap.fallbackUrl);

        assertEquals(16, ActionDatastore.loadContentContainer(context, "cc1").horizontalMargin);
        // Only the two actions are listed; the notification n1 and the container cc1 are not among
        // the action ids.
        assertEquals(new HashSet<>(Arrays.asList("a1", "a2")), new HashSet<>(ActionDatastore.getActionsIds(context)));
    }

    @Test
    public void fakeConfigStreamStoresBeaconsTriggersAndActions() throws Exception {
        // The fake stream for "test1" is read fully into bytes before it is imported.
        byte[] data = IOUtils.toByteArray(FakeConfigConnection.getStream("test1", "key"));
        assertNotNull(ConfigImporter.importConfig(context, data));

        BeaconDatabase db = BeaconDatabase.getInstance(context);
        assertEquals(new HashSet<>(Arrays.asList("56e6ad4841ebae12006df09f", "560f7722d8c96c80a47aab7c")),
                new HashSet<>(db.getBeaconIds()));
        assertEquals(2, db.getBeaconInfos().size());
        assertEquals(Collections.singletonList(UUID), db.getBeaconUuids());
        // A top-level group's path is its id after a single slash.
        assertEquals("/56e6acb296090613001c9e19", db.getBeaconGroupPath("56e6acb296090613001c9e19"));
        assertEquals(Collections.singletonList("574d5106836f611300466460"), db.getTriggersIds());
        // createId(1) names both a notification and a video action, so the same id loads from both
        // kinds.
        String firstId = FakeConfigConnection.createId(1);
        assertEquals(Collections.singletonList(firstId), db.getNotificationsIds("574d5106836f611300466460"));

        assertEquals(3, ActionDatastore.getActionsIds(context).size());
        // The notification's target uses a scheme built from the config's name, "test1".
        assertEquals("galvolin-test1://action/" + firstId, ActionDatastore.loadNotification(context, firstId).onTap.androidUrl);
        assertNotNull(ActionDatastore.loadAction(context, firstId).getVideo());
        // The content action createId(2) refers to a container, which is then loaded through that
        // id.
        String containerId = ActionDatastore.loadAction(context, FakeConfigConnection.createId(2)).getContent().contentContainerId;
        assertEquals(16, ActionDatastore.loadContentContainer(context, containerId).horizontalMargin);
    }

    /**
     * The MAC address ends in "0" followed by the minor, so minor 1 gives "AA:BB:CC:DD:EE:01";
     * only single-digit minors keep six two-digit parts.
     */
    private static Beacon beacon(String id, int minor) {
        Beacon b = new Beacon();
        b.id = id;
        b.macAddress = "AA:BB:CC:DD:EE:0" + minor;
        b.minor = minor;
        return b;
    }

    /**
     * A latitude of 0 means the group gets no location at all; otherwise the longitude is 16 and
     * the radius 100.
     */
    private static BeaconGroup group(String id, double latitude, Beacon[] beacons, BeaconGroup... groups) {
        BeaconGroup g = new BeaconGroup();
        g.id = id;
        g.beacons = beacons;
        g.groups = groups;
        if (latitude != 0) {
            g.location = new GeoLocation();
            g.location.latitude = latitude;
            g.location.longitude = 16;
            g.location.radius = 100;
        }
        return g;
    }

    /**
     * The only trigger, t1, has a condition whose source is the group "inner".
     */
    private static Config groupConfig(BeaconGroup structure) {
        ConditionFactory.Condition condition = new ConditionFactory.Condition();
        condition.sourceId = "inner";
        condition.sourceType = 1;
        Trigger trigger = new Trigger();
        trigger.id = "t1";
        trigger.condition = condition;
        Config config = new Config();
        config.status = 2;
        config.defaultUuid = UUID;
        config.structure = structure;
        config.triggers = new Trigger[] {trigger};
        return config;
    }

    /** A group condition covers the beacons of the nested group; a re-import replaces the old structure. */
    @Test
    public void nestedGroupConditionAndReimportReplaceTheOldStructure() {
        BeaconDatabase db = BeaconDatabase.getInstance(context);
        Beacon[] none = new Beacon[0];
        BeaconGroup first = group("root", 48, none,
                group("inner", 47, new Beacon[] {beacon("b1", 1), beacon("b2", 2)}));
        ConfigImporter.importConfig(context, MessageNano.toByteArray(groupConfig(first)));
        assertEquals("/root/inner", db.getBeaconGroupPath("inner"));
        // The stored ids hold the inner group and its beacons, but not root.
        assertEquals(new HashSet<>(Arrays.asList("inner", "b1", "b2")), new HashSet<>(db.getBeaconIds()));

        // The second structure removes inner's location and the beacon b2.
        BeaconGroup second = group("root", 48, none, group("inner", 0, new Beacon[] {beacon("b1", 1)}));
        ConfigImporter.importConfig(context, MessageNano.toByteArray(groupConfig(second)));
        // b2 is gone, so the old rows were replaced and not merged with the new ones.
        assertEquals(new HashSet<>(Arrays.asList("inner", "b1")), new HashSet<>(db.getBeaconIds()));
        List<String> geofenceIds = new ArrayList<>();
        for (GeofenceRegion region : db.getGeofences()) {
            geofenceIds.add(region.getRequestId());
        }
        // With inner now lacking a location, root is the only group left as a geofence.
        assertArrayEquals(new String[] {"root"}, geofenceIds.toArray());
    }
}
