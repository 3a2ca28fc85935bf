package com.miui.powerkeeper.cloudcontrol;

public interface IUseCloud {
    /**
     * You can do something when cloud control change
     */
    void updateCloudData();
}
