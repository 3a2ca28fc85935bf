/*
 * Sets the touchable region of the window that hosts a ViewContainer to the content view's bounds.
 * It registers a dynamic proxy of the hidden internal-insets listener on the container's
 * ViewTreeObserver by reflection. When the proxy is asked to compute insets, it switches the
 * passed object to region mode and copies the content view's rectangle into its touchableRegion.
 * onAdd and onRemove pass the same proxy instance, so removal matches the earlier registration.
 */
package com.xiaomi.push.headsup;

import android.content.Context;
import android.graphics.Region;
import android.view.View;

import com.xiaomi.channel.commonutils.android.SystemUtils;
import com.xiaomi.channel.commonutils.reflect.JavaCalls;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Proxies the hidden ViewTreeObserver insets listener, which is loaded by name. If loading or
 * proxying fails, mInsetsListener stays null and onAdd/onRemove pass null.
 */
class TouchableRegionHelper implements InvocationHandler {

    public static final int TOUCHABLE_INSETS_REGION = 3; // See ViewTreeObserver

    private static final String LOAD_CLASS_NAME =
            "android.view.ViewTreeObserver$OnComputeInternalInsetsListener";
    private static final String COMPUTE_NAME  = "onComputeInternalInsets";

    private ViewContainer mViewContainer;
    private Object mInsetsListener;

    /**
     * One Region is reused on every insets computation, so nothing is allocated per call.
     */
    private Region mSetRegion = new Region();

    public TouchableRegionHelper(ViewContainer container) {
        mViewContainer = container;
        try {
            Context context = mViewContainer.getContext();
            Class clazz = SystemUtils.loadClass(context, LOAD_CLASS_NAME);
            mInsetsListener = Proxy.newProxyInstance(context.getClassLoader(),
                    new Class[]{ clazz }, this);
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * The rectangle is the content view's left, top, right and bottom relative to its parent, the
     * container, so margins are excluded. For example, a 12 px left margin puts the region's left
     * edge at 12. Nothing changes if the content view or insets object is null, or if the
     * touchableRegion field does not hold a Region.
     */
    private void setTouchableInsets(Object internalObj) {
        View view = mViewContainer.getContentView();
        if (view == null || internalObj == null) {
            return;
        }
        Object obj = JavaCalls.getField(internalObj, "touchableRegion");
        if (obj instanceof Region) {
            mSetRegion.set(view.getLeft(), view.getTop(),
                    view.getRight(), view.getBottom());
            JavaCalls.callMethod(internalObj, "setTouchableInsets", TOUCHABLE_INSETS_REGION);
            ((Region)obj).set(mSetRegion);
        }
    }

    @Override
    public Object invoke(Object o, Method method, Object[] args) throws Throwable {
        // Method names are matched ignoring case; equals and hashCode use identity, every other
        // proxied call returns null.
        if (method != null && COMPUTE_NAME.equalsIgnoreCase(method.getName())) {
            // The first argument is the internal insets object that the observer asks the listener
            // to fill.
            if (args != null && args.length >= 1) {
                setTouchableInsets(args[0]);
            }
        } else if (method != null && "equals".equals(method.getName())
                && args != null && args.length == 1) {
            // Identity equality lets the observer's listener list match this exact proxy when
            // onRemove asks to remove it.
            return o == args[0];
        } else if (method != null && "hashCode".equals(method.getName())
                && (args == null || args.length == 0)) {
            return System.identityHashCode(o);
        }
        return null;
    }

    /**
     * Registration goes through reflection on the container's observer; onRemove mirrors it with
     * the same listener object.
     */
    public void onAdd() {
        Object observer = mViewContainer.getViewTreeObserver();
        JavaCalls.callMethod(observer, "addOnComputeInternalInsetsListener", mInsetsListener);
    }

    public void onRemove() {
        Object observer = mViewContainer.getViewTreeObserver();
        JavaCalls.callMethod(observer, "removeOnComputeInternalInsetsListener", mInsetsListener);
    }

}
