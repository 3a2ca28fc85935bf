package power;

import android.content.Context;

import com.miui.powerkeeper.dfs.DfsPowerManager;

import component.ComponentLocator;

/**
 * The power usage component: hosts the DFS drain detector (DfsPowerManager) and is found in
 * ComponentLocator under ID.
 */
public class PowerComponent {
    public static final int ID = 1073741826;

    private final DfsPowerManager mCore;

    private PowerComponent(Context context) {
        mCore = new DfsPowerManager(context);
    }

    public static PowerComponent create(Context context) {
        PowerComponent component = new PowerComponent(context);
        ComponentLocator.register(ID, component);
        return component;
    }

    public DfsPowerManager getCore() {
        return mCore;
    }
}
