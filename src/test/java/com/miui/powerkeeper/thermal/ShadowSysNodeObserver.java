/*
 * Routes the paths given to FileObserver's single-path and list constructors through
 * ShadowSysNodes.map before Robolectric's own shadow watches them, so a test's temporary folder is
 * watched in place of /sys/ and /data/vendor/ paths; other paths, or any path while sRoot is null,
 * pass through unchanged.
 */
package com.miui.powerkeeper.thermal;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A FileObserver on a /sys or /data/vendor path watches its stand-in under ShadowSysNodes.sRoot.
 */
@Implements(FileObserver.class)
public class ShadowSysNodeObserver extends ShadowFileObserver {
    @Override
    @Implementation
    protected void __constructor__(String path, int mask) {
        super.__constructor__(ShadowSysNodes.map(path), mask);
    }

    @Override
    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        List<File> mapped = new ArrayList<>();
        for (File file : files) {
            // map also creates the parent folders under sRoot, so the watched file's directory
            // exists before watching starts.
            mapped.add(new File(ShadowSysNodes.map(file.getPath())));
        }
        super.__constructor__(mapped, mask);
    }
}
