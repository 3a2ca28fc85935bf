// Stand-in for the vendor framework's miui.app.ListActivity: a plain ListActivity whose action bar is a
// miui.app.ActionBar.
package miui.app;

public class ListActivity extends android.app.ListActivity {
    private ActionBar mMiuiActionBar;

    @Override
    public ActionBar getActionBar() {
        if (mMiuiActionBar == null && super.getActionBar() != null) {
            mMiuiActionBar = new ActionBar(super.getActionBar());
        }
        return mMiuiActionBar;
    }
}
