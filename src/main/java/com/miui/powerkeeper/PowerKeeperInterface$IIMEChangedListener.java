package com.miui.powerkeeper;

/**
 * imeId is an int, and this interface defines none of its values.
 */
public interface PowerKeeperInterface$IIMEChangedListener {
        public void onIMEChange(int uid, int imeId);
    }
