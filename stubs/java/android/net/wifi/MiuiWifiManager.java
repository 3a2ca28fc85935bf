// Stand-in for the vendor framework's android.net.wifi.MiuiWifiManager ("MiuiWifiService"): the clients on the hotspot.
package android.net.wifi;

import java.util.ArrayList;
import java.util.List;

public class MiuiWifiManager {
    /** The hotspot's connected clients, as the wifi service reports them; none here. */
    public final List<String> mConnectedClients = new ArrayList<>();

    public List<String> getConnectedWifiClient() {
        return mConnectedClients;
    }
}
