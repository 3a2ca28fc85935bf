/*
 * Decides whether the multi-scenario mode may run and reports the decision to
 * MultiScenarioBackGroundService by starting it with an allow or ignore action. init stores the
 * context and builds the single instance, and getInstance throws until that has happened. The
 * constructor registers an observer on the global feature configuration and then pushes the
 * current decision once. After that, the observer rereads the cloud frozen setting whenever the
 * global feature table changes, and starts the service again only when that setting actually
 * flips.
 */
package com.miui.powerkeeper;

import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.UserHandle;
import android.util.Log;

import com.miui.powerkeeper.provider.GlobalFeatureConfigure;
import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;
import com.miui.powerkeeper.scenario.MultiScenarioBackGroundService;
import com.miui.powerkeeper.utils.Utils;

public class MultiScenarioProxy {
    private static final String TAG = "MultiScenario.MultiScenarioProxy";
    private static Context mContext;
    private final static int TYPE_GLOBAL = 1;
    private static final UriMatcher sMatcher;
    private static MultiScenarioProxy sInstance;
    private static final String FUNC_MULTI_SCENARIO_STATE = "state_multiscenario";
    /**
     * Starts true, so the first decision depends only on the service, device and SDK checks; only
     * the content observer changes it.
     */
    private boolean mFrozenEnable = true;
    static {
        // Only the GlobalFeatureTable path under this authority maps to TYPE_GLOBAL; any other URI
        // gives NO_MATCH, and the observer ignores it.
        sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sMatcher.addURI("com.miui.powerkeeper.configure", "GlobalFeatureTable", TYPE_GLOBAL);
    }
    private MultiScenarioProxy(){
        // The observer is registered before the first state push, so a configuration change made
        // right after the push is still seen.
        monitorContentResolver();
        changeMultiScenarioState();
    }

    private void changeMultiScenarioState(){
        boolean isAllow = isAllow();
        Log.d(TAG, ": changeMultiScenarioState isAllow=" + isAllow);
        Intent serviceIntent = new Intent(mContext, MultiScenarioBackGroundService.class);
        // The service is started on every decision, with no check of what it was last told.
        serviceIntent.setAction(isAllow ? "allow_mulscena" : "ignore_mulscena");
        mContext.startServiceAsUser(serviceIntent, UserHandle.OWNER);
    }

    public static MultiScenarioProxy getInstance(){
        if(sInstance == null) {
            throw new RuntimeException("MultiScenarioProxy.getInstance() can't be called before init()");
        }
        return sInstance;
    }
    public static void init(Context context){
        Log.d(TAG, ": init");
        // The context is stored before the duplicate check, so a second call replaces it even
        // though it then throws.
        mContext = context;
        if (sInstance != null) {
            throw new RuntimeException("MultiScenarioProxy.init() should only be called once");

        }
        sInstance = new MultiScenarioProxy();
    }

    /**
     * All three checks must pass: the power service exists, the device is one of three listed
     * codenames, and the flag is on with SDK above 28. For example, a listed device on SDK 28
     * returns false even with the flag on.
     */
    private boolean isAllow(){
        if(!Utils.isSystemServiceExists("miui.whetstone.power")){
            Log.d(TAG, ": miui.whetstone.power not exist");
            return false;
        }
        if (!("pyxis".equals(Build.DEVICE) || "dipper".equals(Build.DEVICE) || "raphael".equals(Build.DEVICE))){
            return false;
        }
        if(!mFrozenEnable || Build.VERSION.SDK_INT <= 28){
            Log.d(TAG, ": " + FUNC_MULTI_SCENARIO_STATE  + " is false");
            return false;
        }
        return true;
    }

    private void monitorContentResolver() {
        final ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {

                if (uri == null) {
                    return;
                }

                int type = sMatcher.match(uri);
                if (type == TYPE_GLOBAL) {
                    final boolean isFrozenEnable = GlobalFeatureConfigureHelper.getCloudFrozenNewConfigure(mContext);
                    // Repeated notifications that carry the same value do nothing, which avoids
                    // starting the service again for no change.
                    if (mFrozenEnable != isFrozenEnable) {
                        mFrozenEnable = isFrozenEnable;
                        changeMultiScenarioState();
                        Log.d(TAG, ": contentResolver onChange");
                    }
                }

            }
        };
        // Passing true for notifyForDescendants lets changes under sub-paths of CONTENT_URI reach
        // the observer, where sMatcher filters them.
        ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER).
                registerContentObserver(GlobalFeatureConfigure.CONTENT_URI, true, observer);
    }
}
