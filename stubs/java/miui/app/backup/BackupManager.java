// Stand-in for the vendor backup framework's miui.app.backup.BackupManager: whether a backup is running.
package miui.app.backup;

import android.content.Context;

/**
 * No backup service runs here, so it is idle unless a backup is marked as running.
 */
public class BackupManager {
    private static BackupManager sInstance;
    public boolean mRunning;

    public static synchronized BackupManager getBackupManager(Context context) {
        if (sInstance == null) {
            sInstance = new BackupManager();
        }
        return sInstance;
    }

    public boolean isServiceIdle() {
        return !mRunning;
    }
}
