/*
 * Wraps an Android NetworkInfo so that repeated reads of any of its properties reuse the first
 * non-null result. Every public getter passes a name constant to one generic lookup. The lookup
 * checks a concurrent cache keyed by that name, and on a miss computes the value under a lock and
 * stores it.
 */
package com.xiaomi.channel.commonutils.network;

import android.net.NetworkInfo;

import java.util.concurrent.ConcurrentHashMap;

public class NetworkInfoWrapper {

	/**
	 * These strings serve as both cache keys and lock objects. Because they are literals they are
	 * interned, so each lock is shared by every wrapper instance.
	 */
	private static final String GET_TYPE_M = "getType";
	private static final String GET_TYPENAME_M = "getTypeName";
	private static final String GET_SUBTYPE_M = "getSubtype";
	private static final String GET_SUBTYPENAME_M = "getSubtypeName";
	private static final String IS_CONNECTED_OR_CONNECTING_M = "isConnectedOrConnecting";
	private static final String IS_CONNECTED_M = "isConnected";
	private static final String IS_AVAILABLE_M = "isAvailable";
	private static final String IS_FAILOVER_M = "isFailover";
	private static final String IS_ROAMING_M = "isRoaming";
	private static final String GET_STATE_M = "getState";
	private static final String GET_DETAILED_STATE_M = "getDetailedState";
	private static final String GET_REASON_M = "getReason";
	private static final String GET_EXTRAINFO_M = "getExtraInfo";
	private static final String TO_STRING_M = "toString";
	
	/**
	 * Maps a getter name to its boxed result. ConcurrentHashMap lets the unlocked fast path read
	 * without synchronizing.
	 */
	private final ConcurrentHashMap<String, Object> mNetworkInfoField;
	private final NetworkInfo mNetworkInfo;
	
	public NetworkInfoWrapper(NetworkInfo networkInfo) {
		mNetworkInfoField = new ConcurrentHashMap<String, Object>();
		// The argument is not checked for null; a null only fails once a getter first reaches the
		// dispatch below.
		mNetworkInfo = networkInfo;
	}

	// Reads the value of the named NetworkInfo method once and caches it; null results are not cached.
	@SuppressWarnings("unchecked")
	private <T> T getValue(String methodName) {
		Object value = null;
		if (mNetworkInfoField.containsKey(methodName)) {
			value = mNetworkInfoField.get(methodName);
		} else {
			synchronized (methodName) {
				// Re-checking inside the lock means a thread that waited behind another for the
				// same name takes the stored value instead of querying NetworkInfo again.
				if (!mNetworkInfoField.containsKey(methodName)) {
					if (GET_TYPE_M.equals(methodName)) {
						value = mNetworkInfo.getType();
					} else if (GET_TYPENAME_M.equals(methodName)) {
						value = mNetworkInfo.getTypeName();
					} else if (GET_SUBTYPE_M.equals(methodName)) {
						value = mNetworkInfo.getSubtype();
					} else if (GET_SUBTYPENAME_M.equals(methodName)) {
						value = mNetworkInfo.getSubtypeName();
					} else if (IS_CONNECTED_OR_CONNECTING_M.equals(methodName)) {
						value = mNetworkInfo.isConnectedOrConnecting();
					} else if (IS_CONNECTED_M.equals(methodName)) {
						value = mNetworkInfo.isConnected();
					} else if (IS_AVAILABLE_M.equals(methodName)) {
						value = mNetworkInfo.isAvailable();
					} else if (IS_FAILOVER_M.equals(methodName)) {
						value = mNetworkInfo.isFailover();
					} else if (IS_ROAMING_M.equals(methodName)) {
						value = mNetworkInfo.isRoaming();
					} else if (GET_STATE_M.equals(methodName)) {
						value = mNetworkInfo.getState();
					} else if (GET_DETAILED_STATE_M.equals(methodName)) {
						value = mNetworkInfo.getDetailedState();
					} else if (GET_REASON_M.equals(methodName)) {
						value = mNetworkInfo.getReason();
					} else if (GET_EXTRAINFO_M.equals(methodName)) {
						value = mNetworkInfo.getExtraInfo();
					} else if (TO_STRING_M.equals(methodName)) {
						value = mNetworkInfo.toString();
					}
					
					// ConcurrentHashMap rejects null values, so a null result, such as an absent
					// extra info, is returned uncached and recomputed on the next call.
					if (value != null) {
						mNetworkInfoField.put(methodName, value);
					}
				} else {
					value = mNetworkInfoField.get(methodName);
				}
			}
		}
		// The unchecked cast is settled by the caller's return type; getType, for example, infers
		// Integer and then unboxes it.
		return (T) value;
	}
	
	public NetworkInfo.DetailedState getDetailedState() {
		return getValue(GET_DETAILED_STATE_M);
	}

	public String getExtraInfo() {
		return getValue(GET_EXTRAINFO_M);
	}

	public String getReason() {
		return getValue(GET_REASON_M);
	}

	public NetworkInfo.State getState() {
		return getValue(GET_STATE_M);
	}

	/**
	 * Unboxing cannot hit null here, because NetworkInfo.getSubtype returns a primitive int that
	 * is always cached.
	 */
	public int getSubtype() {
		return getValue(GET_SUBTYPE_M);
	}

	public String getSubtypeName() {
		return getValue(GET_SUBTYPENAME_M);
	}

	public int getType() {
		return getValue(GET_TYPE_M);
	}

	public String getTypeName() {
		return getValue(GET_TYPENAME_M);
	}

	public boolean isAvailable() {
		return getValue(IS_AVAILABLE_M);
	}

	/**
	 * After the first call, later calls return the cached answer even if the wrapped NetworkInfo's
	 * state changes.
	 */
	public boolean isConnected() {
		return getValue(IS_CONNECTED_M);
	}

	public boolean isConnectedOrConnecting() {
		return getValue(IS_CONNECTED_OR_CONNECTING_M);
	}

	public boolean isFailover() {
		return getValue(IS_FAILOVER_M);
	}

	public boolean isRoaming() {
		return getValue(IS_ROAMING_M);
	}
	
	/**
	 * Returns the wrapped NetworkInfo's description as first computed, not a description of the
	 * wrapper itself.
	 */
	@Override
	public String toString() {
		return getValue(TO_STRING_M);
	}
	
}
