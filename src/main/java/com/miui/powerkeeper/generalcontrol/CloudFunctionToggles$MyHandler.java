package com.miui.powerkeeper.generalcontrol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class CloudFunctionToggles$MyHandler extends Handler {
  final CloudFunctionToggles toggles;

  CloudFunctionToggles$MyHandler(CloudFunctionToggles toggles, Looper looper) {
    super(looper);
    this.toggles = toggles;
  }

  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
      default:
        break;
      // 1 is MSG_HANDLE_CONFIG. The keys "func" and "enabled" must match FUNC and ENABLED used
      // when the bundle is built.
      case 1: 
        Bundle bundle = (Bundle) msg.obj;
        String func = bundle.getString("func");
        boolean enabled = bundle.getBoolean("enabled");
        // A toggle whose name has no registered callback is ignored without notice.
        if (toggles.mCallbacks.containsKey(func)) {
          Log.d("PowerKeeper.Toggle", "notify " + func + " " + enabled);
          CloudFunctionToggles$FuncToggleCallback cb =
              (CloudFunctionToggles$FuncToggleCallback) toggles.mCallbacks.get(func);
          cb.onFuncToggleParsed(enabled);
        }
        break;
    }
  }
}
