// Stand-in for the vendor framework's android.provider.MiuiSettings: vendor settings kept in the platform's settings tables.
package android.provider;

import android.content.ContentResolver;
import android.content.Context;

/**
 * Boolean settings are stored as 1/0 in Settings.System / Settings.Global, as the vendor does, so
 * the app's own reads of those tables see them. The per-user forms keep one value for all users.
 */
public class MiuiSettings {
    public static final class System {
        /** The values of the "power_mode" setting: balanced, then performance. */
        public static final String[] POWER_MODE_VALUES = {"middle", "high"};

        public static boolean getBoolean(ContentResolver resolver, String name, boolean def) {
            return Settings.System.getInt(resolver, name, def ? 1 : 0) != 0;
        }

        public static boolean putBoolean(ContentResolver resolver, String name, boolean value) {
            return Settings.System.putInt(resolver, name, value ? 1 : 0);
        }

        public static boolean getBooleanForUser(ContentResolver resolver, String name, boolean def, int userId) {
            return getBoolean(resolver, name, def);
        }

        public static boolean putBooleanForUser(ContentResolver resolver, String name, boolean value, int userId) {
            return putBoolean(resolver, name, value);
        }
    }

    public static final class Global {
        public static boolean getBoolean(ContentResolver resolver, String name) {
            return Settings.Global.getInt(resolver, name, 0) != 0;
        }
    }

    public static final class Privacy {
        /**
         * Whether the user allows the privacy policy of a package: Settings.Secure
         * "privacy_status_<pkg>", which the app observes; allowed until the user revokes it.
         */
        public static boolean isEnabled(Context context, String packageName) {
            return Settings.Secure.getInt(context.getContentResolver(), "privacy_status_" + packageName, 1) != 0;
        }
    }
}
