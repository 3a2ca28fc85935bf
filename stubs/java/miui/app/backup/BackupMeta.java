// Stand-in for the vendor backup framework's miui.app.backup.BackupMeta: which feature a restore is for.
package miui.app.backup;

public class BackupMeta {
    public int feature;

    public int getFeature() {
        return feature;
    }
}
