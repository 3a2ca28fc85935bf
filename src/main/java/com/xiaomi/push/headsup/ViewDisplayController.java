/*
 * Shows one heads-up card at a time in an overlay window at the top of the screen, and tells one
 * listener when a card shows or goes. All state changes run on the main thread through runOnMain.
 * Showing a card replaces the current one. A timer dismisses the card after its timeout, and a
 * swipe or click reported by the container dismisses it too. The window is added on the first show
 * and removed only after a hide animation ends with no card on screen, so a quick replacement
 * keeps the same window.
 */
package com.xiaomi.push.headsup;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;

import com.xiaomi.channel.commonutils.android.ToolUtils;
import com.xiaomi.push.service.NotificationUtils;

/**
 * 悬浮通知总控制器：在屏幕顶部的浮窗中一次展示一张卡片，负责展示、超时、滑动、点击、锁屏时的移除
 */
@TargetApi(Build.VERSION_CODES.P)
class ViewDisplayController {

    /**
     * Why a card went away; passed to OnVisibilityChangedListener.onDismiss and the style listeners.
     */
    static final int DISMISS_CLICK = 1;
    static final int DISMISS_TIMEOUT = 2;
    static final int DISMISS_SWIPE = 3;
    static final int DISMISS_KEYGUARD_LOCKED = 4;
    static final int DISMISS_REPLACED = 5;
    static final int DISMISS_CANCELED = 6;

    /**
     * headsup_timeout is in milliseconds.
     */
    private static final long DEFAULT_TIMEOUT = 5000;

    interface OnVisibilityChangedListener {
        void onShow(HeadsUpNotification dataIfShown);

        void onDismiss(int dismissReason, HeadsUpNotification dataIfDismissed);
    }

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final WindowManager mWindowManager;
    private ViewContainer mContainer;
    private TouchableRegionHelper mTouchableRegionHelper;
    private boolean mAttached;
    /**
     * volatile because getCurrentCardInfo may be called off the main thread, while every write
     * happens on it.
     */
    private volatile HeadsUpNotification mCurrent;
    private OnVisibilityChangedListener mListener;

    /**
     * A single shared runnable, so removeCallbacks can cancel the pending timeout before a new one
     * is posted.
     */
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            dismissCurrent(DISMISS_TIMEOUT);
        }
    };

    ViewDisplayController(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    Context getContext() {
        return mContext;
    }

    void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        mListener = listener;
    }

    HeadsUpNotification getCurrentCardInfo() {
        return mCurrent;
    }

    /**
     * Shows the card on the main thread, replacing any card on screen.
     */
    void show(final HeadsUpNotification hun) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                showInMain(hun);
            }
        });
    }

    /**
     * Removes the card on screen if it has this notification id.
     */
    void dismiss(final int id) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                HeadsUpNotification current = mCurrent;
                if (current != null && current.id == id) {
                    dismissCurrent(DISMISS_CANCELED);
                }
            }
        });
    }

    void keyguardLocked() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismissCurrent(DISMISS_KEYGUARD_LOCKED);
            }
        });
    }

    /**
     * On the main thread the work runs at once, so show and dismiss called there finish before
     * they return; from other threads the work is queued in posting order.
     */
    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mMainHandler.post(r);
        }
    }

    private void showInMain(HeadsUpNotification hun) {
        // The old card is reported with DISMISS_REPLACED before the new card's onShow, so the
        // listener sees the two events in that order.
        if (mCurrent != null) {
            // the new card takes the window at once, without the old card's hide animation
            dismissCurrent(DISMISS_REPLACED, false);
        }
        ensureWindow();
        hun.contentView.bindData(hun);
        mContainer.attachCard(hun.contentView);
        // mCurrent is set before the listener runs, so getCurrentCardInfo returns the new card
        // inside onShow.
        mCurrent = hun;
        mContainer.showAnim();
        HeadsUpLog.d("show card " + hun);
        if (mListener != null) {
            mListener.onShow(hun);
        }
        // headsup_timeout is read from the notification as a string; for example "3000" dismisses
        // the card after 3 s, and DEFAULT_TIMEOUT is passed as parseLong's fallback.
        String timeout = (String) NotificationUtils.resolveNotification(hun.n, "headsup_timeout");
        // Cancels any earlier timer so only this card's timeout is pending.
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        mMainHandler.postDelayed(mTimeoutRunnable, ToolUtils.parseLong(timeout, DEFAULT_TIMEOUT));
    }

    private void dismissCurrent(int reason) {
        dismissCurrent(reason, true);
    }

    private void dismissCurrent(int reason, boolean anim) {
        // With no card on screen there is nothing to dismiss, so repeated calls, such as a timeout
        // after a swipe, do nothing.
        HeadsUpNotification hun = mCurrent;
        if (hun == null) {
            return;
        }
        // Cleared first, so a nested call from the listener returns early, and the end of the hide
        // animation finds no card and removes the window.
        mCurrent = null;
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        HeadsUpLog.d("dismiss card " + hun + " reason " + reason);
        // Without the animation no hide-end state follows from this call, so the window stays in
        // place for the next card.
        if (anim && mContainer != null) {
            mContainer.hideAnim();
        }
        if (mListener != null) {
            mListener.onDismiss(reason, hun);
        }
    }

    private void ensureWindow() {
        // The container, touch-region helper and state listener are made once and reused each time
        // the window is added or removed.
        if (mContainer == null) {
            mContainer = new ViewContainer(mContext);
            mTouchableRegionHelper = new TouchableRegionHelper(mContainer);
            mContainer.setOnStateListener(new ViewContainer.OnStateListener() {
                @Override
                public void onStateChanged(int state) {
                    switch (state) {
                        case STATE_ANIM_DISMISS_END:
                            // the hide animation of the last card ended and no new card came
                            if (mCurrent == null) {
                                removeWindow();
                            }
                            break;
                        // A swipe or click only dismisses the card; the window goes later, once
                        // the hide animation ends.
                        case STATE_TOUCH_SWIPE_END:
                            dismissCurrent(DISMISS_SWIPE);
                            break;
                        case STATE_CARD_CLICK_END:
                            dismissCurrent(DISMISS_CLICK);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        if (!mAttached) {
            // Full width and card height, drawn over other apps, never focusable so key input
            // stays with the app below, and laid out against the whole screen.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP;
            mWindowManager.addView(mContainer, lp);
            // The touch-region helper is told after the view is added; removeWindow tells it
            // before the view is removed.
            mTouchableRegionHelper.onAdd();
            // mAttached prevents adding the view twice and removing it when it is not added.
            mAttached = true;
        }
    }

    private void removeWindow() {
        if (mAttached) {
            // Teardown order is region helper, then container views, then the window itself.
            mTouchableRegionHelper.onRemove();
            mContainer.removeViews();
            mWindowManager.removeView(mContainer);
            mAttached = false;
        }
    }
}
