/*
 * Estimates non-mobile traffic as TrafficStats total byte deltas minus mobile byte deltas over
 * each sampling interval. The first produce call of a cycle only stores the baseline counters and
 * time. Each later call stores one WData for the interval since the previous call and moves the
 * baseline forward. catchLog prints every interval and clears mStarted, so the next cycle begins
 * with a new baseline.
 */
package com.miui.powerkeeper.logsystem.log.sampling;

import android.content.Context;
import android.net.TrafficStats;

import com.miui.powerkeeper.logsystem.utils.LSUtils;

/*
	No real Wifi link happen. do not know whether there is Wifi device
	Record Wifi data, which is Totle data delta minus Mobile data delta
*/
public class WifiData extends SamplingCatchedLog {

	private boolean mStarted = false;

	public WifiData(Context context) {
		super(context);
	}

	class WData extends Data {
		long deltaTotleTxBytes; //bytes
		long deltaTotleRxBytes; //bytes
		long deltaMobileTxBytes; //bytes
		long deltaMobileRxBytes; //bytes
		long startTime;
		long stopTime;
	}

	private long mMobileTxBytes; //bytes
	private long mMobileRxBytes; //bytes
	private long mTotleTxBytes; //bytes
	private long mTotleRxBytes; //bytes
	
	private long mStartTime;

	@Override
	public int getInterfaceLogType() {
		return 131072;
	}

	@Override
	public String getInterfaceName() {
		return "wifi data";
	}

	private void sampling() {
		WData data = new WData();
		data.startTime = mStartTime;
		// The stop time and the next start time share one reading, so consecutive intervals meet
		// without a gap.
		data.stopTime = mStartTime = System.currentTimeMillis();

		long mobileTxTmp = TrafficStats.getMobileTxBytes();
		data.deltaMobileTxBytes = mobileTxTmp - mMobileTxBytes;
		long mobileRxTmp = TrafficStats.getMobileRxBytes();
		data.deltaMobileRxBytes = mobileRxTmp - mMobileRxBytes;
		long totleTxTmp = TrafficStats.getTotalTxBytes();
		data.deltaTotleTxBytes = totleTxTmp - mTotleTxBytes;
		long totleRxTmp = TrafficStats.getTotalRxBytes();
		data.deltaTotleRxBytes = totleRxTmp - mTotleRxBytes;

		// Adding the delta sets each baseline to the fresh reading: baseline 1000, reading 1500,
		// delta 500, new baseline 1500.
		mMobileRxBytes += data.deltaMobileRxBytes;
		mMobileTxBytes += data.deltaMobileTxBytes;
		mTotleTxBytes += data.deltaTotleTxBytes;
		mTotleRxBytes += data.deltaTotleRxBytes;
		
		mList.add(data);
	}

	private void startCompute() {
		mMobileTxBytes = TrafficStats.getMobileTxBytes();
		mMobileRxBytes = TrafficStats.getMobileRxBytes();
		mTotleTxBytes = TrafficStats.getTotalTxBytes();
		mTotleRxBytes = TrafficStats.getTotalRxBytes();
		mStartTime = System.currentTimeMillis();
	}

	@Override
	public void catchLog() {
		addContent("Wifi data statistics (the totle data except mobile data):");
		for (Data data : mList) {
			WData realData = (WData) data;
			addContent("From " + LSUtils.getStringDate(realData.startTime) + " to "
					+ LSUtils.getStringDate(realData.stopTime));
			// For example, a total Tx delta of 800 and a mobile Tx delta of 300 print 500.
			addContent("Totle Wifi Tx Bytes: "
					+ (realData.deltaTotleTxBytes - realData.deltaMobileTxBytes));
			addContent("Totle Wifi Rx Bytes: "
					+ (realData.deltaTotleRxBytes - realData.deltaMobileRxBytes));
		}
		mStarted = false;
		super.catchLog();
	}



	@Override
	protected boolean realProduceSystemLog(String date) {
		// The baseline call adds no sample, so N calls in a cycle yield N-1 intervals.
		if(mStarted == false) {
			mStarted = true;
			startCompute();
		} else {
			sampling();
		}
		return true;
	}
}
