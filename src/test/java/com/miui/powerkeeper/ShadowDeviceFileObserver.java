package com.miui.powerkeeper;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's file observer, which throws when a watched file's folder is missing; on a phone
 * watching a missing node (a sysfs file this machine lacks) simply never reports, as here.
 */
@Implements(FileObserver.class)
public class ShadowDeviceFileObserver extends ShadowFileObserver {
    private final List<File> mFiles = new ArrayList<>();

    @Override
    @Implementation
    protected void __constructor__(String path, int mask) {
        mFiles.add(new File(path));
        super.__constructor__(path, mask);
    }

    @Override
    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        mFiles.addAll(files);
        super.__constructor__(files, mask);
    }

    @Override
    @Implementation
    protected synchronized void startWatching() throws IOException {
        for (File file : mFiles) {
            File folder = file.getParentFile();
            if (folder == null || !folder.isDirectory()) {
                return;
            }
        }
        super.startWatching();
    }
}
