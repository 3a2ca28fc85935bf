/*
 * Base view for a heads-up notification card. The constructor inflates a layout whose name the
 * subclass gives, looked up by name in the host package's resources. bindData stores the
 * notification and calls the subclass's fillView, which uses the fill helpers to copy title,
 * content, icons, time and app name from the wrapped Notification. Clicks on the card or a style
 * button report state 2 for the parent view and then fire the matching PendingIntent. bindData
 * must run before any click or fill call, because those read mData.
 */
package com.xiaomi.push.headsup;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.push.service.NotificationUtils;

import java.util.Date;

@TargetApi(28)
public abstract class AbsCardView extends FrameLayout {

    private HeadsUpNotification mData;


    public AbsCardView(Context context) {
        super(context);

        // layoutName is called from the super constructor, before the subclass's own fields are
        // initialized. Its result must therefore not depend on subclass instance state.
        int identifier = getIdentifier(layoutName(), "layout");
        if (identifier != 0) {
            inflate(context, identifier, this);
        } else {
            HeadsUpLog.w("inflate layout fail: " + layoutName());
        }
    }

    private void clickPendingIntent(PendingIntent i) {
        try {
            HeadsUpLog.d("click card:" + mData);
            // The click is reported even when the intent is null. Any exception from sending is
            // logged and not rethrown.
            ViewContainer.reportViewState((View) getParent(), 2);
            if (i != null) {
                i.send();
            }
        } catch (Exception e) {
            HeadsUpLog.w("click card error:" + e);
        }
    }

    /**
     * Returns null when the notification has no actions or the index is out of range. The click is
     * then only reported.
     */
    private PendingIntent getStyleButtonPendingIntent(int index) {
        Notification.Action[] actions = NotificationUtils.resolveActions(mData.n);
        if (actions != null && actions.length > index) {
            Notification.Action action = actions[index];
            if (action != null) {
                HeadsUpLog.d("click button " + index + " " + action.title);
                return action.actionIntent;
            }
        }
        return null;
    }

    protected final void bindData(HeadsUpNotification data) {
        mData = data;

        fillView();
    }


    protected final void clickCard() {
        clickPendingIntent(mData.n.contentIntent);
    }


    protected final void clickStyleButton(int index) {
        HeadsUpLog.d("click style button:" + index);
        // The chosen index is recorded on the data before the intent is sent.
        getData().clickStyleButtonIndex = index;
        clickPendingIntent(getStyleButtonPendingIntent(index));
    }


    public final void fillAppName(TextView tv) {
        if (tv != null) {
            tv.setText(getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()));
        }
    }


    public final void fillContent(TextView tv) {
        if (tv != null) {
            tv.setText(HeadsUpUtils.resolveContent(mData.n));
        }
    }


    /**
     * When no icon resolves, occupied chooses INVISIBLE, which keeps the icon's space, over GONE,
     * which collapses it.
     */
    public final void fillLargeIcon(ImageView iv, boolean occupied) {
        if (iv != null) {
            Icon icon = NotificationUtils.resolveLargeIcon(getContext(), mData.n, occupied);
            iv.setImageIcon(icon);

            if (icon == null) {
                if (occupied) {
                    iv.setVisibility(View.INVISIBLE);
                } else {
                    iv.setVisibility(View.GONE);
                }
            }
        }
    }

    public final void fillSmallIcon(ImageView iv) {
        if (iv != null) {
            Icon icon = NotificationUtils.resolveSmallIcon(getContext(), mData.n, true);
            iv.setImageIcon(icon);
        }
    }


    public final void fillTime(TextView tv) {
        if (tv != null) {
            // Formats the notification's when timestamp as a 24-hour clock, so a post at 3:07 pm
            // shows "15:07".
            CharSequence cs = DateFormat.format("HH:mm", new Date(mData.n.when));
            tv.setText(cs);
        }
    }


    public final void fillTitle(TextView tv) {
        if (tv != null) {
            tv.setText(HeadsUpUtils.resolveTitle(mData.n));
        }
    }


    public abstract void fillView();


    /**
     * Returns null when no id resource with that name exists in the package.
     */
    protected final View findViewByIdName(String name) {
        int id = getIdentifier(name, "id");
        if (id != 0) {
            return findViewById(id);
        }
        return null;
    }

    protected final HeadsUpNotification getData() {
        return mData;
    }

    /**
     * Returns 0 both for a missing resource and for any exception during the lookup.
     */
    protected final int getIdentifier(String name, String type) {
        try {
            return getResources().getIdentifier(name, type, getContext().getPackageName());
        } catch (Exception e) {
            return 0;
        }
    }


    public abstract String layoutName();
}
