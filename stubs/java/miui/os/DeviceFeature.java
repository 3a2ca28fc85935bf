// Stand-in for the vendor framework's miui.os.DeviceFeature: device features derived from the feature table.
package miui.os;

import miui.util.FeatureParser;

public class DeviceFeature {
    public static final boolean SUPPORT_AUTO_BRIGHTNESS_OPTIMIZE =
            FeatureParser.getBoolean("support_autobrightness_optimize", false);
}
