package com.miui.powerkeeper.millet;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A phone with a still wallpaper (no live wallpaper service). Robolectric's own wallpaper
 * shadow needs a class that its android-all 15 lacks, so it is replaced here.
 */
@Implements(WallpaperManager.class)
public class ShadowStaticWallpaper {
    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return null;
    }
}
