/*
 * Shows a single configured action full screen when the activity is opened from a notification
 * with a VIEW intent. onCreate sets up the shared image loader, takes the action id from the
 * intent's URI path and the trigger id from an extra, loads the action from ActionDatastore and
 * builds its view through ActionView. A missing id, a load failure or a webhook action ends the
 * activity instead. A tap on a panel goes through mTapListener, which runs the target through
 * Executor and finishes, and each stop reports a CLOSED action event when both ids are known.
 */
package com.galvolin.sdk.actions.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.galvolin.protobuf.analytics.event.nano.ActionEventFactory;
import com.galvolin.protobuf.config.action.nano.ActionFactory;
import com.galvolin.protobuf.config.action.nano.TargetFactory;
import com.galvolin.protobuf.config.action.nano.WebhookActionFactory;
import com.galvolin.sdk.R;
import com.galvolin.sdk.actions.ActionView;
import com.galvolin.sdk.actions.Executor;
import com.galvolin.sdk.actions.TargetListener;
import com.galvolin.sdk.analytics.Analytics;
import com.galvolin.sdk.config.datastore.ActionDatastore;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.IOException;

public class ActionActivity extends AppCompatActivity {
    private static final String TAG = "ActionActivity";

    /**
     * Trigger id from the launching intent, passed to ActionView, Executor and analytics so that
     * later steps stay tied to the same trigger. It is null when the extra is absent.
     */
    private String mTriggerId;
    /**
     * Set only when the intent is a VIEW with data. It stays null otherwise, which also stops
     * onStop from sending the CLOSED event.
     */
    private String mActionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initializing ImageLoader for displaying image panels.
        // Will not flush ImageLoader on finish().
        ImageLoaderConfiguration.Builder config;
        config = new ImageLoaderConfiguration.Builder(getApplicationContext());
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // LIFO makes the most recently requested image load first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        // Images are cached on disk only and decoded as RGB_565. Platform icons are shown for an
        // empty URI or a failed load.
        DisplayImageOptions.Builder displayOptionsBuilder = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .showImageForEmptyUri(android.R.drawable.ic_dialog_alert)
                .showImageOnFail(android.R.drawable.stat_notify_error)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565);
        config.defaultDisplayImageOptions(displayOptionsBuilder.build());
        ImageLoader.getInstance().init(config.build());

        // Action Activity is called from Notification.
        // Intent contains Action id to local datastore and trigger id.
        // Trigger id needed for further Actions chain.
        Intent intent = getIntent();
        mTriggerId = intent.getStringExtra(Executor.NOTIFICATION_TRIGGER_ID);
        String action = intent.getAction();
        Uri data = intent.getData();

        View v = null;
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            // The leading slash is dropped from the URI path, so a path of "/abc" gives the action
            // id "abc".
            mActionId = data.getPath().substring(1);
            v = getActionView(mActionId);
        }

        // Either we have valid View to show Action.
        // Or we are done and reaching exit from Activity.
        if (v != null) {
            setContentView(v);
        } else {
            finish();
        }

        // This runs even when finish() was called above, so the custom animations apply in both
        // cases.
        overridePendingTransition(R.anim.action_activity_enter, R.anim.action_activity_exit);
    }

    @Override
    protected void onPause() {
        // Applied again on pause so that leaving the activity uses the same enter and exit
        // animations.
        overridePendingTransition(R.anim.action_activity_enter, R.anim.action_activity_exit);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Reporting Action event when the activity stops.
        if (mTriggerId != null && mActionId != null) {
            // Runs on every stop, including the stop after a tap finishes the activity. If the
            // activity is stopped and restarted, the event can be sent more than once.
            Analytics analytics = new Analytics(this);
            analytics.putActionEvent(mTriggerId, mActionId, ActionEventFactory.ActionEvent.CLOSED);
        }
    }

    /**
     * Loads the action by id and chooses a builder: a webhook action gets null, and every other
     * action goes to the drawable builder. A read failure logs, finishes and returns null, so
     * onCreate also takes its finish path.
     */
    @Nullable
    private View getActionView(@NonNull String actionId) {
        ActionFactory.Action action;

        try {
            action = ActionDatastore.loadAction(this, actionId);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            finish();
            return null;
        }

        if (action.hasWebhook()) {
            return getWebhookActionView(action.getWebhook());
        } else {
            return getDrawableActionView(action);
        }
    }

    // Webhook actions produce no view.
    @Nullable
    private View getWebhookActionView(@Nullable WebhookActionFactory.WebhookAction webhookAction) {
        return null;
    }

    /**
     * Fullscreen is set on the window before the view is returned and attached by setContentView.
     */
    @Nullable
    private View getDrawableActionView(@NonNull ActionFactory.Action action) {
        if (action.hasVideo()) {
            // For video panels put window to fullscreen mode.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // mTapListener is given for both listener parameters, and the trigger id is passed on for
        // the panels' analytics.
        return ActionView.getView(
                this,
                action,
                mTapListener,
                mTapListener,
                mTriggerId
        );
    }

    /**
     * Shared tap handler. A non-null target is executed with the trigger id, and the activity
     * finishes either way, so a tap without a target just closes it.
     */
    private final TargetListener mTapListener = new TargetListener() {
        @Override
        public void onTarget(@Nullable TargetFactory.Target target) {
            if (target != null) {
                Executor.executeTarget(ActionActivity.this, target, mTriggerId);
            }

            ActionActivity.this.finish();
        }
    };
}
