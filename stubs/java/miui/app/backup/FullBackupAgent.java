// Stand-in for the vendor backup framework's miui.app.backup.FullBackupAgent: a backup agent that the vendor backup service drives per feature.
package miui.app.backup;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

/**
 * The vendor backup service calls onFullBackup and onDataRestore with one feature at a time; the
 * platform's key/value calls carry nothing for it.
 */
public class FullBackupAgent extends BackupAgent {
    protected int getVersion(int backedUpVersion) {
        return 0;
    }

    protected int onFullBackup(ParcelFileDescriptor fd, int feature) {
        return 0;
    }

    protected int onDataRestore(BackupMeta backupMeta, ParcelFileDescriptor fd) {
        return 0;
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) {
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) {
    }
}
