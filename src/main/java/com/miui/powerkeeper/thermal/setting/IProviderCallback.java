/*
 * Receives each new value a provider publishes to its listeners.
 */
package com.miui.powerkeeper.thermal.setting;

public interface IProviderCallback<T> {
    void onChange(T data);
}
