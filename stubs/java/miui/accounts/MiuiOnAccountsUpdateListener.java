// Stand-in for the vendor framework's miui.accounts.MiuiOnAccountsUpdateListener.
package miui.accounts;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;
import android.os.Bundle;

public interface MiuiOnAccountsUpdateListener extends OnAccountsUpdateListener {
    void onPreAccountUpdated(Account account, int userId, Bundle bundle);

    void onPostAccountUpdated(Account account, int userId, Bundle bundle);
}
