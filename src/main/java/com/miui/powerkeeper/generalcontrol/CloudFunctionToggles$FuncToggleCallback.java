package com.miui.powerkeeper.generalcontrol;

/**
 * Receives the cloud value for the single function name it was registered under.
 */
public interface CloudFunctionToggles$FuncToggleCallback {

  public abstract void onFuncToggleParsed(boolean enabled);
}
