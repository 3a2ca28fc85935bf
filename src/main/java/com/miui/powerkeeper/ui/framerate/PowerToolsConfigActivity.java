/*
 * Lets the user start and stop two floating monitor services: a current monitor and a frame-rate
 * monitor. A switch picks the current monitor's mode, stored in mCurrentPageType. In mode 0 the
 * start button launches CurrentFloatingService at once. In mode 1 it opens a popup of four
 * spinners, whose picks are kept in fields through onItemSelected. The popup's OK button then
 * sends those values to the service in a Bundle. The frame-rate button flips FrameRateService on
 * or off and tracks the state in a local flag.
 */
package com.miui.powerkeeper.ui.framerate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Switch;

import com.miui.powerkeeper.R;

public class PowerToolsConfigActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    PopupWindow mPopWindow;
    /**
     * 0 means the start button launches the current service directly, and 1 means it first shows
     * the settings popup; only the switch listener in onCreate changes it.
     */
    int mCurrentPageType = 0;
    /**
     * Integers parsed from the popup spinners' item text, sent as time_tick, time_unit,
     * current_tick and current_unit when OK is pressed.
     */
    int mTimeTicks;
    int mTimeUnits;
    int mCurrentTicks;
    int mCurrentUnits;
    /**
     * Lives only in this activity instance, so every new instance starts as false and shows the
     * next press as a start.
     */
    boolean mFpsServiceStarted;

    private void setBackground() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Dims the activity window to 70% opacity while the popup is up; the dismiss listener set
        // below restores full opacity, so this must run after mPopWindow is assigned.
        layoutParams.alpha = 0.7f;
        getWindow().setAttributes(layoutParams);
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                layoutParams.alpha = 1f;
                getWindow().setAttributes(layoutParams);
            }
        });
    }

    private void showPopupWindow(){
        View currentView = LayoutInflater.from(this).inflate(R.layout.current2_config_layout, null);
        mPopWindow = new PopupWindow(currentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        mPopWindow.setFocusable(true);
        // Focusable plus outside-touchable lets a tap outside close the popup, which also fires
        // the dismiss listener and undims the window.
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setContentView(currentView);
        View root = LayoutInflater.from(this).inflate(R.layout.activity_power_tools_config, null);
        mPopWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
        setBackground();

        Spinner spinner = (Spinner) currentView.findViewById(R.id.time_ticks);
        // The listener is attached before setSelection so the default position is reported through
        // onItemSelected and fills the matching field.
        spinner.setOnItemSelectedListener(this);
        spinner.setSelection(3);

        spinner = (Spinner) currentView.findViewById(R.id.time_units);
        spinner.setOnItemSelectedListener(this);
        spinner.setSelection(3);

        spinner = (Spinner) currentView.findViewById(R.id.current_ticks);
        spinner.setOnItemSelectedListener(this);
        spinner.setSelection(3);

        spinner = (Spinner) currentView.findViewById(R.id.current_units);
        spinner.setOnItemSelectedListener(this);
        // Defaults are position 3 for the first three spinners and position 4 for current units.
        spinner.setSelection(4);

        currentView.findViewById(R.id.config_button_ok).setOnClickListener(this);

    }

    private void startCurrentService(Intent service){
        if (mCurrentPageType == 0) {
            startService(service);
        } else if (mCurrentPageType == 1) {
            showPopupWindow();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.current_button_start: {
                Intent service = new Intent(this, CurrentFloatingService.class);
                // The extra carries the current mode, so the service learns whether it was started
                // directly or through the popup.
                service.putExtra("type", mCurrentPageType);
                startCurrentService(service);
                break;
            }
            case R.id.current_button_stop:
                stopService(new Intent(this, CurrentFloatingService.class));
                break;
            case R.id.fps_button:
                // The same button starts and stops the service, and its label shows the next
                // action.
                Button btn = (Button) findViewById(R.id.fps_button);
                Intent service = new Intent(this, FrameRateService.class);
                if (mFpsServiceStarted) {
                    stopService(service);
                    mFpsServiceStarted = false;
                    btn.setText("start");
                } else {
                    startService(service);
                    mFpsServiceStarted = true;
                    btn.setText("stop");
                }
                break;
            case R.id.config_button_ok: {
                Intent startService = new Intent(this, CurrentFloatingService.class);
                Bundle params = new Bundle();
                params.putInt("time_tick", mTimeTicks);
                params.putInt("time_unit", mTimeUnits);
                params.putInt("current_tick", mCurrentTicks);
                params.putInt("current_unit", mCurrentUnits);
                // Type 1 is hard-coded because this path runs only from the popup, which opens
                // only in mode 1.
                startService.putExtra("type", 1);
                startService.putExtra("params", params);
                startService(startService);
                // Dismissing the popup also runs the listener from setBackground, which restores
                // the window alpha.
                mPopWindow.dismiss();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_power_tools_config);

        Switch current = (Switch) findViewById(R.id.current_switch);
        current.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked selects popup mode 1 and unchecked selects direct mode 0.
                mCurrentPageType = isChecked ? 1 : 0;
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch(parent.getId()){
            case R.id.time_ticks:
                // Each spinner item's text must parse as a decimal integer, or Integer.valueOf
                // throws NumberFormatException; for example, an item "500" stores 500.
                mTimeTicks = Integer.valueOf(parent.getItemAtPosition(position).toString());
                break;
            case R.id.time_units:
                mTimeUnits = Integer.valueOf(parent.getItemAtPosition(position).toString());
                break;
            case R.id.current_ticks:
                mCurrentTicks = Integer.valueOf(parent.getItemAtPosition(position).toString());
                break;
            case R.id.current_units:
                mCurrentUnits = Integer.valueOf(parent.getItemAtPosition(position).toString());
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        throw new UnsupportedOperationException("Need not implemented");
    }
}
