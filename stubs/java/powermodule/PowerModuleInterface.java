// Stand-in for the vendor power HAL client powermodule.PowerModuleInterface: records the hints sent to it.
package powermodule;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class PowerModuleInterface {
    private static PowerModuleInterface sService;
    /** Each hint as "hintId:tag:pid:type:args". */
    public final List<String> mHints = new ArrayList<>();

    public static synchronized PowerModuleInterface getService() throws RemoteException {
        if (sService == null) {
            sService = new PowerModuleInterface();
        }
        return sService;
    }

    public synchronized void sendHint(int hintId, String tag, int pid, int type, ArrayList<Integer> args) {
        mHints.add(hintId + ":" + tag + ":" + pid + ":" + type + ":" + args);
    }
}
