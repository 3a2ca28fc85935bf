// Stand-in for the vendor SDK's miui.external.Application: an Application that hands its life cycle to a delegate.
package miui.external;

/**
 * Creates the delegate from {@link #onCreateApplicationDelegate()} when the application is created,
 * attaches it to this application and passes onCreate and onTerminate on to it.
 */
public class Application extends android.app.Application {
    private f mApplicationDelegate;

    public f onCreateApplicationDelegate() {
        return null;
    }

    public final f getApplicationDelegate() {
        return mApplicationDelegate;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApplicationDelegate = onCreateApplicationDelegate();
        if (mApplicationDelegate != null) {
            mApplicationDelegate.attach(this);
            mApplicationDelegate.onCreate();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (mApplicationDelegate != null) {
            mApplicationDelegate.onTerminate();
        }
    }
}
