/*
 * Job that hands its whole blob array to the push service in one batchSendPacket call; a null
 * array does nothing, and an XMPPException is logged and makes the service disconnect with code
 * 10.
 */
package com.xiaomi.push.service;

import com.xiaomi.channel.commonutils.logger.MyLog;
import com.xiaomi.slim.Blob;
import com.xiaomi.smack.XMPPException;

class BatchSendMessageJob extends XMPushService.Job {
    private Blob[] mBlobs;
    private XMPushService pushService;

    public BatchSendMessageJob(XMPushService pushService, Blob[] blobs) {
        super(4);
        this.pushService = pushService;
        this.mBlobs = blobs;
    }

    @Override
    public String getDesc() {
        return "batch send message.";
    }

    @Override
    public void process() {
        try {
            if (this.mBlobs != null) {
                this.pushService.batchSendPacket(this.mBlobs);
            }
        } catch (XMPPException e) {
            MyLog.e(e);
            this.pushService.disconnect(10, e);
        }
    }
}
