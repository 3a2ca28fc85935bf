// Stand-in for com.xiaomi.push.service.XMPushService, the push service host's connection service: keeps the
// messages it is asked to send; without a server connection a batch send fails with XMPPException.
package com.xiaomi.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.xiaomi.slim.Blob;
import com.xiaomi.smack.XMPPException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XMPushService extends Service {

    public abstract static class Job {
        protected final int type;

        public Job(int type) {
            this.type = type;
        }

        public abstract String getDesc();

        public abstract void process();
    }

    /**
     * Each message sent: the target package and its bytes.
     */
    public final List<Object[]> sentMessages = new CopyOnWriteArrayList<>();
    public volatile int disconnectReason = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void sendMessage(String pkg, byte[] data, boolean encrypt) {
        sentMessages.add(new Object[]{pkg, data});
    }

    public void batchSendPacket(Blob[] blobs) throws XMPPException {
        throw new XMPPException("no connection to the push server");
    }

    public void disconnect(int reason, Exception e) {
        disconnectReason = reason;
    }
}
