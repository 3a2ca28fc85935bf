// Stand-in for the vendor framework's miui.accounts.ExtraAccountManager: keeps the account listeners added to it.
package miui.accounts;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class ExtraAccountManager {
    private static ExtraAccountManager sInstance;
    public final List<MiuiOnAccountsUpdateListener> mListeners = new ArrayList<>();

    public static synchronized ExtraAccountManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ExtraAccountManager();
        }
        return sInstance;
    }

    public synchronized void addOnAccountsUpdatedListener(MiuiOnAccountsUpdateListener listener, Handler handler,
            boolean updateImmediately) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }
}
