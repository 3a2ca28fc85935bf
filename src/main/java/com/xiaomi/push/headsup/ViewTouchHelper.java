package com.xiaomi.push.headsup;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 悬浮卡片的触摸处理：上滑超过卡片高度的三分之一即移除，否则回弹
 */
class ViewTouchHelper {

    private final View mView;
    private final int mTouchSlop;
    private float mDownY;
    private boolean mMoved;

    ViewTouchHelper(View view) {
        mView = view;
        mTouchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    /**
     * True once the current gesture went past the touch slop, so it is a drag and not a click.
     */
    boolean hasMoved() {
        return mMoved;
    }

    void resetState() {
        mMoved = false;
        mView.setTranslationY(0);
    }

    /**
     * Sees every event of the gesture, so the moved state also covers events a child consumes.
     */
    void dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getRawY();
                mMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getRawY() - mDownY) > mTouchSlop) {
                    mMoved = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drags the card up with the finger; on release it is swiped away or slides back.
     */
    void onTouchEvent(MotionEvent ev) {
        float dy = Math.min(ev.getRawY() - mDownY, 0);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mMoved) {
                    mView.setTranslationY(dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mMoved && -dy > mView.getHeight() / 3f) {
                    HeadsUpLog.d("swipe card away " + dy);
                    ViewContainer.reportViewState(mView, ViewContainer.OnStateListener.STATE_TOUCH_SWIPE_END);
                } else {
                    mView.setTranslationY(0);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mView.setTranslationY(0);
                break;
            default:
                break;
        }
    }
}
