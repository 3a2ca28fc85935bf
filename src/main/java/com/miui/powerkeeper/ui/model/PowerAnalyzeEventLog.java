/*
 * Wraps one binary event log entry in a native-order ByteBuffer, reads its header fields at fixed
 * offsets, and decodes its typed payload into an Integer, Long, String or Object[]. Two extra
 * longs, a charge count and a wall-clock time, travel with the entry. Java serialization and
 * Parcel both write those longs, then the raw buffer length and bytes. Both rebuild through
 * initFromByteArray, so the transient decoded payload and its length are recomputed from the bytes
 * instead of being stored.
 */
package com.miui.powerkeeper.ui.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An entry from the event log.
 */
public class PowerAnalyzeEventLog implements Parcelable, Serializable {
	
	private static final String TAG = "PowerAnalyzeEventLog";

	// Event log entry field offsets

	private static final int LENGTH_OFFSET = 0;
	private static final byte TAG_LENGTH = 4;
	/**
	 * Header layout: length at 0, process 4, thread 8, seconds 12, nanoseconds 16, tag 20. The
	 * length field counts bytes from the tag onward, hence PAYLOAD_START equals TAG_OFFSET.
	 */
	private static final int PROCESS_OFFSET = LENGTH_OFFSET + 4;
	private static final int THREAD_OFFSET = PROCESS_OFFSET + 4;
	private static final int SECONDS_OFFSET = THREAD_OFFSET + 4;
	private static final int NANOSECONDS_OFFSET = SECONDS_OFFSET + 4;
	private static final int TAG_OFFSET = NANOSECONDS_OFFSET + 4;
	private static final int PAYLOAD_START = TAG_OFFSET;
	private static final byte TYPE_LENGTH = 1;
	/**
	 * The type byte sits at 24, and the first value, at OBJECT_OFFSET, at 25.
	 */
	private static final byte TYPE_OFFSET = TAG_OFFSET + TAG_LENGTH;
	private static final int DATA_START = TYPE_OFFSET;

	// Types used in the payload

	private static final byte INT_TYPE = 0;
	private static final byte INT_TYPE_LENGTH = 4;
	private static final byte LONG_TYPE = 1;
	private static final byte LONG_TYPE_LENGTH = 8;
	private static final byte STRING_TYPE = 2;
	private static final byte LIST_TYPE = 3;

	private static final byte OBJECT_OFFSET = TYPE_OFFSET + TYPE_LENGTH;

	private static final long serialVersionUID = 2669270235300056725L;
	private transient ByteBuffer mBuffer;
	private transient Object mData;
	private transient int mLength;
	// extra field
	private long chargeCount;
	private long systemTimeMillis;

	public PowerAnalyzeEventLog(byte[] buf) {
		initFromByteArray(buf);
		this.chargeCount = 0;
		this.systemTimeMillis = 0;
	}

	public PowerAnalyzeEventLog(byte[] buf, long chargeCount) {
		initFromByteArray(buf);
		this.chargeCount = chargeCount;
	}
	
	public PowerAnalyzeEventLog(byte[] buf, long chargeCount, long systemTimeMillis) {
		initFromByteArray(buf);
		this.chargeCount = chargeCount;
		this.systemTimeMillis = systemTimeMillis;
	}

	/**
	 * mLength becomes 0 when decoding yields null, the array size for a list, and 1 for any single
	 * value.
	 */
	private void initFromByteArray(byte[] buffer) {
		mBuffer = ByteBuffer.wrap(buffer);
		mBuffer.order(ByteOrder.nativeOrder());
		mLength = 0;
		mData = getData();
		if (mData instanceof Object[]) {
			mLength = ((Object[]) mData).length;
		} else if (mData instanceof Object) {
			mLength = 1;
		}
	}

	public PowerAnalyzeEventLog(long chargeCount) {
		// Builds a synthetic entry. The length is 4 + 1 + 8 = 13, so the buffer is 20 + 13 = 33
		// bytes, with pid, tid and time left zero by allocate.
		int length = TAG_LENGTH + TYPE_LENGTH + LONG_TYPE_LENGTH;
		ByteBuffer buff = ByteBuffer.allocate(PAYLOAD_START + length);
		buff.order(ByteOrder.nativeOrder());
		buff.putInt(LENGTH_OFFSET, length);
		// charge count event tag
		buff.putInt(TAG_OFFSET, 1990200);
		buff.put(TYPE_OFFSET, LONG_TYPE);
		buff.putLong(OBJECT_OFFSET, chargeCount);
		mBuffer = buff;
		mLength = 0;
		mData = getData();
		if (mData instanceof Object[]) {
			mLength = ((Object[]) mData).length;
		} else if (mData instanceof Object) {
			mLength = 1;
		}
		this.chargeCount = chargeCount;
	}

	public void setChargeCount(long count) {
		chargeCount = count;
	}

	public long getChargeCount() {
		return chargeCount;
	}

	public void setSystemTimeMillis(long ms) {
		systemTimeMillis = ms;
	}

	public long getSystemTimeMillis() {
		return systemTimeMillis;
	}

	public void print() {
		Log.i(TAG, getProcessId() + " " + getTimeNanos() + " " + getTag() + " "
				+ getData());
	}

	public String getString(int pos) {
		Object obj = getObject(pos);
		String r = null;
		if ((obj != null) && (obj instanceof String)) {
			r = (String) obj;
		}
		return r;
	}

	public Integer getInteger(int pos) {
		Object obj = getObject(pos);
		Integer i = null;
		if ((obj != null) && (obj instanceof Integer)) {
			i = (Integer) obj;
		}
		return i;
	}

	public Long getLong(int pos) {
		Object obj = getObject(pos);
		Long l = null;
		if ((obj != null) && (obj instanceof Long)) {
			l = (Long) obj;
		}
		return l;
	}

	private Object getObject(int pos) {
		Object ret = null;
		// Valid positions run from 0 to mLength - 1. A single value answers only at 0, and null
		// data leaves mLength at 0, so every position logs and returns null.
		if ((pos >= 0) && (pos < mLength)) {
			if (mData instanceof Object[]) {
				ret = ((Object[]) mData)[pos];
			} else {
				ret = mData;
			}
		} else {
			Log.e(TAG, "invalid pos " + pos);
		}
		return ret;
	}

	public int getProcessId() {
		return mBuffer.getInt(PROCESS_OFFSET);
	}

	public int getThreadId() {
		return mBuffer.getInt(THREAD_OFFSET);
	}

	public long getTimeNanos() {
		// Seconds are widened to long before multiplying so the product cannot overflow int; 2 s
		// and 500 ns give 2000000500.
		return ((long) mBuffer.getInt(SECONDS_OFFSET)) * 1000000000L
				+ mBuffer.getInt(NANOSECONDS_OFFSET);
	}

	public int getTag() {
		return mBuffer.getInt(TAG_OFFSET);
	}

	/**
	 * @return one of Integer, Long, String, Object[] or null if an exception
	 *         occurred during parsing.
	 */
	public synchronized Object getData() {
		Object ret = null;
		// A buffer of 24 bytes or fewer has no room for the type byte, so null is returned.
		if (mBuffer.capacity() <= DATA_START) {
			Log.wtf(TAG, "Truncated entry header: size=" + mBuffer.capacity());
			return ret;
		}
		try {
			// Limits reads to the 16-bit length at offset 0 plus the 20 header bytes, then starts
			// at the type byte. Malformed or short payloads surface as the two caught exceptions
			// and yield null.
			mBuffer.limit(mBuffer.getShort(LENGTH_OFFSET) + TAG_OFFSET);
			mBuffer.position(DATA_START);
			ret = decodeObject();
		} catch (IllegalArgumentException e) {
			Log.wtf(TAG, "Illegal entry payload: tag=" + getTag(), e);
		} catch (BufferUnderflowException e) {
			Log.wtf(TAG, "Truncated entry payload: tag=" + getTag(), e);
		}
		return ret;
	}

	private Object decodeObject() {
		// Recursive: each value starts with a type byte and moves the shared buffer position past
		// what it reads.
		byte type = mBuffer.get();
		switch (type) {
		case INT_TYPE:
			return mBuffer.getInt();

		case LONG_TYPE:
			return mBuffer.getLong();

		case STRING_TYPE:
			try {
				int length = mBuffer.getInt();
				// position() throws IllegalArgumentException if the string runs past the limit.
				// The bytes are decoded straight from the backing array, which wrap and allocate
				// both give at offset 0.
				int start = mBuffer.position();
				mBuffer.position(start + length);
				return new String(mBuffer.array(), start, length, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.wtf(TAG, "UTF-8 is not supported", e);
			}
			return null;

		case LIST_TYPE:
			// The element count is one byte read as unsigned: -1 becomes 255, so a list holds 0 to
			// 255 items.
			int length = mBuffer.get();
			if (length < 0) {
				length += 256;
			}
			Object[] array = new Object[length];
			mLength = length;
			for (int i = 0; i < length; ++i) {
				array[i] = decodeObject();
			}
			return array;

		default:
			throw new IllegalArgumentException("Unknown entry type: " + type);
		}
	}

	private void writeObject(ObjectOutputStream out) {
		byte[] byteArr = mBuffer.array();
		try {
			// Write order must match readObject; IO errors are logged, not rethrown.
			out.defaultWriteObject();
			out.writeLong(chargeCount);
			out.writeLong(systemTimeMillis);
			out.writeInt(byteArr.length);
			out.write(byteArr);
		} catch (IOException e) {
			Log.e(TAG, "writeObject", e);
		}
	}

	private void readObject(ObjectInputStream in) {
		byte[] byteArr = null;
		try {
			in.defaultReadObject();
			chargeCount = in.readLong();
			systemTimeMillis = in.readLong();
			int length = in.readInt();
			if (length < 0) {
				throw new InvalidObjectException("Invalid buffer length: " + length);
			}
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			// Reads in chunks of at most 4096 bytes, so memory grows with the bytes received
			// rather than the claimed length. A length of 10000 reads as 4096, 4096 and 1808, and
			// an early end of stream leaves a shorter array.
			byte[] chunk = new byte[Math.min(length, 4096)];
			int remaining = length;
			int recvLen = 0;
			while ((remaining > 0)
					&& ((recvLen = in.read(chunk, 0, Math.min(remaining, chunk.length))) > 0)) {
				received.write(chunk, 0, recvLen);
				remaining -= recvLen;
			}
			byteArr = received.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "readObject", e);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "readObject", e);
		}
		initFromByteArray(byteArr);
	}

	// Parcelable
	@Override
	public int describeContents() {
		// The parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		byte[] byteArr = mBuffer.array();
		out.writeLong(chargeCount);
		out.writeLong(systemTimeMillis);
		out.writeInt(byteArr.length);
		// Order must match the Parcel constructor; writeByteArray adds its own length prefix
		// before the bytes.
		out.writeByteArray(byteArr);
	}

	public PowerAnalyzeEventLog(Parcel in) {
		chargeCount = in.readLong();
		systemTimeMillis = in.readLong();
		int length = in.readInt();
		// Checks the claimed length against the unread parcel bytes before allocating, rejecting
		// negative or oversized values.
		if ((length < 0) || (length > in.dataAvail())) {
			throw new IllegalArgumentException("Invalid buffer length: " + length);
		}
		byte[] byteArr = new byte[length];
		in.readByteArray(byteArr);
		initFromByteArray(byteArr);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public PowerAnalyzeEventLog createFromParcel(Parcel in) {
			return new PowerAnalyzeEventLog(in);
		}

		public PowerAnalyzeEventLog[] newArray(int size) {
			return new PowerAnalyzeEventLog[size];
		}
	};
}
