/*
 * Extends the parent's package-to-state map with one more package mapped to state 2.
 */
package com.miui.powerkeeper.thermal.listener;

public class SpecialForegroundListener2 extends SpecialForegroundListener {
    public SpecialForegroundListener2() {
        mSpecialForegroundMap.put("com.tencent.mobileqq", 2);
    }
}
