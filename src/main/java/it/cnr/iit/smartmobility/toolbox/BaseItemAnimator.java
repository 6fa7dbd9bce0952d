/*
 * Animates RecyclerView item additions and removals. animateAdd and animateRemove only queue the
 * holder, and runPendingAnimations, which RecyclerView calls afterwards, starts every queued
 * animation. Additions slide in from the left while fading to full opacity, each delayed by its
 * adapter position; removals fade and shrink to nothing. Each animation's end listener takes its
 * holder off the shared queue and dispatches the finish event, so isRunning stays true until every
 * started animation has ended. Moves and changes are not animated.
 */
package it.cnr.iit.smartmobility.toolbox;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class BaseItemAnimator extends SimpleItemAnimator {

    private static final String TAG = BaseItemAnimator.class.getSimpleName();

    private static final String PROPERTY_TRANSLATION_X = "translationX";
    private static final String PROPERTY_ALPHA = "alpha";

    private static final int DEFAULT_DURATION = 300;

    /**
     * Holders stay here from queueing until their animation ends; only the end listeners remove
     * them.
     */
    private final List<RecyclerView.ViewHolder> addedViewHolders = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> removedViewHolders = new ArrayList<>();

    private final int duration;

    /**
     * duration is in milliseconds and serves both as each animation's length and as the
     * per-position stagger.
     */
    public BaseItemAnimator(int duration) {
        this.duration = duration;
    }

    public BaseItemAnimator() {
        this(DEFAULT_DURATION);
    }

    @Override
    public void runPendingAnimations() {
        if (!addedViewHolders.isEmpty()) {
            animateViewHoldersAddition();
        }

        if (!removedViewHolders.isEmpty()) {
            animateViewHoldersRemoval();
        }
    }

    @Override
    public boolean animateRemove(final RecyclerView.ViewHolder holder) {
        Log.d(TAG, "animateRemove");
        // Returning true tells RecyclerView an animation is pending, so a dispatchRemoveFinished
        // is expected later.
        return removedViewHolders.add(holder);
    }

    @Override
    public boolean animateAdd(final RecyclerView.ViewHolder holder) {
        Log.d(TAG, "animateAdd");
        // Hidden at once so the view does not flash at full opacity before its delayed slide
        // begins; the add animation later fades it from this 0 to 1.
        holder.itemView.setAlpha(0);
        return addedViewHolders.add(holder);
    }

    @Override
    public boolean animateMove(final RecyclerView.ViewHolder holder, int fromX, int fromY, int toX,
                               int toY) {
        //not used for the moment
        return false;
    }

    @Override
    public boolean animateChange(final RecyclerView.ViewHolder oldHolder,
                                 final RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft,
                                 int toTop) {

        //not used for the moment
        return false;
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        //not used for the moment
    }

    @Override
    public void endAnimations() {
        //not used for the moment
    }

    @Override
    public boolean isRunning() {
        // True while either list holds a holder, whether it is still queued or still animating.
        return !(addedViewHolders.isEmpty() && removedViewHolders.isEmpty());
    }

    private void animateViewHoldersAddition() {

        Log.d(TAG, "animateViewHoldersAddition");

        for (final RecyclerView.ViewHolder holder : addedViewHolders) {

            final View view = holder.itemView;

            view.setPivotX(view.getMeasuredWidth() / 2);
            view.setPivotX(view.getMeasuredWidth() / 2);

            // Create animation

            AnimatorSet animatorSet = new AnimatorSet();
            List<Animator> animatorList = new ArrayList<>();

            // List starts on the left and arrives to the origin
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, PROPERTY_TRANSLATION_X, -view.getMeasuredWidth(), 0f);
            // Starts one full measured width to the left: a view 1080 pixels wide begins at
            // translationX -1080 and slides to 0.
            animatorList.add(objectAnimator);

            // Fades from the current alpha, which animateAdd set to 0, up to 1.
            objectAnimator = ObjectAnimator.ofFloat(view, PROPERTY_ALPHA, view.getAlpha(), 1);
            animatorList.add(objectAnimator);

            //Added per item delay
            animatorSet.playTogether(animatorList);
            animatorSet.setTarget(view);
            animatorSet.setDuration(duration);
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            // Staggers by adapter position: with the default 300 ms, position 0 starts at once and
            // position 2 after 600 ms.
            animatorSet.setStartDelay(duration * holder.getAdapterPosition());

            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The holder leaves the queue before RecyclerView is told the add is done, so
                    // isRunning becomes false once the last one ends.
                    addedViewHolders.remove(holder);
                    dispatchAddFinished(holder);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            animatorSet.start();
        }

    }

    private void animateViewHoldersRemoval() {
        Log.d(TAG, "animateViewHoldersRemoval");
        for (final RecyclerView.ViewHolder holder : removedViewHolders) {
            View item = holder.itemView;

            // Removals are not staggered: every queued holder fades and scales to zero around its
            // pivot over the same duration.
            item.animate()
                    .alpha(0)
                    .scaleX(0)
                    .scaleY(0)
                    .setDuration(duration)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Removing from the queue here, before the dispatch, keeps isRunning
                            // accurate when RecyclerView checks it after the finish event.
                            removedViewHolders.remove(holder);
                            // the view goes back to the pool: a later item must show at full size
                            item.setAlpha(1);
                            item.setScaleX(1);
                            item.setScaleY(1);
                            dispatchRemoveFinished(holder);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
        }
    }
}
