/*
 * Builds one fixed beacon configuration in memory and serves it as an input stream of serialized
 * protobuf bytes. At class load, the private create helpers assemble static arrays of content
 * containers, actions, beacons, one beacon group and triggers. getStream calls getConfig, which
 * puts those shared arrays into a new Config, adds one notification per action, and serializes the
 * result with Config.toByteArray. Ids link the pieces: actions point to containers by id,
 * notifications reuse action ids, and the trigger names notification ids and beacon ids.
 */
package com.galvolin.sdk.config.connection;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galvolin.protobuf.config.action.contentPanel.nano.ButtonContentPanelFactory.ButtonContentPanel;
import com.galvolin.protobuf.config.action.contentPanel.nano.ContentPanelFactory.ContentPanel;
import com.galvolin.protobuf.config.action.contentPanel.nano.ImageContentPanelFactory.ImageContentPanel;
import com.galvolin.protobuf.config.action.contentPanel.nano.TextContentPanelFactory.TextContentPanel;
import com.galvolin.protobuf.config.action.nano.ActionFactory.Action;
import com.galvolin.protobuf.config.action.nano.BackgroundFactory.Background;
import com.galvolin.protobuf.config.action.nano.ContentActionFactory.ContentAction;
import com.galvolin.protobuf.config.action.nano.ContentContainerFactory.ContentContainer;
import com.galvolin.protobuf.config.action.nano.NotificationFactory.Notification;
import com.galvolin.protobuf.config.action.nano.TargetFactory.Target;
import com.galvolin.protobuf.config.action.nano.VideoActionFactory.VideoAction;
import com.galvolin.protobuf.config.nano.BeaconFactory.Beacon;
import com.galvolin.protobuf.config.nano.ConditionFactory.Condition;
import com.galvolin.protobuf.config.nano.ConfigFactory.Config;
import com.galvolin.protobuf.config.nano.StatusFactory;
import com.galvolin.protobuf.config.nano.TriggerFactory.Trigger;
import com.galvolin.protobuf.config.nano.TriggerFactory.Trigger.Time;
import com.galvolin.protobuf.config.nano.TriggerFactory.Trigger.Time.Hours;
import com.galvolin.protobuf.config.structure.nano.BeaconGroupFactory.BeaconGroup;
import com.galvolin.sdk.network.HttpConnection;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Locale;

public class FakeConfigConnection extends HttpConnection {

	private static final String TAG = "FakeConfigConnection";
	/**
	 * Static initializers run in textual order, so this array must stay above ACTIONS, which reads
	 * CONTAINERS[0] and CONTAINERS[1]; moved below it, those reads would see null. The ids are
	 * createId(1) and createId(2), that is 24 '1' or '2' characters.
	 */
	private static final ContentContainer[] CONTAINERS = new ContentContainer[] {
			createContentContainer(createId(1), 16, 16, false,
					createBackground(0x00000000, "http://www.texturemaker.com/help/images/advancedmixer/result.jpg", 3), false,
					createBackground(0x00000000, "http://previewcf.turbosquid.com/Preview/2014/08/01__12_04_02/TILE01.JPGEBE9802F-6762-4E98-A0459B834A4C2C83.jpgSmall.jpg", 3)),
			createContentContainer(createId(2), 8, 8, true,
					createBackground(0x00000000, null, 0), true,
					createBackground(0xFFFFFFFF, null, 0))
	};
	/**
	 * getConfig builds notification i for ACTIONS[i], so reordering this array changes which
	 * notification carries which id. Both targets of the video action deep-link to createId(3),
	 * the id of the third entry here, under the fixed subdomain "test1" rather than the caller's
	 * subdomain.
	 */
	private static final Action[] ACTIONS = new Action[] {
			createVideoAction(createId(1), "http://media.example/test/stream.mp4", true, true,
					createTextContentPanel("Skip ad", 0xFFFFFFFF, 12, 0, 2,
							createActionTarget("", "test1", createId(3), "http://www.brand.example")),
					createActionTarget("", "test1", createId(3), "http://www.brand.example")),
			createContentAction(createId(2), CONTAINERS[0], new ContentPanel[] {
					createContentPanel(0,
							createTextContentPanel("Content Panel", 0xFFFFFFFF, 20, 1, 0, null)),
					createContentPanel(1,
							createImageContentPanel("http://vignette3.wikia.nocookie.net/megajump/images/2/27/Android_Robot.png/revision/latest?cb=20110822221600",
									100, 0, null)),
					createContentPanel(2,
							createButtonContentPanel("Google", 0xFFFFFFFF, 0xFF0000FF, 0, 2, 2,
									createUrlTarget("http://www.google.com", null)))
			}),
			createContentAction(createId(3), CONTAINERS[1], new ContentPanel[] {
					createContentPanel(0,
							createImageContentPanel("http://www.dealer.example/images/mainImg.jpg",
									100, 0, createUrlTarget("http://www.brand.example", null))),
					createContentPanel(1,
							createTextContentPanel("TECHNOLOGY THAT ACTUALLY SIMPLIFIES YOUR LIFE", 0xFF000000, 12, 0, 0, null)),
					createContentPanel(2,
							createButtonContentPanel("Visit website", 0xFFFFFFFF, 0xFF00549F, 0, 2, 0,
									createUrlTarget("http://www.brand.example", null))),
					createContentPanel(3,
							createImageContentPanel("http://www.pilgrimlutheran.com.au/images/bottombanner.png",
									100, 0, createUrlTarget("http://www.brand.example", null)))
			})
	};
	/**
	 * Must be initialized before STRUCTURE and TRIGGERS, which read BEACONS[0] and BEACONS[1] and
	 * their ids.
	 */
	private static final Beacon[] BEACONS = new Beacon[] {
			createBeacon("56e6ad4841ebae12006df09f", "E1:10:01:83:10:C0", "e2c56db5-dffb-48d2-b060-d0f5a71096e0", 1, 10),
			createBeacon("56e7e45da8a78312007a08a8", "EF:A4:AF:E5:1A:31", "e2c56db5-dffb-48d2-b060-d0f5a71096e0", 2, 20)
	};
	/**
	 * Passing null for groups yields an empty nested-group array, not a null field.
	 */
	private static final BeaconGroup STRUCTURE = createBeaconGroup("56e6acb296090613001c9e19",
			new Beacon[] {
					BEACONS[0],
					BEACONS[1]
			}, null);
	/**
	 * The single trigger lists createId(1), the id of ACTIONS[0], which getConfig also gives to
	 * the first notification; the trigger therefore names the video action's notification. Its
	 * condition ORs the IMMEDIATE/IN conditions of both beacons.
	 */
	private static final Trigger[] TRIGGERS = new Trigger[] {
			createTrigger("574d5106836f611300466460", 10, createTime(2, new Hours[]{createHours(1000, 1440)}),
					createOrCondition(new Condition[] {
							createBeaconCondition(BEACONS[0].id, Condition.IMMEDIATE, Condition.IN),
							createBeaconCondition(BEACONS[1].id, Condition.IMMEDIATE, Condition.IN)
					}), new String[] { createId(1) })
	};

	/**
	 * Each call builds a fresh Config and serializes it completely before returning, so the stream
	 * is read from memory and never blocks.
	 */
	@Nullable
	public static InputStream getStream(@NonNull String subdomain, @NonNull String apikey) {
		Log.d(TAG, "getStream");
		byte[] configBytes = Config.toByteArray(getConfig(subdomain, apikey));

		return new ByteArrayInputStream(configBytes);
	}

	private static Config getConfig(@NonNull String subdomain, @NonNull String apikey) {
		Config config = new Config();
		config.status = StatusFactory.OUTDATED;
		// The current time in milliseconds makes the marker differ between calls made in different
		// milliseconds.
		config.marker = Long.toString(System.currentTimeMillis());
		// The static arrays are assigned by reference, not copied, so any change made to
		// config.actions, containers or triggers would persist into later calls.
		config.actions = ACTIONS;
		// Sized to match ACTIONS so that index i of both arrays lines up in the loop below.
		config.notifications = new Notification[ACTIONS.length];
		config.containers = CONTAINERS;
		config.structure = STRUCTURE;
		config.triggers = TRIGGERS;

		for (int i = 0; i < ACTIONS.length; ++i) {
			Action action = ACTIONS[i];
			config.notifications[i] = createNotification(action.id, "Show action", "Show action", "Show action",
					createActionTarget("", subdomain, action, ""));
		}

		return config;
	}

	//<editor-fold desc="NOTIFICATION">
	private static Notification createNotification(@NonNull String id,
													@NonNull String localText, @NonNull String chatheadText, @NonNull String inAppText,
													@Nullable Target onTap) {
		Notification notification = new Notification();
		notification.id = id;
		notification.localText = localText;
		notification.chatheadText = chatheadText;
		notification.inAppText = inAppText;
		notification.onTap = onTap;

		return notification;
	}
	//</editor-fold>

	//<editor-fold desc="ACTION">
	private static Action createVideoAction(@NonNull String id,
											@NonNull String source, boolean canSeek, boolean canPause,
											@Nullable TextContentPanel viewMore,
											@Nullable Target onFinish) {
		// Wraps the video settings in a generic Action; the id is stored on the outer Action, not
		// on the VideoAction.
		VideoAction videoAction = new VideoAction();
		videoAction.source = source;
		videoAction.canSeek = canSeek;
		videoAction.canPause = canPause;
		videoAction.viewMore = viewMore;
		videoAction.onFinish = onFinish;

		Action action = new Action();
		action.id = id;
		// Selects the video variant of the Action, the counterpart of setContent in
		// createContentAction.
		action.setVideo(videoAction);

		return action;
	}

	private static Action createContentAction(@NonNull String id,
											  @NonNull ContentContainer contentContainer,
											  @NonNull ContentPanel[] contents) {
		ContentAction contentAction = new ContentAction();
		// Only the container's id is stored, so that container must also appear in
		// Config.containers; getConfig ensures this by storing CONTAINERS there.
		contentAction.contentContainerId = contentContainer.id;
		contentAction.contents = contents;

		Action action = new Action();
		action.id = id;
		action.setContent(contentAction);

		return action;
	}
	//</editor-fold>

	//<editor-fold desc="CONTAINER">
	private static ContentContainer createContentContainer(@NonNull String id,
														   int horizontalMargin, int verticalMargin,
														   boolean verticallyCentered,
														   @Nullable Background actionBackground, boolean actionBackgroundBlur,
														   @Nullable Background contentBackground) {
		// Copies each argument onto the container unchanged; null backgrounds are stored as null,
		// unlike the null image inside createBackground.
		ContentContainer contentContainer = new ContentContainer();
		contentContainer.id = id;
		contentContainer.horizontalMargin = horizontalMargin;
		contentContainer.verticalMargin = verticalMargin;
		contentContainer.actionBackground = actionBackground;
		contentContainer.actionBackgroundBlur = actionBackgroundBlur;
		contentContainer.contentBackground = contentBackground;
		contentContainer.verticallyCentered = verticallyCentered;

		return contentContainer;
	}

	@NonNull
	private static ContentPanel createContentPanel(int order, @NonNull TextContentPanel textContentPanel) {
		// Three overloads share this name; Java picks one from the static type of the second
		// argument, and each calls a different setter (setText, setButton or setImage).
		ContentPanel contentPanel = new ContentPanel();
		contentPanel.order = order;
		contentPanel.setText(textContentPanel);

		return contentPanel;
	}

	@NonNull
	private static ContentPanel createContentPanel(int order, @NonNull ButtonContentPanel buttonContentPanel) {
		ContentPanel contentPanel = new ContentPanel();
		contentPanel.order = order;
		contentPanel.setButton(buttonContentPanel);

		return contentPanel;
	}

	@NonNull
	private static ContentPanel createContentPanel(int order, @NonNull ImageContentPanel imageContentPanel) {
		ContentPanel contentPanel = new ContentPanel();
		contentPanel.order = order;
		contentPanel.setImage(imageContentPanel);

		return contentPanel;
	}

	@NonNull
	private static TextContentPanel createTextContentPanel(@NonNull String text, int color, int textSize, int textStyle,
														   int align, @Nullable Target onTap) {
		TextContentPanel textContentPanel = new TextContentPanel();
		textContentPanel.text = text;
		// Colors become eight hex digits with alpha first; 0xFFFFFFFF becomes "#FFFFFFFF" because
		// %X prints a negative int as its unsigned 32-bit value.
		textContentPanel.color = String.format(Locale.getDefault(), "#%08X", color);
		textContentPanel.size = textSize;
		textContentPanel.style = textStyle;
		textContentPanel.align = align;
		textContentPanel.onTap = onTap;

		return textContentPanel;
	}

	@NonNull
	private static ImageContentPanel createImageContentPanel(@NonNull String source, int width, int align,
															 @Nullable Target onTap) {
		ImageContentPanel imageContentPanel = new ImageContentPanel();
		imageContentPanel.source = source;
		imageContentPanel.width = width;
		imageContentPanel.align = align;
		imageContentPanel.onTap = onTap;

		return imageContentPanel;
	}

	@NonNull
	private static ButtonContentPanel createButtonContentPanel(@NonNull String text, int color, int backgroundColor,
															   int textStyle, int textSize, int align,
															   @Nullable Target onTap) {
		ButtonContentPanel buttonContentPanel = new ButtonContentPanel();
		buttonContentPanel.text = text;
		// Unlike createTextContentPanel, this helper takes style before size, so the call
		// ("Google", ..., 0, 2, 2) sets style 0, size 2 and align 2.
		buttonContentPanel.textColor = String.format(Locale.getDefault(), "#%08X", color);
		buttonContentPanel.buttonColor = String.format(Locale.getDefault(), "#%08X", backgroundColor);
		buttonContentPanel.style = textStyle;
		buttonContentPanel.size = textSize;
		buttonContentPanel.align = align;
		buttonContentPanel.onTap = onTap;

		return buttonContentPanel;
	}
	//</editor-fold>

	//<editor-fold desc="BACKGROUND">
	@NonNull
	private static Background createBackground(int color, @Nullable String image, int type) {
		Background background = new Background();
		// 0x00000000 becomes "#00000000".
		background.color = String.format(Locale.getDefault(), "#%08X", color);
		// A null image is stored as an empty string, so the field is never null.
		background.image = image != null ? image : "";
		background.imagePosition = type;

		return background;
	}
	//</editor-fold>

	//<editor-fold desc="TARGET">
	@NonNull
	private static Target createTarget(@NonNull String androidPackage, @NonNull String androidUrl, @Nullable String fallbackUrl) {
		Target target = new Target();
		target.androidPackage = androidPackage;
		target.androidUrl = androidUrl;
		// A null fallback becomes an empty string, and iosUrl is always set to an empty string.
		target.fallbackUrl = fallbackUrl != null ? fallbackUrl : "";
		target.iosUrl = "";

		return target;
	}

	@NonNull
	private static Target createActionTarget(@NonNull String androidPackage, @NonNull String subdomain, @NonNull Action action, @Nullable String fallbackUrl) {
		return createActionTarget(androidPackage, subdomain, action.id, fallbackUrl);
	}

	@NonNull
	private static Target createActionTarget(@NonNull String androidPackage, @NonNull String subdomain, @NonNull String actionId, @Nullable String fallbackUrl) {
		return createTarget(androidPackage, "galvolin-" + subdomain + "://action/" + actionId, fallbackUrl);
	}

	@NonNull
	private static Target createUrlTarget(@NonNull String url, @Nullable String fallbackUrl) {
		// A plain URL target has an empty Android package, so only the URL and the optional
		// fallback identify it.
		return createTarget("", url, fallbackUrl);
	}
	//</editor-fold>

	//<editor-fold desc="BEACON STRUCTURE">
	@NonNull
	public static String createId(int repeated) {
		// Repeats the decimal text of the argument until it reaches at least 24 characters;
		// createId(10) gives "10" twelve times.
		String id = "";
		String text = Integer.toString(repeated);

		// ids are 24 characters long
		while (id.length() < 24) {
			id += text;
		}

		// Cuts the text back when the last repetition overshoots: createId(12345) reaches 25
		// characters after five repetitions and is cut to 24.
		if (id.length() > 24) {
			id = id.substring(0, 24);
		}

		return id;
	}

	@NonNull
	private static BeaconGroup createBeaconGroup(@NonNull String id, @Nullable Beacon[] beacons, @Nullable BeaconGroup[] groups) {
		BeaconGroup beaconGroup = new BeaconGroup();
		beaconGroup.id = id;
		// Null arrays become empty arrays, so code that reads the group can iterate them without a
		// null check.
		beaconGroup.beacons = beacons != null ? beacons: new Beacon[0];
		beaconGroup.groups = groups != null ? groups: new BeaconGroup[0];

		return beaconGroup;
	}

	@NonNull
	private static Beacon createBeacon(@NonNull String id, @NonNull String mac, @NonNull String uuid, int major, int minor) {
		Beacon beacon = new Beacon();
		beacon.id = id;
		beacon.macAddress = mac;
		beacon.uuid = uuid;
		beacon.major = major;
		beacon.minor = minor;

		return beacon;
	}
	//</editor-fold>

	//<editor-fold desc="TRIGGER">
	@NonNull
	private static Trigger createTrigger(@NonNull String id, int repeatTime, @NonNull Time time,
										  @NonNull Condition condition, @NonNull String[] triggeredNotifications) {
		// triggeredNotifications holds notification ids, which in getConfig equal action ids.
		Trigger trigger = new Trigger();
		trigger.id = id;
		trigger.repeatTime = repeatTime;
		trigger.time = time;
		trigger.condition = condition;
		trigger.triggeredNotifications = triggeredNotifications;

		return trigger;
	}

	@NonNull
	private static Time createTime(int weekdays, @NonNull Hours[] hours) {
		// weekdays and each Hours range are stored exactly as given, with no check or conversion.
		Time time = new Time();
		time.weekdays = weekdays;
		time.hours = hours;

		return time;
	}

	@NonNull
	private static Hours createHours(int from, int to) {
		Hours hours = new Hours();
		hours.from = from;
		hours.to = to;

		return hours;
	}
	//</editor-fold>

	//<editor-fold desc="CONDITION">
	@NonNull
	private static Condition createBeaconCondition(@NonNull String beaconId, int zone, int direction) {
		Condition condition = new Condition();
		condition.sourceId = beaconId;
		// sourceId must be read with the matching type.
		condition.sourceType = Condition.BEACON;
		condition.zone = zone;
		condition.direction = direction;

		return condition;
	}

	@NonNull
	private static Condition createGroupCondition(@NonNull String groupId, int zone, int direction) {
		// The same as createBeaconCondition, except that sourceId holds a beacon group id and
		// sourceType is GROUP.
		Condition condition = new Condition();
		condition.sourceId = groupId;
		condition.sourceType = Condition.GROUP;
		condition.zone = zone;
		condition.direction = direction;

		return condition;
	}

	@NonNull
	private static Condition createAndCondition(@NonNull Condition[] conditions) {
		Condition condition = new Condition();
		// Only the and field is set, so this condition combines its children and carries no
		// source, zone or direction of its own.
		condition.and = conditions;

		return condition;
	}

	@NonNull
	private static Condition createOrCondition(@NonNull Condition[] conditions) {
		Condition condition = new Condition();
		// Only the or field is set; TRIGGERS uses it to combine the two beacon conditions.
		condition.or = conditions;

		return condition;
	}
	//</editor-fold>
}
