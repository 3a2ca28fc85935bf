/*
 * Shows toasts and system alert dialogs for callers that start this service with an action string.
 * onStartCommand rebuilds mContext for the current default locale, then posts a task to the main
 * thread that picks a show method by action. Unknown actions and a null intent show nothing. Each
 * of the two dialogs sets its flag before showing and clears it on confirm or cancel, so repeated
 * starts while that dialog is up are ignored. Binding throws, so the service works only through
 * start commands.
 */
package com.miui.powerkeeper.ui;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.miui.powerkeeper.R;
import com.miui.powerkeeper.utils.PowerLog;

import java.util.Locale;

import miuix.appcompat.app.AlertDialog;

public class BgService extends Service {
    private static final String TAG = "BgService";
    /**
     * Locale-adjusted context rebuilt on every start command. Every show method reads strings and
     * builds views from it, so none may run before onStartCommand has set it.
     */
    private Context mContext;
    /**
     * These flags stop a second dialog of the same kind from stacking. Each flag is cleared when
     * that dialog is confirmed or cancelled.
     */
    private boolean mIsHighTempBenchmarkShow = false;
    private boolean mIsHighTempShow = false;

    private void showAIPreloadToast() {
        Toast.makeText(this.mContext, "Preload by MIUI", Toast.LENGTH_SHORT).show();
    }

    private void showHigh() {
        // The confirm button is the only button, and an outside touch cannot dismiss the dialog.
        // So mIsHighTempShow is cleared only by that click or by a back-press cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext, R.style.AlertDialog_Theme_DayNight);
        builder.setTitle(R.string.high_temp_state);
        builder.setMessage(this.mContext.getString(R.string.high_temp_state_message));
        builder.setEnableDialogImmersive(false);
        builder.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                BgService.this.mIsHighTempShow = false;
                PowerLog.v(BgService.TAG, "showHigh, onClick");
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                BgService.this.mIsHighTempShow = false;
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        // A service has no activity window, so the dialog uses a system alert window type to
        // appear over whatever is on screen.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    private void showHighBenchmark(String appName) {
        PowerLog.v(TAG, "showHighBenchmark, appName:" + appName);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext, R.style.AlertDialog_Theme_DayNight);
        builder.setTitle(R.string.high_temp_benchmark_state);
        // The app name is appended after a space; a null appName is shown as the text "null".
        builder.setMessage(this.mContext.getString(R.string.high_temp_benchmark_state_message) + " " + appName);
        builder.setEnableDialogImmersive(false);
        builder.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                BgService.this.mIsHighTempBenchmarkShow = false;
                PowerLog.v(BgService.TAG, "showHighBenchmark, onClick, mIsHighTempBenchmarkShow = false");
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                BgService.this.mIsHighTempBenchmarkShow = false;
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    private void showHighToast() {
        Toast toast = Toast.makeText(this.mContext, R.string.stricter_high_temp_state_message, Toast.LENGTH_LONG);
        // Anchors the toast to the bottom edge with zero offsets; the two kill toasts below do the
        // same.
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    private void showKillAllBackProToast() {
        Toast toast = Toast.makeText(this.mContext, R.string.kill_all_back_pro_toast_message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    private void showKillPkgToast() {
        Toast toast = Toast.makeText(this.mContext, R.string.kill_pkg_toast_message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    private void showKillSomeBackProToast() {
        Toast toast = Toast.makeText(this.mContext, R.string.kill_some_back_pro_toast_message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    private void showSoftbankTimerToast(int state) {
        int messageId;
        // Only states 10 and 20 have a message. Any other value, including the default 0 from a
        // missing extra, shows nothing.
        if (state == 10) {
            messageId = R.string.softbank_high_temp_toast_time_4min;
        } else if (state == 20) {
            messageId = R.string.softbank_high_temp_toast_time_10min;
        } else {
            return;
        }
        Toast.makeText(this.mContext, messageId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Throwing here makes every bind attempt fail, so callers must use start commands.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand intent=" + intent);

        // Sets the configuration's locale to the current default, so strings looked up through
        // mContext follow that locale.
        Configuration config = getResources().getConfiguration();
        config.locale = Locale.getDefault();
        this.mContext = getBaseContext().createConfigurationContext(config);

        // Toasts and dialogs need a thread with a looper, and posting to the main thread provides
        // one. The flag checks then all run on that one thread, so two quick starts cannot both
        // pass a check.
        getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // The service can be handed a null intent, for example on a restart; nothing is
                // shown then.
                if (intent != null) {
                    String action = intent.getAction();
                    if ("show_high_temp_dialog".equals(action)) {
                        // The flag is set before showHigh runs, so any later request for this
                        // dialog is dropped until the dialog closes.
                        if (!BgService.this.mIsHighTempShow) {
                            BgService.this.mIsHighTempShow = true;
                            BgService.this.showHigh();
                        }
                    } else if ("show_high_temp_toast".equals(action)) {
                        BgService.this.showHighToast();
                    } else if ("show_ai_preload_toast".equals(action)) {
                        BgService.this.showAIPreloadToast();
                    } else if ("show_kill_pkg_toast".equals(action)) {
                        BgService.this.showKillPkgToast();
                    } else if ("show_kill_some_back_pro_toast".equals(action)) {
                        BgService.this.showKillSomeBackProToast();
                    } else if ("show_kill_all_back_pro_toast".equals(action)) {
                        BgService.this.showKillAllBackProToast();
                    } else if ("temp_state".equals(action)) {
                        BgService.this.showSoftbankTimerToast(intent.getIntExtra("temp_state_data", 0));
                    } else if ("show_high_temp_benchmark_dialog".equals(action)) {
                        String appName = intent.getStringExtra("app_name");
                        PowerLog.v(BgService.TAG, "onStartCommand, appName:" + appName + ", mIsHighTempBenchmarkShow:" + BgService.this.mIsHighTempBenchmarkShow);
                        // A benchmark dialog that is already showing keeps its first appName.
                        // Later requests are dropped until it is confirmed or cancelled.
                        if (!BgService.this.mIsHighTempBenchmarkShow) {
                            BgService.this.mIsHighTempBenchmarkShow = true;
                            BgService.this.showHighBenchmark(appName);
                        }
                    }
                }
            }
        });
        // Leaves the restart behavior to the Service default.
        return super.onStartCommand(intent, flags, startId);
    }
}
