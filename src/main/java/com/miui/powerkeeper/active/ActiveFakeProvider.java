/*
 * Serves the "active" paths of the com.miui.powerkeeper.configure authority on top of
 * ActiveController. query matches active/bytype/N or active/byapp/N, parses N and fills a
 * two-column uid/type cursor from the controller. call answers getActiveAudioPids with the pid
 * list in a Bundle. checkUri and checkMethod let a caller test whether a URI or method belongs
 * here before calling query or call.
 */
package com.miui.powerkeeper.active;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.miui.powerkeeper.PowerKeeperManager;

import java.util.ArrayList;

public class ActiveFakeProvider {

    private static final int ACTIVE_LIST_BY_TYPE = 0;
    private static final int ACTIVE_LIST_BY_APP = 1;

    private static final String[] ACTIVE_INFO_COLUMN_NAMES = new String[]{
        "uid", "type"
    };

    /**
     * UriMatcher's # matches numeric segments, so getInt normally parses. A digit string too large
     * for int still reaches parseInt and fails.
     */
    private static final UriMatcher sMatcher = new UriMatcher(-1);
    static {
        sMatcher.addURI("com.miui.powerkeeper.configure", "active/bytype/#",
                ACTIVE_LIST_BY_TYPE);
        sMatcher.addURI("com.miui.powerkeeper.configure", "active/byapp/#",
                ACTIVE_LIST_BY_APP);
    }

    /**
     * Turns a NumberFormatException into IllegalArgumentException naming the URI.
     */
    private int getInt(Uri uri) {
        int i;
        try {
            i = Integer.parseInt(uri.getLastPathSegment());
            return i;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    public static final String KEY_PIDS = "pids";
    public static final String METHOD_GET_AUDIO_ACTIVE_PIDS = "getActiveAudioPids";


    /**
     * Unknown methods return null; the Bundle holds the pids under KEY_PIDS.
     */
    public Bundle call(String method, String arg, Bundle extras) {
        if ( METHOD_GET_AUDIO_ACTIVE_PIDS.equals(method)) {
            ArrayList<Integer> pids =
                PowerKeeperManager.getInstance().getActiveController().getActiveAudioPids();
            Bundle result = new Bundle();
            result.putIntegerArrayList(KEY_PIDS, pids);
            return result;
        }
        return null;
    }

    public boolean checkMethod(String method) {
        return METHOD_GET_AUDIO_ACTIVE_PIDS.equals(method);
    }

    public boolean checkUri(Uri uri) {
        int match = sMatcher.match(uri);
        return (match == ACTIVE_LIST_BY_TYPE) || (match == ACTIVE_LIST_BY_APP);
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Example: active/bytype/3 returns a row for each uid that is playing or recording. An
     * unmatched URI returns null rather than an empty cursor.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(ACTIVE_INFO_COLUMN_NAMES);
        switch (sMatcher.match(uri)) {
        case ACTIVE_LIST_BY_TYPE:
            PowerKeeperManager.getInstance().getActiveController().loadActiveListByType(cursor, getInt(uri));
            return cursor;
        case ACTIVE_LIST_BY_APP:
            PowerKeeperManager.getInstance().getActiveController().loadActiveListByApp(cursor, getInt(uri));
            return cursor;
        }
        return null;
    }
}
