/*
 * Lets listeners subscribe to, and drop, updates of a value of type T.
 */
package com.miui.powerkeeper.thermal.setting;

public interface IProvider<T> {
    void registerCallback(IProviderCallback<T> callback);

    void unregisterCallback(IProviderCallback<T> callback);
}
