/*
 * Backs a RecyclerView of ThermalConfigBean rows, each shown as four numeric cells: trig, clr,
 * target1 and target2. These cells map to bits 0 to 3 of two per-row masks. Tapping a cell sets
 * its bit in the background mask (cyan highlight) and opens an edit dialog. Confirming stores the
 * text and sets the cell's status bit (red text) if the value changed, and either button clears
 * the highlight. Long-pressing trig asks before deleting the row, and InsData adds a row. Each
 * change edits mInfoList in place and then rebinds the rows.
 */
package com.miui.powerkeeper.thermalconfig;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.powerkeeper.R;

import java.util.Collections;
import java.util.List;

import miuix.appcompat.app.AlertDialog;

public class ThermalConfigAdapter extends RecyclerView.Adapter<ThermalConfigAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    private Context mContext;
    /**
     * The caller's own list is stored as a reference, so edits, inserts, sorting and removals here
     * change that list directly.
     */
    private List<ThermalConfigBean> mInfoList;
    public String TAG = "ThermalConfigAdapter";

    public ThermalConfigAdapter(List<ThermalConfigBean> mInfoList, Context mContext){
        this.mInfoList = mInfoList;
        this.mContext = mContext;
    }
    /**
     * Nothing is added until the yes button is pressed; the no button only dismisses the dialog.
     */
    public void InsData(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.thermalconfig_info_view,null);
        builder.setView(view);
        final AlertDialog dialog = builder.show();
        final EditText et_trig = view.findViewById(R.id.et_trig);
        final EditText et_clr = view.findViewById(R.id.et_clr);
        final EditText et_target1 = view.findViewById(R.id.et_target1);
        final EditText et_target2 = view.findViewById(R.id.et_target2);

        edittextfilter(et_trig,InputType.TYPE_CLASS_NUMBER,5);
        edittextfilter(et_clr,InputType.TYPE_CLASS_NUMBER,5);
        edittextfilter(et_target1,InputType.TYPE_CLASS_NUMBER,2);
        edittextfilter(et_target2,InputType.TYPE_CLASS_NUMBER,2);


        view.findViewById(R.id.btn_ins_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // New rows start with status 0x0f, so all four cells show red, and background
                // 0x00, so nothing is highlighted. Fields are taken as typed, so an empty field
                // becomes an empty string.
                mInfoList.add(new ThermalConfigBean(et_trig.getText().toString(),et_clr.getText().toString(),et_target1.getText().toString(), et_target2.getText().toString(),0x0f,0x00));

                // Sorting uses the bean's natural ordering, so the new row can land at any index;
                // that is why the whole list is refreshed.
                Collections.sort(mInfoList);
                notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.btn_ins_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Rows after the removed one shift down by one, and the full refresh rebinds them so the
     * position tags set in onBindViewHolder match the new indexes.
     */
    public void RmData(int position){
        mInfoList.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    /**
     * Replaces any existing filters with a single LengthFilter. For example, with len 2, typing
     * 123 leaves 12.
     */
    public void edittextfilter(EditText editText,int type,int len){
        editText.setInputType(type);
        InputFilter[] FilterArrary = new InputFilter[1];
        FilterArrary[0] = new InputFilter.LengthFilter(len);
        editText.setFilters(FilterArrary);
    }

    @Override
    public int getItemCount() {
        return mInfoList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Bit i of status colours cell i red or black, and bit i of the background mask colours it
        // cyan or transparent. For example, status 0x05 makes trig and target1 red. Both branches
        // set a colour because a recycled holder keeps the colours of its last row.
        ThermalConfigBean mInfo = mInfoList.get(position);
        holder.trig.setText(mInfo.getTrig());
        holder.clr.setText(mInfo.getClr());
        holder.target1.setText(mInfo.getTarget1());
        holder.target2.setText(mInfo.getTarget2());
        TextView[] textViews = {holder.trig, holder.clr, holder.target1, holder.target2};
        for (int i = 0; i < 4; i++) {
            if ((mInfo.getStatus() & (1 << i)) != 0)
            {
                textViews[i].setTextColor(0xffff0000);
            } else
            {
                textViews[i].setTextColor(0xff000000);
            }
            if ((mInfo.getBackgroudstatus() & (1 << i)) != 0)
            {
                textViews[i].setBackgroundColor(0xff00ffff);
            } else
            {
                textViews[i].setBackgroundColor(0x00000000);
            }
        }
        // Each cell's tag holds the adapter position for the shared click handlers. Only trig gets
        // a long-click listener, so only trig can delete a row.
        holder.trig.setTag(position);
        holder.trig.setOnClickListener(this);
        holder.trig.setOnLongClickListener(this);
        holder.clr.setTag(position);
        holder.clr.setOnClickListener(this);
        holder.target1.setTag(position);
        holder.target1.setOnClickListener(this);
        holder.target2.setTag(position);
        holder.target2.setOnClickListener(this);
    }
    @Override
    public void onClick(View view) {

        // The four cases differ only in the field, the bit (0x01 trig, 0x02 clr, 0x04 target1,
        // 0x08 target2) and the input length.
        int position = (int)view.getTag();
        AlertDialog.Builder builder;
        DialogInterface.OnClickListener onCancelListener;
        switch (view.getId()){
            case R.id.tv_trig:

                // The cell is highlighted before the dialog opens, marking which value is being
                // edited.
                mInfoList.get(position).setBackgroudstatus( mInfoList.get(position).getBackgroudstatus() | 0x01);
                notifyDataSetChanged();

                // The edit field starts empty rather than holding the current value.
                final EditText et_trig = new EditText(mContext);
                edittextfilter(et_trig,InputType.TYPE_CLASS_NUMBER,5);

                builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.modify_data);
                builder.setView(et_trig);
                builder.setPositiveButton(R.string.thermal_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String trig = et_trig.getText().toString();
                        String oldtrig = mInfoList.get(position).getTrig();
                        mInfoList.get(position).setTrig(trig);
                        // The status bit is set only when the text differs, so confirming 45000
                        // over 45000 leaves the cell black. Nothing here clears the bit, so
                        // editing back to the old value still shows red.
                        if (!oldtrig.equals(mInfoList.get(position).getTrig())){
                            mInfoList.get(position).setStatus(mInfoList.get(position).getStatus() | 0x01);
                        }
                        // Confirm and cancel each clear only this cell's highlight bit and leave
                        // the other bits as they are.
                        mInfoList.get(position).setBackgroudstatus(mInfoList.get(position).getBackgroudstatus() & ~0x01);
                        notifyDataSetChanged();
                    }
                });
                onCancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mInfoList.get(position).setBackgroudstatus(mInfoList.get(position).getBackgroudstatus() & ~0x01);
                        notifyDataSetChanged();
                    }
                };
                builder.setNegativeButton(R.string.thermal_cancel, onCancelListener);
                // Non-cancelable, so back or an outside tap cannot close the dialog without
                // passing through a button that clears the highlight.
                builder.setCancelable(false);
                Dialog dialog = builder.create();
                final Window win = dialog.getWindow();
                WindowManager.LayoutParams params = win.getAttributes();
                // The partly transparent window with no dimming keeps the highlighted row visible
                // behind the dialog.
                params.alpha = 0.9f;
                win.setAttributes(params);
                dialog.getWindow().setDimAmount(0);
                dialog.show();

                break;
            case R.id.tv_clr:

                // Same flow as trig, using bit 0x02 and a five-character limit.
                mInfoList.get(position).setBackgroudstatus( mInfoList.get(position).getBackgroudstatus() |  0x02);
                notifyDataSetChanged();

                final EditText et_clr = new EditText(mContext);
                edittextfilter(et_clr,InputType.TYPE_CLASS_NUMBER,5);

                builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.modify_data);
                builder.setView(et_clr);
                builder.setPositiveButton(R.string.thermal_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String clr = et_clr.getText().toString();
                        String oldclr = mInfoList.get(position).getClr();
                        mInfoList.get(position).setClr(clr);
                        if (!oldclr.equals(mInfoList.get(position).getClr())){
                            mInfoList.get(position).setStatus(mInfoList.get(position).getStatus() | 0x02);
                        }
                        mInfoList.get(position).setBackgroudstatus(mInfoList.get(position).getBackgroudstatus() & ~0x02);
                        notifyDataSetChanged();
                    }
                });
                onCancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mInfoList.get(position).setBackgroudstatus(mInfoList.get(position).getBackgroudstatus() & ~0x02);
                        notifyDataSetChanged();
                    }
                };
                builder.setNegativeButton(R.string.thermal_cancel, onCancelListener);
                builder.setCancelable(false);
                Dialog dialog1 = builder.create();
                final Window win1 = dialog1.getWindow();
                WindowManager.LayoutParams params1 = win1.getAttributes();
                params1.alpha = 0.9f;
                win1.setAttributes(params1);
                dialog1.getWindow().setDimAmount(0);
                dialog1.show();
                break;
            case R.id.tv_target1:
                // Same flow, using bit 0x04 and a two-character limit.
                mInfoList.get(position).setBackgroudstatus( mInfoList.get(position).getBackgroudstatus() | 0x04);
                notifyDataSetChanged();
                final EditText et_target1 = new EditText(mContext);
                edittextfilter(et_target1,InputType.TYPE_CLASS_NUMBER,2);


                builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.modify_data);
                builder.setView(et_target1);
                builder.setPositiveButton(R.string.thermal_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String target1 = et_target1.getText().toString();
                        String oldtarget1 = mInfoList.get(position).getTarget1();
                        mInfoList.get(position).setTarget1(target1);
                        if (!oldtarget1.equals(mInfoList.get(position).getTarget1())){
                            mInfoList.get(position).setStatus(mInfoList.get(position).getStatus() | 0x04);
                        }
                        mInfoList.get(position).setBackgroudstatus(mInfoList.get(position).getBackgroudstatus() & ~0x04);
                        notifyDataSetChanged();
                    }
                });
                onCancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mInfoList.get(position).setBackgroudstatus(mInfoList.get(position).getBackgroudstatus() & ~0x04);
                        notifyDataSetChanged();
                    }
                };
                builder.setNegativeButton(R.string.thermal_cancel, onCancelListener);
                builder.setCancelable(false);
                Dialog dialog2 = builder.create();
                final Window win2 = dialog2.getWindow();
                WindowManager.LayoutParams params2 = win2.getAttributes();
                params2.alpha = 0.9f;
                win2.setAttributes(params2);
                dialog2.getWindow().setDimAmount(0);
                dialog2.show();
                break;

            case R.id.tv_target2:
                // Same flow, using bit 0x08 and a two-character limit.
                mInfoList.get(position).setBackgroudstatus( mInfoList.get(position).getBackgroudstatus() | 0x08);
                notifyDataSetChanged();

                final EditText et_target2 = new EditText(mContext);
                edittextfilter(et_target2,InputType.TYPE_CLASS_NUMBER,2);
                builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.modify_data);
                builder.setView(et_target2);
                builder.setPositiveButton(R.string.thermal_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String target2 = et_target2.getText().toString();
                        String oldtarget2 = mInfoList.get(position).getTarget2();
                        mInfoList.get(position).setTarget2(target2);
                        if (!oldtarget2.equals(mInfoList.get(position).getTarget2())){
                            mInfoList.get(position).setStatus(mInfoList.get(position).getStatus() | 0x08);
                        }
                        mInfoList.get(position).setBackgroudstatus(mInfoList.get(position).getBackgroudstatus() & ~0x08);
                        notifyDataSetChanged();


                    }
                });
                onCancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mInfoList.get(position).setBackgroudstatus(mInfoList.get(position).getBackgroudstatus() & ~0x08);
                        notifyDataSetChanged();
                    }
                };
                builder.setNegativeButton(R.string.thermal_cancel, onCancelListener);
                builder.setCancelable(false);
                Dialog dialog3 = builder.create();
                final Window win3 = dialog3.getWindow();
                WindowManager.LayoutParams params3 = win3.getAttributes();
                params3.alpha = 0.9f;
                win3.setAttributes(params3);
                dialog3.getWindow().setDimAmount(0);
                dialog3.show();

                break;
            default:
                break;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself; the parent is
        // still passed so that its layout params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.thermalconfig_info_item, parent, false);
        return new ViewHolder(view);
    }




    @Override
    public boolean onLongClick(View view) {
        AlertDialog.Builder onLongDialog;
        Dialog dialog4;
        final int position = (int)view.getTag();
        switch (view.getId()) {
            case R.id.tv_trig:
                // Sets all four highlight bits, marking the whole row.
                mInfoList.get(position).setBackgroudstatus( 0x0f);
                notifyDataSetChanged();
                onLongDialog = new AlertDialog.Builder(mContext);
                onLongDialog.setMessage(R.string.delete_data_confirm);
                onLongDialog.setPositiveButton(R.string.thermal_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes whatever row sits at the index captured when the long press
                        // happened.
                        RmData(position);
                    }

                });
                onLongDialog.setNegativeButton(R.string.thermal_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel clears the whole mask to 0x00 rather than restoring any earlier
                        // bits.
                        mInfoList.get(position).setBackgroudstatus(0x00);
                        notifyDataSetChanged();
                    }
                });
                onLongDialog.setCancelable(false);
                dialog4 = onLongDialog.create();
                final Window win4 = dialog4.getWindow();
                WindowManager.LayoutParams params4 = win4.getAttributes();
                // The delete dialog is more transparent (0.8) than the edit dialogs (0.9).
                params4.alpha = 0.8f;
                win4.setAttributes(params4);
                dialog4.getWindow().setDimAmount(0);
                dialog4.show();
                break;
            default:
                break;
        }

        // Returning true consumes the long press, so releasing it does not also deliver onClick
        // for the trig cell.
        return true;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Filled once per holder; these ids are the ones that onClick and onLongClick switch on.
         */
        TextView trig, clr, target1, target2;

        public ViewHolder(View itemView) {
            super(itemView);
            trig = itemView.findViewById(R.id.tv_trig);
            clr = itemView.findViewById(R.id.tv_clr);
            target1 = itemView.findViewById(R.id.tv_target1);
            target2 = itemView.findViewById(R.id.tv_target2);
        }
    }



}
