/*
 * Lets a user switch the cloud configuration environment and watch when cloud data was last
 * updated. With Wi-Fi connected, each environment button stores that environment's URL under
 * cloud_current_enviroment, sends update_profile to CloudUpdateReceiver and shows a success
 * dialog. Without Wi-Fi it shows a failure dialog and stores nothing. initView maps the stored URL
 * to a region label and fills both time fields. UiHandler repeats the time refresh once a second
 * between onResume and onPause.
 */
package com.miui.powerkeeper.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.miui.powerkeeper.R;
import com.miui.powerkeeper.cloudcontrol.LocalUpdateUtils;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.NetUtils;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;

public class CloudInfoActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "CloudInfoActivity";
    private static final String UPDATE_PROFILE = "update_profile";
    private static final int UPDATE_CLOUD_INFO = 1;
    private TextView mTvCurrentCloudAddr;
    private TextView mTvAppLastTime;
    private TextView mTvFeaLastTime;

    /**
     * Drives the once-a-second refresh. It is created in onCreate, so it exists before onResume
     * posts the first message.
     */
    protected UiHandler mUiHandler;

    private void initView() {
        // The stored URL is matched exactly against the four button URLs. An empty or unknown
        // value leaves the label showing whatever the layout or a previous call set.
        String curEnvironment = SimpleSettings.Misc.getString(CloudInfoActivity.this, "cloud_current_enviroment", "");
        Log.i(TAG, "curEnvironment---->" + curEnvironment);
        if (curEnvironment.equals("https://config-online.example/api/v1/base/profile/")) {
            mTvCurrentCloudAddr.setText(getResources().getString(R.string.current_cloud_addr_is) + "china");
        } else if (curEnvironment.equals("http://config-test.example/api/v1/base/profile/")) {
            mTvCurrentCloudAddr.setText(getResources().getString(R.string.current_cloud_addr_is) + "staging");
        } else if (curEnvironment.equals("https://config-global.example/api/v1/base/profile/")) {
            mTvCurrentCloudAddr.setText(getResources().getString(R.string.current_cloud_addr_is) + "international");
        } else if (curEnvironment.equals("https://config-ru.example/api/v1/base/profile/")) {
            mTvCurrentCloudAddr.setText(getResources().getString(R.string.current_cloud_addr_is) + "russion");
        }

        mTvFeaLastTime.setText(getResources().getString(R.string.lasttime_feature_cloud)
                + LocalUpdateUtils.getLastUpdateTime(this));

        // A missing applist time reads as null, which string concatenation renders as "null".
        mTvAppLastTime.setText(getResources().getString(R.string.lasttime_applist_cloud)
                + SimpleSettings.Misc.getString(this, "applist_update_time", null));

    }

    /**
     * Built without a looper argument, it runs on the thread that created it, the main thread
     * here, so it may touch views.
     */
    protected final class UiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_CLOUD_INFO: {
                    Log.i(TAG, "update cloud info UI");
                    mTvFeaLastTime.setText(getResources().getString(R.string.lasttime_feature_cloud)
                            + LocalUpdateUtils.getLastUpdateTime(CloudInfoActivity.this));
                    mTvAppLastTime.setText(getResources().getString(R.string.lasttime_applist_cloud)
                            + SimpleSettings.Misc.getString(CloudInfoActivity.this, "applist_update_time", null));
                    // Reposts itself, so one message starts an endless one-second loop. Only
                    // onPause, by removing all messages, stops it.
                    this.sendEmptyMessageDelayed(UPDATE_CLOUD_INFO, 1000);
                    break;
                }
            }
        }
    }

    private void showPositiveDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.sucess)
                .setMessage(R.string.update_profile_sucess)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    private void showWifiUnavailableDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.failure)
                .setMessage(R.string.update_profile_failture_not_connect_wifi)
                .setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    public void onClick(View v) {
        // Each handled button assigns url and then reaches the shared code below. Any other id, or
        // a failed Wi-Fi check, refreshes the view and returns early, so url is assigned whenever
        // the shared code runs.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        String url;

        switch (v.getId()) {
            case R.id.btn_online_addr:
                // Switching requires Wi-Fi; without it the failure dialog is shown and the stored
                // environment stays as it was.
                if (NetUtils.isWifiConnected(this)) {
                    url = "https://config-online.example/api/v1/base/profile/";
                } else {
                    showWifiUnavailableDialog();
                    initView();
                    return;
                }
                break;
            case R.id.btn_staging_addr:
                if (NetUtils.isWifiConnected(this)) {
                    url = "http://config-test.example/api/v1/base/profile/";
                } else {
                    showWifiUnavailableDialog();
                    initView();
                    return;
                }
                break;
            case R.id.btn_international_addr:
                if (NetUtils.isWifiConnected(this)) {
                    url = "https://config-global.example/api/v1/base/profile/";
                } else {
                    showWifiUnavailableDialog();
                    initView();
                    return;
                }
                break;
            case R.id.btn_russion_addr:
                if (NetUtils.isWifiConnected(this)) {
                    url = "https://config-ru.example/api/v1/base/profile/";
                } else {
                    showWifiUnavailableDialog();
                    initView();
                    return;
                }
                break;
            default:
                initView();
                return;
        }

        // The setting is written before the broadcast is sent, so it already holds the new URL
        // when the broadcast goes out.
        SimpleSettings.Misc.putString(CloudInfoActivity.this,
                "cloud_current_enviroment", url);
        // Targets the component by explicit class name, so only that receiver in this package gets
        // the update_profile action.
        intent.setClassName("com.miui.powerkeeper",
                "com.miui.powerkeeper.cloudcontrol.CloudUpdateReceiver");
        intent.setAction(UPDATE_PROFILE);
        sendBroadcast(intent);

        showPositiveDialog();
        // Refreshes the label so it names the environment just stored.
        initView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String mIntentData = getIntent().getStringExtra("caller");
        Log.i(TAG, "mIntentData---->" + mIntentData);
        // finish() only schedules the close, and the rest of onCreate still runs. So the views and
        // mUiHandler are set up even for an activity that is about to close.
        if (mIntentData == null) {
            this.finish();
        }

        setContentView(R.layout.activity_cloud_info);

        TextView btnOnline  = (TextView) findViewById(R.id.btn_online_addr);
        TextView btnStaging = (TextView) findViewById(R.id.btn_staging_addr);
        TextView btnInternational = (TextView) findViewById(R.id.btn_international_addr);
        TextView btnRussion = (TextView) findViewById(R.id.btn_russion_addr);

        mTvCurrentCloudAddr= (TextView) findViewById(R.id.tv_current_cloud_addr);
        mTvFeaLastTime = (TextView) findViewById(R.id.tv_feature_update_time);
        mTvAppLastTime = (TextView) findViewById(R.id.tv_applist_update_time);

        btnOnline.setOnClickListener(this);
        btnStaging.setOnClickListener(this);
        btnInternational.setOnClickListener(this);
        btnRussion.setOnClickListener(this);

        initView();

        mUiHandler = new UiHandler();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing every message stops the refresh loop while the activity is not in the
        // foreground; onResume starts it again.
        mUiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first refresh comes one second after resuming; initView already filled the fields at
        // creation.
        mUiHandler.sendEmptyMessageDelayed(UPDATE_CLOUD_INFO, 1000);
    }
}
