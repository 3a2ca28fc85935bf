/*
 * Detects when one of the listed video activities is in the foreground in landscape and is not in
 * a floating or small window. In that case it sends a one-way binder vote to the "uiservice"
 * service. Three inputs feed the shared static flags: an activity-change listener, a
 * configuration-change receiver that tracks orientation, and freeform and smart-power scene
 * callbacks. A touch listener, registered only while in landscape, schedules the vote through the
 * handler when a finger goes down. onCreate must run before any of these callbacks fire, because
 * the touch and orientation paths post to mHandler, which onCreate creates.
 */
package com.miui.powerkeeper.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;
import android.util.Slog;
import android.view.MotionEvent;

import com.android.internal.util.ArrayUtils;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;

import java.util.ArrayList;

import miui.app.IFreeformCallback;
import miui.app.MiuiFreeFormManager;
import miui.process.IActivityChangeListener;
import miui.process.ProcessManager;
import miui.util.FeatureParser;

public class DanmuScenarioUtils {

    private static final int UISERVICE_TRANSACTION_FCM = 4;
    private static final String TAG = "DanmuScenarioUtils";
    private static final String UI_SERVICE_NAME = "uiservice";
    private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    /**
     * Hit region in raw screen pixels. Rect.contains includes the left and top edges and excludes
     * the right and bottom edges, so (799,1399) is inside but (800,1300) is not.
     */
    private static final Rect fixedArea = new Rect(0, 1250, 800, 1400);
    private static final boolean SUPPORT_DANMU = FeatureParser.getBoolean("support_danmu", false);

    /**
     * Boxed Booleans are unboxed wherever they are read in a condition. They start false, so no
     * vote is sent before both flags are set.
     */
    private static Boolean mIsFullScreenVideoActivity = false;
    private static Boolean mIsVideoActivity = false;
    /**
     * Starts at 0, which matches neither landscape nor portrait, so the first real landscape or
     * portrait change always passes the equality check in the receiver.
     */
    private static int mOrientation;
    private static boolean mSmallWindow = false;
    private static boolean mFloatWindow = false;

    private static String mCurActivityName;
    private static String mCurPackageName;

    private static final int MSG_NOTIFY_FCM = 1;
    // share instance
    private Context mContext;
    /**
     * Volatile with double-checked locking in getInstance, so only one instance is ever built. The
     * context from the first call is the one kept.
     */
    private static volatile DanmuScenarioUtils sInstance = null;
    private Handler mHandler;

    /**
     * The activity list decides which foreground activities count as video activities. Both lists
     * are also handed to the activity-change registration.
     */
    private static final ArrayList<String> APP_ACTIVITY_LIST = new ArrayList<String>();
    private static final ArrayList<String> APP_PACKAGE_LIST = new ArrayList<String>();

    static {
        APP_ACTIVITY_LIST.add("com.youku.ui.activity.DetailActivity");
        APP_ACTIVITY_LIST.add("com.tencent.qqlive.ona.activity.VideoDetailActivity");
        APP_ACTIVITY_LIST.add("org.iqiyi.video.activity.PlayerActivity");
        APP_ACTIVITY_LIST.add("tv.danmaku.bili.ui.video.VideoDetailsActivity");
        APP_ACTIVITY_LIST.add("com.bilibili.ship.theseus.detail.UnitedBizDetailsActivity");
        APP_ACTIVITY_LIST.add("com.bilibili.bangumi.ui.page.detail.BangumiDetailActivityV3");
        APP_ACTIVITY_LIST.add("com.bilibili.bililive.room.ui.roomv3.LiveRoomActivityV3");

        APP_PACKAGE_LIST.add("com.youku.phone");
        APP_PACKAGE_LIST.add("com.tencent.qqlive");
        APP_PACKAGE_LIST.add("com.qiyi.video");
        APP_PACKAGE_LIST.add("tv.danmaku.bili");
    }

    private DanmuScenarioUtils(Context context) {
        mContext = context;
    }

    //MiuiFreeFormManager listener
    IFreeformCallback mFreeformCallBack = new IFreeformCallback.Stub() {
        @Override
        public void dispatchFreeFormStackModeChanged(int action, MiuiFreeFormManager.MiuiFreeFormStackInfo freeFormStackInfo) {
            if (isDebug())
                Slog.d(TAG, "action:" + action
                    + " pkgName:" + freeFormStackInfo.packageName
                    + " isInMiniFreeform:" + freeFormStackInfo.isInMiniFreeFormMode()
                    + " isInFreeForm:" + freeFormStackInfo.isInFreeFormMode());
            // Actions 0 and 1 mark a floating window and actions 3 and 5 clear it. Any other
            // action leaves the flag as it is.
            switch(action) {
                case 0:
                case 1:
                    setFloatWindow(true);
                    break;
                case 3:
                case 5:
                    setFloatWindow(false);
                    break;
                default:
                    break;
            }

        }
    };
    private TouchEventListener listener = new TouchEventListener() {
        @Override
        public void onPointerEvent(MotionEvent motionEvent) {
            // getAction keeps the pointer-index bits, but these are zero for ACTION_DOWN, so only
            // the first finger down matches.
            int action = motionEvent.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                int x = (int) motionEvent.getRawX();
                int y = (int) motionEvent.getRawY();
                if (getisFullScreenVideoActivity() && !isFloatWindow() && !isSmallWindow()) {
                    // A tap at (400,1300) falls inside fixedArea and schedules the vote after 100
                    // ms. A tap at (400,500) schedules it after 1000 ms. Each tap posts its own
                    // message, so repeated taps send repeated votes.
                    if (getFixedArea().contains(x, y))
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NOTIFY_FCM), 100);
                    else
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NOTIFY_FCM), 1000);
                }
            }
        }
    };

    static Rect getFixedArea() {
        return fixedArea;
    }

    static boolean isDebug() {
        return DEBUG;
    }

    static ArrayList<String> getAppActivityList() {
        return APP_ACTIVITY_LIST;
    }

    //For orientation observer
    private BroadcastReceiver mConfigurationChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                // Reads the orientation from the stored context's current configuration rather
                // than from the intent. The stored value then makes repeated broadcasts without a
                // rotation return early.
                int orientation = getContext(DanmuScenarioUtils.this).getResources().getConfiguration().orientation;
                if (getOrientation() == orientation) {
                    Log.i(TAG,"orientation not change, return orientation = " + orientation);
                    return;
                }
                setOrientation(orientation);
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Log.i(TAG,"mConfigurationChangeReceiver orientation = " + orientation);
                    // The touch listener is only attached while in landscape and is removed in
                    // portrait, so taps in portrait never schedule a vote.
                    TouchEventMonitor.getInstance(getContext(DanmuScenarioUtils.this)).registerPointerEventListener(getListener(DanmuScenarioUtils.this));
                    // The full-screen flag is set only if a listed activity is already in the
                    // foreground. Rotating first and opening the activity later leaves the flag
                    // false until the next landscape change.
                    if (getVideoActivity()) {
                        setFullScreenVideoActivity(true);
                        if (!isFloatWindow() && !isSmallWindow())
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NOTIFY_FCM), 1000);
                    }
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Log.i(TAG,"mConfigurationChangeReceiver orientation = " + orientation);
                    TouchEventMonitor.getInstance(getContext(DanmuScenarioUtils.this)).unregisterPointerEventListener(getListener(DanmuScenarioUtils.this));
                    setFullScreenVideoActivity(false);
                }
            }
        }
    };

    static TouchEventListener getListener(DanmuScenarioUtils utils) {
        return utils.listener;
    }

    //For AM activity listener
    private IActivityChangeListener.Stub mActListener = new IActivityChangeListener.Stub() {
        @Override
        public void onActivityChanged(final ComponentName preName, final ComponentName curName) {
            // The names are updated for every activity change. The video flag is true only when
            // the new class name is in APP_ACTIVITY_LIST.
            setCurActivityName(curName.getClassName());
            setCurPackageName(curName.getPackageName());
            if (getCurActivityName() != null && getCurrentPackage() != null)
                if (ArrayUtils.contains(getAppActivityList(), getCurActivityName()))
                    setVideoActivity(true);
                else
                    setVideoActivity(false);
        }
    };

    static Context getContext(DanmuScenarioUtils utils) {
        return utils.mContext;
    }

    static String getCurActivityName() {
        return mCurActivityName;
    }

    public static String getCurPackageName() {
        return mCurPackageName;
    }

    public static DanmuScenarioUtils getInstance(Context context) {
        Log.i(TAG, "getInstance");
        if (sInstance == null) {
            synchronized (DanmuScenarioUtils.class) {
                if (sInstance == null) {
                    sInstance = new DanmuScenarioUtils(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Requires both flags. Leaving the video activity while still in landscape makes this false
     * even though the full-screen flag stays true.
     */
    public static boolean getisFullScreenVideoActivity() {
        return mIsVideoActivity && mIsFullScreenVideoActivity;
    }

    static String getCurrentPackage() {
        return mCurPackageName;
    }

    static boolean isFloatWindow() {
        return mFloatWindow;
    }

    public static boolean isDanmuSupported() {
        return SUPPORT_DANMU;
    }
    static Boolean getFullScreenVideoActivity() { return mIsFullScreenVideoActivity;}

    static Boolean getVideoActivity() { return mIsVideoActivity;}
    static int getOrientation() { return mOrientation;}

    static boolean isSmallWindow() {
        return mSmallWindow;
    }


    static void setCurActivityName(String curActivityName) {
        mCurActivityName = curActivityName;
    }


    static void setCurPackageName(String curPackageName) {
        mCurPackageName = curPackageName;
    }


    static void setFloatWindow(boolean floatWindow) {
        DanmuScenarioUtils.mFloatWindow = floatWindow;
    }


    static void setFullScreenVideoActivity(Boolean fullScreenVideoActivity) {
        mIsFullScreenVideoActivity = fullScreenVideoActivity;
    }


    static void setVideoActivity(Boolean videoActivity) {
        mIsVideoActivity = videoActivity;
    }

    private void registerActivityChangeListener() {
        if (mActListener != null) {
            Log.d(TAG, "registerActivityChangeListener");
            // Removes any earlier registration of the same listener before adding it, so calling
            // this twice does not register it twice.
            ProcessManager.unregisterActivityChanageListener(mActListener);
            ProcessManager.registerActivityChangeListener(APP_PACKAGE_LIST, APP_ACTIVITY_LIST, mActListener);
        }
    }

    private void registerConfigurationChangeReceiver() {
        Log.i(TAG,"registerConfigurationChangeReceiver!");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // RECEIVER_EXPORTED is passed so the receiver gets the system's configuration-change
        // broadcast.
        mContext.registerReceiver(mConfigurationChangeReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    static void setOrientation(int mOrientation) {
        DanmuScenarioUtils.mOrientation = mOrientation;
    }

    private void unregisterConfigurationChangeReceiver() {
        Log.i(TAG,"unregisterConfigurationChangeReceiver!");
        mContext.unregisterReceiver(mConfigurationChangeReceiver);
    }

    public void notifySmartPowerScene(long scene) {
        // Any of the bits 0x4, 0x8, 0x1000 or 0x2000 marks a small window. For example, scene
        // 0x1004 sets the flag and scene 0x10 clears it.
        if (((scene & 4L) != 0)
                || (scene & 0x1000L) != 0) {
            mSmallWindow = true;
        } else if (((scene & 8L) != 0)
                || (scene & 0x2000L) != 0) {
            mSmallWindow = true;
        } else {
            mSmallWindow = false;
        }
    }

    /**
     * Sends a one-way transaction, so no reply Parcel is needed. The Parcel is recycled in finally
     * on both the success and the exception path. If the service is not registered, nothing is
     * sent.
     */
    public void notifyUIServiceFcm(boolean vote){
        IBinder uiService = ServiceManager.getService(UI_SERVICE_NAME);
        if(null == uiService){
            Log.e(TAG, "null binder");
            return;
        }
        final Parcel data = Parcel.obtain();
        // The interface token has to be written first, ahead of the vote, for the receiving
        // service to accept the call.
        data.writeInterfaceToken("com.android.server.ui.IUiService");
        data.writeInt(vote?1:0);
        try{
            uiService.transact(UISERVICE_TRANSACTION_FCM,data,null,IBinder.FLAG_ONEWAY);
        }catch (RemoteException e){
            Slog.e(TAG,"uiService abnormal=",e);
        }finally {
            data.recycle();
        }
    }

    public void onCreate() {
        Log.i(TAG, "onCreate");

        // The handler runs on the shared PowerKeeperManager thread, so the delayed votes and scene
        // updates are handled there one at a time.
        mHandler = new MyHandler(PowerKeeperManager.getThread().getLooper());

        registerActivityChangeListener();
        registerConfigurationChangeReceiver();
        // Scenario-id changes come back to this handler as
        // COMMON_MSG_SMART_POWER_SCENARIO_ID_CHANGE messages, which update mSmallWindow.
        PowerKeeperManager.getInstance().getEventsAggregator().registerSmartPowerScenarioIdChanged(mHandler);
        MiuiFreeFormManager.registerFreeformCallback(mFreeformCallBack);

    }

    private final class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EventsAggregator.COMMON_MSG_SMART_POWER_SCENARIO_ID_CHANGE:
                    // The scene id comes boxed as a Long in msg.obj and is unboxed by the cast.
                    long scene = (long) msg.obj;
                    notifySmartPowerScene(scene);
                    break;
                case MSG_NOTIFY_FCM:
                    // The handler only ever sends a vote of true.
                    notifyUIServiceFcm(true);
                default:
                    break;
            }
        }
    }

}
