/*
 * Watches the log output of one process for configured keywords and passes each match to
 * PeSchedHandler. updateKeyLogList sets the keywords and decides whether checking is needed. A
 * MSG_START_LOG message then runs startLog on this handler's looper. startLog launches logcat and
 * reads its lines in a blocking loop until the stream ends. stopLog destroys that logcat process,
 * which ends the loop. mIsCheckingLog stops a second read loop from starting while one is running.
 */
package com.miui.powerkeeper.perfengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.miui.powerkeeper.utils.PowerLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PeLoghandler extends Handler {

	private static final String TAG = "PeGameController_PeLoghandler";
	public static final int MSG_START_LOG           = 0;
	private PeGameController mPeGameController = null;
	private PeSchedHandler mPeSchedHandler = null;
	private Context mCtx = null;
	/**
	 * True only while startLog's read loop is running; isLogChecking exposes it and startLog
	 * refuses to re-enter while it is set.
	 */
	private boolean mIsCheckingLog = false;
	/**
	 * True only when the last keyword list given was non-empty; MSG_START_LOG does nothing while
	 * it is false.
	 */
	private boolean mIsLogNeedCheck = false;
	/**
	 * Kept so stopLog can destroy the logcat process while startLog is blocked reading from it.
	 */
	private Process mLogcatProcess = null;
	private ArrayList<String> mKeyLogList = new ArrayList<String>();

	public PeLoghandler(Looper looper,PeGameController mPeGameController,Context ctx,PeSchedHandler mSchedHandler) {
		super(looper);
		this.mPeGameController = mPeGameController;
		this.mPeSchedHandler = mSchedHandler;
		this.mCtx = ctx;
	}

	public void dump() {
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// startLog runs on this handler's looper thread and blocks it until logcat output ends, so
		// other messages to this handler wait until then.
		case MSG_START_LOG:
			if (PowerLog.V) {
				PowerLog.v(TAG,"handleMessage MSG_START_LOG ---");
			}
			if (mIsLogNeedCheck) {
				startLog();
			} else {
				if (PowerLog.V) {
					PowerLog.v(TAG,"handleMessage MSG_START_LOG mIsLogNeedCheck:"+mIsLogNeedCheck+
						", return");
				}
			}
			break;
		default:
			break;
		}
	}

	public boolean isLogChecking() {
		return mIsCheckingLog;
	}

	public boolean isLogNeedCheck() {
		return mIsLogNeedCheck;
	}

	public void updateKeyLogList(ArrayList<String> appKeyLogList) {
		// A shallow copy, so later edits to the caller's list do not change the keyword set.
		mKeyLogList = (ArrayList<String>)(appKeyLogList.clone());
		if (mKeyLogList == null) {
			mIsLogNeedCheck = false ;
		}
		// For example, an empty list gives false, so the next MSG_START_LOG returns without
		// starting logcat.
		if (mKeyLogList.size() == 0) {
			mIsLogNeedCheck = false ;
		} else {
			mIsLogNeedCheck = true ;
		}
		if (PowerLog.V) {
			PowerLog.v(TAG,"updateKeyLogList mIsLogNeedCheck:"+mIsLogNeedCheck);
		}
	}

	/**
	 * Returns the first keyword, in list order, that occurs anywhere in the line, or "" when none
	 * match. For example, keys ["a","ab"] and line "xab" give "a".
	 */
	private String isKeyLog(String logLine) {
		for (String key : mKeyLogList) {
			if (logLine.contains(key)) {
				if (PowerLog.V) {
					PowerLog.v(TAG,"isKeyLog true:"+logLine);
				}
				return key;
			} else {
				if (PowerLog.V) {
					if (logLine.length() > 30) {
						PowerLog.v(TAG,"isKeyLog false:"+logLine.substring(0, 29));
					} else {
						PowerLog.v(TAG,"isKeyLog false:"+logLine);
					}
				}
			}
		}
		return "";
	}

	/**
	 * Destroying the process closes its output, so the read loop in startLog stops. Clearing the
	 * field makes a repeated call do nothing.
	 */
	public void stopLog() {
		if (PowerLog.V) {
			PowerLog.v(TAG,"stopLog() ---");
		}
		if (null != mLogcatProcess) {
			if (PowerLog.V) {
				PowerLog.v(TAG,"stopLog() logcatProc.destroy()");
			}
			mLogcatProcess.destroy();
			mLogcatProcess = null ;
		}
	}

	private void startLog() {
		if (mIsCheckingLog) {
			if (PowerLog.V) {
				PowerLog.v(TAG,"startLog mIsCheckingLog true, return");
			}
			return ;
		}
		mIsCheckingLog = true;
		mLogcatProcess = null;
		String atPIDStr = null;
		atPIDStr = PerfUtils.getPerfPid(mCtx,PeGameController.mAtA);
		if (PowerLog.V) {
			PowerLog.v(TAG,"startLog atPIDStr:"+atPIDStr);
		}
		InputStream logInputStream = null;
		BufferedReader reader = null;
		try {
			// "-v raw" prints only message text, and "--pid" limits output to the pid returned for
			// PeGameController.mAtA.
			mLogcatProcess = Runtime.getRuntime().exec("logcat -v raw --pid=" + atPIDStr);
			logInputStream = mLogcatProcess.getInputStream();
			reader = new BufferedReader(new InputStreamReader(logInputStream));
			String line = null;
			// readLine blocks until a line arrives and returns null at end of stream, for example
			// after stopLog.
			while ((line = reader.readLine()) != null) {
				if (!TextUtils.isEmpty(line)) {
					String key = isKeyLog(line);
					if (!TextUtils.isEmpty(key)) {
						if (PowerLog.V) {
							PowerLog.v(TAG,"startLog key line:"+line);
						}
						// One key is forwarded per matching line, so a repeated log line appends
						// the same key each time.
						mPeSchedHandler.appendKeyLog(key);
					}
				}
			}
		} catch (Exception e) {
			if (PowerLog.V) {
				PowerLog.v(TAG,"startLog Exception:"+e.getMessage());
			}
		} finally {
			if (PowerLog.V) {
				PowerLog.v(TAG,"startLog finally");
			}
			// Reset in finally so a later MSG_START_LOG can start again after an error or a stop.
			mIsCheckingLog = false ;
			try {
				if (null != logInputStream) {
					logInputStream.close();
				}
			} catch (Exception e) {
			}
			try {
				if (null != reader) {
					reader.close();
				}
			} catch (Exception e) {
			}
		}
		return;
	}

}
