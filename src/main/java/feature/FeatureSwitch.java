package feature;

/**
 * Switch of the cloud-function path that hands controllers their cloud groups
 * (onCloudFunctionUpdated). This build gets its cloud config through that path, so it is on.
 */
public final class FeatureSwitch {
    private FeatureSwitch() {
    }

    public static boolean isEnabled() {
        return true;
    }
}
