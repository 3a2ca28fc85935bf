/*
 * Runs a SurfaceFlinger service call, parses the text dump it prints and turns it into per-layer
 * frame statistics held in static fields. shellCommand drives each pass: it resets the parse
 * state, then feeds every output line to parseNumbers, which collects hex words, and to
 * parseString, which joins the quoted text. After that, parseFullString pairs bracketed layer
 * names with groups of FRAME_RECORD_INFO_SIZE numbers, and computeTopLayersFps appends a rate to
 * each top layer's list. All state is static and shared by every caller, and the getters hand out
 * the fields themselves.
 */
package com.miui.powerkeeper.ui.framerate;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FPSUtils {
    private static final String TAG = "FPSUtils";
    public static final int FRAME_RECORD_INFO_SIZE = 6;
    private static final String GET_FRAMERATE_CMD = "service call SurfaceFlinger 1012";
    private static final Pattern NUMBERS_PATTERN = Pattern.compile(".*:\\s([0-9a-fA-F].*?)\\s([0-9a-fA-F].*?)\\s([0-9a-fA-F].*?)\\s([0-9a-fA-F].*?)\\s.*");
    private static final Pattern STRING_MESSAGE_PATTERN = Pattern.compile(".*\\s'(.*)'[^']*");
    private static final Pattern TOP_LAYER_NAME_PATTERN = Pattern.compile("\\[(\\w+[^\\[\\|]*\\w+)\\]");
    private static final Pattern WINDOW_ANIMATOR_NAME_PATTERN = Pattern.compile(".*\\(name=(?:[\\da-f]+\\s|.*\\su\\d+\\s|)(.*?)(?:\\st\\d+.*)*\\).*\\s(.*)");
    private static final Pattern DROP_FRAME_RECORDS_PATTERN = Pattern.compile("\\[([^\\[]*)(:[0-9]+.*?\\|[0-9]+)\\]");

    // Cache those data for later process
    private static int mTopLayerCount = -1;
    private static int mFrameRecordCount = -1;
    private static String mStringMessage;
    private static List<String> mTopLayers = new ArrayList<>();
    private static HashMap<String, List<Integer>> mFrameRecordMap = new HashMap<>();
    /**
     * This marks the start of the interval used to turn counts into rates. It is set at class load
     * and reset by every computeTopLayersFps call.
     */
    private static long mStartTime = System.currentTimeMillis();
    private static String mDropRecords = "";

    FPSUtils() {
    }

    public static List<String> getTopLayers() {
        return mTopLayers;
    }

    private static void parseString(String str) {
        Matcher matcher = STRING_MESSAGE_PATTERN.matcher(str);
        if (matcher.matches()) {
            // This relies on shellCommand first setting mStringMessage to empty; the quoted
            // fragments of consecutive lines join into one string.
            mStringMessage = mStringMessage + matcher.group(1);
        }
    }

    public static HashMap<String, List<Integer>> getFrameRecords() {
        return mFrameRecordMap;
    }

    public static String getDropRecords() {
        return mDropRecords;
    }


    private static String simplifyLayerName(String layerName) {
        String simplifiedName = layerName;
        if (layerName.contains("windowAnimator")) {
            Matcher matcher = WINDOW_ANIMATOR_NAME_PATTERN.matcher(layerName);
            if (matcher.matches()) {
                // The window animator's inner name is simplified recursively, and its last
                // whitespace-separated token is appended.
                simplifiedName = "windowAnimator-" + simplifyLayerName(matcher.group(1)) + "-" + matcher.group(2);
            }
        } else {
            // A name such as com.example.app/com.example.app.MainActivity#0 becomes
            // com.example.app-MainActivity#0; a name without a slash is returned unchanged.
            String[] names = layerName.split("/");
            if (names.length > 1) {
                simplifiedName = names[0] + "-";
                String[] sn = layerName.split("\\.");
                if (sn.length > 1) {
                    simplifiedName = simplifiedName + sn[sn.length - 1];
                }
            }
        }
        return simplifiedName;
    }

    private static void parseFullString(List<Integer> frameRecordsInfo) {
        Matcher matcherTopLayer = TOP_LAYER_NAME_PATTERN.matcher(mStringMessage);
        // Parse and save top layers
        int count = mTopLayerCount;
        // The first mTopLayerCount bracketed names are the top layers. Only names containing a
        // slash are kept, simplified and deduplicated. If fewer names are found, group() throws
        // IllegalStateException, which shellCommand catches.
        while (count-- != 0) {
            matcherTopLayer.find();
            String topLayer = matcherTopLayer.group(1);
            if (topLayer != null && topLayer.contains("/")) {
                topLayer = simplifyLayerName(topLayer);
                if (!mTopLayers.contains(topLayer)) {
                    mTopLayers.add(topLayer);
                }
            }
        }

        // Parse and save frame records per layer
        int counter = 0;
        // Every later bracketed name takes the next FRAME_RECORD_INFO_SIZE collected numbers, in
        // order. Layers that simplify to the same name are summed element by element, and a layer
        // is stored only when its first number is positive. subList throws if the numbers run out.
        while (matcherTopLayer.find() == true) {
            List<Integer> dropFrameRecords = new ArrayList<>();
            String layerName = simplifyLayerName(matcherTopLayer.group(1));

            dropFrameRecords.addAll(frameRecordsInfo.subList(counter, counter + FRAME_RECORD_INFO_SIZE));
            List<Integer> list = mFrameRecordMap.get(layerName);
            if (list != null) {
                for (int i = 0; i < FRAME_RECORD_INFO_SIZE; i++) {
                    list.set(i, list.get(i) + dropFrameRecords.get(i));
                }
                dropFrameRecords = list;
            }

            if (dropFrameRecords.get(0) > 0) {
                mFrameRecordMap.put(layerName, dropFrameRecords);
            }
            counter += FRAME_RECORD_INFO_SIZE;
        }

        String result = "";
        // Each bracketed entry ending in a colon-number and pipe-number tail becomes one line of
        // the form "> name:...|...", with the name simplified and the tail kept as printed.
        Matcher matcherDropRecords = DROP_FRAME_RECORDS_PATTERN.matcher(mStringMessage);
        while (matcherDropRecords.find()) {
            result += "> " + simplifyLayerName(matcherDropRecords.group(1)) + matcherDropRecords.group(2) + "\n";
        }

        mDropRecords = result;
    }

    public static void computeTopLayersFps() {
        long now = System.currentTimeMillis();
        // Rates are per second over this interval; for example, 90 in element 0 over 1.5 s becomes
        // 60.
        float secondsLapsed = (float) (now - mStartTime) / 1000;
        for (String topLayer : mTopLayers) {
            List<Integer> list = mFrameRecordMap.get(topLayer);
            if (list == null) {
                continue;
            }

            // SurfaceView layers get element 0 as a rate. Other layers get the refresh rate minus
            // element 1 as a rate, so at 60 Hz with 15 in element 1 over 1.5 s the appended value
            // is 60 - 10 = 50. The new value becomes element FRAME_RECORD_INFO_SIZE of the stored
            // list.
            if (topLayer.contains("SurfaceView")) {
                list.add((int) (list.get(0) / secondsLapsed));
            } else {
                list.add((int) FrameRateService.getRefreshRate() - (int) (list.get(1) / secondsLapsed));
            }
        }
        mStartTime = now;
    }

    private static void parseNumbers(String str, List<Integer> frameRecordsInfo) {
        Matcher matcher = NUMBERS_PATTERN.matcher(str);

        if (matcher.matches()) {
            int start = 1;
            // The first matching line carries the top layer count and the record count in its
            // first two words, so collection starts at its third word. The record count is
            // converted into a count of numbers; for example, 3 records become 18.
            if (mTopLayerCount == -1 && mFrameRecordCount == -1) {
                mTopLayerCount = Integer.parseInt(matcher.group(1), 16);
                mFrameRecordCount = Integer.parseInt(matcher.group(2), 16);
                mFrameRecordCount *= FRAME_RECORD_INFO_SIZE;
                start += 2;
            }

            for (int i = start; i <= matcher.groupCount(); i++) {
                // Collection stops once the expected amount is reached, so any remaining words on
                // the last line are ignored.
                if (mFrameRecordCount <= 0) {
                    break;
                }
                frameRecordsInfo.add(Integer.parseInt(matcher.group(i), 16));
                mFrameRecordCount--;
            }
        }
    }

    public static boolean shellCommand() {
        BufferedReader reader = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(GET_FRAMERATE_CMD);
            // The process gets 500 ms to finish before its output is read. On timeout the pass
            // returns false, and the previous results stay in place.
            if (!process.waitFor(500, TimeUnit.MILLISECONDS)) {
                Log.e(TAG, String.format("// Shell command %s time out", GET_FRAMERATE_CMD));
                return false;
            }
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String str;
            // These are reset on every pass so that counts from the previous run do not carry
            // over; the first output line is then read and discarded before parsing.
            mStringMessage = "";
            mFrameRecordCount = -1;
            mTopLayerCount = -1;
            ArrayList<Integer> frameRecords = new ArrayList<Integer>();
            reader.readLine();
            while ((str = reader.readLine()) != null) {
                // Once all the expected numbers are collected, later lines are only scanned for
                // quoted text.
                if (mFrameRecordCount != 0) {
                    parseNumbers(str, frameRecords);
                }
                parseString(str);
            }

            // These are cleared only after reading, just before the new parse, so an exception
            // during parsing leaves them partly filled.
            mFrameRecordMap.clear();
            mTopLayers.clear();
            parseFullString(frameRecords);
            computeTopLayersFps();

        } catch (Exception ex) {
            // Any failure is logged, and the method still returns true; only a timeout returns
            // false.
            Log.e(TAG, "// Exception from " + GET_FRAMERATE_CMD + " : " + ex.getMessage());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (IOException ex) {
                Log.e(TAG, "IOException : " + ex.toString());
            }
        }
        return true;
    }

}
