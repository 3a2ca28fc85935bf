/*
 * Robolectric tests for PowerCalculator and PowerCheckerParser. The first builds binary event-log
 * entries with entry() and feeds them to the calculator, checking each foreground app's drain and
 * share of the total. The second writes a power_check_stats.log file of records made by record()
 * and checks which apps the parser reports and when it stops reporting them.
 */
package com.miui.powerkeeper.ui.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.miui.powerkeeper.ManagerJobsBase;
import com.miui.powerkeeper.PowerCalculatorResult;
import com.miui.powerkeeper.PowerCheckerResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PowerCheckerModelsTest {

    /** One binary event-log entry: header, tag, then a list of ints and strings or one int. */
    private static PowerAnalyzeEventLog entry(int pid, int tag, long charge, long time, Object... data) {
        // The payload is built in native byte order and sized at 256 bytes, which bounds how much
        // data one entry can carry.
        ByteBuffer payload = ByteBuffer.allocate(256).order(ByteOrder.nativeOrder());
        payload.putInt(tag);
        // A single int is written as type byte 0 and the value; anything else becomes a list (type
        // 3) with a count byte, and each element is an int (0) or a length-prefixed UTF-8 string
        // (2).
        if (data.length == 1 && data[0] instanceof Integer) {
            payload.put((byte) 0).putInt((Integer) data[0]);
        } else {
            payload.put((byte) 3).put((byte) data.length);
            for (Object o : data) {
                if (o instanceof Integer) {
                    payload.put((byte) 0).putInt((Integer) o);
                } else {
                    byte[] s = o.toString().getBytes(StandardCharsets.UTF_8);
                    payload.put((byte) 2).putInt(s.length).put(s);
                }
            }
        }
        int length = payload.position();
        ByteBuffer buf = ByteBuffer.allocate(20 + length).order(ByteOrder.nativeOrder());
        // A 20-byte header: payload length, header size 20, pid twice, then two zero ints; 2 + 2 +
        // 4 × 4 = 20.
        buf.putShort((short) length).putShort((short) 20).putInt(pid).putInt(pid).putInt(0).putInt(0);
        buf.put(payload.array(), 0, length);
        // The charge and time passed in travel with the raw bytes.
        return new PowerAnalyzeEventLog(buf.array(), charge, time);
    }

    @Test
    public void powerCalculatorChargesEachForegroundAppItsDrain() {
        PowerCalculator calculator = PowerCalculator.getInstance(RuntimeEnvironment.getApplication());
        // The tag-70000 entries at charge 900 and 1900 bracket the two tag-30007 entries, whose
        // last data value names the app.
        calculator.dispatchEvent(entry(1, 70000, 900, 0, 1));
        calculator.dispatchEvent(entry(101, 30007, 1000, 0, 0, 1, 2, "com.example.maps/.Main"));
        calculator.dispatchEvent(entry(102, 30007, 1600, 60000, 0, 1, 2, "com.example.chat/.Main"));
        calculator.dispatchEvent(entry(1, 70000, 1900, 90000, 0));

        List<PowerCalculatorResult> results = calculator.getResult();
        assertEquals(2, results.size());
        assertEquals("com.example.maps", results.get(0).packageName);
        // Maps runs from charge 1000 to 1600 over 60000 ms, giving 600; chat runs from 1600 to
        // 1900, giving 300; of the 900 total that is 66% and 33%, truncated.
        assertEquals(600, results.get(0).consumptionUah);
        assertEquals(60000, results.get(0).time);
        assertEquals(66, results.get(0).percent);
        assertEquals("com.example.chat", results.get(1).packageName);
        assertEquals(300, results.get(1).consumptionUah);
        assertEquals(33, results.get(1).percent);
    }

    @Test
    public void powerCheckerParserTurnsRepeatedRecordsIntoResults() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Loads the known record types before the log is parsed.
        PowerCheckerType.load(context);
        // The apps are installed under the uids that the records name.
        ManagerJobsBase.install("com.example.drain", 10077);
        ManagerJobsBase.install("com.example.once", 10078);
        String now = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date());
        String old = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date(System.currentTimeMillis() - 6L * 24 * 3600 * 1000));
        StringBuilder log = new StringBuilder("Model: test\nBuild Version: 1\n");
        String[] keywords = {"android_wakelock_hold_too_long", "wifi_scan_too_many_times",
                "android_wakelock_hold_too_long", "alarm_wakeup_device_too_many_times",
                "consume_too_much_cpu_at_background"};
        for (String keyword : keywords) {
            log.append(record(keyword, "com.example.drain", 10077, now));
        }
        // one record only, and five more too old to count
        log.append(record("wifi_scan_too_many_times", "com.example.once", 10078, now));
        for (int i = 0; i < 5; i++) {
            log.append(record("wifi_scan_too_many_times", "com.example.once", 10078, old));
        }
        FileWriter writer = new FileWriter(new File(context.getFilesDir(), "power_check_stats.log"));
        writer.write(log.toString());
        writer.close();

        List<PowerCheckerResult> results = PowerCheckerParser.getInstance().getPowerCheckerResults(context);
        assertEquals(1, results.size());
        PowerCheckerResult result = results.get(0);
        assertEquals("com.example.drain", result.packageName);
        assertEquals(PowerCheckerType.TYPE_RECENTLY, result.timeType);
        assertEquals(4, result.recordTypes.size());
        assertTrue(result.recordTypes.contains(PowerCheckerType.TYPE_WAKEUP_ALARM));

        // once the user has looked at the app after the records, it is not offered again
        AndroidUtils.putAppConfigTime(context, "com.example.drain", System.currentTimeMillis() + 1000);
        assertEquals(0, PowerCheckerParser.getInstance().getPowerCheckerResults(context).size());
    }

    /** A record as PowerCheckerDetectNotifier writes it into the record file. */
    private static String record(String keyword, String pkg, int uid, String time) {
        // Records are separated by a row of equals signs, and the parser reads the keyword,
        // package, uid and time lines.
        return "======================================\n"
                + "Keyword: " + keyword + "\n"
                + "Package Name: " + pkg + " (uid = " + uid + ")\n"
                + "Record Time: " + time + "\n"
                + "Time on Battery: 1h 0m 0s \n"
                + "Summary:\n"
                + "  wakelock ...\n"
                + "\n";
    }
}
