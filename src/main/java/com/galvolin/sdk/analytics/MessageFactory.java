package com.galvolin.sdk.analytics;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galvolin.protobuf.analytics.common.nano.ApplicationFactory;
import com.galvolin.protobuf.analytics.common.nano.DeviceFactory;
import com.galvolin.protobuf.analytics.event.nano.ActionEventFactory;
import com.galvolin.protobuf.analytics.event.nano.InitEventFactory;
import com.galvolin.protobuf.analytics.event.nano.NotificationEventFactory;
import com.galvolin.protobuf.analytics.event.nano.TapEventFactory;
import com.galvolin.protobuf.analytics.event.nano.TriggerEventFactory;
import com.galvolin.protobuf.analytics.nano.EventFactory;
import com.galvolin.protobuf.analytics.nano.NeighborhoodFactory;
import com.galvolin.sdk.ServiceSettings;
import com.galvolin.sdk.analytics.events.ActionEvent;
import com.galvolin.sdk.analytics.events.Event;
import com.galvolin.sdk.analytics.events.InitEvent;
import com.galvolin.sdk.analytics.events.NotificationEvent;
import com.galvolin.sdk.analytics.events.TapEvent;
import com.galvolin.sdk.analytics.events.TriggerEvent;
import com.galvolin.sdk.util.SystemUtils;

import java.util.List;

/**
 * Message factory for {@link Event}s.
 */
public class MessageFactory {
    /**
     * Context.
     */
    private final Context mContext;
    /**
     * Application.
     */
    private ApplicationFactory.Application mApplication;
    /**
     * Device.
     */
    private DeviceFactory.Device mDevice;

    /**
     * Constructor.
     *
     * @param context The application context.
     */
    public MessageFactory(final @NonNull Context context) {
        // Prefers the application context so the factory does not keep a short-lived context
        // reachable. It falls back to the given context when getApplicationContext returns null.
        if (context.getApplicationContext() != null) {
            mContext = context.getApplicationContext();
        } else {
            mContext = context;
        }
    }

    /**
     * Create an event message.
     *
     * @param event {@link Event} to create the message for.
     * @return The serialized message.
     */
    public byte[] createEventMessage(final @NonNull Event event) {
        final EventFactory.Event msg = getEvent(event);
        return EventFactory.Event.toByteArray(msg);
    }

    /**
     * Create events messages.
     *
     * @param events List of {@link Event}s.
     * @return The serialized message.
     */
    public byte[] createEventsMessage(final @NonNull List<Event> events) {
        // Each event gets its own application and device header. An empty list gives an Events
        // message with a zero-length array.
        final int len = events.size();
        final EventFactory.Event[] array = new EventFactory.Event[len];
        for (int i = 0; i < len; i++) {
            // An unknown Event subclass throws here and aborts the whole batch, so no partial
            // message is produced.
            array[i] = getEvent(events.get(i));
        }

        final EventFactory.Events msg = new EventFactory.Events();
        msg.events = array;

        return EventFactory.Events.toByteArray(msg);
    }

    /**
     * Create neighborhood message.
     *
     * @param moments {@link NeighborhoodFactory.BeaconsRangeMoment}s.
     * @return The serialized message.
     */
    public byte[] createNeighborhoodMessage(final @NonNull List<NeighborhoodFactory.BeaconsRangeMoment> moments) {
        // Beacon moments only. Geofence moments go in a separate Neighborhood message with the
        // same header.
        final NeighborhoodFactory.Neighborhood msg = new NeighborhoodFactory.Neighborhood();
        msg.application = getApplication();
        msg.device = getDevice();
        // toArray fills a passed array only when it is large enough. The array is sized from
        // moments.size() just before, so msg keeps the filled array and not a copy.
        msg.beaconsMoments = new NeighborhoodFactory.BeaconsRangeMoment[moments.size()];
        moments.toArray(msg.beaconsMoments);

        return NeighborhoodFactory.Neighborhood.toByteArray(msg);
    }

    /**
     * Create geofence neighborhood message.
     *
     * @param moments {@link NeighborhoodFactory.GeofenceTransitionMoment}s.
     * @return The serialized message.
     */
    public byte[] createGeofenceNeighborhoodMessage(
            final @NonNull List<NeighborhoodFactory.GeofenceTransitionMoment> moments) {
        final NeighborhoodFactory.Neighborhood msg = new NeighborhoodFactory.Neighborhood();
        msg.application = getApplication();
        msg.device = getDevice();
        // Sized from the list as above, so toArray fills this very array.
        msg.geofenceTransitions = new NeighborhoodFactory.GeofenceTransitionMoment[moments.size()];
        moments.toArray(msg.geofenceTransitions);

        return NeighborhoodFactory.Neighborhood.toByteArray(msg);
    }

    /**
     * Create an {@link EventFactory.Event} protocol buffer message from an {@link Event}.
     *
     * @param event The event to translate to {@link EventFactory.Event} protocol buffer.
     * @return The generated {@link EventFactory.Event} protocol buffer.
     * @throws IllegalArgumentException If the event is not recognized.
     */
    private EventFactory.Event getEvent(final @NonNull Event event) throws IllegalArgumentException {
        EventFactory.Event parcel;
        // The first matching instanceof wins, so a subclass must be tested before any class it
        // extends.
        if (event instanceof InitEvent) {
            parcel = getInitEvent((InitEvent) event);
        } else if (event instanceof ActionEvent) {
            parcel = getActionEvent((ActionEvent) event);
        } else if (event instanceof NotificationEvent) {
            parcel = getNotificationEvent((NotificationEvent) event);
        } else if (event instanceof TapEvent) {
            parcel = getTapEvent((TapEvent) event);
        } else if (event instanceof TriggerEvent) {
            parcel = getTriggerEvent((TriggerEvent) event);
        } else {
            // Not caught in this class. It reaches the caller of createEventMessage or
            // createEventsMessage.
            throw new IllegalArgumentException("Unknown event class");
        }

        return parcel;
    }

    /**
     * Create an {@link InitEvent} protocol buffer.
     *
     * @param event {@link InitEvent} to pack.
     * @return Generated protocol buffer.
     */
    private EventFactory.Event getInitEvent(final @NonNull InitEvent event) {
        return getInitEvent(event.getTimestamp());
    }

    /**
     * Create an {@link InitEventFactory.InitEvent} protocol buffer.
     *
     * @param timestamp Moment of the event.
     * @return Generated protocol buffer.
     */
    private EventFactory.Event getInitEvent(final long timestamp) {
        // The init payload carries no fields. The event holds only the header and the moment.
        final InitEventFactory.InitEvent payload = new InitEventFactory.InitEvent();

        final EventFactory.Event out = new EventFactory.Event();
        out.application = getApplication();
        out.device = getDevice();
        out.moment = timestamp;
        out.setInitialise(payload);

        return out;
    }

    /**
     * Create a {@link TriggerEventFactory.TriggerEvent} protocol buffer.
     *
     * @param event {@link TriggerEvent} to pack.
     * @return Generated protocol buffer.
     */
    private EventFactory.Event getTriggerEvent(final @NonNull TriggerEvent event) {
        return getTriggerEvent(event.getTimestamp(), event.getTriggerId());
    }

    /**
     * Create a {@link TriggerEventFactory.TriggerEvent} protocol buffer.
     *
     * @param timestamp The event moment.
     * @param triggerId The trigger id.
     * @return Generated protocol buffer.
     */
    private EventFactory.Event getTriggerEvent(final long timestamp,
                                               final @NonNull String triggerId) {
        final TriggerEventFactory.TriggerEvent payload = new TriggerEventFactory.TriggerEvent();
        // A null id leaves the payload field at its default. The same rule applies to every
        // optional id below.
        if (triggerId != null) {
            payload.triggerId = triggerId;
        }

        final EventFactory.Event out = new EventFactory.Event();
        out.application = getApplication();
        out.device = getDevice();
        out.moment = timestamp;
        out.setTrigger(payload);

        return out;
    }

    /**
     * Create an {@link ActionEventFactory.ActionEvent} protocol buffer.
     *
     * @param event {@link ActionEvent} to pack.
     * @return Generated protocol buffer.
     */
    private EventFactory.Event getActionEvent(final @NonNull ActionEvent event) {
        return getActionEvent(event.getTimestamp(),
                event.getTriggerId(),
                event.getActionId(),
                event.getActionState());
    }

    /**
     * Create an {@link ActionEventFactory.ActionEvent} protocol buffer.
     *
     * @param timestamp   The event moment.
     * @param triggerId   The trigger id.
     * @param actionId    The action id.
     * @param actionState The state of the action.
     * @return Generated protocol buffer.
     */
    private EventFactory.Event getActionEvent(final long timestamp,
                                              final @NonNull String triggerId,
                                              final @NonNull String actionId,
                                              final int actionState) {
        final ActionEventFactory.ActionEvent payload = new ActionEventFactory.ActionEvent();
        if (actionId != null) {
            payload.actionId = actionId;
        }
        if (triggerId != null) {
            payload.triggerId = triggerId;
        }
        payload.state = actionState;

        final EventFactory.Event out = new EventFactory.Event();
        out.application = getApplication();
        out.device = getDevice();
        out.moment = timestamp;
        out.setAction(payload);

        return out;
    }

    /**
     * Create an {@link TapEventFactory.TapEvent} protocol buffer.
     *
     * @param tapEvent {@link TapEvent} to pack.
     * @return Generated protocol buffer.
     */
    private EventFactory.Event getTapEvent(final @NonNull TapEvent tapEvent) {
        return getTapEvent(tapEvent.getTimestamp(),
                tapEvent.getPanelId(),
                tapEvent.getTriggerId(),
                tapEvent.getActionId(),
                tapEvent.getSource(),
                tapEvent.getDestination());
    }

    /**
     * Create an {@link TapEventFactory.TapEvent} protocol buffer.
     *
     * @param timestamp   Time and date of the event.
     * @param panelId     Panel id.
     * @param triggerId   Trigger id.
     * @param actionId    Action id.
     * @param source      Event source.
     * @param destination Event destination.
     * @return Generated protocol buffer.
     */
    private EventFactory.Event getTapEvent(final long timestamp,
                                           final @Nullable String panelId,
                                           final String triggerId,
                                           final String actionId,
                                           final int source,
                                           final int destination) {
        final TapEventFactory.TapEvent payload = new TapEventFactory.TapEvent();
        if (triggerId != null) {
            payload.triggerId = triggerId;
        }
        if (actionId != null) {
            payload.actionId = actionId;
        }
        // destination is always set. A tap records either a panel id or a source, never both.
        payload.destination = destination;
        if (panelId != null) {
            payload.setPanelId(panelId);
        } else {
            // source is sent only when panelId is null, so the caller's source is dropped for
            // panel taps.
            payload.setSource(source);
        }

        final EventFactory.Event out = new EventFactory.Event();
        out.application = getApplication();
        out.device = getDevice();
        out.moment = timestamp;
        out.setTap(payload);

        return out;
    }

    /**
     * Generate an {@link NotificationEvent} protocol buffer.
     *
     * @param notificationEvent {@link NotificationEvent} to pack.
     * @return Generated protocol buffer.
     */
    private EventFactory.Event getNotificationEvent(final @NonNull NotificationEvent notificationEvent) {
        return getNotificationEvent(
                notificationEvent.getTimestamp(),
                notificationEvent.getTriggerId(),
                notificationEvent.getNotificationType(),
                notificationEvent.getNotificationState());
    }

    /**
     * Generate an {@link NotificationEvent} protocol buffer.
     *
     * @param timestamp    Time and date of the event.
     * @param triggerId    Trigger id.
     * @param notificationType Notification type.
     * @param state        Notification state.
     * @return Generated protocol buffer.
     */
    private EventFactory.Event getNotificationEvent(final long timestamp,
                                                    final String triggerId,
                                                    final int notificationType,
                                                    final int state) {
        final NotificationEventFactory.NotificationEvent payload = new NotificationEventFactory.NotificationEvent();
        payload.type = notificationType;
        payload.state = state;
        if (triggerId != null) {
            payload.triggerId = triggerId;
        }

        final EventFactory.Event out = new EventFactory.Event();
        out.application = getApplication();
        out.device = getDevice();
        out.moment = timestamp;
        out.setNotification(payload);

        return out;
    }

    /**
     * Get application data.
     *
     * @return The {@link com.galvolin.protobuf.analytics.common.nano.ApplicationFactory.Application} protocol buffer.
     */
    private synchronized @NonNull
    ApplicationFactory.Application getApplication() {
        // Built once per factory under the object lock. ServiceSettings is read only on the first
        // call, so a later settings change does not reach messages from this instance.
        if (mApplication == null) {
            final ServiceSettings settings = ServiceSettings.load(mContext);

            final ApplicationFactory.Application parcel = new ApplicationFactory.Application();
            parcel.id = mContext.getPackageName();
            parcel.subdomain = settings.subdomain;
            mApplication = parcel;
        }

        return mApplication;
    }

    /**
     * Get device data.
     *
     * @return The {@link com.galvolin.protobuf.analytics.common.nano.DeviceFactory.Device} protocol buffer.
     */
    private synchronized @NonNull
    DeviceFactory.Device getDevice() {
        // Built once and reused. advertisingId is the same SystemUtils.getUniqueId value that
        // PublishService uses as MQTT client id when clientId is 1.
        if (mDevice == null) {
            final DeviceFactory.Device parcel = new DeviceFactory.Device();
            parcel.platform = DeviceFactory.Device.MOBILE_ADROID;
            parcel.osVersion = Build.VERSION.RELEASE;
            parcel.model = Build.MODEL;
            parcel.manufacturer = Build.MANUFACTURER;
            parcel.advertisingId = SystemUtils.getUniqueId(mContext);
            mDevice = parcel;
        }

        return mDevice;
    }
}
