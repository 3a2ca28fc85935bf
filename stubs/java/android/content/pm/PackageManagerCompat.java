// Stand-in for the vendor framework's android.content.pm.PackageManagerCompat.
package android.content.pm;

public class PackageManagerCompat {
    public static int getPackageUidAsUser(PackageManager pm, String packageName, int userId)
            throws PackageManager.NameNotFoundException {
        return pm.getPackageUidAsUser(packageName, userId);
    }
}
