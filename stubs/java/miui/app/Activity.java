// Stand-in for the vendor framework's miui.app.Activity: a plain Activity whose action bar is a miui.app.ActionBar.
package miui.app;

public class Activity extends android.app.Activity {
    private ActionBar mMiuiActionBar;

    @Override
    public ActionBar getActionBar() {
        if (mMiuiActionBar == null && super.getActionBar() != null) {
            mMiuiActionBar = new ActionBar(super.getActionBar());
        }
        return mMiuiActionBar;
    }
}
