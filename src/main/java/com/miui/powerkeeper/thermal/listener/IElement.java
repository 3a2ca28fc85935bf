/*
 * Receives an event as the what, obj, arg1 and arg2 fields of a Message.
 */
package com.miui.powerkeeper.thermal.listener;

public interface IElement {
    void elementChanged(int what, Object obj, int arg1, int arg2);
}
