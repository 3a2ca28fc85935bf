// Stand-in for com.xiaomi.push.service.notification.CustomNotificationBuilder (push service host): a builder whose
// content is a RemoteViews layout of this package, looked up by name; buttons are filled per action.
package com.xiaomi.push.service.notification;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.xiaomi.push.service.NotificationUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class CustomNotificationBuilder extends BuilderCompat {
    protected CharSequence mTitle;
    protected CharSequence mContent;
    protected Bitmap mIconBitmap;

    private final Context mContext;
    private final int mId;
    private String mTargetPackageName;
    private final boolean mRecovered;
    private final List<Notification.Action> mActions = new ArrayList<>();
    private RemoteViews mRemoteViews;
    private Boolean mSupportCustom;

    public CustomNotificationBuilder(Context context, int id, String pkg) {
        super(context);
        mContext = context;
        mId = id;
        mTargetPackageName = pkg;
        mRecovered = false;
    }

    /**
     * Rebuilds an already posted notification.
     */
    public CustomNotificationBuilder(Context context, Notification n) {
        super(context);
        mContext = context;
        mId = 0;
        mRecovered = true;
        mTargetPackageName = NotificationUtils.getTargetPackage(n);
        setChannelId(n.getChannelId());
        setSmallIcon(n.getSmallIcon());
        setContentIntent(n.contentIntent);
        setContentTitle(NotificationUtils.resolveTitle(n));
        setContentText(NotificationUtils.resolveContent(n));
        if (n.actions != null) {
            for (Notification.Action a : n.actions) {
                addAction(a);
            }
        }
        if (n.extras != null) {
            addExtras(n.extras);
        }
    }

    @Override
    public Notification.Builder setContentTitle(CharSequence title) {
        mTitle = title;
        return super.setContentTitle(title);
    }

    @Override
    public Notification.Builder setContentText(CharSequence text) {
        mContent = text;
        return super.setContentText(text);
    }

    @Override
    public Notification.Builder setLargeIcon(Bitmap b) {
        mIconBitmap = b;
        return super.setLargeIcon(b);
    }

    @Override
    public Notification.Builder addAction(Notification.Action action) {
        mActions.add(action);
        return super.addAction(action);
    }

    @Override
    public Notification build() {
        applyCustomizations();
        return super.build();
    }

    /**
     * Inflates the layout and fills one style button per action.
     */
    protected void applyCustomizations() {
        int layout = getLayoutResId();
        mRemoteViews = new RemoteViews(mContext.getPackageName(), layout);
        for (int i = 0; i < mActions.size(); i++) {
            fillCustomStyleButton(i, mActions.get(i));
        }
    }

    protected void fillCustomStyleButton(int index, Notification.Action action) {
    }

    protected void buildStandardNotification() {
        mRemoteViews = null;
    }

    protected abstract boolean checkSupportCustom();

    protected abstract String getCopyLayout();

    protected abstract String getOriginalLayout();

    protected final boolean isSupportCustom() {
        if (mSupportCustom == null) {
            mSupportCustom = checkSupportCustom() && getLayoutResId() != 0;
        }
        return mSupportCustom;
    }

    private int getLayoutResId() {
        String name = getCopyLayout() != null ? getCopyLayout() : getOriginalLayout();
        return getResId(name, "layout");
    }

    private int getResId(String name, String type) {
        return name == null ? 0 : mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
    }

    protected final int getViewResId(String name) {
        return getResId(name, "id");
    }

    protected final int getDrawableResId(String name) {
        return getResId(name, "drawable");
    }

    public final RemoteViews getRemoteViews() {
        return mRemoteViews;
    }

    public final Context getContext() {
        return mContext;
    }

    protected final String getTargetPackageName() {
        return mTargetPackageName;
    }

    protected final boolean isRecoveredBuilder() {
        return mRecovered;
    }

    protected final Bitmap bitmapWithRound(Bitmap src, int radius) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radius, radius, paint);
        return out;
    }
}
