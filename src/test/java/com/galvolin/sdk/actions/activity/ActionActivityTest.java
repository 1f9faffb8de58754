/*
 * Renders stored actions in ActionActivity and checks the views it builds and the tap events it
 * records. storeConfig writes settings, an endpoints file that points image loads at a local port
 * just closed, and a config with a content, a video and a webhook action. Every image or video
 * download therefore fails quickly without the network. Tests open the activity with an
 * ACTION_VIEW intent built by ActionUriBuilder, search the view tree with find, and read the
 * recorded TapEvents back through taps as one sorted string.
 */
package com.galvolin.sdk.actions.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.galvolin.protobuf.config.action.contentPanel.nano.ButtonContentPanelFactory.ButtonContentPanel;
import com.galvolin.protobuf.config.action.contentPanel.nano.ContentPanelFactory.ContentPanel;
import com.galvolin.protobuf.config.action.contentPanel.nano.ImageContentPanelFactory.ImageContentPanel;
import com.galvolin.protobuf.config.action.contentPanel.nano.TextContentPanelFactory.TextContentPanel;
import com.galvolin.protobuf.config.action.nano.ActionFactory.Action;
import com.galvolin.protobuf.config.action.nano.BackgroundFactory.Background;
import com.galvolin.protobuf.config.action.nano.ContentActionFactory.ContentAction;
import com.galvolin.protobuf.config.action.nano.ContentContainerFactory.ContentContainer;
import com.galvolin.protobuf.config.action.nano.TargetFactory.Target;
import com.galvolin.protobuf.config.action.nano.VideoActionFactory.VideoAction;
import com.galvolin.protobuf.config.action.nano.WebhookActionFactory.WebhookAction;
import com.galvolin.protobuf.config.endpoints.nano.HttpEndpointFactory.HttpEndpoint;
import com.galvolin.protobuf.config.nano.ConfigFactory.Config;
import com.galvolin.protobuf.config.nano.EndpointFactory;
import com.galvolin.sdk.AndroidHost;
import com.galvolin.sdk.ServiceSettings;
import com.galvolin.sdk.actions.ActionUriBuilder;
import com.galvolin.sdk.actions.BackgroundLayout;
import com.galvolin.sdk.actions.BackgroundImageView;
import com.galvolin.sdk.actions.panels.AspectRatioImageView;
import com.galvolin.sdk.analytics.AnalyticsDatabase;
import com.galvolin.sdk.analytics.events.Event;
import com.galvolin.sdk.analytics.events.TapEvent;
import com.galvolin.sdk.config.datastore.ConfigImporter;
import com.galvolin.stubs.BackendStub;
import com.google.protobuf.nano.MessageNano;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ActionActivityTest {

    private final Application app = AndroidHost.app();
    private int closedPort;

    /** Stores the settings, the endpoints document and a config, images on a closed local port. */
    @Before
    public void storeConfig() throws Exception {
        ServiceSettings settings = new ServiceSettings();
        settings.subdomain = "demo";
        // Only the subdomain is set, and it appears in the action URI scheme that the first test
        // asserts.
        settings.save(app);

        // Port 0 lets the system pick a free port. The socket closes at the end of the block,
        // leaving nothing listening there, so connections to closedPort are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        EndpointFactory.Endpoints endpoints = new EndpointFactory.Endpoints();
        endpoints.endpoints = new EndpointFactory.Endpoint[] {new EndpointFactory.Endpoint()
                .setCloudinary(new HttpEndpoint().setUrl("http://localhost:" + closedPort + "/img/"))};
        // As EndpointsDatastore.refresh stores a downloaded endpoints document.
        try (FileOutputStream out = app.openFileOutput(".endpoints", 0)) {
            out.write(MessageNano.toByteArray(endpoints));
        }

        TextContentPanel text = new TextContentPanel();
        text.id = "text";
        text.text = "Hello";
        text.size = 20;
        // The first test expects this alignment to show as END gravity on the text view.
        text.align = 2;
        text.onTap = new Target();
        text.onTap.fallbackUrl = "https://example.com/fallback";
        ImageContentPanel image = new ImageContentPanel();
        image.id = "image";
        image.source = "picture";
        // An empty target, with neither an Android URL nor a fallback URL.
        image.onTap = new Target();
        image.width = 50;
        ButtonContentPanel button = new ButtonContentPanel();
        button.id = "button";
        button.text = "Go";
        button.onTap = target("https://example.com/go");
        ContentAction content = new ContentAction();
        // Stored out of order: the panels' order fields place them.
        content.contents = new ContentPanel[] {panel(3).setButton(button), panel(1).setText(text),
                panel(2).setImage(image)};

        VideoAction video = new VideoAction();
        video.source = "http://localhost:" + closedPort + "/video.mp4";
        video.onCancel = target("https://example.com/cancelled");
        video.viewMore = new TextContentPanel();
        video.viewMore.text = "More";
        video.viewMore.onTap = target("https://example.com/more");

        ContentContainer container = new ContentContainer();
        container.actionBackground = new Background();
        container.actionBackground.image = "background";
        container.contentBackground = new Background();
        container.contentBackground.color = "#202020";

        Config config = new Config();
        // The webhook action has nothing to show, and unknownOrWebhookActionClosesAtOnce expects
        // the activity to finish at once for it.
        config.actions = new Action[] {new Action().setContent(content), new Action().setVideo(video),
                new Action().setWebhook(new WebhookAction())};
        config.actions[0].id = "content";
        config.actions[1].id = "video";
        config.actions[2].id = "webhook";
        config.defaultContainer = container;
        // Imported straight into the SDK's storage, with no backend or sync involved.
        ConfigImporter.importConfig(app, MessageNano.toByteArray(config));
    }

    @Test
    public void contentActionShowsItsPanelsInOrderAndAButtonTapRunsItsTargetAndCloses() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, ActionUriBuilder.build(app, "content"));
        assertEquals(Uri.parse("galvolin-demo://action/content"), intent.getData());
        assertEquals(ActionActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        intent.putExtra("notification_trigger_id", "trigger");
        ActionActivity activity = Robolectric.buildActivity(ActionActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());

        View root = activity.findViewById(android.R.id.content);
        AspectRatioImageView image = find(root, AspectRatioImageView.class);
        // The image sits in a wrapper inside the panel container, hence the two getParent calls.
        // The container's children then follow the order fields: text, image wrapper, button.
        ViewGroup panels = (ViewGroup) image.getParent().getParent();
        assertEquals(3, panels.getChildCount());
        TextView text = (TextView) panels.getChildAt(0);
        assertEquals("Hello", text.getText().toString());
        // Masked so that vertical gravity bits do not affect the comparison.
        assertEquals(Gravity.END, text.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        assertEquals(image, ((ViewGroup) panels.getChildAt(1)).getChildAt(0));
        Button button = find(panels.getChildAt(2), Button.class);
        assertEquals("Go", button.getText().toString());
        // The action background's image position 0 places its image by matrix.
        assertEquals(ImageView.ScaleType.MATRIX, find(root, BackgroundImageView.class).getScaleType());
        // The images fail to load, and the image panel shows the failure image instead.
        assertTrue(AndroidHost.await(() -> image.getDrawable() != null, 10000));

        button.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/go"), started.getData());
        // The button's tap finishes the activity; the text and image clicks after it still record
        // taps.
        assertTrue(activity.isFinishing());
        // The button's target has an Android URL (2), the text's only a fallback URL (4), the image's none (5).
        text.performClick();
        image.performClick();
        // Sorted by panel id, so the order of the clicks does not matter.
        assertEquals("button 2, image 5, text 4", taps(TapEvent::getPanelId));
    }

    @Test
    public void aBackgroundSetAgainWhileItsImageLoadsKeepsTheLaterImage() throws Exception {
        ActionActivity activity = Robolectric.buildActivity(ActionActivity.class,
                new Intent(Intent.ACTION_VIEW, ActionUriBuilder.build(app, "content"))).setup().get();
        // A layout of its own, not the activity's, so only the two setBackground calls below
        // affect it.
        BackgroundLayout layout = new BackgroundLayout(activity);
        try (BackendStub images = new BackendStub()) {
            Background earlier = new Background();
            earlier.image = "http://localhost:" + images.port() + "/images/earlier.png";
            earlier.imagePosition = 3;
            Background later = new Background();
            later.image = "http://localhost:" + closedPort + "/later.png";
            layout.setBackground(new HttpEndpoint(), earlier);
            // The earlier image is on a running stub and could load, while the later one points at
            // the closed port and fails. The earlier result must not overwrite the later one.
            layout.setBackground(new HttpEndpoint(), later);

            // A second load of the earlier image ends, done or cancelled, after the layout's own.
            AtomicBoolean ended = new AtomicBoolean();
            ImageLoader.getInstance().loadImage(earlier.image, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ended.set(true);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    ended.set(true);
                }
            });
            assertTrue(AndroidHost.await(ended::get, 10000));
            // The condition never holds, so this only idles the looper for about 300 ms, letting
            // the layout's pending callbacks run.
            AndroidHost.await(() -> false, 300);
        }
        // The later image failed to load, so its view shows nothing.
        assertNull(find(layout, BackgroundImageView.class).getDrawable());
    }

    @Test
    public void videoActionShowsTheVideoWithCloseButtonAndViewMore() {
        Intent intent = new Intent(Intent.ACTION_VIEW, ActionUriBuilder.build(app, "video"));
        intent.putExtra("notification_trigger_id", "trigger");
        ActionActivity activity = Robolectric.buildActivity(ActionActivity.class, intent).setup().get();
        // The video action makes the window fullscreen.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        View root = activity.findViewById(android.R.id.content);
        VideoView video = find(root, VideoView.class);
        // Only the first 16 characters are compared, so the port in the URI does not matter.
        assertEquals("http://localhost", shadowOf(video).getVideoURIString().substring(0, 16));
        // The view-more panel waits, hidden, for playback to start; its target has only a URL.
        TextView viewMore = find(root, TextView.class);
        assertEquals("More", viewMore.getText().toString());
        assertEquals(View.INVISIBLE, viewMore.getVisibility());

        Button close = find(root, Button.class);
        // The placeholder art is an image, selected by state.
        assertTrue(close.getBackground().getCurrent() instanceof BitmapDrawable);
        close.performClick();
        // The close button runs the onCancel target.
        assertEquals(Uri.parse("https://example.com/cancelled"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
        // Playback ends on a video without onFinish: recorded with no destination (5), nothing run.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // The close tap is the pair with destination 2, as a target with an Android URL records;
        // completion is the pair with destination 5.
        assertEquals("1 5, 2 2", taps(tap -> String.valueOf(tap.getSource())));
    }

    @Test
    public void unknownOrWebhookActionClosesAtOnce() {
        for (String id : new String[] {"unknown", "webhook"}) {
            Intent intent = new Intent(Intent.ACTION_VIEW, ActionUriBuilder.build(app, id));
            // Only create runs, not the full setup, so finish is already requested during onCreate
            // for both the missing id and the webhook.
            assertTrue(id, Robolectric.buildActivity(ActionActivity.class, intent).create().get().isFinishing());
        }
    }

    /** The recorded taps, each as the given name and its destination, sorted. */
    private String taps(Function<TapEvent, String> name) {
        List<Event> events = new ArrayList<>();
        AnalyticsDatabase.getInstance(app).getEvents(events);
        // All events are read and only TapEvents are kept. With none recorded, the result is an
        // empty string.
        return events.stream().filter(e -> e instanceof TapEvent).map(e -> (TapEvent) e)
                .map(tap -> name.apply(tap) + " " + tap.getDestination()).sorted().collect(Collectors.joining(", "));
    }

    private static ContentPanel panel(int order) {
        ContentPanel panel = new ContentPanel();
        panel.order = order;
        return panel;
    }

    private static Target target(String url) {
        Target target = new Target();
        target.androidUrl = url;
        return target;
    }

    /** The first view of the given class, depth first, Buttons not counted as TextViews. */
    private static <T extends View> T find(View view, Class<T> type) {
        // Button is a subclass of TextView, so without this exception a search for a TextView
        // would return the first Button.
        if (type.isInstance(view) && (type != TextView.class || !(view instanceof Button))) {
            return type.cast(view);
        }
        // Children are visited in index order, each searched fully before the next one.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returned when neither the view nor any of its descendants matches.
        return null;
    }
}
