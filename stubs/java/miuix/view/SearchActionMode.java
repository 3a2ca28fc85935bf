// Stand-in for the vendor SDK's miuix.view.SearchActionMode: an action mode with a search input.
package miuix.view;

import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;

public interface SearchActionMode {
    EditText getSearchInput();

    void setAnchorView(View view);

    void setAnimateView(View view);

    interface Callback extends ActionMode.Callback {
    }
}
