/*
 * Orders app entries by label with a collator for the default locale taken at construction, giving
 * language-aware rather than raw character ordering.
 */
package com.miui.powerkeeper.ui.model;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class AppsContainerComparator implements Comparator<AppsContainerModel> {

    private Collator COLLATOR = Collator.getInstance(Locale.getDefault());

    @Override
    public int compare(AppsContainerModel br1, AppsContainerModel br2) {
        String app1 = br1.getAppLabel();
        String app2 = br2.getAppLabel();

        return COLLATOR.compare(app1, app2);
    }
}
