package com.miui.powerkeeper;

import android.util.SparseBooleanArray;

/**
 * getNavigatingUids returns a SparseBooleanArray mapping int keys to boolean values.
 */
public interface PowerKeeperInterface$INavigatingRecognizeInterface {
        void registerNavigatingChangedListener(PowerKeeperInterface$NavigatingChangedCallback callback);

        void unregisterNavigatingChangedListener(PowerKeeperInterface$NavigatingChangedCallback callback);

        SparseBooleanArray getNavigatingUids();
    }
