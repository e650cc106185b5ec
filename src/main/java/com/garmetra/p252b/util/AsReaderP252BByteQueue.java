/*
 * Stores incoming bytes in a growable ring buffer and lets the caller find and take out frames.
 * mFront is the first stored byte and mTail is the next write slot, and stored data runs from
 * front up to tail, wrapping past the array end. enqueue appends and grows the array when space
 * runs short. findByte and findPattern locate markers, and dequeue and remove then move the front
 * forward. Most methods lock on the queue, so producer and consumer threads can share it.
 */
package com.garmetra.p252b.util;

import com.garmetra.p252b.diagnostics.AsReaderP252BLog;

public class AsReaderP252BByteQueue {

	private static final String TAG = AsReaderP252BByteQueue.class.getSimpleName();

	/**
	 * Starting capacity of 8192 bytes; resize grows the array in multiples of this.
	 */
	private static final int DEFAULT_QUEUE_SIZE = 8 * 1024;
	private byte [] mData = new byte[DEFAULT_QUEUE_SIZE];

	/**
	 * front == tail means empty. Because enqueue grows the array before it could fill up, a full
	 * buffer is never mistaken for an empty one.
	 */
	private int			mFront		= 0;
	private int			mTail		= 0;

	public AsReaderP252BByteQueue() {
		mFront	= 0;
	}

	public synchronized int getSize() {
		return mData.length;
	}

	public synchronized int getFront() {
		return mFront;
	}

	public synchronized int getTail() {
		return mTail;
	}

	public synchronized int getCount() {
		return getCount(mFront, mTail);
	}

	/**
	 * Counts the bytes from start up to end, allowing for wrap. With capacity 8192, start 8190 and
	 * end 2 the count is 8192 + 2 - 8190 = 4.
	 */
	public synchronized int getCount(int start, int end) {
		return (start <= end) ? (end - start) : (mData.length + end - start);
	}

	public synchronized int getRemainSize() {
		return mData.length - getCount();
	}

	/**
	 * Wraps a position onto the array: with capacity 8192, 8193 becomes 1.
	 */
	public int next(int pos) {
		return pos % mData.length;
	}

	/**
	 * True when pos holds a stored byte. When wrapped, the valid positions are 0 to tail - 1 and
	 * front to the array end.
	 */
	public synchronized boolean isRange(int pos) {
		return (mFront <= mTail) ? ((mFront <= pos) && (pos < mTail)) : (((0 <= pos) && (pos < mTail)) || ((mFront <= pos) && (pos < mData.length)));
	}

	/**
	 * True when pos can serve as an exclusive end: after front and up to tail. front itself is
	 * excluded, so a zero-length take is rejected, and an empty queue accepts no end in the
	 * unwrapped case.
	 */
	public synchronized boolean isLength(int pos) {
		return (mFront <= mTail) ? ((mFront < pos) && (pos <= mTail)) : (((0 <= pos) && (pos <= mTail)) || ((mFront < pos) && (pos < mData.length)));
	}

	public synchronized void enqueue(byte [] data) {
		enqueue(data, 0, data.length);
	}

	public synchronized void enqueue(byte [] data, int offset, int length) {
		// Grows first so the copies below fit and the tail never meets the front.
		if (getRemainSize() <= length) resize(length);

		final int pos = (mTail + length);
		if (mFront <= mTail) {
			if (pos < getSize()) {
				// normal
				System.arraycopy(data, offset, mData, mTail, length);
			}
			else {
				// overlap
				int len = mData.length - mTail;
				System.arraycopy(data, offset, mData, mTail, len);
				System.arraycopy(data, offset + len, mData, 0, length - len);
			}
		}
		else {
			// normal
			System.arraycopy(data, offset, mData, mTail, length);
		}

		mTail = (mTail + length) % mData.length;
		AsReaderP252BLog.i(TAG, 7, "<-- enqueue(%d) - [%d, %d, %d]", length, mFront, mTail, getCount());
	}

	/**
	 * Takes the bytes from front up to end, exclusive.
	 */
	public synchronized byte [] dequeue(int end) {
		return dequeue(mFront, end);
	}

	/**
	 * Copies start to end, exclusive, and then moves front to end. If start lies past front, the
	 * bytes between them are dropped. It returns null, leaving the queue unchanged, when start is
	 * not stored or end is not a valid end.
	 */
	public synchronized byte [] dequeue(int start, int end) {
		if (!isRange(start)) {
			AsReaderP252BLog.e(TAG, "ERROR. dequeue(%d, %d) - Failed to invalid position [%d, %d, %d]", start, end, mFront, mTail, getCount());
			return null;
		}
		if (!isLength(end)) {
			AsReaderP252BLog.e(TAG, "ERROR. dequeue(%d, %d) - Failed to invalid length [%d, %d, %d]", start, end, mFront, mTail, getCount());
			return null;
		}

		int length = getCount(start, end);
		byte [] data = new byte[length];

		if (mFront <= mTail) {
			// normal
			System.arraycopy(mData, start, data, 0, length);
		}
		else {
			// Wrapped buffer with both bounds in the upper segment, which is one contiguous copy.
			if ((start >= mFront) && (start < mData.length) && (end >= mFront) && (end < mData.length)) {
				System.arraycopy(mData, start, data, 0, length);
			}
			else if ((start >= mFront) && (start < mData.length) && (end >= 0) && (end <= mTail)) {
				int len = mData.length - start;
				System.arraycopy(mData, start, data, 0, len);
				System.arraycopy(mData, 0, data, len, data.length - len);
			}
			else if ((start >= 0) && (start < mTail) && (end >= 0) && (end <= mTail)) {
				// normal
				System.arraycopy(mData, start, data, 0, length);
			}
			else {
				// error
				AsReaderP252BLog.e(TAG, "ERROR. dequeue(%d, %d) - Failed to copy data [%d, %d, %d]", start, end, mFront, mTail, getCount());
				return null;
			}
		}

		// Front moves to end, so with capacity 8192 a take from 8190 of length 4 leaves front at
		// 2.
		mFront = (start + length) % mData.length;
		AsReaderP252BLog.i(TAG, 7, "--> dequeue(%d, %d) - [%d, %d, %d] - {%d}", start, end, mFront, mTail, getCount(), data.length);
		return data;
	}

	/**
	 * Drops all bytes before pos without copying them, and returns false when pos is not a valid
	 * end.
	 */
	public synchronized boolean remove(int pos) {
		if (!isLength(pos)) {
			AsReaderP252BLog.e(TAG, "ERROR. remove(%d) - Failed to invalid length [%d, %d, %d]", pos, mFront, mTail, getCount());
			return false;
		}

		mFront = pos % mData.length;
		AsReaderP252BLog.i(TAG, 7, "--> remove(%d) - [%d, %d, %d]", pos, mFront, mTail, getCount());
		return true;
	}

	/**
	 * Only the indexes reset; the old bytes remain in the array until they are overwritten.
	 */
	public synchronized void clear() {
		mTail = 0;
		mFront = 0;
	}

	public synchronized int findPattern(byte [] pattern) {
		return findPattern(pattern, mFront);
	}

	/**
	 * Returns the array index where pattern starts inside stored data, or -1. A match may cross
	 * the array end, since positions are taken modulo capacity, but it must end before tail. Each
	 * pass searches from pos for the first pattern byte and checks the rest, then moves pos on by
	 * one. pattern must hold at least one byte.
	 */
	public synchronized int findPattern(byte [] pattern, int pos) {
		int index = -1;
		boolean isFound = false;
		int refPos = -1;

		while (isRange(pos)) {
			index = indexOf(mData, pattern[0], pos);
			if (isRange(index)) {
				isFound = true;
				for (int loop = 0; loop < pattern.length; loop++) {
					refPos = (index + loop) % mData.length;
					if (refPos == mTail) {
						isFound = false;
						break;
					}
					if (pattern[loop] != (mData[refPos])) {
						isFound = false;
						break;
					}
				}

				if (isFound == true) {
					return index;
				}
			}

			pos = (pos + 1) % mData.length;
			if (!isRange(pos)) { index = -1; break; }
		}

		return index;
	}

	public synchronized int peekFront() {
		return peek(mFront);
	}

	/**
	 * Returns the byte as 0 to 255, or 0 when pos is outside stored data, so a stored zero byte
	 * and an outside position read the same.
	 */
	public synchronized int peek(int pos) {
		if (!isRange(pos)) return 0;
		return (mData[pos] & 0xFF);
	}

	public synchronized int findByte(byte data) {
		return findByte(data, mFront);
	}

	/**
	 * When the buffer is wrapped and pos is in the upper segment, a miss there is retried from
	 * index 0, and only hits inside stored data count.
	 */
	public synchronized int findByte(byte data, int pos) {
		int index = -1;
		if (isRange(pos)) {
			index = indexOf(mData, data, pos);
			// Stored bytes past the array end go on from index 0.
			if (!isRange(index) && (pos > mTail)) index = indexOf(mData, data, 0);
			if (isRange(index)) {
				return index;
			}
		}

		return -1;
	}

	/**
	 * Scans to the physical array end, with no wrap and no tail limit, so callers must check the
	 * hit with isRange.
	 */
	private synchronized int indexOf(byte [] array, byte data, int pos) {
		for (int loop = pos; loop < array.length; loop++) {
			if (array[loop] == data) return loop;
		}
		return -1;
	}

	/**
	 * Growth rounds the request up past the next multiple of 8192: size 100 adds 8192 and size
	 * 8192 adds 16384. Unwrapped data keeps its indexes. When wrapped, the lower part stays at 0,
	 * the upper segment moves to the new array end and front shifts by newSize, so tail is
	 * unchanged.
	 */
	private synchronized void resize(int size) {
		byte [] newBuf = null;
		int newSize = (size / DEFAULT_QUEUE_SIZE + 1) * DEFAULT_QUEUE_SIZE;
		int copySize = 0;

		newBuf = new byte [mData.length + newSize];
		if (mFront <= mTail) {
			copySize = mTail - mFront;
			if (copySize > 0) {
				System.arraycopy(mData, mFront, newBuf, mFront, copySize);
			}
		}
		else {
			System.arraycopy(mData, 0, newBuf, 0, mTail);
			System.arraycopy(mData, mFront, newBuf, (mFront + newSize), (mData.length - mFront));
			mFront += newSize;
		}

		mData = newBuf;
	}
}
