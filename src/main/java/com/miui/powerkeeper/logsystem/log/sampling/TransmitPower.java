/*
 * Samples transmit power for slots 0 and 1 on each realProduceSystemLog call and prints the
 * samples in catchLog. The first call of each cycle runs qcomHook, which fills mMethodMap and
 * builds mQcHook by reflection. getTxPower then picks the NR or LTE method for each slot from a
 * global setting. catchLog clears mStarted, so the next cycle repeats the setup.
 */
package com.miui.powerkeeper.logsystem.log.sampling;

import android.content.Context;
import android.provider.Settings;

import com.miui.powerkeeper.logsystem.config.LogType;
import com.miui.powerkeeper.logsystem.utils.LSUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Samples per-slot modem transmit power through a vendor hook loaded by reflection. Samples gather
 * in mList until catchLog writes them out.
 */
public class TransmitPower extends SamplingCatchedLog {
	private boolean mStarted = false;

	/**
	 * Each name found on the hook class becomes a key in mMethodMap, and getTxPower looks them up
	 * by the same literals.
	 */
	private final String[] HOOK_METHODS = new String[] {
			"getLtePuschTx",
			"getNr5gPuschTx"
	};

	public TransmitPower(Context context) {
		super(context);
	}

	class TxPowerData extends Data {
		/**
		 * Indexed by slot number; an entry stays 0 if its method was not found or the call threw.
		 */
		long[] txPowerSlot = new long[2];
	}

	@Override
	public int getInterfaceLogType() {
		return LogType.LOG_TYPE_SAMPLING_TRANSMIT_POWER;
	}
	
	@Override
	public String getInterfaceName() {
		return "transmit power";
	}

	private ConcurrentHashMap<String, Method> mMethodMap = new ConcurrentHashMap<String, Method>();
	private Object mQcHook;

	/**
	 * One try wraps both slots, so an exception on slot 0 also skips slot 1, yet the sample is
	 * still added with zeros.
	 */
	private void getTxPower() {
		TxPowerData data = new TxPowerData();

		try {
			data.time = System.currentTimeMillis();

			for(int slot = 0; slot <=1; ++slot) {
				if(is5G(slot)) {
					Method m = mMethodMap.get("getNr5gPuschTx");
					if(m != null) {
						int ret = (Integer)m.invoke(mQcHook, slot);
						data.txPowerSlot[slot] = ret;
					}
				} else {
					Method m = mMethodMap.get("getLtePuschTx");
					if(m != null) {
						int ret = (Integer)m.invoke(mQcHook, slot);
						data.txPowerSlot[slot] = ret;
					}
				}
			}
		} catch (IllegalAccessException | InvocationTargetException | NullPointerException e) {
			e.printStackTrace();
		}

		mList.add(data);
	}

	/**
	 * Reads the key with the slot appended; for example, slot 1 reads "5g_icon_group_mode1". Any
	 * non-zero value selects NR, and a missing setting selects LTE.
	 */
	private boolean is5G(int slot) {
		try {
			int ret = Settings.Global.getInt(mContext.getContentResolver(), "5g_icon_group_mode" + slot);
			return ret != 0;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	@SuppressWarnings("all")
	private void qcomHook() {
		try {
			Class<?> clz = Class.forName("com.qualcomm.qcrilhook.QcRilHook");
			Method[] methods = clz.getMethods();

			for(String hookMethod : HOOK_METHODS) {
				// getMethods includes inherited public methods; the first name match is kept, so
				// only one overload per name is used.
				for (Method method : methods) {
					if (hookMethod.equals(method.getName())) {
						mMethodMap.put(hookMethod, method);
						break;
					}
				}
			}

			Constructor<?> constructor = null;
			for (Constructor<?> c : clz.getConstructors()) {
				Class<?>[] types = c.getParameterTypes();
				// The middle parameter type is not checked; null is passed for it below.
				if (types.length == 3 && types[0] == Context.class && types[2] == String.class) {
					constructor = c;
					break;
				}
			}
			mQcHook = constructor.newInstance(new Object[] { mContext, null, mContext.getPackageName() });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void catchLog() {
		addContent("Modem Tx Power (only QCom support):");
		for (Data data : mList) {
			addContent("  Time: " + LSUtils.getStringDate(data.time));
			TxPowerData realData = (TxPowerData) data;
			addContent("  Slot0: " + realData.txPowerSlot[0]);
			addContent("  Slot1: " + realData.txPowerSlot[1]);
		}
		mStarted = false;
		super.catchLog();
	}

	@Override
	protected boolean realProduceSystemLog(String date) {
		if(mStarted == false) {
			mStarted = true;
			qcomHook();
		}
		
		getTxPower();
		return true;
	}
}
