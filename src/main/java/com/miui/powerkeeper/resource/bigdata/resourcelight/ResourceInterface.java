/*
 * Declares a callback for components that push resource data when notified.
 */
package com.miui.powerkeeper.resource.bigdata.resourcelight;

public class ResourceInterface {
    public interface IAppResourceUploadListener {
        void updateBigData();
    }
}
