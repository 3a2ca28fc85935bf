/*
 * Confirms and carries out deletion of the user groups chosen in PowerConfigureActivity.
 * showDialog opens a confirmation dialog with this object as its positive-button listener. On
 * confirm, onClick maps each stored position to a group ID through the activity's mIdList and
 * removes that group from the activity's profile. It then posts a refresh message to the
 * activity's handler, which commits the profile and rebuilds the list.
 */
package com.miui.powerkeeper.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.util.Log;

import com.miui.powerkeeper.R;

class DeleteExecutor
        implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    final PowerConfigureActivity activity;
    /**
     * Adapter positions into activity.mIdList, not group IDs, fixed at construction so that later
     * clearing of the activity's check state leaves them intact.
     */
    private long[] mPositions;

    public DeleteExecutor(PowerConfigureActivity act, long[] positions) {
        activity = act;
        mPositions = positions;
    }

    /**
     * Shows a confirmation dialog then performs the delete.
     */
    public void showDialog(String alertHeader) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(alertHeader);
        alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
        alertDialog.setPositiveButton(R.string.delete_ok_button, DeleteExecutor.this);
        alertDialog.setNegativeButton(android.R.string.cancel, null);
        alertDialog.setOnCancelListener(null);
        manageDialog(alertDialog.show());
    }

    private AlertDialog mActiveDialog;

    /**
     * Keeps at most one dialog open by dismissing any earlier one before tracking the new one.
     */
    public void manageDialog(AlertDialog dialog) {
        if (mActiveDialog != null) {
            mActiveDialog.dismiss();
        }
        mActiveDialog = dialog;
    }

    /**
     * Performs the delete when the delete button is clicked.
     */
    public void onClick(DialogInterface dialog, int whichButton) {

        for (long pos : mPositions) {
            int id = (Integer) (activity.mIdList.get((int) pos));
            Log.i("PowerConfigureActivity", "removed id = " + id);
            activity.mPowerModeProfile.removeGroupByID(id);
        }

        Message msg = Message.obtain();
        msg.obj = mPositions;
        // refresh message of PowerConfigureActivity
        msg.what = 1;
        activity.mHandler.sendMessage(msg);

        onFinish();
    }

    /**
     * Called when the dialog is cancelled.
     */
    public void onCancel(DialogInterface dialog) {
        onFinish();
    }

    /**
     * Called when the dialog is finished.
     */
    protected void onFinish() {
    }
}
