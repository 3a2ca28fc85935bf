/*
 * Holds one JSON config per cloud module, loaded when create() builds the core from its hosting
 * service and dropped by destroy(). create() is the only way to get an instance, so every module
 * has been asked for its config before any caller can read it. getConfig then serves from the map,
 * and dump prints each module's local md5, priority and loaded config.
 */
package core;

import android.app.Service;
import android.util.Log;

import com.miui.powerkeeper.unionpower.utils.UnionPowerConfig;

import org.json.JSONObject;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.EnumMap;

/**
 * The union power core hosted by UnionPowerService: it loads each module's config (asset or cloud)
 * when created and keeps it until destroyed.
 */
public class UnionPowerCore {
    private static final String TAG = "UnionPower";

    private final Service mService;
    private final EnumMap<UnionPowerConfig.CloudModuleEnum, JSONObject> mConfigs =
            new EnumMap<>(UnionPowerConfig.CloudModuleEnum.class);

    private UnionPowerCore(Service service) {
        mService = service;
    }

    public static UnionPowerCore create(Service service) {
        UnionPowerCore core = new UnionPowerCore(service);
        core.loadConfigs();
        return core;
    }

    private void loadConfigs() {
        for (UnionPowerConfig.CloudModuleEnum module : UnionPowerConfig.CloudModuleEnum.values()) {
            JSONObject config = module.getConfig(mService);
            // Modules that return no config are left out of the map, so getConfig and dump see
            // null for them.
            if (config != null) {
                mConfigs.put(module, config);
            }
            if (UnionPowerConfig.DEBUG) Log.d(TAG, "load " + module + ": " + config);
        }
    }

    public JSONObject getConfig(UnionPowerConfig.CloudModuleEnum module) {
        return mConfigs.get(module);
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        for (UnionPowerConfig.CloudModuleEnum module : UnionPowerConfig.CloudModuleEnum.values()) {
            pw.println(" " + module + ": local md5=" + module.getLocalMd5(mService)
                    + ", priority=" + module.getPriority(mService) + ", config=" + mConfigs.get(module));
        }
    }

    public void destroy() {
        // From here getConfig returns null for every module, as loadConfigs runs only from
        // create().
        mConfigs.clear();
    }
}
