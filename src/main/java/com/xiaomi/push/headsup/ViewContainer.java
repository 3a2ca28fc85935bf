/*
 * Hosts one notification card inside a rounded, margined content view and relays what happens to
 * it to a single state listener. attachCard resizes the content view, resets the touch helper,
 * swaps in the card and leaves it invisible until showAnim slides it in. While an animation runs,
 * touches on the container are refused. Otherwise each touch goes to the touch helper before
 * normal dispatch. A click reaches the active card only when the touch helper reports no movement.
 * Helpers holding only the content view report animation, swipe and click states through
 * reportViewState.
 */
package com.xiaomi.push.headsup;

import android.content.Context;
import android.graphics.Outline;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import com.xiaomi.channel.commonutils.android.ToolUtils;
import com.xiaomi.push.service.NotificationUtils;

/**
 ** Describe：NotificationView容器，所有NC notification view要放到该容器里
 **/
class ViewContainer extends FrameLayout {

    private OnStateListener mStateListener;
    private ContentView mContentView;
    private ViewAnimHelper mAnimHelper;
    private ViewTouchHelper mTouchHelper;

    /**
     * The content view is created and attached before the helpers, because both take it as their
     * target.
     */
    public ViewContainer(Context context) {
        super(context);

        mContentView = generateAndAttachContentView();
        mAnimHelper = new ViewAnimHelper(mContentView);
        mTouchHelper = new ViewTouchHelper(mContentView);

        // create round corners
        final int radius = ToolUtils.dp2px(getContext(), 16);
        mContentView.setClipToOutline(true);
        // The outline is recomputed from the view's current size, so the 16 dp corners follow any
        // width set by reMeasureSpec.
        mContentView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });

        // handler click event
        mContentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTouchHelper.hasMoved()) {
                    HeadsUpLog.w("click card hasMoved, forbidden click");
                    return;
                }
                HeadsUpLog.w("click card do..." + mContentView.getChildCount());
                // Only the first child of the content view is treated as the card.
                if (getActiveCard() != null) {
                    getActiveCard().clickCard();
                }
            }
        });
    }

    /**
     * Margins are 12 dp left and right, 8 dp top and 18 dp bottom. The elevation reuses the 8 dp
     * top margin value in pixels.
     */
    private ContentView generateAndAttachContentView() {
        // FIXME: hard code, get value from system ui resources
        int marginRL = ToolUtils.dp2px(getContext(), 12);
        int marginT = ToolUtils.dp2px(getContext(), 8);
        int marginB = ToolUtils.dp2px(getContext(), 18);

        ContentView view = new ContentView(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = marginRL;
        lp.rightMargin = marginRL;
        lp.topMargin = marginT;
        lp.bottomMargin = marginB;
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        view.setLayoutParams(lp);
        view.setElevation(marginT);

        addView(view);
        return view;
    }

    /**
     * Width is the system UI notification panel width when it is positive and smaller than the
     * screen's short side; otherwise it is that short side. Both side margins are then subtracted.
     * For example, on a 1080 x 2340 screen with no panel width and 12 dp = 36 px, the width is
     * 1080 - 72 = 1008. A panel width of 900 gives 828. A zero short side leaves MATCH_PARENT, and
     * no margins are subtracted.
     */
    private void reMeasureSpec() {
        int marginRL = ToolUtils.dp2px(getContext(), 12);
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;

        int width = (int) NotificationUtils.getDimenFromSystemUI(getContext(),
                "notification_panel_width", 0);
        int minScreenSide = Math.min(screenWidth, screenHeight);
        if (width <= 0 || minScreenSide <= width) {
            if (minScreenSide == 0) {
                width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                width = minScreenSide;
            }
        }
        // 减去content view的marginLeft和marginRight一致
        if (width != ViewGroup.LayoutParams.MATCH_PARENT) {
            width = width - 2 * marginRL;
        }
        // Only the width field is changed here. The child swap that follows in attachCard requests
        // the new layout.
        mContentView.getLayoutParams().width = width;
    }

    /**
     * This is static so that helpers holding only the content view can report states. Any other
     * view is only logged.
     */
    public static void reportViewState(View view, int state) {
        if (view instanceof ContentView) {
            ((ContentView) view).setState(state);
        } else {
            HeadsUpLog.w("Error: report view state is not ContentView.");
        }
    }


    /**
     * A null card leaves the current card in place.
     */
    public void attachCard(AbsCardView card) {
        if (card == null) {
            return;
        }
        reMeasureSpec();
        mTouchHelper.resetState();
        mContentView.removeAllViews();
        mContentView.addView(card);
        mContentView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false leaves the event unconsumed, so a press that starts during the 500 ms
        // show or 150 ms hide is lost.
        if (mAnimHelper.isAnimDoing()) {
            HeadsUpLog.w("container touch forbidden, because is doing anim:" + ev.getAction());
            return false;
        }
        mTouchHelper.dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The cast relies on attachCard being the only place that adds children to the content view.
     */
    public AbsCardView getActiveCard() {
        if (mContentView.getChildCount() > 0) {
            return (AbsCardView) mContentView.getChildAt(0);
        }
        return null;
    }

    public View getContentView() {
        return mContentView;
    }

    public void hideAnim() {
        mAnimHelper.startAnim(false);
    }

    public void removeViews() {
        if (mContentView != null) {
            mContentView.removeAllViews();
        }
    }

    public void setOnStateListener(OnStateListener listener) {
        mStateListener = listener;
    }

    public void showAnim() {
        mAnimHelper.startAnim(true);
    }

    public interface OnStateListener {

        /**
         * These are the state codes passed to onStateChanged for the end of a hide animation, the
         * end of a swipe and the end of a card click.
         */
        int STATE_ANIM_DISMISS_END = 0;
        int STATE_TOUCH_SWIPE_END = 1;
        int STATE_CARD_CLICK_END = 2;

        void onStateChanged(int state);
    }

    private class ContentView extends FrameLayout {

        public ContentView(Context context) {
            super(context);
        }

        /**
         * Events reaching the content view's own onTouchEvent are also handed to the touch helper
         * before default handling, which keeps click detection.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // 滑动控制锁屏消失等在ViewTouchHelper实现
            mTouchHelper.onTouchEvent(event);
            return super.onTouchEvent(event);
        }
        
        /**
         * With no listener set, the state is dropped.
         */
        public void setState(int state) {
            if (mStateListener != null) {
                mStateListener.onStateChanged(state);
            }
        }
    }
}
