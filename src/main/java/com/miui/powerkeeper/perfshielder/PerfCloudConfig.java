/*
 * Base type for one cloud bucket: the updater fetches each mBucketName and passes a hit to
 * updateResult, which then calls parseResult.
 */
package com.miui.powerkeeper.perfshielder;

import android.content.Context;

public abstract class PerfCloudConfig {

    public String mBucketName;

    public PerfCloudConfig(String bucketName){
        mBucketName = bucketName;
    }
    public abstract void parseResult(Context context, String profile, String module,  String upid);
    public abstract void updateResult(Context context, String upid, String profile);
}
