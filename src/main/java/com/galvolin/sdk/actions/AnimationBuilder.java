package com.galvolin.sdk.actions;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * <code>AnimationBuilder</code>
 */
public class AnimationBuilder {

    /**
     * Animation Listener
     */
    public interface OnAnimListener {
        /**
         * Animation action
         */
        void onAnimAction();
    }

    /**
     * Timing shared by one animation kind. The delay becomes the start offset, and a null
     * interpolator is passed through as is.
     */
    private class ParamsBase {
        public long duration;
        public long delay;
        public Interpolator interpolator;
    }

    /**
     * Two-axis values, used for scale and translation.
     */
    private class Params2D extends ParamsBase {
        public float fromValueX;
        public float fromValueY;
        public float toValueX;
        public float toValueY;
    }

    /**
     * Single values, used for alpha and rotation.
     */
    private class Params1D extends ParamsBase {
        public float fromValue;
        public float toValue;
    }

    private final View mView;
    /**
     * Each field stays null until its kind is added, and start() builds only the kinds that are
     * set. Adding a kind again replaces its earlier values.
     */
    private Params1D mAlphaParams;
    private Params2D mScaleParams;
    private Params2D mTranslateParams;
    private Params1D mRotateParams;

    /**
     * Create animation builder.
     * @param view Animated view.
     */
    public AnimationBuilder(@NonNull View view) {
        mView = view;
    }

    /**
     * Add alpha animation.
     * @param alpha Target alpha
     * @param duration Duration in milliseconds
     * @param delay Delay in milliseconds
     * @param interpolator Interpolator
     */
    public @NonNull AnimationBuilder alpha(float alpha, long duration, long delay, @Nullable Interpolator interpolator) {
        // The start value is read from the view now, when the builder is set up, not when start()
        // runs.
        return alpha(mView.getAlpha(), alpha, duration, delay, interpolator);
    }

    /**
     * Add alpha animation.
     * @param fromAlpha From alpha
     * @param toAlpha To alpha
     * @param duration Duration in milliseconds
     * @param delay Delay in milliseconds
     * @param interpolator Interpolator
     */
    public @NonNull AnimationBuilder alpha(float fromAlpha, float toAlpha, long duration, long delay, @Nullable Interpolator interpolator) {
        mAlphaParams = new Params1D();
        mAlphaParams.fromValue = fromAlpha;
        mAlphaParams.toValue = toAlpha;
        mAlphaParams.duration = duration;
        mAlphaParams.delay = delay;
        mAlphaParams.interpolator = interpolator;
        return this;
    }

    /**
     * Add scale animation.
     * @param toScaleX To X scale
     * @param toScaleY To Y scale
     * @param duration Duration in milliseconds
     * @param delay Delay in milliseconds
     * @param interpolator Interpolator
     */
    public @NonNull AnimationBuilder scale(float toScaleX, float toScaleY, long duration, long delay, @Nullable Interpolator interpolator) {
        // Same rule: the start values are read when this is called. They come from the view's
        // scale properties, which a running view animation does not change.
        return scale(mView.getScaleX(), mView.getScaleY(), toScaleX, toScaleY, duration, delay, interpolator);
    }

    /**
     * Add scale animation.
     * @param fromScaleX From X scale
     * @param fromScaleY From Y scale
     * @param toScaleX To X scale
     * @param toScaleY To Y scale
     * @param duration Duration in milliseconds
     * @param delay Delay in milliseconds
     * @param interpolator Interpolator
     */
    public @NonNull AnimationBuilder scale(float fromScaleX, float fromScaleY, float toScaleX, float toScaleY, long duration, long delay, @Nullable Interpolator interpolator) {
        mScaleParams = new Params2D();
        mScaleParams.fromValueX = fromScaleX;
        mScaleParams.fromValueY = fromScaleY;
        mScaleParams.toValueX = toScaleX;
        mScaleParams.toValueY = toScaleY;
        mScaleParams.duration = duration;
        mScaleParams.delay = delay;
        mScaleParams.interpolator = interpolator;
        return this;
    }

    /**
     * Add translation animation.
     * @param toX To X coord
     * @param toY To Y coord
     * @param duration Duration in milliseconds
     * @param delay Delay in milliseconds
     * @param interpolator Interpolator
     */
    public @NonNull AnimationBuilder translate(float toX, float toY, long duration, long delay, @Nullable Interpolator interpolator) {
        return translate(mView.getTranslationX(), mView.getTranslationY(), toX, toY, duration, delay, interpolator);
    }

    /**
     * Add translation animation.
     * @param fromX From X coord
     * @param fromY From Y coord
     * @param toX To X coord
     * @param toY To Y coord
     * @param duration Duration in milliseconds
     * @param delay Delay in milliseconds
     * @param interpolator Interpolator
     */
    public @NonNull AnimationBuilder translate(float fromX, float fromY, float toX, float toY, long duration, long delay, @Nullable Interpolator interpolator) {
        mTranslateParams = new Params2D();
        mTranslateParams.fromValueX = fromX;
        mTranslateParams.fromValueY = fromY;
        mTranslateParams.toValueX = toX;
        mTranslateParams.toValueY = toY;
        mTranslateParams.duration = duration;
        mTranslateParams.delay = delay;
        mTranslateParams.interpolator = interpolator;
        return this;
    }

    /**
     * Add rotation animation.
     * @param toRotation To rotation degree
     * @param duration Duration in milliseconds
     * @param delay Delay in milliseconds
     * @param interpolator Interpolator
     */
    public @NonNull AnimationBuilder rotate(float toRotation, long duration, long delay, @Nullable Interpolator interpolator) {
        return rotate(mView.getRotation(), toRotation, duration, delay, interpolator);
    }

    /**
     * Add rotation animation.
     * @param fromRotation From rotation degree
     * @param toRotation To rotation degree
     * @param duration Duration in milliseconds
     * @param delay Delay in milliseconds
     * @param interpolator Interpolator
     */
    public @NonNull AnimationBuilder rotate(float fromRotation, float toRotation, long duration, long delay, @Nullable Interpolator interpolator) {
        mRotateParams = new Params1D();
        mRotateParams.fromValue = fromRotation;
        mRotateParams.toValue = toRotation;
        mRotateParams.duration = duration;
        mRotateParams.delay = delay;
        mRotateParams.interpolator = interpolator;
        return this;
    }

    /**
     * Start animation.
     */
    public void start() {
        start(null, null);
    }

    /**
     * Start animation.
     * @param finishedListener Finished listener
     */
    public void start(@Nullable final OnAnimListener finishedListener) {
        start(null, finishedListener);
    }

    /**
     * Start animation.
     * @param startListener Started listener
     * @param finishedListener Finished listener
     */
    public void start(@Nullable final OnAnimListener startListener, @Nullable final OnAnimListener finishedListener) {
        // false keeps each child's own interpolator instead of one shared by the whole set.
        AnimationSet set = new AnimationSet(false);

        if (mAlphaParams != null) {
            AlphaAnimation anim = new AlphaAnimation(mAlphaParams.fromValue, mAlphaParams.toValue);
            anim.setDuration(mAlphaParams.duration);
            anim.setStartOffset(mAlphaParams.delay);
            anim.setInterpolator(mAlphaParams.interpolator);
            set.addAnimation(anim);
        }

        if (mScaleParams != null) {
            // Scaling pivots on the view's centre (half its width and height), so the view grows
            // or shrinks in place.
            ScaleAnimation anim = new ScaleAnimation(mScaleParams.fromValueX, mScaleParams.toValueX, mScaleParams.fromValueY, mScaleParams.toValueY,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(mScaleParams.duration);
            anim.setStartOffset(mScaleParams.delay);
            anim.setInterpolator(mScaleParams.interpolator);
            set.addAnimation(anim);
        }

        if (mTranslateParams != null) {
            // This constructor takes absolute pixel offsets from the view's laid-out position.
            TranslateAnimation anim = new TranslateAnimation(mTranslateParams.fromValueX, mTranslateParams.toValueX, mTranslateParams.fromValueY, mTranslateParams.toValueY);
            anim.setDuration(mTranslateParams.duration);
            anim.setStartOffset(mTranslateParams.delay);
            anim.setInterpolator(mTranslateParams.interpolator);
            set.addAnimation(anim);
        }

        if (mRotateParams != null) {
            // Rotation is in degrees, also about the view's centre.
            RotateAnimation anim = new RotateAnimation(mRotateParams.fromValue, mRotateParams.toValue,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(mRotateParams.duration);
            anim.setStartOffset(mRotateParams.delay);
            anim.setInterpolator(mRotateParams.interpolator);
            set.addAnimation(anim);
        }

        // These listeners fire for the set as a whole, so the end callback comes only after the
        // last part, including its delay, has finished.
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                if (startListener != null) {
                    startListener.onAnimAction();
                }
            }
            @Override public void onAnimationEnd(Animation animation) {
                if (finishedListener != null) {
                    finishedListener.onAnimAction();
                }
            }
            @Override public void onAnimationRepeat(Animation animation) {
                // nothing
            }
        });
        // View animations draw a transform without changing the view's properties. Fill-after
        // keeps the end state drawn; without it the view snaps back when the set ends.
        set.setFillAfter(true);

        // The params are kept, so calling start again replays the same set. Starting it replaces
        // any animation already running on the view.
        mView.startAnimation(set);
    }

}
