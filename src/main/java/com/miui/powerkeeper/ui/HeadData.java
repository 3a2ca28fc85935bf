/*
 * Holds a list of app-container header models in a single package-private field.
 */
package com.miui.powerkeeper.ui;

import com.miui.powerkeeper.ui.model.AppsContainerHeaderModel;

import java.util.ArrayList;

class HeadData {
    ArrayList<AppsContainerHeaderModel> headersAll;
}
