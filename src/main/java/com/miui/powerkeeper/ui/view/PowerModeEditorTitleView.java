package com.miui.powerkeeper.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Action bar row of the power mode editor: cancel, title and OK, as in TitleView.
 */
public class PowerModeEditorTitleView extends TitleView {
    public PowerModeEditorTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
