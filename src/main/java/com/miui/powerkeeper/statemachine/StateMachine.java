/*
 * Every message is handled under mLock on the machine's thread. SM_INIT_CMD enters the initial
 * state; any other message goes to the current state's processMessage, and then any transition
 * asked for through transitionTo is carried out. addState, setInitialState and stopInternal take
 * the same lock, so they never interleave with a message being handled.
 */
package com.miui.powerkeeper.statemachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * The app's own flat state machine, running on its own HandlerThread. Unlike the framework's it
 * can be stopped with {@link #stopInternal()} and built again (addState, setInitialState, start)
 * on the same looper, which PowerStateMachine does on every profile update.
 */
public class StateMachine {
    public static final boolean HANDLED = true;
    public static final boolean NOT_HANDLED = false;

    private static final int SM_INIT_CMD = -2;

    private final String mName;
    private final HandlerThread mSmThread;
    private final SmHandler mSmHandler;
    private final Object mLock = new Object();
    private final ArrayList<State> mStates = new ArrayList<State>();
    private State mInitialState;
    private IState mCurrentState;
    private IState mDestState;
    /**
     * Counts only messages that reached a state, not the init command or messages dropped while
     * stopped.
     */
    private long mMessageCount;

    protected StateMachine(String name) {
        mName = name;
        mSmThread = new HandlerThread(name);
        mSmThread.start();
        mSmHandler = new SmHandler(mSmThread.getLooper());
    }

    private class SmHandler extends Handler {
        SmHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (mLock) {
                if (msg.what == SM_INIT_CMD) {
                    // A start() while a state is current does nothing, and a start() before
                    // setInitialState is used up without effect, so a later start() is then
                    // needed.
                    if (mCurrentState == null && mInitialState != null) {
                        mCurrentState = mInitialState;
                        mCurrentState.enter();
                    }
                    return;
                }
                // Messages arriving between stopInternal and the next start are consumed and lost,
                // not held back.
                if (mCurrentState == null) {
                    // stopped: nothing handles the message
                    return;
                }
                mMessageCount++;
                // A state returning NOT_HANDLED leads to unhandledMessage, which by default logs
                // an error; there is no parent state to try.
                if (!mCurrentState.processMessage(msg)) {
                    unhandledMessage(msg);
                }
                performTransitions();
            }
        }
    }

    private void performTransitions() {
        // mDestState is cleared before enter() runs, so a transitionTo made inside enter is kept
        // and carried out after the next message; a transition to the current state does no exit
        // or enter.
        IState dest = mDestState;
        mDestState = null;
        if (dest != null && dest != mCurrentState) {
            mCurrentState.exit();
            mCurrentState = dest;
            dest.enter();
        }
    }

    public final String getName() {
        return mName;
    }

    public final Looper getSMLooper() {
        return mSmHandler.getLooper();
    }

    public final void addState(State state) {
        synchronized (mLock) {
            // The list only records states; transitions and start never consult it.
            if (!mStates.contains(state)) {
                mStates.add(state);
            }
        }
    }

    public final void setInitialState(State initialState) {
        synchronized (mLock) {
            mInitialState = initialState;
        }
    }

    /**
     * Enters the initial state on the machine's thread before any message queued so far.
     */
    public void start() {
        mSmHandler.sendMessageAtFrontOfQueue(mSmHandler.obtainMessage(SM_INIT_CMD));
    }

    /**
     * Exits the current state and forgets all states; messages are dropped until start().
     */
    protected final void stopInternal() {
        synchronized (mLock) {
            if (mCurrentState != null) {
                mCurrentState.exit();
            }
            mCurrentState = null;
            mDestState = null;
            mInitialState = null;
            mStates.clear();
        }
    }

    /**
     * Not locked: the request takes effect only in performTransitions after the current message,
     * and a later call before then overwrites an earlier one.
     */
    public final void transitionTo(IState destState) {
        mDestState = destState;
    }

    public final IState getCurrentState() {
        return mCurrentState;
    }

    public final Message obtainMessage(int what, Object obj) {
        return mSmHandler.obtainMessage(what, obj);
    }

    public void sendMessage(Message msg) {
        mSmHandler.sendMessage(msg);
    }

    public void sendMessage(int what) {
        mSmHandler.sendMessage(mSmHandler.obtainMessage(what));
    }

    public void sendMessage(int what, Object obj) {
        mSmHandler.sendMessage(mSmHandler.obtainMessage(what, obj));
    }

    protected void unhandledMessage(Message msg) {
        loge(" - unhandledMessage: msg.what=" + msg.what);
    }

    protected void log(String s) {
        Log.d(mName, s);
    }

    public void logd(String s) {
        Log.d(mName, s);
    }

    protected void loge(String s) {
        Log.e(mName, s);
    }

    protected void loge(String s, Throwable e) {
        Log.e(mName, s, e);
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        // Read without the lock, so a dump taken during a transition may show the state just
        // before it.
        IState current = mCurrentState;
        pw.println(mName + ":");
        pw.println(" total messages=" + mMessageCount);
        pw.println(" curState=" + (current != null ? current.getName() : "(null)"));
    }
}
