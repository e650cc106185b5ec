/*
 * Base class for a reader transport that tracks connection state, notifies a listener on state
 * changes, and exposes received bytes through an in-process pipe. Subclasses push incoming bytes
 * into mWriter after createStream, consumers read them from getReader, and destroyStream closes
 * both ends. setState reports each real change on a fresh thread, so listener callbacks never run
 * on the caller's thread.
 */
package com.garmetra.p252b.device;

import com.garmetra.p252b.device.event.AsReaderP252BConnectionStateListener;
import com.garmetra.p252b.device.type.AsReaderP252BConnectionState;
import com.garmetra.p252b.diagnostics.AsReaderP252BLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public abstract class AsReaderP252BDevice {
    protected static String TAG = AsReaderP252BDevice.class.getSimpleName();
    public static final int MAX_BUFFER_SIZE = 1024 * 12;
    /**
     * Capacity of the pipe buffer, 16 * 1024 = 16384 bytes; a writer blocks once that many bytes
     * sit unread.
     */
    public static final int MAX_STREAM_SIZE = 1024 * 16;

    protected boolean DEBUG = false;
    protected AsReaderP252BConnectionState mState;
    protected AsReaderP252BConnectionStateListener mStateChanged;

    protected PipedOutputStream mWriter;
    protected PipedInputStream mReader;

    public AsReaderP252BDevice() {
        mState = AsReaderP252BConnectionState.Disconnected;
        mStateChanged = null;

        mWriter = null;
        mReader = null;
        mIsConnectComplete = false;
    }

    abstract public void destroy();

    public void setStateChangedListener(AsReaderP252BConnectionStateListener l) {
        mStateChanged = l;
    }

    /**
     * Sets the state without the equality check or listener notification that setState performs.
     */
    public void changeState(AsReaderP252BConnectionState state) {
        mState = state;
    }

    protected void setState(AsReaderP252BConnectionState state) {
        // Repeated states are dropped, so setting Connecting twice notifies only once.
        if (mState == state) {
            return;
        }

        mState = state;
        if (mStateChanged != null) {
            {
                // The listener runs on its own thread and reports the state set here. For Connected
                // it first blocks in waitConnection().
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (state == AsReaderP252BConnectionState.Connected) {
                            waitConnection();
                        }
                        mStateChanged.onStateChanged(state, AsReaderP252BDevice.this);
                    }
                });
                thread.start();
            }
        }
    }

    public AsReaderP252BConnectionState getState() {
        return mState;
    }

    abstract public String getName();

    abstract public String getAddress();

    abstract public void setAddress(String address);

    abstract public void connect(String address);

    abstract public void waitConnection();

    abstract public void listen();

    abstract public void disconnect();

    abstract public void disconnect(boolean wait_connect);

    abstract public void write(byte[] data) throws Exception;

    public InputStream getReader() {
        return mReader;
    }

    protected boolean mIsConnectComplete;

    /**
     * Returns false if the pipe can't be built; the USB subclass then skips starting its read
     * pump.
     */
    protected boolean createStream() {
        try {
            mWriter = new PipedOutputStream();
            // The reader is connected to mWriter here, so bytes written to mWriter become readable
            // through getReader.
            mReader = new PipedInputStream(mWriter, AsReaderP252BDevice.MAX_STREAM_SIZE);
        } catch (IOException e) {
            AsReaderP252BLog.e(TAG, e, "ERROR. Failed to create stream");
            return false;
        }
        AsReaderP252BLog.i(TAG, 5, "INFO. Create stream");
        return true;
    }

    /**
     * Close errors are ignored and both fields are nulled, so it can run again, or before
     * createStream, without failing.
     */
    protected void destroyStream() {
        if (mWriter != null) {
            try {
                mWriter.close();
            } catch (IOException e) {
            }
            mWriter = null;
        }

        if (mReader != null) {
            try {
                mReader.close();
            } catch (IOException e) {
            }
            mReader = null;
        }
        AsReaderP252BLog.i(TAG, 5, "INFO. Destroy stream");
    }
}
