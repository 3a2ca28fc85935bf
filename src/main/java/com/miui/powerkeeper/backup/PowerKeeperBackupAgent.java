/*
 * Backs up and restores step data through the full-backup agent base class, handing the file
 * descriptor to the steps helper only for feature id 1; any other feature id writes or reads
 * nothing and still reports 0.
 */
package com.miui.powerkeeper.backup;

import android.os.ParcelFileDescriptor;

import com.miui.powerkeeper.stepsprovider.StepsBackupHelper;

import miui.app.backup.BackupMeta;
import miui.app.backup.FullBackupAgent;

public class PowerKeeperBackupAgent extends FullBackupAgent {
    private static final String TAG = "PowerKeeper.Backup";

    private static final int FEATURE_STEP = 1;

    @Override
    protected int getVersion(int backedUpVersion) {
        // Reports version 1 whatever version the backup was made with.
        return 1;
    }

    @Override
    protected int onDataRestore(BackupMeta backupMeta, ParcelFileDescriptor fd) {
        int feature = backupMeta.getFeature();
        if (feature == FEATURE_STEP) {
            StepsBackupHelper.restoreSteps(getApplicationContext(), fd);
        }
        return 0;
    }

    @Override
    protected int onFullBackup(ParcelFileDescriptor fd, int feature) {
        if (feature == FEATURE_STEP) {
            StepsBackupHelper.backupSteps(getApplicationContext(), fd);
        }
        return 0;
    }
}
