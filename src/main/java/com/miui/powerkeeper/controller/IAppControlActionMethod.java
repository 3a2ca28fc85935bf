/*
 * Entry points for one uid's control: freeze now or later, thaw, handle events.
 */
package com.miui.powerkeeper.controller;

interface IAppControlActionMethod {

    void frozenAppNow();

    void frozenAppLater(int delayMillis);

    void thawedAppNow();

    void handleEvent(int event);

}
