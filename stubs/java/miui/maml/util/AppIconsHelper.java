// Stand-in for the vendor theme library's miui.maml.util.AppIconsHelper: an app's icon (unthemed here).
package miui.maml.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class AppIconsHelper {
    public static Drawable getIconDrawable(Context context, ApplicationInfo info, PackageManager pm, long cacheTime) {
        return info.loadIcon(pm);
    }
}
