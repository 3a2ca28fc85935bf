/*
 * Edits battery thermal monitor rows that are kept in an encrypted config file. On creation it
 * checks network reachability on a background thread, and a handler then either loads the data or
 * shows a hint and closes. Loading copies the vendor default into the data path if needed and
 * decrypts it to a temp file. It then parses that file into ThermalConfigParse.monitor and turns
 * the trig, clr and target rows into beans in the static infoList that the adapter shows. Saving
 * runs the reverse path: beans back into monitor rows, then updataFile, then encryption into the
 * config path. Menu items switch the segment and file pair ThermalConfigParse uses and then
 * reload.
 */
package com.miui.powerkeeper.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.powerkeeper.R;
import com.miui.powerkeeper.thermalconfig.ThermalConfigAdapter;
import com.miui.powerkeeper.thermalconfig.ThermalConfigBean;
import com.miui.powerkeeper.thermalconfig.ThermalConfigCrypt;
import com.miui.powerkeeper.thermalconfig.ThermalConfigParse;
import com.miui.powerkeeper.thermalconfig.ThermalConfigReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import miuix.appcompat.app.AlertDialog;

public class ThermalConfigActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static and shared with the adapter below. MonitorToInfolist clears and refills this same
     * list object, so the adapter shows the new rows after notifyDataSetChanged.
     */
    public static List<ThermalConfigBean> infoList = new ArrayList<>();
    private static String TAG = "thermalconfig";
    public final ThermalConfigAdapter ada = new ThermalConfigAdapter(infoList, this);
    private Button btnIns, btnSave;
    TextView tvTitle, tvPolling;
    private String device;
    private String polling;
    /**
     * This segment and file pair replace the defaults on devices listed in
     * ThermalConfigReceiver.mSupportIndiaDeviceList.
     */
    final String n_segment_in = "[INDIA-MONITOR-BAT]";
    final String n_vconfigfilepath_in = "/vendor/etc/thermal-india-normal.conf";
    final String n_configfilepath_in = "/data/vendor/thermal/config/thermal-india-normal.conf";
    /**
     * Rebuilds monitor rows 4 to 7 from the current polling value and the list. Each row is a
     * keyword followed by tab-separated values; for example, beans with trig 40 and 45 give
     * "trig\t40\t45". Target1 and target2 are joined back, so "123" and "45" become "12345". It
     * also clears each bean's status and background flags and resets the polling label to black.
     */
    private void InfolistToMonitor() {
        ThermalConfigParse.monitor[4] = "polling\t" + polling;
        ThermalConfigParse.monitor[5] = "trig";
        ThermalConfigParse.monitor[6] = "clr";
        ThermalConfigParse.monitor[7] = "target";
        for (ThermalConfigBean gb : infoList) {
            gb.setStatus(0);
            gb.setBackgroudstatus(0);
            tvPolling.setTextColor(Color.BLACK);
            ada.notifyDataSetChanged();
            ThermalConfigParse.monitor[5] += "\t" + gb.getTrig();
            ThermalConfigParse.monitor[6] += "\t" + gb.getClr();
            ThermalConfigParse.monitor[7] += "\t" + gb.getTarget1()
                    + gb.getTarget2();
        }
    }

    /**
     * Runs one ping and treats exit code 0 as reachable. Any exception leaves t at -1, so the
     * result is false, and an interrupt also restores the thread's interrupt flag. The process is
     * destroyed on every path. Because it blocks, it runs only on the thread started in onCreate.
     */
    private boolean IsInnerNet() {
        int t = -1;
        Process ping = null;
        try {
            ping = Runtime.getRuntime().exec("ping -c 1 intranet-check.example");
            t = ping.waitFor();
            Log.d(TAG, "waitFor():" + t);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            Log.d(TAG, "interrupt occur!");
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "IOException occur!");
        } finally {
            if (ping != null) {
                ping.destroy();
            }
        }
        if (t == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reverses InfolistToMonitor: substring(4), substring(3) and substring(6) strip the "trig",
     * "clr" and "target" keywords, and each row is then split on whitespace. Column i of each row
     * forms one bean. The last two characters of a target go to target2 and the rest to target1.
     * The clr and target rows must have at least as many columns as trig, and each target must
     * have at least two characters, otherwise indexing throws.
     */
    private void MonitorToInfolist() {
        String[] s_trig, s_clr, s_target;
        String s_target1, s_target2;
        s_trig = ThermalConfigParse.monitor[5].substring(4).trim()
                .split("\\s+");
        s_clr = ThermalConfigParse.monitor[6].substring(3).trim()
                .split("\\s+");
        s_target = ThermalConfigParse.monitor[7].substring(6).trim()
                .split("\\s+");
        infoList.clear();
        for (int i = 0; i < s_trig.length; i++) {
            s_target1 = s_target[i].substring(0, s_target[i].length() - 2);
            s_target2 = s_target[i].substring(s_target[i].length() - 2);
            infoList.add(new ThermalConfigBean(s_trig[i], s_clr[i], s_target1, s_target2,  0, 0));
        }
        // Sorts by the beans' own compareTo order, so list order need not match file column order.
        Collections.sort(infoList);
    }
    /**
     * Copies the file byte for byte through a 2 MiB buffer. The log line only notes that the
     * target was absent; opening the FileOutputStream creates the file or truncates an existing
     * one. Both streams close through try-with-resources, and an IOException propagates to the
     * caller.
     */
    public static void copyFile(String sourcePath, String targetPath) throws IOException {
        File source = new File(sourcePath);
        File target = new File(targetPath);

        if (!target.exists()) {
            Log.d(TAG, "cannot not create " + targetPath + "\n");
        }

        try (FileInputStream inputStream = new FileInputStream(source);
             FileOutputStream outputStream = new FileOutputStream(target)) {
            int bufferSize = 2 * 1024 * 1024;
            byte[] buffer = new byte[bufferSize];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * Copies the vendor default into the data path when the config is missing there, then decrypts
     * it in mode 0 into the temp path, treating a return of 0 as failure. Only a successful parse
     * refills infoList; on any failure the list keeps its previous contents. A failed copy is
     * logged, and the decrypt is still attempted.
     */
    private void initInfo() {
        boolean res1;
        File file = new File(ThermalConfigParse.configfilepath);
        if (!file.exists()) {
            try {
                Log.d(TAG, ThermalConfigParse.configfilepath + "not exist, create new\n");
                ThermalConfigActivity.copyFile(ThermalConfigParse.vconfigfilepath, ThermalConfigParse.configfilepath);
            } catch (IOException e) {
                Log.d(TAG, "copy failed");
                e.printStackTrace();
            }
        }

        if ((ThermalConfigCrypt.en_de_crypt(ThermalConfigParse.configfilepath, ThermalConfigParse.tmpfilepath, 0)) == 0) {
            Log.d(TAG, "decrypt file " + ThermalConfigParse.configfilepath + "failed!\n");
        } else {
            res1 = ThermalConfigParse.parseFile(ThermalConfigParse.tmpfilepath);
            if (res1) {
                MonitorToInfolist();
            } else {
                Log.d(TAG, "parse tmp file failed\n");
            }
        }
    }

    /**
     * Reloads the data, then refreshes the title, polling label and list from
     * ThermalConfigParse.monitor. substring(7) drops the "polling" keyword from the row
     * InfolistToMonitor writes; for example, "polling\t5" gives "5".
     */
    private void updateUi() {
        initInfo();
        tvTitle.setText(ThermalConfigParse.monitor[0].trim());
        polling = ThermalConfigParse.monitor[4].substring(7).trim();
        tvPolling.setText("polling:" + polling);
        ada.notifyDataSetChanged();
        return;
    }

    /**
     * Receives the reachability result from the thread started in onCreate. Message 0 loads the
     * config; message 1 shows the intranet hint and closes the activity. runOnUiThread keeps both
     * actions on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (msg.what == 0) {
                        updateUi();
                    } else if (msg.what == 1) {
                        Toast.makeText(ThermalConfigActivity.this, R.string.connect_intranet_hint, Toast.LENGTH_LONG).show();
                        finish();
                    }
                    return;
                }
            });
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_Ins:
                ada.InsData();
                break;
            case R.id.btn_save:
                // Saving needs at least one row; with an empty list nothing is written. Monitor
                // rows are rebuilt from the list before updataFile runs and before encryption in
                // mode 1 from the temp path to the config path. A 0 result shows a failure toast,
                // and success shows nothing.
                if (!infoList.isEmpty()) {
                    InfolistToMonitor();
                    ThermalConfigParse.updataFile();
                    if ((ThermalConfigCrypt.en_de_crypt(ThermalConfigParse.tmpfilepath, ThermalConfigParse.configfilepath,
                            1)) == 0) {
                        Log.d(TAG, "encrypt file " + ThermalConfigParse.tmpfilepath + " failed!\n");
                        Toast.makeText(this, R.string.failure, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.tv_polling:
                // Input is numbers only. The label turns cyan while the dialog is open and goes
                // back to white on either button, and setCancelable(false) means one of the
                // buttons must be pressed.
                final EditText et_update = new EditText(this);
                et_update.setInputType(InputType.TYPE_CLASS_NUMBER);
                tvPolling.setBackgroundColor(Color.CYAN);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.modify_data)
                        .setView(et_update)
                        .setPositiveButton(R.string.thermal_confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        polling = et_update.getText().toString();
                                        String tmp = tvPolling.getText()
                                                .toString();
                                        // Empty input sets polling to "0" without changing the
                                        // label. A value that differs from the label updates it
                                        // and turns it red until InfolistToMonitor resets the
                                        // color on save.
                                        if (polling.equals("")) {
                                            polling = "0";
                                        } else if (!tmp.equals("polling:" + polling)) {
                                            tvPolling.setText("polling:"
                                                    + polling);
                                            tvPolling.setTextColor(Color.RED);
                                        }
                                        tvPolling.setBackgroundColor(Color.WHITE);

                                    }
                                })
                        .setNegativeButton(R.string.thermal_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        tvPolling.setBackgroundColor(Color.WHITE);
                                    }
                                }).setCancelable(false)
                        .show();

                break;
            default:
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thermalconfig);
        btnIns = findViewById(R.id.btn_Ins);
        btnSave = findViewById(R.id.btn_save);
        tvTitle = findViewById(R.id.tv_title);
        tvPolling = findViewById(R.id.tv_polling);
        RecyclerView rv_show = findViewById(R.id.rv_info);
        rv_show.setLayoutManager(new LinearLayoutManager(this));
        rv_show.setAdapter(ada);
        btnIns.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        tvPolling.setOnClickListener(this);
        // Registers two more device names in the shared static list before the check below.
        ThermalConfigReceiver.mSupportIndiaDeviceList.add("courbetin");
        ThermalConfigReceiver.mSupportIndiaDeviceList.add("gauguininpro");
        device = SystemProperties.get("ro.product.device", "UNKNOWN");

        // The paths switch before loading starts, so the first load already uses the alternate
        // segment.
        if (ThermalConfigReceiver.mSupportIndiaDeviceList.contains(device)) {
            ThermalConfigParse.changePath(n_segment_in, n_configfilepath_in, n_vconfigfilepath_in);
        }
        // The ping blocks, so it runs off the UI thread, and the result reaches handler as message
        // 0 or 1.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean value = IsInnerNet();
                handler.sendEmptyMessage(value ? 0 : 1);
                return;
            }
        }).start();
        // Shown at once while the check runs.
        Toast.makeText(this, R.string.checking_intranet, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.thermalconfig_menu, menu);
        return true;
    }

    /**
     * Each known item points ThermalConfigParse at a segment and config pair, and the normal item
     * picks the alternate pair on listed devices; it then falls into default, which only breaks.
     * updateUi then reloads from whichever pair is current. It does this for other items too,
     * which leave the paths unchanged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String segment, configPath, vendorConfigPath;
        switch (item.getItemId()) {
            case R.id.thermal_tgame:
                segment = "[TGAME-MONITOR-BAT]";
                configPath = "/data/vendor/thermal/config/thermal-tgame.conf";
                vendorConfigPath = "/vendor/etc/thermal-tgame.conf";
                ThermalConfigParse.changePath(segment, configPath, vendorConfigPath);
                break;
            case R.id.thermal_normal:
                if (ThermalConfigReceiver.mSupportIndiaDeviceList.contains(device)) {
                    segment = "[INDIA-MONITOR-BAT]";
                    configPath = "/data/vendor/thermal/config/thermal-india-normal.conf";
                    vendorConfigPath = "/vendor/etc/thermal-india-normal.conf";
                    ThermalConfigParse.changePath(segment, configPath, vendorConfigPath);
                } else {
                    segment = "[MONITOR-BAT]";
                    configPath = "/data/vendor/thermal/config/thermal-normal.conf";
                    vendorConfigPath = "/vendor/etc/thermal-normal.conf";
                    ThermalConfigParse.changePath(segment, configPath, vendorConfigPath);
                }
            default:
                break;
        }
        updateUi();
        return super.onOptionsItemSelected(item);
    }
}
