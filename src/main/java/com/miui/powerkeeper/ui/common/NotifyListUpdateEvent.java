/*
 * Event telling a list whether to re-sort, plus any extra parameters; it is built only through
 * create and has no setters.
 */
package com.miui.powerkeeper.ui.common;

public class NotifyListUpdateEvent {

    private boolean mNeedSort;
    private Object[] mParams;

    private NotifyListUpdateEvent() {
    }

    /**
     * The varargs array is kept as passed, so getParams returns that same array, and a call with
     * no extra arguments gives an empty array.
     */
    public static NotifyListUpdateEvent create(boolean needSort, Object...objects) {
        NotifyListUpdateEvent updateEvent = new NotifyListUpdateEvent();
        updateEvent.mNeedSort = needSort;
        updateEvent.mParams = objects;
        return updateEvent;
    }

    public boolean isNeedSort() {
        return mNeedSort;
    }

    public Object[] getParams() {
        return mParams;
    }
}
