/*
 * Remembers the latest state carried by power events and turns it back into event messages for
 * replay. backupEventIfNeeded reads each message id and updates the enable, screen-on, full-screen
 * and foreground-package fields. getRestoreEvents rebuilds messages from those fields, and dump
 * prints them. Ids pair up as on and off: 1 and 2, 11 and 12, 1000 and 1001. Id 100 carries the
 * foreground component.
 */
package com.miui.powerkeeper.statemachine;

import android.content.ComponentName;
import android.content.Context;

import com.miui.powerkeeper.utils.EventMessage;
import com.miui.powerkeeper.utils.IMessage;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class PowerEventBackup {
    private Context mContext;

    private boolean mEnable;
    private boolean mScreenOn;
    private boolean mFullScreen;

    private String mForeground;

    PowerEventBackup(Context context){
        mContext = context;
    }

    /**
     * Ids not listed below are ignored and leave the saved state unchanged.
     */
    public void backupEventIfNeeded(IMessage msg){
        switch (msg.getId()){
            case 1:
                mEnable = true;
                break;
            case 2:
                mEnable = false;
                break;
            case 11:
                mScreenOn = true;
                break;
            case 12:
                mScreenOn = false;
                break;
            case 100:
                Object[] args = msg.getArgs();
                // Only a single ComponentName argument is kept; any other argument shape leaves
                // the previous foreground package in place.
                if (args != null && args.length == 1 && args[0] != null && args[0] instanceof ComponentName) {
                    ComponentName cn = (ComponentName) args[0];
                    mForeground = cn.getPackageName();
                }
                break;
            case 1000:
                mFullScreen = true;
                break;
            case 1001:
                mFullScreen = false;
                break;
        }
    }

    public void dump(FileDescriptor fd, PrintWriter writer, String[] args){
        writer.println("Foreground:" + mForeground);
        writer.println("enable: " + mEnable);
        writer.println("screenon:" + mScreenOn);
        writer.println("fullscreen:" + mFullScreen);
    }

    /**
     * Messages come out in the order enable, screen, foreground, full-screen. Before any backup
     * the boolean fields are false, so the list is 2, 12, 1001. The foreground message is added
     * only once a package has been recorded, and it carries the package as a one-element String
     * array rather than a ComponentName.
     */
    public List getRestoreEvents(){
        List<IMessage> messages = new ArrayList<IMessage>();

        if (mEnable){
            messages.add(new EventMessage(1));
        } else{
            messages.add(new EventMessage(2));
        }

        if (mScreenOn){
            messages.add(new EventMessage(11));
        } else{
            messages.add(new EventMessage(12));
        }

        if (mForeground != null){
            String[] pkgs = new String[1];
            pkgs[0] = mForeground;
            messages.add(new EventMessage(100,"foreground", pkgs));
        }

        if (mFullScreen){
            messages.add(new EventMessage(1000));
        } else{
            messages.add(new EventMessage(1001));
        }

        return messages;
    }
}
