// Stand-in for the vendor SDK's application delegate (miui.external.ApplicationDelegate, named f in this build).
package miui.external;

import android.content.ContextWrapper;

/**
 * A context wrapper around the application it is attached to; the application calls its
 * onCreate and onTerminate.
 */
public class f extends ContextWrapper {
    public f() {
        super(null);
    }

    final void attach(Application application) {
        attachBaseContext(application);
    }

    public void onCreate() {
    }

    public void onTerminate() {
    }
}
