// Stand-in for the vendor SDK's miuix.appcompat.app.AppCompatActivity: androidx AppCompatActivity, which also
// starts the vendor search action mode for a SearchActionMode.Callback.
package miuix.appcompat.app;

import android.view.ActionMode;

import miuix.view.SearchActionMode;

public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        if (callback instanceof SearchActionMode.Callback) {
            SearchActionModeImpl mode = new SearchActionModeImpl(this, callback);
            if (callback.onCreateActionMode(mode, mode.getMenu())) {
                return mode;
            }
            return null;
        }
        return super.startActionMode(callback);
    }
}
