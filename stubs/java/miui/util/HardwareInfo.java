// Stand-in for the vendor framework's miui.util.HardwareInfo.
package miui.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class HardwareInfo {
    /** MemTotal from /proc/meminfo, in bytes; 0 when it cannot be read. */
    public static long getTotalPhysicalMemory() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024;
                }
            }
        } catch (IOException | NumberFormatException e) {
        }
        return 0;
    }
}
