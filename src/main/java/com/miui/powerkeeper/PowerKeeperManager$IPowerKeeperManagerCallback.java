package com.miui.powerkeeper;

import android.os.Looper;

import com.miui.powerkeeper.profile.ProfileConfig;
import com.miui.powerkeeper.utils.IMessage;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public interface PowerKeeperManager$IPowerKeeperManagerCallback {
    public void enableStateMachine(boolean enable);

    public void sendEvent(IMessage event);

    public void registerStateChangedListener(PowerKeeperInterface$IStateChangedListener listener);

    public void unregisterStateChangedListener(PowerKeeperInterface$IStateChangedListener listener);

    public void notifyUpdatePowerProfile(String profile, int priority);

    public ProfileConfig getCurrentProfileConfig();

    public Looper getLooper();

    public void dump(FileDescriptor fd, PrintWriter writer, String[] args);
}
