/*
 * Slides a view vertically in from, and out to, above its own top edge by animating translationY
 * with a ValueAnimator. Showing moves from minus the view's height to 0 over 500 ms with an
 * elastic ease-out that overshoots slightly. Hiding moves from 0 to minus the height over 150 ms
 * with a quartic ease-in. mLastAnim records the running direction from the call until the
 * animation ends, and ViewContainer drops touches while it is set. When a hide ends, the view is
 * made invisible and the dismiss-end state is reported through ViewContainer.
 */
package com.xiaomi.push.headsup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.animation.Interpolator;

@TargetApi(Build.VERSION_CODES.P)
class ViewAnimHelper {

    private static final int ANIM_NONE = 0;
    private static final int ANIM_SHOW = 1;
    private static final int ANIM_HIDE = 2;

    private static final int ANIMATION_DURATION_HEADS_UP_APPEAR = 500;
    private static final int ANIMATION_DURATION_HEADS_UP_DISAPPEAR = 150;
    // 移入(快起慢降)
    private static final Interpolator INTERPOLATOR_HEADS_UP_APPEAR =
            new ElasticEaseOutInterpolater(2, 1.4f);
    // 上移出(慢起快降, _/‾ -> ‾\_)
    private static final Interpolator INTERPOLATOR_HEADS_UP_DISAPPEAR =
            new QuartEaseInInterpolater();

    private View mAnimView;
    /**
     * Holds ANIM_NONE, ANIM_SHOW or ANIM_HIDE. It is set as soon as startAnim accepts a call, not
     * when the animator actually starts.
     */
    private int mLastAnim;

    public ViewAnimHelper(View animView) {
        mAnimView = animView;
        mLastAnim = ANIM_NONE;
    }

    public boolean isAnimDoing()  {
        return (mLastAnim != ANIM_NONE);
    }

    /**
     * A second call in the running direction is dropped, while a call in the other direction is
     * not blocked. The height is read when the posted task runs on the view's message queue, not
     * at call time. For example, with a height of 200 px, showing animates translationY from -200
     * to 0.
     */
    public void startAnim(final boolean isShow) {
        int curAnim = (isShow ? ANIM_SHOW : ANIM_HIDE);
        HeadsUpLog.d("lastAnim:" + mLastAnim + " curAnim:" + curAnim);

        if (mLastAnim == curAnim) {
            HeadsUpLog.w("It's doing anim, forbidden :" + isShow);
            return;
        }
        mLastAnim = curAnim;

        mAnimView.post(new Runnable() {
            @Override
            public void run() {
                int viewHeight = mAnimView.getHeight();
                float start = isShow ? -viewHeight : 0;
                float end = isShow ? 0 : -viewHeight;

                ValueAnimator valueAnimator = ValueAnimator.ofFloat(start, end);
                // 修改属性值的监听器
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // 使用ValueAnimator.getAnimatedValue()获取当前的动画的属性值
                        float value = (float) animation.getAnimatedValue();
                        mAnimView.setTranslationY(value);
                    }
                });
                // 设置动画时长
                valueAnimator.setDuration(isShow ? ANIMATION_DURATION_HEADS_UP_APPEAR
                                                 : ANIMATION_DURATION_HEADS_UP_DISAPPEAR);
                valueAnimator.setInterpolator(isShow ? INTERPOLATOR_HEADS_UP_APPEAR
                                                     : INTERPOLATOR_HEADS_UP_DISAPPEAR);
                valueAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation, boolean isReverse) {
                        HeadsUpLog.d("animView.end:" + mAnimView.getHeight() + " isShow:" + isShow);
                        // Clearing the flag here lets touches through again and allows a new
                        // animation in the same direction.
                        mLastAnim = ANIM_NONE;
                        if (!isShow) {
                            // 动画退场时进行状态清理
                            mAnimView.setVisibility(View.INVISIBLE);
                            // 退场完通知退场结束
                            ViewContainer.reportViewState(mAnimView,
                                    ViewContainer.OnStateListener.STATE_ANIM_DISMISS_END);
                        }
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The view becomes visible as motion begins, since attachCard leaves it
                        // invisible.
                        mAnimView.setVisibility(View.VISIBLE);
                    }
                });
                // 启动动画
                valueAnimator.start();
            }
        });
    }

    // 移入效果插值器
    public static class ElasticEaseOutInterpolater implements Interpolator {

        private float mPriod;
        private float mAmplitude;

        public ElasticEaseOutInterpolater(float period, float amplitude) {
            mPriod = period;
            mAmplitude = amplitude;
        }


        /**
         * Inputs 0 and 1 return exactly 0 and 1. The phase shift s makes the curve also start at 0
         * just after 0. With period 2 and amplitude 1.4, s = (2 / 2π) * asin(1 / 1.4), about
         * 0.253. Input 0.1 gives about 0.676, and input 0.5 gives about 1.031, a slight overshoot.
         * An amplitude below 1 is clamped to 1 with s = period / 4, which likewise starts at 0.
         */
        @Override
        public float getInterpolation(float input) {
            float s;
            float a = mAmplitude;

            if (input == 0.0f) {
                return 0.0f;
            }
            if (input == 1.0f) {
                return 1.0f;
            }

            if (a < 1.0f) {
                a = 1.0f;
                s = mPriod / 4.0f;
            } else {
                s = (float) (mPriod / (2 * Math.PI) * Math.asin(1.0f / a));
            }
            return (float) (a * Math.pow(2.0f, -10.0f * input) *
                    Math.sin((input - s) * (2 * Math.PI) / mPriod) + 1.0f);
        }
    }

    // 上移出效果插值器
    public static class QuartEaseInInterpolater implements Interpolator {
        /**
         * Grows as the fourth power of time, so at half the 150 ms only 0.5^4 = 6.25% of the
         * distance is covered and most of the motion happens at the end.
         */
        @Override
        public float getInterpolation(float input) {
            return input * input * input * input;
        }
    }
}
