package com.garmetra.p252b.stub;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * STAND-IN part: a one-way byte channel between the reader stand-in and the USB plug. Unlike
 * java.io pipes it does not care which threads read and write.
 */
public class AsReaderP252BByteChannel {

    private byte[] mData = new byte[0];

    public synchronized void write(byte[] data, int offset, int length) {
        byte[] joined = new byte[mData.length + length];
        System.arraycopy(mData, 0, joined, 0, mData.length);
        System.arraycopy(data, offset, joined, mData.length, length);
        mData = joined;
        notifyAll();
    }

    public synchronized int available() {
        return mData.length;
    }

    /**
     * Waits up to timeoutMs for data; returns the count read, 0 when none came.
     */
    public synchronized int read(byte[] buffer, int offset, int length, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        long left = timeoutMs;
        while (mData.length == 0 && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                return 0;
            }
            left = deadline - System.currentTimeMillis();
        }
        int n = Math.min(length, mData.length);
        System.arraycopy(mData, 0, buffer, offset, n);
        byte[] rest = new byte[mData.length - n];
        System.arraycopy(mData, n, rest, 0, rest.length);
        mData = rest;
        return n;
    }

    public InputStream inputStream() {
        return new InputStream() {
            @Override
            public int read() {
                byte[] one = new byte[1];
                return AsReaderP252BByteChannel.this.read(one, 0, 1, Long.MAX_VALUE) == 1 ? one[0] & 0xFF : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                return AsReaderP252BByteChannel.this.read(b, off, len, Long.MAX_VALUE);
            }

            @Override
            public int available() {
                return AsReaderP252BByteChannel.this.available();
            }
        };
    }

    public OutputStream outputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                AsReaderP252BByteChannel.this.write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                AsReaderP252BByteChannel.this.write(b, off, len);
            }
        };
    }
}
