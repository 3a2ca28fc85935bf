package com.miui.powerkeeper.thermal;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.miui.powerkeeper.utils.FileUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;

/**
 * Stands in for the kernel's /sys nodes and the thermal daemon's /data/vendor files: FileUtil's
 * reads and writes of such a path go to the same path under sRoot (a test's temporary folder), so a
 * test can set a node and read what was written. Needs
 * @Config(instrumentedPackages = "com.miui.powerkeeper.utils"); ShadowSysNodeObserver does the same
 * for FileObservers.
 */
@Implements(FileUtil.class)
public class ShadowSysNodes {
    public static File sRoot;

    public static File node(String path) {
        File file = new File(sRoot, path);
        file.getParentFile().mkdirs();
        return file;
    }

    static String map(String path) {
        return sRoot != null && (path.startsWith("/sys/") || path.startsWith("/data/vendor/"))
                ? node(path).getPath() : path;
    }

    @Implementation
    protected static String readFromFile(String path) {
        return reflector(FileUtilReflector.class).readFromFile(map(path));
    }

    @Implementation
    protected static boolean writeToFile(String path, String content) {
        return reflector(FileUtilReflector.class).writeToFile(map(path), content);
    }

    @ForType(FileUtil.class)
    interface FileUtilReflector {
        @Static @Direct
        String readFromFile(String path);

        @Static @Direct
        boolean writeToFile(String path, String content);
    }
}
