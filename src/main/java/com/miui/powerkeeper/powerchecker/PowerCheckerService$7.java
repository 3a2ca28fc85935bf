package com.miui.powerkeeper.powerchecker;

import android.net.Uri;
import android.os.Handler;

import com.miui.powerkeeper.compat.ContentObserverCompat;

class PowerCheckerService$7
  extends ContentObserverCompat
{
  final PowerCheckerService service;
  
  PowerCheckerService$7(PowerCheckerService service, Handler handler)
  {
    super(handler);
    this.service = service;
  }
  
  public void onChange(boolean selfChange, Uri uri)
  {
    // A change without a uri is ignored.
    if (uri == null) {
      return;
    }
    synchronized (this.service.mLock)
    {
      // The Locked suffix means the callee expects mLock to be held, which is why it is called
      // inside this block.
      this.service.onActiveContentChangeLocked(selfChange, uri);
      return;
    }
  }
}
