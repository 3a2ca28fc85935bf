/*
 * Base for thermal listeners that each hold one integer state and report its changes to a shared
 * main handler. register keeps the main handler, builds an ElementHandler that routes messages
 * back to elementChanged, optionally takes a new index and reloads cloud data, then calls the
 * subclass's init so it can subscribe mElementHandler to event sources. Subclasses turn each event
 * into a value and call modifyCurrentState, which posts message 13 to the main handler only when
 * that value differs from the stored one.
 */
package com.miui.powerkeeper.thermal.listener;

import android.annotation.NonNull;
import android.os.Handler;
import android.os.Message;

import cloud.CloudConfigKeys;

import com.miui.powerkeeper.cloudcontrol.AutoRegister;
import com.miui.powerkeeper.cloudcontrol.CloudControlManager;
import com.miui.powerkeeper.thermal.resource.Couple;
import com.miui.powerkeeper.thermal.resource.IDumpable;

import java.io.PrintWriter;
import java.lang.ref.WeakReference;

public abstract class ElementListener extends AutoRegister implements IListener, IElement, IDumpable {
    protected static final String TAG = "ElementListener";
    /**
     * Passed as the index to register to keep the current index and skip the cloud data reload.
     */
    public static final int DO_NOT_CHANGE_INDEX = -1;
    private int mIndex;
    protected int mCurrentState = 97;
    private Handler mMainHandler;
    protected Handler mElementHandler;


    @Override
    public final int initDefaultValue() {
        // Seeds the state from the subclass without posting a change message, unlike
        // modifyCurrentState.
        return mCurrentState = initCurrentState();
    }

    abstract int initCurrentState();

    @Override
    public void updateCloudData() {
        //nothing
    }

    final void modifyCurrentState(int value) {
        if (mCurrentState != value) {
            mCurrentState = value;
            stateChangedTo(value);
        }
    }


    @Override
    public final void register(Handler mainHandler, int index) {
        // Set before updateCloudData, because subclasses may change state there, and
        // stateChangedTo posts through this handler.
        mMainHandler = mainHandler;
        // Created before init, which hands it to event sources; the Handler binds to the calling
        // thread's Looper.
        mElementHandler = new ElementHandler(this);
        if (index != DO_NOT_CHANGE_INDEX) {
            mIndex = index;
            updateCloudData();
        }
        init();
    }

    abstract void init();

    @Override
    public void uninstall() {
        CloudControlManager.getInstance().unregisterListener(this);
    }

    @Override
    protected int getModel() {
        return CloudConfigKeys.MODEL_THERMAL;
    }

    final void sendExtra(String extra, Object arg) {
        Message message = mMainHandler.obtainMessage(14);
        message.arg1 = mIndex;
        message.obj = new Couple<>(extra, arg);
        message.sendToTarget();
    }

    final void stateChangedTo(int to) {
        // arg1 tells the main handler which element changed and arg2 carries the new state.
        Message message = mMainHandler.obtainMessage(13);
        message.arg1 = mIndex;
        message.arg2 = to;
        message.sendToTarget();
    }

    private static class ElementHandler extends Handler {
        /**
         * Weak, so a queued message does not keep the element alive.
         */
        WeakReference<IElement> mElementReference;


        public ElementHandler(IElement element) {
            mElementReference = new WeakReference<>(element);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            IElement element = mElementReference.get();
            element.elementChanged(msg.what, msg.obj, msg.arg1, msg.arg2);
        }


    }

    @Override
    public void dump(PrintWriter pw) {
        pw.println("\n" + getClass().getName() + " index=" + mIndex);
    }
}
