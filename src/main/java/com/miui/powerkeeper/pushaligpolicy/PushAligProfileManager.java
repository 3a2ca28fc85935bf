/*
 * Stores one profile text file in the app's private files directory and offers static read,
 * overwrite and delete operations on it, plus a hook that saves test download addresses into
 * shared preferences. read returns null when the file is missing, larger than 1 MiB, or an I/O
 * error occurs. write creates the file if needed and replaces its contents. setTestFunc puts a
 * single space in place of the saved digest, so the next cloud check does not treat the remote
 * profile as unchanged.
 */
package com.miui.powerkeeper.pushaligpolicy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.miui.powerkeeper.utils.SharedPrefUtil;
import com.miui.powerkeeper.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

public class PushAligProfileManager {
    private static final String TAG = "PushAligProfileManager";
    /**
     * Files above 1,048,576 bytes make read log a warning and return null.
     */
    protected static final int PROFILE_MAX_BYTE = 1024*1024;
    public static final String  PROFILE_NAME = "profile_push_align.config";
    protected Context mContext;

    // In the app's files folder, which is /data/data/com.miui.powerkeeper/files for the owner.
    private static File profileFile(Context context) {
        return new File(context.getFilesDir(), PROFILE_NAME);
    }

    public static String read(Context context){
        String res = null;
        File file = profileFile(context);
        if(!file.exists()){
            Utils.logd(TAG, "readFile: "+PROFILE_NAME+"not exist");
            return res;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            // The buffer is sized from available(); an empty file gives length 0, read returns 0,
            // and the result is an empty string rather than null.
            int length = is.available();
            if(length > PROFILE_MAX_BYTE || length < 0){
                Utils.logw(TAG, "readFile is.available() error length: "+length);
                return res;
            }
            byte[] buffer = new byte[length];
            if (is.read(buffer) >= 0) {
            	res = EncodingUtils.getString(buffer, "UTF-8");
            }
            // Closing and nulling here keeps the finally block from closing again; it closes only
            // when an exception skipped this step.
            is.close();
            is = null;
        } catch (IOException e) {
            Utils.loge(TAG, "readFile IOException e:" + e.getMessage());
            res = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Utils.loge(TAG, "readFile finally is.close() IOException e:" + e.getMessage());
                    // A failed close throws away content that was already decoded, so the caller
                    // gets null.
                    res = null;
                }
            }
        }
        return res;
    }

    /**
     * Returns true unless creating, writing or closing throws. FileOutputStream truncates the
     * file, so afterwards it holds exactly data. A null data throws NullPointerException, which is
     * not caught.
     */
    public static boolean write(Context context, String data){
        boolean res = true;
        File file = profileFile(context);
        FileOutputStream fos = null;

        try {
            if(!file.exists()){
                Utils.logd(TAG, "writeFile: "+PROFILE_NAME+"not exist");
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            fos.write(data.getBytes());
            fos.close();
            fos = null;
        } catch (IOException e) {
            Utils.loge(TAG, "writeFile IOException e:" + e.getMessage());
            res = false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Utils.loge(TAG, "writeFile finally fos.close() IOException e:" + e.getMessage());
                    res = false;
                }
            }
        }
        return res;
    }

    /**
     * Returns true only when the file existed and delete succeeded; a missing file gives false.
     */
    public static boolean clearFile(Context context){
        boolean res = false;
        File file = profileFile(context);
        if(!file.exists()){
            Utils.logd(TAG, "writeFile: "+PROFILE_NAME+"not exist");
            res = false;
        } else {
            res = file.delete();
        }
        return res;
    }

    /**
     * Each URL extra overrides its preference only when present; with any non-null bundle the
     * saved digest becomes a single space, so a cloud update downloads again unless the server
     * reports that same value.
     */
    public static void setTestFunc(Context context, Intent intent){
        Bundle bundle = intent.getExtras();
        if(bundle != null) {
            String md5Url = bundle.getString("cloud_test_push_update_md5_addr");
            if(md5Url != null){
                SharedPrefUtil.getInstance(context).setStringValue("key_pushHBAlig_md5_url", md5Url);
            }
            String dataUrl = bundle.getString("cloud_test_push_update_content_addr");
            if(dataUrl != null){
                SharedPrefUtil.getInstance(context).setStringValue("key_pushHBAlig_content_url", dataUrl);
            }
            SharedPrefUtil.getInstance(context).setStringValue("key_pushHBAlig_last_data_md5", " ");
        }
    }
}
