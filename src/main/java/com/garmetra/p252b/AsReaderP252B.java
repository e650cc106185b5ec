/*
 * Wraps a connected RFID and barcode reader behind one object: public calls check that a module
 * exists and that no blocking command is pending, record the outcome in
 * mLastAsReaderP252BResultCode, and forward the work to AsReaderP252BModule. Device connection
 * callbacks in mStateChangeListener build a started module, launch a Watcher thread and run
 * mInitReader on its own thread, which reads version, band and power-range data before Connected
 * is announced. Module callbacks become Message objects posted to EventHandler, so every listener
 * in mListener is called on the handler's Looper thread. The action state mAction, guarded by
 * objLock, gates the calls: WaitForResponse refuses new commands, any other non-Stop action is
 * halted with stopSync before a new one starts, and tag reads are dropped once it is Stop. Trigger
 * and mode keys feed back into inventory, decoding and the static scan mode.
 */
package com.garmetra.p252b;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.garmetra.p252b.barcode.AsReaderP252BBarcodeType;
import com.garmetra.p252b.barcode.args.AsReaderP252BDecodeDataEventArgs;
import com.garmetra.p252b.barcode.args.AsReaderP252BDecodeEventArgs;
import com.garmetra.p252b.device.AsReaderP252BDevice;
import com.garmetra.p252b.device.AsReaderP252BDeviceBluetoothCdc;
import com.garmetra.p252b.device.args.AsReaderP252BKeyEventArgs;
import com.garmetra.p252b.device.event.AsReaderP252BConnectionStateListener;
import com.garmetra.p252b.device.type.AsReaderP252BConnectionState;
import com.garmetra.p252b.device.type.AsReaderP252BKeyState;
import com.garmetra.p252b.diagnostics.AsReaderP252BDump;
import com.garmetra.p252b.diagnostics.AsReaderP252BLog;
import com.garmetra.p252b.rfid.AsReaderP252BModule;
import com.garmetra.p252b.rfid.args.AsReaderP252BAccessResultArgs;
import com.garmetra.p252b.rfid.args.AsReaderP252BReadedTagArgs;
import com.garmetra.p252b.rfid.event.AsReaderP252BEventListener;
import com.garmetra.p252b.rfid.event.AsReaderP252BEventListenerManager;
import com.garmetra.p252b.rfid.exception.AsReaderP252BException;
import com.garmetra.p252b.rfid.params.AsReaderP252BLockParam;
import com.garmetra.p252b.rfid.params.AsReaderP252BPowerRange;
import com.garmetra.p252b.rfid.params.AsReaderP252BSelectMaskEpcParam;
import com.garmetra.p252b.rfid.protocol.event.AsReaderP252BProtocolRfidEventListener;
import com.garmetra.p252b.rfid.type.AsReaderP252BActionState;
import com.garmetra.p252b.rfid.type.AsReaderP252BBuzzerState;
import com.garmetra.p252b.rfid.type.AsReaderP252BGlobalBandType;
import com.garmetra.p252b.rfid.type.AsReaderP252BLbtItem;
import com.garmetra.p252b.rfid.type.AsReaderP252BMemoryBank;
import com.garmetra.p252b.rfid.type.AsReaderP252BQuerySession;
import com.garmetra.p252b.rfid.type.AsReaderP252BResultCode;
import com.garmetra.p252b.rfid.type.AsReaderP252BScanMode;
import com.garmetra.p252b.rfid.type.AsReaderP252BSessionFlag;
import com.garmetra.p252b.rfid.type.AsReaderP252BTemperatureTagType;
import com.garmetra.p252b.util.AsReaderP252BSysUtil;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class AsReaderP252B {
    private static final String TAG = AsReaderP252B.class.getSimpleName();

    /**
     * Message.what codes posted to mHandler and switched on in EventHandler.handleMessage; each
     * must stay distinct from the others, and getEventName turns only some of them into names for
     * the log.
     */
    private static final int EVENT_STATE_CHANGED = 1000;
    private static final int EVENT_ACTION_CHANGED = 1001;
    private static final int EVENT_READ_TAG = 1002;
    private static final int EVENT_ACCESS_RESULT = 1003;
    private static final int EVENT_READ_TEMPERATURE = 1009;
    private static final int EVENT_READ_HUMIDITY = 1010;
    private static final int EVENT_REMOTE_KEY = 1008;
    private static final int EVENT_MODE_KEY = 1007;
    private static final int EVENT_BARCODE = 1011;
    private static final int EVENT_BARCODE_DATA = 1012;

    /**
     * Used both as the cached range before initialization and as clamp bounds for the range the
     * module reports in mInitReader; a reported range of 0 to 330 is stored as 10 to 300.
     */
    private static final int DEFAULT_MIN_POWER_LEVEL = 10;
    private static final int DEFAULT_MAX_POWER_LEVEL = 300;

    /**
     * Ceiling for the Watcher's repeated stop attempts after a command timeout; with 3, stop()
     * runs on the first and second timeouts that find the action at Stop, and the third resets
     * mStopCount to 0 instead of calling it.
     */
    private static final int MAX_STOP_COUNT = 3;
    /**
     * Monitor for mAction and for the initialization flag, so the caller's thread, the handler
     * thread, the init thread and the Watcher all read and write the action through one lock.
     */
    private final Object objLock = new Object();

    private static final int MAX_LBT = 50;
    /**
     * Word limit for tag memory access: readMemory accepts a length of 1 to 64, and writeMemory
     * accepts data up to 64 four-character units.
     */
    private static final int MAX_READ_LEN = 64;

    private static final int BARCODE_STATE_READY = 1;
    private static final int BARCODE_STATE_INITIALIZE = 3;

    /**
     * Static, so one scan mode is shared by every reader instance; it stays null until setScanMode
     * or a mode-key press sets it, and while it is null the trigger key starts neither inventory
     * nor decoding.
     */
    private static AsReaderP252BScanMode mScanMode;

    /**
     * Static flag that is true for the length of an mInitReader run; while it is set, a further
     * Connected callback returns at once without touching the module, the Watcher or mConnState.
     */
    private static boolean mIsInitializing = false;

    /**
     * Created in connectDevice and replaced by a started one in the Connected callback; null means
     * not connected, which every public command checks first and answers with NotConnected, an
     * exception, or OperationFailed for a few calls.
     */
    private AsReaderP252BModule mModule;

    /**
     * Last state handled by mStateChangeListener; getState returns it without asking the device.
     */
    private AsReaderP252BConnectionState mConnState = AsReaderP252BConnectionState.Disconnected;

    /**
     * Current operation: Stop means idle, WaitForResponse means a blocking module call is under
     * way, and other values name a running operation that the next command halts with stopSync.
     */
    private AsReaderP252BActionState mAction;
    /**
     * Counts stop() calls made by the Watcher after timeouts; reset to 0 when a Stop action change
     * reaches EventHandler or when the count reaches MAX_STOP_COUNT.
     */
    private int mStopCount = 0;

    /**
     * Version strings filled once by mInitReader and then served from memory by the getters; they
     * stay empty until an initialization run gets that far.
     */
    private String mFirmwareVersion = "";
    private String mHardwareVersion = "";
    private String mRfModuleVersion = "";

    /**
     * Outcome of the most recent public call; nearly every call resets it to NoError on entry and
     * overwrites it on failure, so getResultCode only reflects the latest call.
     */
    private AsReaderP252BResultCode mLastAsReaderP252BResultCode;
    /**
     * Band read during initialization and kept for the log; getRegion asks the module again rather
     * than returning this field.
     */
    private AsReaderP252BGlobalBandType mAsReaderP252BGlobalBandType;

    private int mMinPowerLevel = DEFAULT_MIN_POWER_LEVEL;
    private int mMaxPowerLevel = DEFAULT_MAX_POWER_LEVEL;

    /**
     * Cached frequency table; null until getFrequencyList, getLbt or setFrequencyList fills it,
     * and after setFrequencyList it is the caller's own array, not a copy.
     */
    private AsReaderP252BLbtItem[] mLbtMask;


    /**
     * Fan-out point for all listener callbacks; EventHandler reaches it through getEventListener,
     * and destroy empties it.
     */
    private final AsReaderP252BEventListenerManager mListener = new AsReaderP252BEventListenerManager();
    private AsReaderP252BDevice mAsReaderP252BDevice = null;
    /**
     * Built in the constructor, so messages are handled on the Looper of whichever thread
     * constructed the reader, and listeners run there.
     */
    private final Handler mHandler;
    /**
     * Non-null while an initialization run exists; the Connected callback starts a new run only
     * when it is null, and both the run itself and the Disconnected callback clear it.
     */
    private Thread mInitThread;
    /**
     * Cancel flag read by each retry loop in mInitReader; the Disconnected callback sets it before
     * interrupting and joining the run, and it is cleared again before each new run.
     */
    private boolean mExitInitThread;


    /**
     * Puts the reader into an idle, disconnected state with no device and no module; because the
     * initialization flag is static, constructing a second reader also clears that flag for any
     * reader still initializing.
     */
    protected AsReaderP252B() {
        mExitInitThread = false;
        mAsReaderP252BDevice = null;
        setActionState(AsReaderP252BActionState.Stop);
        mLbtMask = null;
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        mInitThread = null;
        mIsInitializing = false;

        // EventHandler's constructor falls back to the no-argument Handler constructor, which
        // binds to the current thread's Looper, so this must run on a thread that has one or
        // Android throws.
        mHandler = new EventHandler(this);

        AsReaderP252BLog.i(TAG, 3, "INFO. $Constructor()");
    }

    /**
     * Delivers posted events to listeners on the Looper thread; it holds the reader only through a
     * WeakReference, so queued messages do not keep an otherwise released reader alive, and
     * messages that arrive after it has been collected are ignored.
     */
    private static class EventHandler extends Handler {
        private final WeakReference<AsReaderP252B> mReader;

        public EventHandler(AsReaderP252B reader) {
            mReader = new WeakReference<>(reader);
        }

        @Override
        public void handleMessage(Message msg) {
            AsReaderP252B reader = mReader.get();
            if (reader == null)
                return;
            AsReaderP252BEventListenerManager listener = reader.getEventListener();
            AsReaderP252BReadedTagArgs arg;
            AsReaderP252BDecodeEventArgs barcode;

            switch(msg.what) {
                case EVENT_STATE_CHANGED:
                    AsReaderP252BConnectionState state = (AsReaderP252BConnectionState) msg.obj;
                    AsReaderP252BLog.i(TAG, 3, "EVENT. $mHandler.handleMessage(%s, {%s})", getEventName(msg.what), state);

                    // State messages come from mStateChangeListener for every state except
                    // Connected, and from mInitReader for Connected once initialization succeeds.
                    listener.raiseStateChanged(reader, state);
                    break;
                case EVENT_ACTION_CHANGED:
                    AsReaderP252BActionState action = (AsReaderP252BActionState) msg.obj;
                    AsReaderP252BLog.i(TAG, 3, "EVENT. $mHandler.handleMessage(%s, {%s})", getEventName(msg.what), action);

                    // A Stop action ends watching of any pending command and clears the Watcher's
                    // stop counter before listeners hear about it, so a later Watcher tick does
                    // not call stop() again for a command that already ended.
                    if (action == AsReaderP252BActionState.Stop) {
                        reader.WatchReset();
                        reader.mStopCount = 0;
                    }
                    listener.raiseActionChanged(reader, action);
                    break;
                case EVENT_READ_TAG:
                    arg = (AsReaderP252BReadedTagArgs) msg.obj;
                    // Plain tag reads carry 0 in the extra value slot, so only the temperature and
                    // humidity cases pass getHumiture on to listeners.
                    listener.raiseReadedTag(reader, arg.getAction(), arg.getTag(), arg.getRssi(), arg.getPhase(), arg.getFrequency());
                    break;
                case EVENT_READ_TEMPERATURE:
                    arg = (AsReaderP252BReadedTagArgs) msg.obj;
                    listener.raiseReadedTemperatureTag(reader, arg.getAction(), arg.getTag(), arg.getRssi(), arg.getPhase(), arg.getFrequency(), arg.getHumiture());
                    break;
                case EVENT_READ_HUMIDITY:
                    arg = (AsReaderP252BReadedTagArgs) msg.obj;
                    listener.raiseReadedHumidityTag(reader, arg.getAction(), arg.getTag(), arg.getRssi(), arg.getPhase(), arg.getFrequency(), arg.getHumiture());
                    break;
                case EVENT_ACCESS_RESULT:
                    AsReaderP252BAccessResultArgs rs = (AsReaderP252BAccessResultArgs) msg.obj;
                    listener.raiseAccessResult(reader, rs.getCode(), rs.getAction(), rs.getEpc(), rs.getData(), rs.getRssi(), rs.getPhase(), rs.getFrequency());
                    break;
                case EVENT_REMOTE_KEY:
                    AsReaderP252BKeyEventArgs keyArgs = (AsReaderP252BKeyEventArgs) msg.obj;

                    // The listener's answer decides whether the key acts on the reader; when
                    // raiseKeyEvent returns false the press is still reported, but no inventory,
                    // stop or decode follows.
                    boolean status = listener.raiseKeyEvent(reader, keyArgs.getKeyState());

                    if (status) {
                        // KeyDown starts an operation and any other key state ends it, so holding
                        // the trigger runs inventory until release calls stop, and in barcode mode
                        // decoding starts and stops the same way. The result codes are not checked
                        // here; a busy reader just answers InOperation.
                        if (mScanMode == AsReaderP252BScanMode.RFIDScanMode) {// RFID
                            if (keyArgs.getKeyState() == AsReaderP252BKeyState.KeyDown) {
                                reader.inventory();
                                AsReaderP252BLog.i(TAG, 2, "~~~~inventory~~~~");
                            } else {
                                reader.stop();
                                AsReaderP252BLog.i(TAG, 2, "~~~~stop~~~");
                            }
                        } else if (mScanMode == AsReaderP252BScanMode.BarcodeScanMode) {//Barcode
                            if (keyArgs.getKeyState() == AsReaderP252BKeyState.KeyDown) {
                                reader.startDecode();
                            } else {
                                reader.stopDecode();
                            }
                        }
                    }
                    break;
                case EVENT_MODE_KEY:
                    AsReaderP252BKeyEventArgs modeKeyArgs = (AsReaderP252BKeyEventArgs) msg.obj;

                    // Only an accepted KeyDown toggles the static mode; a release or a press the
                    // listener rejects leaves the mode unchanged.
                    boolean modeStatus = listener.raiseModeKeyEvent(reader, modeKeyArgs.getKeyState());

                    if (modeStatus && modeKeyArgs.getKeyState() == AsReaderP252BKeyState.KeyDown) {
                        // A null mode falls to the else branch and becomes RFIDScanMode, so the
                        // first accepted press after startup selects RFID scanning.
                        if(mScanMode == AsReaderP252BScanMode.RFIDScanMode) {
                            mScanMode = AsReaderP252BScanMode.BarcodeScanMode;
                        } else {
                            mScanMode = AsReaderP252BScanMode.RFIDScanMode;
                        }
                    }
                    break;
                case EVENT_BARCODE:
                    barcode = (AsReaderP252BDecodeEventArgs) msg.obj;
                    // Text barcodes and raw byte barcodes arrive under separate codes and go to
                    // separate listener callbacks.
                    listener.raiseReadBarcode(reader, barcode.getType(), barcode.getBarcode());
                    break;
                case EVENT_BARCODE_DATA:
                    AsReaderP252BDecodeDataEventArgs barcodeData = (AsReaderP252BDecodeDataEventArgs) msg.obj;
                    listener.raiseReadBarcodeData(reader, barcodeData.getType(), barcodeData.getBarcode());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Destroys the instance.
     */
    public void destroy() {
        // Listeners are removed first, so any state message the handler processes after this point
        // reaches no listener.
        if( mListener != null )
            mListener.removeAll();

        if( mAsReaderP252BDevice != null )
            mAsReaderP252BDevice.destroy();

        // disconnectDevice still runs after the device is destroyed: it stops and drops the
        // module, resets the result code and asks the device to disconnect.
        disconnectDevice();

        AsReaderP252BLog.i(TAG, 3, "INFO. destroy()");
    }

    /**
     * Gets result code.
     *
     * @return The result code.
     */
    public AsReaderP252BResultCode getResultCode() {
        // Reads the shared field without resetting it; because the next public call overwrites it,
        // it must be read right after the call whose outcome is wanted.
        AsReaderP252BLog.i(TAG, 3, "INFO. getResultCode() - [%s]", mLastAsReaderP252BResultCode);
        return mLastAsReaderP252BResultCode;
    }

    /**
     * Connect the device.
     *
     * @param asReaderP252BDevice The device to use.
     */
    public void connectDevice(AsReaderP252BDevice asReaderP252BDevice) {
        // An existing connection or attempt is torn down and given 500 ms before the new device is
        // wired up; an interrupt during the wait is only printed, and the connect goes ahead.
        if( mAsReaderP252BDevice != null && (mAsReaderP252BDevice.getState() == AsReaderP252BConnectionState.Connected || mAsReaderP252BDevice.getState() == AsReaderP252BConnectionState.Connecting) ) {
            disconnectDevice();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        // The argument must be non-null; the listener is attached before connect so the first
        // state change of the new device reaches mStateChangeListener.
        mAsReaderP252BDevice = asReaderP252BDevice;
        mAsReaderP252BDevice.setStateChangedListener(mStateChangeListener);
        // This module lets commands pass the null check straight away, but the Connected callback
        // replaces it with a new, started module when no init run is active.
        mModule = new AsReaderP252BModule(mAsReaderP252BDevice, mProtocolEventListener);

        // The address comes from the device object itself, so the caller only chooses which device
        // to use.
        mAsReaderP252BDevice.connect(mAsReaderP252BDevice.getAddress());

        AsReaderP252BLog.i(TAG, 3, "INFO. connectDevice(%s)", asReaderP252BDevice.getName());
    }

    /**
     * Disconnect the device.
     */
    public void disconnectDevice() {
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        // The module is stopped and released before the device is told to disconnect, so commands
        // issued afterwards see a null module and return NotConnected.
        if( mModule != null )
        {
            mModule.stopModule();
            mModule = null;
        }

        // The device reference is kept, so a later connectDevice can still check its state and
        // decide whether to disconnect it first.
        if( mAsReaderP252BDevice != null )
            mAsReaderP252BDevice.disconnect();

        AsReaderP252BLog.i(TAG, 3, "INFO. disconnectDevice()");
    }

    /**
     * Gets the connected device.
     *
     * @return The device
     */
    public AsReaderP252BDevice getCurrentDevice() {
        // Returns the device only once it is Connected; while it is Connecting this waits 500 ms
        // and calls itself again, so the caller stays blocked as long as that state lasts, and an
        // interrupt or any other state gives null.
        if( mAsReaderP252BDevice != null && mAsReaderP252BDevice.getState() == AsReaderP252BConnectionState.Connected )
            return mAsReaderP252BDevice;
        else if( mAsReaderP252BDevice != null && mAsReaderP252BDevice.getState() == AsReaderP252BConnectionState.Connecting )
        {


            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }

            return getCurrentDevice();
        }

        return null;
    }

    /**
     * Gets reader's state.
     *
     * @return The connected state.
     */
    public AsReaderP252BConnectionState getState() {
        // Cached from the last callback: it can read Connected as soon as mStateChangeListener
        // handles the report, while listeners hear Connected only when the init run completes.
        return mConnState;
    }

    /**
     * Gets reader's action state.
     *
     * @return The action state.
     */
    public AsReaderP252BActionState getAction() {
        // Logs the raw field but returns the value read under objLock through getActionState.
        AsReaderP252BLog.i(TAG, 3, "INFO. getAction() - [%s]", mAction);
        return getActionState();
    }

    /**
     * Gets cached firmware version.
     *
     * @return The firmware version. in failure, Empty String
     */
    public String getFirmwareVersion() {
        // No device traffic: the value was cached by mInitReader, so an empty string means
        // initialization has not reached or not passed the firmware step.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        AsReaderP252BLog.i(TAG, 3, "INFO. getFirmwareVersion() - [%s]", mFirmwareVersion);
        return mFirmwareVersion;
    }

    /**
     * Gets cached hardware version.
     *
     * @return The hardware version. in failure, Empty String
     */
    public String getHardwareVersion() {
        // Filled by the third init step; that step may give up after 10 tries and leave it empty
        // while the connection still completes.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        AsReaderP252BLog.i(TAG, 3, "INFO. getHardwareVersion() - [%s]", mHardwareVersion);
        return mHardwareVersion;
    }

    /**
     * Gets rf module version.
     *
     * @return The rf module version. in failure, Empty String
     */
    public String getRFModuleVersion() {
        // Filled by the second init step, which may also end without a value while initialization
        // carries on.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        AsReaderP252BLog.i(TAG, 3, "INFO. getRFModuleVersion() - [%s]", mRfModuleVersion);
        return mRfModuleVersion;
    }

    /**
     * Gets cached power gain range..
     *
     * @return The power gain range.
     */
    public AsReaderP252BPowerRange getPowerGainRange() {
        // Builds a new range object on each call from the clamped cached levels; before any
        // initialization it reports the defaults 10 and 300.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        AsReaderP252BLog.i(TAG, 3, "INFO. getPowerGainRange() - [%d, %d]", mMinPowerLevel, mMaxPowerLevel);
        return new AsReaderP252BPowerRange(mMinPowerLevel, mMaxPowerLevel);
    }

    /**
     * Sets an event listener.
     *
     * @param listener The listener to set to.
     */
    public void setEventListener(AsReaderP252BEventListener listener) {
        // The listener is registered with the shared manager, so once added it is called from
        // EventHandler for the events that manager raises.
        mListener.addEventListener(listener);
        AsReaderP252BLog.i(TAG, 3, "INFO. setEventListener()");
    }

    /**
     * Removes an event listener.
     *
     * @param listener The listener to remove to.
     */
    public void removeEventListener(AsReaderP252BEventListener listener) {
        // Removal goes through the same manager; events already queued in mHandler are delivered
        // to whatever listeners remain when they are handled.
        mListener.removeEventListener(listener);
        AsReaderP252BLog.i(TAG, 3, "INFO. removeEventListener()");
    }

    private AsReaderP252BEventListenerManager getEventListener() {
        return mListener;
    }

    private AsReaderP252BModule getModule() {
        return mModule;
    }

    /**
     * Posts an action-change message so listeners hear the new action on the handler thread; a
     * failed post is only logged. The value is cast back to an action state for the log, so
     * callers must pass one.
     */
    private void notifyActionChanged(Object action) {
        if( mHandler == null ) {
            AsReaderP252BLog.e(TAG, "notifyActionChanged - mHandler is null");
            return;
        }

        boolean res = mHandler.sendMessage(mHandler.obtainMessage(EVENT_ACTION_CHANGED, action));

        if( !res ) {
            AsReaderP252BActionState actState = (AsReaderP252BActionState) action;
            AsReaderP252BLog.e(TAG, "ERROR. notifyActionChanged(%s)", actState);
        }
    }

    /**
     * Every write to mAction goes through here under objLock, including the one in the
     * constructor.
     */
    private void setActionState(AsReaderP252BActionState state) {
        synchronized (objLock) {
            mAction = state;
        }
    }

    /**
     * Returns the value under objLock; the state can change right after the lock is released, so
     * every test built on it is a snapshot.
     */
    private AsReaderP252BActionState getActionState() {
        synchronized (objLock) {
            return mAction;
        }
    }

    /**
     * Shared precondition for commands: InOperation while a blocking call is pending, otherwise
     * any running action is halted with stopSync and NoError is returned. The caller must already
     * have checked that mModule is non-null. Example: during an inventory, a getPowerGain call
     * first stops the inventory and then queries the gain.
     */
    private AsReaderP252BResultCode validateActionState() {
        if( getActionState() == AsReaderP252BActionState.WaitForResponse )
            return AsReaderP252BResultCode.InOperation;

        if( getActionState() != AsReaderP252BActionState.Stop )
            mModule.stopSync();

        return AsReaderP252BResultCode.NoError;
    }

    /**
     * Inventories tags.
     *
     * @return The result code.
     */
    public AsReaderP252BResultCode inventory() {
        // Returns the module's result code directly; on an idle reader the sequence is: set the
        // state, call the module, and for synchronous modules set the final state and post an
        // action change.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;

            AsReaderP252BLog.e(TAG, "ERROR. inventory() - Failed to not connected");
            return mLastAsReaderP252BResultCode;
        }

        // The assignment inside the test keeps the code validateActionState returned, so a passed
        // check leaves NoError in the result field.
        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            return mLastAsReaderP252BResultCode;

        // A synchronous module blocks inside mModule.inventory, so the reader shows
        // WaitForResponse meanwhile and other commands get InOperation; an asynchronous module is
        // marked Inventory at once, which lets tag callbacks through because they are dropped only
        // at Stop.
        if( mModule.isDoActionSync() )
            setActionState(AsReaderP252BActionState.WaitForResponse);
        else
            setActionState(AsReaderP252BActionState.Inventory);

        // On failure the state goes back to Stop so the reader is not left looking busy; no
        // action-change message is posted for this.
        if( (mLastAsReaderP252BResultCode = mModule.inventory()) != AsReaderP252BResultCode.NoError ) {
            setActionState(AsReaderP252BActionState.Stop);

            AsReaderP252BLog.e(TAG, "ERROR. inventory() - Failed to inventory [%s]", mLastAsReaderP252BResultCode);
            return mLastAsReaderP252BResultCode;
        }

        // Only the synchronous path posts the action change here; on the asynchronous path any
        // such message comes through mProtocolEventListener.onActionChanged.
        if( mModule.isDoActionSync() ) {
            setActionState(AsReaderP252BActionState.Inventory);

            AsReaderP252BLog.i(TAG, 3, "INFO. inventory() was successfully executed.");
            notifyActionChanged(getActionState());
        }

        AsReaderP252BLog.i(TAG, 3, "INFO. inventory()");
        return mLastAsReaderP252BResultCode;
    }

    /**
     * Same steps as inventory, including the Inventory action state, with
     * mModule.inventoryHumidityTag as the command; readings reaching onReadHumidityTag pass the
     * Stop filter while this state holds.
     */
    public AsReaderP252BResultCode inventoryHumidityTag(){
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;

            AsReaderP252BLog.e(TAG, "ERROR. inventoryHumidity() - Failed to not connected");
            return mLastAsReaderP252BResultCode;
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            return mLastAsReaderP252BResultCode;

        if( mModule.isDoActionSync() )
            setActionState(AsReaderP252BActionState.WaitForResponse);
        else
            setActionState(AsReaderP252BActionState.Inventory);

        if( (mLastAsReaderP252BResultCode = mModule.inventoryHumidityTag()) != AsReaderP252BResultCode.NoError ) {
            setActionState(AsReaderP252BActionState.Stop);

            AsReaderP252BLog.e(TAG, "ERROR. inventoryHumidity() - Failed to inventory [%s]", mLastAsReaderP252BResultCode);
            return mLastAsReaderP252BResultCode;
        }

        if( mModule.isDoActionSync() ) {
            setActionState(AsReaderP252BActionState.Inventory);

            AsReaderP252BLog.i(TAG, 3, "INFO. inventoryHumidity() was successfully executed.");
            notifyActionChanged(getActionState());
        }

        AsReaderP252BLog.i(TAG, 3, "INFO. inventoryHumidity()");
        return mLastAsReaderP252BResultCode;
    }

    /**
     * Same steps as inventory with the tag type passed unchanged to the module; the action state
     * is still Inventory, so listeners cannot tell from the action alone which kind of scan is
     * running.
     */
    public AsReaderP252BResultCode inventoryTemperatureTagWithType(AsReaderP252BTemperatureTagType type){
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;

            AsReaderP252BLog.e(TAG, "ERROR. inventory() - Failed to not connected");
            return mLastAsReaderP252BResultCode;
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            return mLastAsReaderP252BResultCode;

        if( mModule.isDoActionSync() )
            setActionState(AsReaderP252BActionState.WaitForResponse);
        else
            setActionState(AsReaderP252BActionState.Inventory);

        if( (mLastAsReaderP252BResultCode = mModule.inventoryTemperatureTagWithType(type)) != AsReaderP252BResultCode.NoError ) {
            setActionState(AsReaderP252BActionState.Stop);

            AsReaderP252BLog.e(TAG, "ERROR. inventoryTemperature() - Failed to inventory [%s]", mLastAsReaderP252BResultCode);
            return mLastAsReaderP252BResultCode;
        }

        if( mModule.isDoActionSync() ) {
            setActionState(AsReaderP252BActionState.Inventory);

            AsReaderP252BLog.i(TAG, 3, "INFO. inventoryTemperature() was successfully executed.");
            notifyActionChanged(getActionState());
        }
        AsReaderP252BLog.i(TAG, 3, "INFO. inventoryTemperature()");
        return mLastAsReaderP252BResultCode;
    }
    /**
     * Reads data from the memory bank of tag.
     *
     * @param bank   The memory bank.
     * @param offset The offset in word to read from A tag.
     * @param length The length in word to read from the tag.
     *               Range : 1 to 64.
     * @return The result code.
     */
    public AsReaderP252BResultCode readMemory(final AsReaderP252BMemoryBank bank, final int offset, final int length) {
        // Busy and argument checks all return before validateActionState, so a call with bad
        // arguments never stops a running inventory. Example: length 64 passes, length 0 or 65
        // returns InvalidParameter, and a negative offset is rejected whatever the length.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;

            AsReaderP252BLog.e(TAG, "ERROR. readMemory(%s, %d, %d) - Failed to not connected", bank, offset, length);
            return mLastAsReaderP252BResultCode;
        }

        // This explicit test puts InOperation ahead of argument checking, so a busy reader reports
        // InOperation even for bad arguments.
        if( getActionState() == AsReaderP252BActionState.WaitForResponse ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.InOperation;
            return mLastAsReaderP252BResultCode;
        }

        if( offset < 0 ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.InvalidParameter;

            AsReaderP252BLog.e(TAG, "ERROR. readMemory(%s, %d, %d) - Failed to invalid offset", bank, offset, length);
            return mLastAsReaderP252BResultCode;
        }

        if( length <= 0 || length > MAX_READ_LEN ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.InvalidParameter;

            AsReaderP252BLog.e(TAG, "ERROR. readMemory(%s, %d, %d) - Failed to invalid length", bank, offset, length);
            return mLastAsReaderP252BResultCode;
        }

        // Only now, with valid arguments, is a running non-Stop action halted.
        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation ) {
            return mLastAsReaderP252BResultCode;
        }

        // Synchronous modules hold WaitForResponse for the whole call; asynchronous ones show
        // ReadMemory straight away, and the result later arrives through onAccessResult.
        if( mModule.isDoActionSync() )
            setActionState(AsReaderP252BActionState.WaitForResponse);
        else
            setActionState(AsReaderP252BActionState.ReadMemory);

        if( (mLastAsReaderP252BResultCode = mModule.readMemory(bank, offset, length)) != AsReaderP252BResultCode.NoError ) {
            setActionState(AsReaderP252BActionState.Stop);

            AsReaderP252BLog.e(TAG, "ERROR. readMemory(%s, %d, %d) - Failed to read memory [%s]", bank, offset, length, mLastAsReaderP252BResultCode);
            return mLastAsReaderP252BResultCode;
        }

        if( mModule.isDoActionSync() ) {
            setActionState(AsReaderP252BActionState.ReadMemory);

            AsReaderP252BLog.i(TAG, 3, "INFO. readMemory() was successfully executed.");
            notifyActionChanged(getActionState());
        }

        AsReaderP252BLog.i(TAG, 3, "INFO. readMemory(%s, %d, %d)", bank, offset, length);
        return mLastAsReaderP252BResultCode;
    }

    /**
     * Writes data from the memory bank of tag.
     *
     * @param bank   The memory bank to write to.
     * @param offset The offset in word to write to tag.
     * @param data   Data to write to tag.
     * @return The result code.
     */
    public AsReaderP252BResultCode writeMemory(final AsReaderP252BMemoryBank bank, final int offset, final String data) {
        // The data string must be non-null; its length is counted in four-character units against
        // the 64-word limit, and the characters themselves are passed to the module as given.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;

            AsReaderP252BLog.e(TAG, "ERROR. writeMemory(%s, %d, [%s]) - Failed to not connected", bank, offset, data);
            return mLastAsReaderP252BResultCode;
        }

        if( getActionState() == AsReaderP252BActionState.WaitForResponse ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.InOperation;
            return mLastAsReaderP252BResultCode;
        }

        if( offset < 0 ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.InvalidParameter;

            AsReaderP252BLog.e(TAG, "ERROR. writeMemory(%s, %d, [%s]) - Failed to invalid offset", bank, offset, data);
            return mLastAsReaderP252BResultCode;
        }

        // Example: 8 characters gives 2 and passes; 259 characters gives 259/4 = 64 by integer
        // division and passes; 260 gives 65 and fails; 3 characters fails the first test.
        if( data.length() < 4 || data.length()/4 > MAX_READ_LEN ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.InvalidParameter;

            AsReaderP252BLog.e(TAG, "ERROR. writeMemory(%s, %d, [%s]) - Failed to invalid data length", bank, offset, data);
            return mLastAsReaderP252BResultCode;
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            return mLastAsReaderP252BResultCode;

        if( mModule.isDoActionSync() )
            setActionState(AsReaderP252BActionState.WaitForResponse);
        else
            setActionState(AsReaderP252BActionState.WriteMemory);

        // The bank, offset and data go to the module unchanged; this method checks only the offset
        // sign and the data length.
        if( (mLastAsReaderP252BResultCode = mModule.writeMemory(bank, offset, data)) != AsReaderP252BResultCode.NoError ) {
            setActionState(AsReaderP252BActionState.Stop);

            AsReaderP252BLog.e(TAG, "ERROR. writeMemory(%s, %d, [%s]) - Failed to write memory [%s]", bank, offset, data, mLastAsReaderP252BResultCode);
            return mLastAsReaderP252BResultCode;
        }

        if( mModule.isDoActionSync() ) {
            setActionState(AsReaderP252BActionState.WriteMemory);

            AsReaderP252BLog.i(TAG, 3, "INFO. writeMemory() was successfully executed.");
            notifyActionChanged(getActionState());
        }

        AsReaderP252BLog.i(TAG, 3, "INFO. writeMemory(%s, %d, [%s])", bank, offset, data);
        return mLastAsReaderP252BResultCode;
    }

    /**
     * Locks from the memory bank of tag.
     *
     * @param param lock mask
     * @return The result code.
     */
    public AsReaderP252BResultCode lock(AsReaderP252BLockParam param) {
        // Same busy handling as readMemory, then the lock parameter's single value is passed as
        // both the action and the mask argument of mModule.lock. The parameter must be non-null
        // because it is logged on every path, including NotConnected.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;

            AsReaderP252BLog.e(TAG, "ERROR. lock([%s]) - Failed to not connected", param.toString());
            return mLastAsReaderP252BResultCode;
        }

        if( getActionState() == AsReaderP252BActionState.WaitForResponse ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.InOperation;
            return mLastAsReaderP252BResultCode;
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            return mLastAsReaderP252BResultCode;

        if( mModule.isDoActionSync() )
            setActionState(AsReaderP252BActionState.WaitForResponse);
        else
            setActionState(AsReaderP252BActionState.Lock);

        // getValue is called twice and yields the two arguments for mModule.lock.
        int action = param.getValue();
        // Lock Mask value
        int mask = param.getValue();

        if( (mLastAsReaderP252BResultCode = mModule.lock(action, mask)) != AsReaderP252BResultCode.NoError ) {
            setActionState(AsReaderP252BActionState.Stop);

            AsReaderP252BLog.e(TAG, "ERROR. lock([%s]) - Failed to lock tag [%s]", param.toString(), mLastAsReaderP252BResultCode);
            return mLastAsReaderP252BResultCode;
        }

        if( mModule.isDoActionSync() ) {
            setActionState(AsReaderP252BActionState.Lock);

            AsReaderP252BLog.i(TAG, 3, "INFO. lock() was successfully executed.");
            notifyActionChanged(getActionState());
        }

        AsReaderP252BLog.i(TAG, 3, "INFO. lock([%s])", param.toString());
        return mLastAsReaderP252BResultCode;
    }

    /**
     * unLocks from the memory bank of tag.
     *
     * @param param Unlock mask
     * @return The result code.
     */
    public AsReaderP252BResultCode unlock(AsReaderP252BLockParam param) {
        // Unlock reuses mModule.lock with an action of 0 and the parameter value as mask; the
        // state is set to Unlock so that onAccessResult can relabel the module's Lock result for
        // listeners.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;

            AsReaderP252BLog.e(TAG, "ERROR. unlock([%s]) - Failed to not connected", param.toString());
            return mLastAsReaderP252BResultCode;
        }

        if( getActionState() == AsReaderP252BActionState.WaitForResponse ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.InOperation;
            return mLastAsReaderP252BResultCode;
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            return mLastAsReaderP252BResultCode;

        if( mModule.isDoActionSync() )
            setActionState(AsReaderP252BActionState.WaitForResponse);
        else
            setActionState(AsReaderP252BActionState.Unlock);

        // An action value of 0 with the caller's mask is what separates this call from lock, which
        // passes the parameter value in both places.
        int action = 0;
        // Unlock Mask value
        int mask = param.getValue();

        if( (mLastAsReaderP252BResultCode = mModule.lock(action, mask)) != AsReaderP252BResultCode.NoError ) {
            setActionState(AsReaderP252BActionState.Stop);

            AsReaderP252BLog.e(TAG, "ERROR. unlock([%s]) - Failed to unlock tag [%s]", param.toString(), mLastAsReaderP252BResultCode);
            return mLastAsReaderP252BResultCode;
        }

        if( mModule.isDoActionSync() ) {
            setActionState(AsReaderP252BActionState.Unlock);

            AsReaderP252BLog.i(TAG, 3, "INFO. lock() was successfully executed.");
            notifyActionChanged(getActionState());
        }

        AsReaderP252BLog.i(TAG, 3, "INFO. unlock([%s])", param.toString());
        return mLastAsReaderP252BResultCode;
    }

    /**
     * permaLocks from the memory bank of tag.
     *
     * @param param perma lock mask
     * @return The result code.
     */
    public AsReaderP252BResultCode permaLock(AsReaderP252BLockParam param) {
        // Mirrors lock but calls mModule.permaLock, again passing the parameter value as both the
        // action and the mask.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;

            AsReaderP252BLog.e(TAG, "ERROR. permaLock([%s]) - Failed to not connected", param.toString());
            return mLastAsReaderP252BResultCode;
        }

        if( getActionState() == AsReaderP252BActionState.WaitForResponse ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.InOperation;
            return mLastAsReaderP252BResultCode;
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            return mLastAsReaderP252BResultCode;

        if( mModule.isDoActionSync() )
            setActionState(AsReaderP252BActionState.WaitForResponse);
        else
            setActionState(AsReaderP252BActionState.PermaLock);

        int action = param.getValue();
        // Perma lock mask value
        int mask = param.getValue();

        if( (mLastAsReaderP252BResultCode = mModule.permaLock(action, mask)) != AsReaderP252BResultCode.NoError ) {
            setActionState(AsReaderP252BActionState.Stop);

            AsReaderP252BLog.e(TAG, "ERROR. permaLock([%s]) - Failed to permalock tag [%s]", param.toString(), mLastAsReaderP252BResultCode);
            return mLastAsReaderP252BResultCode;
        }

        if( mModule.isDoActionSync() ) {
            setActionState(AsReaderP252BActionState.PermaLock);

            AsReaderP252BLog.i(TAG, 3, "INFO. permaLock() was successfully executed.");
            notifyActionChanged(getActionState());
        }

        AsReaderP252BLog.i(TAG, 3, "INFO. permaLock([%s])", param.toString());
        return mLastAsReaderP252BResultCode;
    }

    /**
     * Kills the tag.
     *
     * @param killPassword Kill password
     * @return The result code.
     */
    public AsReaderP252BResultCode kill(final String killPassword) {
        // The password string is forwarded as given and is written to the log on every path,
        // failures included.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;

            AsReaderP252BLog.e(TAG, "ERROR. kill([%s]) - Failed to not connected", killPassword);
            return mLastAsReaderP252BResultCode;
        }

        if( getActionState() == AsReaderP252BActionState.WaitForResponse ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.InOperation;
            return mLastAsReaderP252BResultCode;
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            return mLastAsReaderP252BResultCode;

        if( mModule.isDoActionSync() )
            setActionState(AsReaderP252BActionState.WaitForResponse);
        else
            setActionState(AsReaderP252BActionState.Kill);

        if( (mLastAsReaderP252BResultCode = mModule.kill(killPassword)) != AsReaderP252BResultCode.NoError ) {
            setActionState(AsReaderP252BActionState.Stop);

            AsReaderP252BLog.e(TAG, "ERROR. kill([%s]) - Failed to kill tag [%s]", killPassword, mLastAsReaderP252BResultCode);
            return mLastAsReaderP252BResultCode;
        }

        if( mModule.isDoActionSync() ) {
            setActionState(AsReaderP252BActionState.Kill);

            AsReaderP252BLog.i(TAG, 3, "INFO. kill() was successfully executed.");
            notifyActionChanged(getActionState());
        }

        AsReaderP252BLog.i(TAG, 3, "INFO. kill([%s])", killPassword);
        return mLastAsReaderP252BResultCode;
    }

    /**
     * Stops my operation.
     *
     * @return The result code.
     */
    public AsReaderP252BResultCode stop() {
        // Unlike the other commands, stop skips validateActionState and calls stopSync itself, but
        // it still refuses with InOperation while a blocking call is pending.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;

            AsReaderP252BLog.e(TAG, "ERROR. stop() - Failed to not connected");
            return mLastAsReaderP252BResultCode;
        }

        if( getActionState() == AsReaderP252BActionState.WaitForResponse ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.InOperation;
            return mLastAsReaderP252BResultCode;
        }

        // Tag messages already queued are thrown away so listeners see no further reads after stop
        // returns; callbacks that arrive once the state is Stop are dropped by the protocol
        // listener.
        if( mHandler.hasMessages(EVENT_READ_TAG) )
            mHandler.removeMessages(EVENT_READ_TAG);

        if( mHandler.hasMessages(EVENT_READ_TEMPERATURE) )
            mHandler.removeMessages(EVENT_READ_TEMPERATURE);

        if( mHandler.hasMessages(EVENT_READ_HUMIDITY))
            mHandler.removeMessages(EVENT_READ_HUMIDITY);

        // If stopSync fails, the action state is left unchanged and no Stop event is posted, so
        // the reader still shows the running operation and the caller can call stop again.
        if( (mLastAsReaderP252BResultCode = mModule.stopSync()) != AsReaderP252BResultCode.NoError ) {
            AsReaderP252BLog.e(TAG, "ERROR. stop() - Failed to stop operation [%s]", mLastAsReaderP252BResultCode);
            return mLastAsReaderP252BResultCode;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. stopSync() was successfully executed.");
        // The posted Stop message also makes EventHandler reset the command watch and the
        // Watcher's stop counter.
        notifyActionChanged(getActionState());

        AsReaderP252BLog.i(TAG, 3, "INFO. stop()");
        return mLastAsReaderP252BResultCode;
    }

    /**
     * Sets default parameters.
     *
     * @return The result code.
     */
    public AsReaderP252BResultCode defaultParameter() {
        // Unlike saveParameter it neither halts a running action nor marks WaitForResponse; it
        // only refuses while a blocking call is pending, and leaves the state at Stop on both
        // success and failure.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;

            AsReaderP252BLog.e(TAG, "ERROR. defaultParameter() - Failed to not connected");
            return mLastAsReaderP252BResultCode;
        }

        if( getActionState() == AsReaderP252BActionState.WaitForResponse ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.InOperation;
            return mLastAsReaderP252BResultCode;
        }

        if( (mLastAsReaderP252BResultCode = mModule.defaultParameter()) != AsReaderP252BResultCode.NoError ) {
            AsReaderP252BLog.e(TAG, "ERROR. defaultParameter() - Failed to set default parameter [%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            return mLastAsReaderP252BResultCode;
        }

        // Setting Stop here, without an action-change message, also makes the protocol listener
        // drop any further tag reads from an operation that was running.
        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. defaultParameter()");
        return mLastAsReaderP252BResultCode;
    }

    /**
     * Saves parameters.
     *
     * @return The result code.
     */
    public AsReaderP252BResultCode saveParameter() {
        // Blocking call: a running action is halted first, WaitForResponse is held until the
        // module returns, and the state is Stop afterwards on both paths.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;

            AsReaderP252BLog.e(TAG, "ERROR. saveParameter() - Failed to not connected");
            return mLastAsReaderP252BResultCode;
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            return mLastAsReaderP252BResultCode;

        setActionState(AsReaderP252BActionState.WaitForResponse);
        if( (mLastAsReaderP252BResultCode = mModule.saveParameter()) != AsReaderP252BResultCode.NoError ) {
            AsReaderP252BLog.e(TAG, "ERROR. saveParameter() - Failed to save parameter [%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            return mLastAsReaderP252BResultCode;
        }
        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. saveParameter()");
        return mLastAsReaderP252BResultCode;
    }


    /**
     * Send data
     *
     * @return Data
     * @throws AsReaderP252BException
     */
    public byte[] sendData(byte[] data) throws AsReaderP252BException {
        // Passes raw bytes to the module and returns its reply bytes; on failure the module's code
        // is stored, the state reset to Stop, and the same exception rethrown.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        byte[] res;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getBuzzer() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        // Marked busy for the exchange so trigger presses and other commands are refused until the
        // reply is back.
        setActionState(AsReaderP252BActionState.WaitForResponse);


        try {
            res = mModule.sendData(data);

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getBuzzer() - Failed to get buzzer [%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        return res;
    }

    /**
     * Gets buzzer configuration.
     *
     * @return The buzzer state.
     * @throws AsReaderP252BException
     */
    public AsReaderP252BBuzzerState getBuzzer() throws AsReaderP252BException {
        // Pattern for the exception-style accessors that follow: NotConnected or InOperation is
        // thrown before any device traffic, WaitForResponse is held across the module call, and
        // every exit leaves the action at Stop with the outcome in mLastAsReaderP252BResultCode.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        AsReaderP252BBuzzerState state = AsReaderP252BBuzzerState.Off;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getBuzzer() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        // While WaitForResponse is set, onTriggerKeyChanged refuses trigger presses and the public
        // commands answer InOperation.
        setActionState(AsReaderP252BActionState.WaitForResponse);
        try {
            state = mModule.getBuzzer();

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getBuzzer() - Failed to get buzzer [%s]", mLastAsReaderP252BResultCode);
            // Resetting to Stop before rethrowing keeps a failed query from leaving the reader
            // marked busy for good.
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. getBuzzer() - [%s]", state);
        return state;
    }

    /**
     * Sets buzzer configuration.
     *
     * @param state The buzzer to set.
     * @throws AsReaderP252BException
     */
    public void setBuzzer(final AsReaderP252BBuzzerState state) throws AsReaderP252BException {
        // The state is passed to the module unchanged; a running inventory is stopped first by
        // validateActionState and is not restarted afterwards.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. setBuzzer(%s) - Failed to not connected", state);

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);

        try {
            mModule.setBuzzer(state);

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. setBuzzer(%s) - Failed to set buzzer [%s]", state, mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. setBuzzer(%s)", state);
    }

    /**
     * Gets continuous mode configuration.
     *
     * @return The continuous mode.
     * @throws AsReaderP252BException
     */
    public boolean getContinuousMode() throws AsReaderP252BException {
        // Same blocking pattern as getBuzzer; the flag comes straight from
        // mModule.getContinuousMode, and a failure throws rather than returning the false default.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        boolean enabled = false;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getContinuousMode() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);

        try {
            enabled = mModule.getContinuousMode();

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getContinuousMode() - Failed to get continuous mode [%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. getContinuousMode() - [%s]", enabled);
        return enabled;
    }

    /**
     * Sets continuous mode configuration.
     *
     * @param enabled The continuous mode to set.
     * @throws AsReaderP252BException
     */
    public void setContinuousMode(final boolean enabled) throws AsReaderP252BException {
        // Calling this during an inventory ends that inventory: validateActionState stops it and
        // the state is Stop when this returns, so a caller that wants reads to go on must start
        // inventory again.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. setContinuousMode(%s) - Failed to not connected", enabled);

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);

        try {
            mModule.setContinuousMode(enabled);

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. setContinuousMode(%s) - Failed to set continuous mode [%s]", enabled, mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. setContinuousMode(%s)", enabled);
    }

    /**
     * Gets power gain configuration.
     *
     * @return The power gain.
     * @throws AsReaderP252BException
     */
    public int getPowerGain() throws AsReaderP252BException {
        // Queries the module each time rather than using the cached range; the returned value is
        // whatever the module reports, not clamped to mMinPowerLevel and mMaxPowerLevel.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        int power = 0;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getPowerGain() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);
        try {
            power = mModule.getPowerGain();

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getPowerGain() - Failed to get power gain [%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. getPowerGain() - [%d]", power);
        return power;
    }

    /**
     * Sets power gain configuration.
     *
     * @param power power gain to set.
     * @throws AsReaderP252BException
     */
    public void setPowerGain(final int power) throws AsReaderP252BException {
        // The value is not checked against mMinPowerLevel and mMaxPowerLevel here;
        // getPowerGainRange gives that range for the caller to apply before calling.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. setPowerGain(%d) - Failed to not connected", power);

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);

        try {
            mModule.setPowerGain(power);

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. setPowerGain(%d) - Failed to set power gain [%s]", power, mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. setPowerGain(%d)", power);
    }

    /**
     * Gets operation time configuration.
     *
     * @return The operation time.
     * @throws AsReaderP252BException
     */
    public int getOperationTime() throws AsReaderP252BException {
        // Same blocking pattern; the value is the module's reply as an int, without scaling or
        // range checks in this class.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        int time = 0;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getOperationTime() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);
        try {
            time = mModule.getOperationTime();

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getOperationTime() - Failed to get operation time [%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. getOperationTime() - [%d]", time);
        return time;
    }

    /**
     * Sets operation time configuration.
     *
     * @param time operation time to set.
     * @throws AsReaderP252BException
     */
    public void setOperationTime(final int time) throws AsReaderP252BException {
        // Forwards the time unchanged; any running operation is halted first, as with every setter
        // using validateActionState.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. setOperationTime(%d) - Failed to not connected", time);

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);

        try {
            mModule.setOperationTime(time);

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. setOperationTime(%d) - Failed to set operation time [%s]", time, mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. setOperationTime(%d)", time);
    }

    /**
     * Gets idle time configuration.
     *
     * @return The idle time.
     * @throws AsReaderP252BException
     */
    public int getIdleTime() throws AsReaderP252BException {
        // Blocking query like getOperationTime; a failure throws and leaves the state at Stop.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        int time = 0;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getIdleTime() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);
        try {
            time = mModule.getIdleTime();

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getIdleTime() - Failed to get idle time [%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. getIdleTime() - [%d]", time);
        return time;
    }

    /**
     * Sets idle time configuration.
     *
     * @param time idle time to set.
     * @throws AsReaderP252BException
     */
    public void setIdleTime(final int time) throws AsReaderP252BException {
        // Forwards the time unchanged after the busy check; no range is enforced in this class.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. setIdleTime(%d) - Failed to not connected", time);

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);

        try {
            mModule.setIdleTime(time);

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. setIdleTime(%d) - Failed to set idle time [%s]", time, mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. setIdleTime(%d)", time);
    }


    /**
     * Gets auto off time configuration.
     *
     * @return The auto off time.
     * @throws AsReaderP252BException
     */
    public int getAutoOffTime() throws AsReaderP252BException {
        // Blocking query; the value is logged with %s and returned as the module gives it.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        int time = 0;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getAutoOffTime() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);
        try {
            time = mModule.getAutoOffTime();

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getAutoOffTime() - Failed to get auto off time [%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. getAutoOffTime() - [%s]", time);
        return time;
    }

    /**
     * Sets auto off time configuration.
     *
     * @param time auto off time to set.
     * @throws AsReaderP252BException
     */
    public void setAutoOffTime(final int time) throws AsReaderP252BException {
        // Forwards the time unchanged; like the other setters it resets the action to Stop even
        // when no operation was running before.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. setAutoOffTime(%d) - Failed to not connected", time);

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);

        try {
            mModule.setAutoOffTime(time);

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. setAutoOffTime(%d) - Failed to set auto off time [%s]", time, mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. setAutoOffTime(%d)", time);
    }

    /**
     * Gets sleep time configuration.
     *
     * @return The sleep time.
     * @throws AsReaderP252BException
     */
    public int getSleepTime() throws AsReaderP252BException {
        // Blocking query following the getBuzzer pattern; no conversion is applied to the module's
        // reply.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        int time = 0;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getSleepTime() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);
        try {
            time = mModule.getSleepTime();

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getSleepTime() - Failed to get sleep time [%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. getSleepTime() - [%s]", time);
        return time;
    }

    /**
     * Sets sleep time configuration.
     *
     * @param time sleep time to set.
     * @throws AsReaderP252BException
     */
    public void setSleepTime(final int time) throws AsReaderP252BException {
        // Forwards the time unchanged after the connection and busy checks.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. setSleepTime(%d) - Failed to not connected", time);

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);

        try {
            mModule.setSleepTime(time);

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. setSleepTime(%d) - Failed to set auto off time [%s]", time, mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. setSleepTime(%d)", time);
    }

    /**
     * Gets barcode timeOut configuration.
     *
     * @return The barcode timeOut.
     * @throws AsReaderP252BException
     */
    public int getBarcodeTimeOut() throws AsReaderP252BException {
        // Blocking query; the starting value 0x04 is replaced by the module's reply on success,
        // and a failure throws instead of returning it.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        int time = 0x04;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getBarcodeTimeOut() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);
        try {
            time = mModule.getBarcodeTimeOut();

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getBarcodeTimeOut() - Failed to get barcode timeOut [%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. getBarcodeTimeOut() - [%s]", time);
        return time;
    }

    /**
     * Sets barcode timeOut configuration.
     *
     * @param time barcode timeOut time to set.
     * @throws AsReaderP252BException
     */
    public void setBarcodeTimeOut(int time) throws AsReaderP252BException {
        // Clamping happens before the connection check, so even the NotConnected log shows the
        // adjusted value. Example: 2 becomes 4 (0x04), 500 becomes 300 (0x12C), and 100 passes
        // unchanged.
        if (time < 0x04) time = 0x04;
        if (time > 0x12C) time = 0x12C;
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. setBarcodeTimeOut(%d) - Failed to not connected", time);

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);

        try {
            mModule.setBarcodeTimeOut(time);

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. setBarcodeTimeOut(%d) - Failed to set barcode timeOut [%s]", time, mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. setBarcodeTimeOut(%d)", time);
    }

    /**
     * Gets baud rate list
     *
     * @return The baud rate list.
     * @throws AsReaderP252BException
     */
    public ArrayList<String> getBaudRateList() throws AsReaderP252BException {
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        // The empty list is replaced by the module's list on success; a failure throws, so callers
        // never receive the empty default.
        ArrayList<String> list = new ArrayList<>();

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getBaudRateList() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);
        try {
            list = mModule.getBaudRateList();

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getBaudRateList() - Failed to get baud rate list[%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. getBaudRateList() - [%s]", list);
        return list;
    }

    /**
     * Gets baud rate configuration.
     *
     * @return The baud rate.
     * @throws AsReaderP252BException
     */
    public int getBaudRate() throws AsReaderP252BException {
        // Blocking query; the returned int is the module's value, which need not match the strings
        // from getBaudRateList.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        int rate = 0;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getBaudRate() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);
        try {
            rate = mModule.getBaudRate();

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getBaudRate() - Failed to get baud rate [%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. getBaudRate() - [%s]", rate);
        return rate;
    }

    /**
     * Sets baud rate configuration.
     *
     * @param rate baud rate to set.
     * @throws AsReaderP252BException
     */
    public void setBaudRate(final int rate) throws AsReaderP252BException {
        // The rate is forwarded unchanged; this method does not check it against the list
        // getBaudRateList returns.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. setBaudRate(%d) - Failed to not connected", rate);

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);

        try {
            mModule.setBaudRate(rate);

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. setBaudRate(%d) - Failed to set baud rate [%s]", rate, mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. setBaudRate(%d)", rate);
    }

    /**
     * Gets access password configuration.
     *
     * @return The Access password.
     * @throws AsReaderP252BException
     */
    public String getAccessPassword() throws AsReaderP252BException {
        // The password read from the module is written to the log on success.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        String password = "";

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getAccessPassword() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);
        try {
            password = mModule.getAccessPassword();

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getAccessPassword() - Failed to get access password [%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. getAccessPassword() - [%s]", password);
        return password;
    }

    /**
     * Sets access password configuration.
     *
     * @param password access password to set.
     * @throws AsReaderP252BException
     */
    public void setAccessPassword(final String password) throws AsReaderP252BException {
        // The new password is forwarded unchanged and appears in the log on both success and
        // failure.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. setAccessPassword([%s]) - Failed to not connected", password);

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);

        try {
            mModule.setAccessPassword(password);

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. setAccessPassword([%s]) - Failed to set access password [%s]", password, mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. setAccessPassword([%s])", password);
    }


    /**
     * Gets Inventory session configuration.
     *
     * @return The inventory session.
     * @throws AsReaderP252BException
     */
    public AsReaderP252BQuerySession getQuerySession() throws AsReaderP252BException {
        // Blocking query; S0 is only the starting value and is replaced by the module's answer or
        // never returned because of a throw.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        AsReaderP252BQuerySession session = AsReaderP252BQuerySession.S0;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getSession() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);
        try {
            session = mModule.getQuerySession();

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getSession() - Failed to get inventory session [%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. getSession() - [%s]", session);
        return session;
    }

    /**
     * Sets session configuration.
     *
     * @param session session to set.
     * @throws AsReaderP252BException
     */
    public void setQuerySession(final AsReaderP252BQuerySession session) throws AsReaderP252BException {
        // The session is forwarded unchanged; running inventory is stopped first, so the new
        // session applies to the next inventory the caller starts.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. setInventorySession(%s) - Failed to not connected", session);

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);

        try {
            mModule.setQuerySession(session);

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. setInventorySession(%s) - Failed to set inventory session [%s]", session, mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. setInventorySession(%s)", session);
    }

    /**
     * Gets query target configuration.
     *
     * @return The query target.
     * @throws AsReaderP252BException
     */
    public AsReaderP252BSessionFlag getSessionFlag() throws AsReaderP252BException {
        // Blocking query; AB is only the starting value, replaced by the module's answer.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        AsReaderP252BSessionFlag target = AsReaderP252BSessionFlag.AB;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getSessionFlag() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);
        try {
            target = mModule.getSessionFlag();

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getSessionFlag() - Failed to get query target [%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. getSessionFlag() - [%s]", target);
        return target;
    }

    /**
     * Sets query target configuration.
     *
     * @param target query target to set.
     * @throws AsReaderP252BException
     */
    public void setSessionFlag(final AsReaderP252BSessionFlag target) throws AsReaderP252BException {
        // Forwards the flag unchanged after halting any running operation.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. setSessionFlag(%s) - Failed to not connected", target);

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);

        try {
            mModule.setSessionFlag(target);

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. setSessionFlag(%s) - Failed to set session flag [%s]", target, mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. setSessionFlag(%s)", target);
    }

    /**
     * Gets link profile configuration.
     *
     * @return The link profile.
     * @throws AsReaderP252BException
     */
    public int getLinkProfile() throws AsReaderP252BException {
        // Blocking query; the profile number is returned as the module reports it.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        int value = 0;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getLinkProfile() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);
        try {
            value = mModule.getLinkProfile();

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getLinkProfile() - Failed to set link profile [%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. getLinkProfile() - [%d]", value);
        return value;
    }

    /**
     * Sets link profile configuration.
     *
     * @param value link profile to set.
     * @throws AsReaderP252BException
     */
    public void setLinkProfile(final int value) throws AsReaderP252BException {
        // Forwards the profile number unchanged; no list of allowed profiles is checked in this
        // class.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. setLinkProfile(%d) - Failed to not connected", value);

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);

        try {
            mModule.setLinkProfile(value);

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. setLinkProfile(%d) - Failed to set link profile [%s]", value, mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. setLinkProfile(%d)", value);
    }

    /**
     * Gets Q value configuration.
     *
     * @return The Q value.
     * @throws AsReaderP252BException
     */
    public int getQValue() throws AsReaderP252BException {
        // Blocking query; the Q value is returned unmodified.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        int value = 0;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getQValue() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);
        try {
            value = mModule.getQValue();

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getQValue() - Failed to get Q value [%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. getQValue() - [%d]", value);
        return value;
    }

    /**
     * Sets Q value configuration.
     *
     * @param value Q value to set.
     * @throws AsReaderP252BException
     */
    public void setQValue(final int value) throws AsReaderP252BException {
        // The value is not checked against getMinQ or getMaxQ here; the module decides whether it
        // is accepted.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. setQValue(%d) - Failed to not connected", value);

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);

        try {
            mModule.setQValue(value);

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. setQValue(%d) - Failed to set Q value [%s]", value, mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. setQValue(%d)", value);
    }

    /**
     * Gets Max Q value.
     *
     * @return The Max Q value.
     * @throws AsReaderP252BException
     */
    public int getMaxQ() throws AsReaderP252BException {
        // Blocking query for the upper Q bound; callers can use it with getMinQ to check a value
        // before setQValue.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        int value = 0;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getMaxQ() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);
        try {
            value = mModule.getMaxQ();

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getMaxQ() - Failed to get max Q value [%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. getMaxQ() - [%d]", value);
        return value;
    }

    /**
     * Gets Min Q value.
     *
     * @return The Min Q value.
     * @throws AsReaderP252BException
     */
    public int getMinQ() throws AsReaderP252BException {
        // Blocking query for the lower Q bound, following the same pattern as getMaxQ.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        int value = 0;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getMinQ() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);
        try {
            value = mModule.getMinQ();

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getMinQ() - Failed to get min Q value [%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. getMinQ() - [%d]", value);
        return value;
    }

    /**
     * Gets serial number.
     *
     * @return The serial number.
     * @throws AsReaderP252BException
     */
    public String getSerialNumber() throws AsReaderP252BException {
        // Asked from the module on each call, unlike the version strings, which are cached at
        // connection time.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        String serialNo = "";

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getSerialNumber() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);
        try {
            serialNo = mModule.getSerialNumber();

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getSerialNumber() - Failed to get serial number [%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. getSerialNumber() - [%s]", serialNo);
        return serialNo;
    }


    /**
     * Gets battery power.
     *
     * @return The battery state.
     * @throws AsReaderP252BException
     */
    public int getBatteryStatus() throws AsReaderP252BException {
        // Skips the action-state gate entirely, so it can run during an inventory without stopping
        // it or marking WaitForResponse; the action state is untouched even on failure.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        int state = 0;

        if (mModule == null) {
            AsReaderP252BLog.e(TAG, "ERROR. getBatteryStatus() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        try {
            state = mModule.getBatteryStatus();

        } catch (AsReaderP252BException e) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getBatteryStatus() - Failed to get battery status [%s]", mLastAsReaderP252BResultCode);

            throw e;
        }

        AsReaderP252BLog.i(TAG, 3, "INFO. getBatteryStatus() - [%s]", state);
        return state;
    }

    /**
     * Gets rssi report configuration
     *
     * @return The getReportRSSI.
     * @throws AsReaderP252BException
     */
    public boolean getReportRSSI() throws AsReaderP252BException {
        // This needs a connected module. Unlike the other accessors, the action state is not
        // consulted.
        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getReportRSSI() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        return mModule.getReportRSSI();
    }

    /**
     * Sets rssi report configuration.
     *
     * @param enabled The configuration to set.
     * @throws AsReaderP252BException
     */
    public void setReportRSSI(final boolean enabled) throws AsReaderP252BException {
        // Like getReportRSSI it runs whatever the action state and does not reset the result code
        // on entry; only a failure touches the action, forcing it to Stop.
        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. setReportRSSI(%s) - Failed to not connected", enabled);

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        try {
            mModule.setReportRSSI(enabled);

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. setReportRSSI(%s) - Failed to set report rssi [%s]", enabled, mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        AsReaderP252BLog.i(TAG, 3, "INFO. setReportRSSI(%s)", enabled);
    }

    /**
     * Clears Epc select mask configuration.
     *
     * @throws AsReaderP252BException
     */
    public void clearEpcMask() throws AsReaderP252BException {
        // Blocking call: any running operation is halted first and the state is Stop afterwards.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. clearEpcMask() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);

        try {
            mModule.clearEpcMask();

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. clearEpcMask() - Failed to clear epc mask [%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. clearEpcMask()");
    }

    /**
     * Gets Epc select mask count.
     *
     * @return The Epc select mask count.
     * @throws AsReaderP252BException
     */
    public int getEpcMaskCount() throws AsReaderP252BException {
        // Blocking query; the count comes from the module rather than from anything cached in this
        // class.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        int count = 0;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getEpcMaskCount() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);
        try {
            count = mModule.getEpcMaskCount();

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getEpcMaskCount() - Failed to get epc mask count [%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. getEpcMaskCount() - [%s]", count);
        return count;
    }

    /**
     * Adds Epc select mask.
     *
     * @param offset       The offset of the mask.
     * @param length       The length of the mask.
     * @param mask         The mask.
     * @throws AsReaderP252BException
     */
    public void addEpcMask(final int offset, final int length, final String mask) throws AsReaderP252BException {
        // Builds the mask parameter from the three values and then follows the same path as the
        // other overload; the mask string is not checked here.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. addEpcMask(%d, %d, [%s]) - Failed to not connected", offset, length, mask);

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);
        try {
            mModule.addEpcMask(new AsReaderP252BSelectMaskEpcParam(offset, length, mask));

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. addEpcMask(%d, %d, [%s]) - Failed to add epc mask [%s]", offset, length, mask, mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. addEpcMask(%d, %d, [%s])", offset, length, mask);
    }

    /**
     * Adds Epc select mask.
     *
     * @param param Epc select mask param.
     * @throws AsReaderP252BException
     */
    public void addEpcMask(final AsReaderP252BSelectMaskEpcParam param) throws AsReaderP252BException {
        // The parameter object is passed to the module as given and logged through its string
        // form.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. addEpcMask(%s) - Failed to not connected", param);

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);

        try {
            mModule.addEpcMask(param);

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. addEpcMask(%s) - Failed to add epc mask [%s]", param, mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. addEpcMask(%s)", param);
    }

    /**
     * Gets Epc select mask.
     *
     * @param index The mask index.
     * @return The Epc select mask.
     * @throws AsReaderP252BException
     */
    public AsReaderP252BSelectMaskEpcParam getEpcMask(final int index) throws AsReaderP252BException {
        // The index is not range-checked here; getEpcMaskCount gives the count for callers to
        // check against, and a failure throws rather than returning null.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;
        AsReaderP252BSelectMaskEpcParam param = null;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getEpcMask(%d) - Failed to not connected", index);

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);
        try {
            param = mModule.getEpcMask(index);

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getEpcMask(%d) - Failed to get epc mask(%d) - [%s]", index, mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. getEpcMask(%d) - [%s]", index, param);
        return param;
    }

    /**
     * Encodes the choice as an LBT string: automatic sends "0" and manual sends "1".
     * setFrequencyList writes through the same setLBT, so a table with only slot 0 used sends the
     * same "1".
     */
    public void setFrequencyAutomatic(final boolean isAutomatic) throws AsReaderP252BException {
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. setFrequencyAutomatic(%d) - Failed to not connected", isAutomatic);

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);

        try {
            if (isAutomatic) {
                mModule.setLBT("0");
            } else {
                mModule.setLBT("1");
            }

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. setFrequencyAutomatic(%d) - Failed to setFrequencyAutomatic", isAutomatic, mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

    }

    /**
     * A null module throws OperationFailed rather than NotConnected, and the result field keeps
     * the NoError set on entry. The answer is true only when getLBT returns exactly "0"; any other
     * string, including one written by setFrequencyList, reads as manual.
     */
    public boolean getFrequencyAutomatic() throws AsReaderP252BException {
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getFrequencyAutomatic() - mModule is null");
            throw new AsReaderP252BException(AsReaderP252BResultCode.OperationFailed);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);

        String table = "";
        try {
            table = mModule.getLBT();

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getFrequencyAutomatic - Failed to get Frequency Automatic");
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        if (table.equals("0")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a fixed six-channel table, slots 0 to 5, all unused, and caches it in mLbtMask,
     * replacing any table given to setFrequencyList. Nothing is read from the module, and the
     * returned array is the cached one, so changes a caller makes to it show in later getLbt
     * results.
     */
    public AsReaderP252BLbtItem[] getFrequencyList() throws AsReaderP252BException {
        String[] frequencyArr = {"916.800Mhz", "918.000Mhz", "919.200Mhz", "920.400Mhz", "920.600Mhz", "920.800Mhz"};

        List<AsReaderP252BLbtItem> list = new ArrayList<>();

        for (int i = 0; i < frequencyArr.length; i++) {
            AsReaderP252BLbtItem item = new AsReaderP252BLbtItem(i, false, frequencyArr[i]);
            list.add(item);
        }

        mLbtMask = list.toArray(new AsReaderP252BLbtItem[list.size()]);

        return mLbtMask;
    }

    /**
     * Same six-slot table as getFrequencyList, but built fresh on each call and not cached, so
     * callers can edit it without affecting mLbtMask.
     */
    public AsReaderP252BLbtItem[]getDefaultLbtMask() throws AsReaderP252BException {
        String[] frequencyArr = {"916.800Mhz", "918.000Mhz", "919.200Mhz", "920.400Mhz", "920.600Mhz", "920.800Mhz"};
        AsReaderP252BLbtItem[] defaultLbtMask;

        List<AsReaderP252BLbtItem> list = new ArrayList<>();

        for (int i = 0; i < frequencyArr.length; i++) {
            AsReaderP252BLbtItem item = new AsReaderP252BLbtItem(i, false, frequencyArr[i]);
            list.add(item);
        }

        defaultLbtMask = list.toArray(new AsReaderP252BLbtItem[list.size()]);

        return defaultLbtMask;
    }

    /**
     * Gets Frequency Hopping Table
     *
     * @return The cached frequency table
     * @throws AsReaderP252BException
     */
    public AsReaderP252BLbtItem[] getLbt() throws AsReaderP252BException {
        // Only the connection and busy checks touch the device side: validateActionState may stop
        // a running operation, WaitForResponse is set and cleared with no module call between, and
        // the table comes from mLbtMask.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. getLbt() - Failed to not connected");

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);

        setActionState(AsReaderP252BActionState.Stop);

        // The log runs before the lazy fill, so the first call logs a mask that is still null.
        AsReaderP252BLog.i(TAG, 3, "INFO. getLbt() - [{%s}]", AsReaderP252BDump.dump(mLbtMask));

        // On a first call the default six-slot table is built and cached through getFrequencyList.
        if( mLbtMask==null ) getFrequencyList();

        return mLbtMask;
    }

    /**
     * Sets LBT.
     *
     * @param table The LBT table
     * @throws AsReaderP252BException
     */
    public void setFrequencyList(final AsReaderP252BLbtItem[] table) throws AsReaderP252BException {
        // Turns used slots into a string of one-based slot digits and writes it with setLBT.
        // Example: items for slots 0 and 2 marked used add "1" then "3", so "13" is sent. The
        // table must be non-null.
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. setLbt({%s}) - Failed to not connected", AsReaderP252BDump.dump(table));

            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);

        try {
            // The cache takes the caller's array before the module call, so a failed setLBT still
            // leaves mLbtMask pointing at the new table.
            mLbtMask = table;
            String value = "";
            for (AsReaderP252BLbtItem item : table) {
                if (item.isUsed()) {
                    // getSlot() + 1 is computed as an int before being appended, so slot 4 adds
                    // "5" rather than "41".
                    value += item.getSlot() + 1;
                }
            }
            mModule.setLBT(value);

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. setLbt({%s}) - Failed to set LBT [%s]", AsReaderP252BDump.dump(table), mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. setLbt({%s})", AsReaderP252BDump.dump(table));
    }

    /**
     * Barcode counterpart of inventory: busy check, halt of any running action, then StartDecode
     * or WaitForResponse depending on whether the module is synchronous. It repeats the logic of
     * validateActionState inline instead of calling it.
     */
    public AsReaderP252BResultCode startDecode() {
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. startDecode() - Failed to not connected");
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            return mLastAsReaderP252BResultCode;
        }

        if( getActionState() == AsReaderP252BActionState.WaitForResponse ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.InOperation;
            return mLastAsReaderP252BResultCode;
        }

        // A running operation, RFID inventory included, is stopped before decoding starts.
        if (mAction != AsReaderP252BActionState.Stop) {
            mModule.stopSync();
        }

        if( mModule.isDoActionSync() )
            setActionState(AsReaderP252BActionState.WaitForResponse);
        else
            setActionState(AsReaderP252BActionState.StartDecode);

        if( (mLastAsReaderP252BResultCode = mModule.startDecode()) != AsReaderP252BResultCode.NoError ) {
            setActionState(AsReaderP252BActionState.Stop);

            AsReaderP252BLog.e(TAG, "ERROR. startDecode() - Failed to startDecode [%s]", mLastAsReaderP252BResultCode);
            return mLastAsReaderP252BResultCode;
        }

        // As with inventory, only the synchronous path posts the action change from here.
        if( mModule.isDoActionSync() ) {
            setActionState(AsReaderP252BActionState.StartDecode);
            AsReaderP252BLog.i(TAG, 3, "INFO. startDecode() was successfully executed.");
            notifyActionChanged(getActionState());
        }

        AsReaderP252BLog.i(TAG, 3, "INFO. startDecode()");
        return mLastAsReaderP252BResultCode;
    }

    /**
     * Same as stop except that only queued EVENT_READ_TAG messages are removed; queued barcode,
     * temperature and humidity messages are still delivered.
     */
    public AsReaderP252BResultCode stopDecode() {
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NotConnected;
            AsReaderP252BLog.e(TAG, "ERROR. stopDecode() - Failed to not connected");
            return mLastAsReaderP252BResultCode;
        }

        if( getActionState() == AsReaderP252BActionState.WaitForResponse ) {
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.InOperation;
            return mLastAsReaderP252BResultCode;
        }

        // removeMessages does nothing when none are queued, so no hasMessages test is needed here.
        mHandler.removeMessages(EVENT_READ_TAG);

        if( (mLastAsReaderP252BResultCode = mModule.stopSync()) != AsReaderP252BResultCode.NoError ) {
            AsReaderP252BLog.e(TAG, "ERROR. stopDecode() - Failed to stop operation [%s]", mLastAsReaderP252BResultCode);
            return mLastAsReaderP252BResultCode;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. stopSync() was successfully executed.");
        notifyActionChanged(getActionState());

        AsReaderP252BLog.i(TAG, 3, "INFO. stopDecode()");
        return mLastAsReaderP252BResultCode;
    }

    /**
     * A local module setting: no device traffic and no action-state check; a null module gives
     * OperationFailed rather than NotConnected.
     */
    public Charset getCharset() throws AsReaderP252BException {
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if (mModule == null) {
            AsReaderP252BLog.e(TAG, "ERROR. setCharset() - mModule is null");
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.OperationFailed;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        Charset charset = mModule.getCharset();
        AsReaderP252BLog.i(TAG, 3, "INFO. getCharset() - [%s]", charset.name());
        return charset;
    }

    /**
     * The charset must be non-null; it is looked up again by name and rejected with
     * InvalidParameter if the runtime reports that name as unsupported, before the module is
     * changed.
     */
    public void setCharset(Charset charset) throws AsReaderP252BException {
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if (mModule == null) {
            AsReaderP252BLog.e(TAG, "ERROR. setCharset() - mModule is null");
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.OperationFailed;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        if (!Charset.isSupported(charset.name())) {
            AsReaderP252BLog.e(TAG, "ERROR. setCharset() - [%s]", charset.name());
            mLastAsReaderP252BResultCode = AsReaderP252BResultCode.InvalidParameter;
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
        }

        mModule.setCharset(charset);

        AsReaderP252BLog.i(TAG, 3, "INFO. setCharset() - [%s]", charset.name());
    }

    /**
     * Queries the band from the module on each call through the blocking pattern and returns its
     * toString; a null module throws OperationFailed without recording it in the result field.
     */
    public String getRegion() throws AsReaderP252BException {
        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

        if( mModule == null ) {
            AsReaderP252BLog.e(TAG, "ERROR. setCharset() - mModule is null");
            throw new AsReaderP252BException(AsReaderP252BResultCode.OperationFailed);
        }

        if( (mLastAsReaderP252BResultCode = validateActionState()) == AsReaderP252BResultCode.InOperation )
            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);

        setActionState(AsReaderP252BActionState.WaitForResponse);

        AsReaderP252BGlobalBandType bandType = AsReaderP252BGlobalBandType.Unknown;
        try {
            bandType = mModule.getGlobalBand();

        } catch( AsReaderP252BException e ) {
            mLastAsReaderP252BResultCode = e.getResultCode();

            AsReaderP252BLog.e(TAG, e, "ERROR. getGlobalBand - Failed to get Global band type [%s]", mLastAsReaderP252BResultCode);
            setActionState(AsReaderP252BActionState.Stop);
            throw e;
        }

        setActionState(AsReaderP252BActionState.Stop);

        AsReaderP252BLog.i(TAG, 3, "INFO. getCharset() - [%s]", bandType);
        return bandType.toString();
    }

    /**
     * Sets scan mode configuration
     *
     * @param scanMode Scan mode to set.
     *                 Parameter:Barcode Scan Mode, RFID Scan Mode
     * @throws AsReaderP252BException
     */
    public void setScanMode(final AsReaderP252BScanMode scanMode) throws AsReaderP252BException {
        // Writes the static field with no module check, so it works while disconnected and changes
        // the mode for every reader instance; EventHandler reads it on each trigger key event.
        mScanMode = scanMode;
    }




    /**
     * Reacts to device connection changes: Connected builds and starts a module, the Watcher and
     * the init thread, Disconnected tears them down, and other states only update mConnState and
     * reach listeners.
     */
    private AsReaderP252BConnectionStateListener mStateChangeListener = new AsReaderP252BConnectionStateListener() {
        @Override
        public void onStateChanged(AsReaderP252BConnectionState state, AsReaderP252BDevice device) {
            AsReaderP252BLog.i(TAG, 3, "EVENT. onStateChanged(%s)", state);

            switch( state ) {
                case Connected:
                    // A Connected report during initialization returns before mConnState is
                    // updated or any message posted, so the active init run is left alone.
                    if( mIsInitializing )
                        return;

                    // Class names are compared to detect a connection from a different kind of
                    // device than the one in use; only a Bluetooth CDC current device is handed
                    // over, and other kinds keep the current device.
                    if( !mAsReaderP252BDevice.getClass().getName().equals(device.getClass().getName()) ) {
                        if( mAsReaderP252BDevice instanceof AsReaderP252BDeviceBluetoothCdc ) {
                            AsReaderP252BDeviceBluetoothCdc btDevice = (AsReaderP252BDeviceBluetoothCdc) mAsReaderP252BDevice;

                            // If the Bluetooth link is still up it is torn down, and this thread
                            // polls every 200 ms until no device is connected and then every 100
                            // ms until the state is Disconnected before announcing Connecting;
                            // these waits have no time limit and an interrupt only prints.
                            if( btDevice.getDeviceBluetooth().connectedDevice() != null ) {
                                btDevice.disconnect();

                                while (btDevice.getDeviceBluetooth().connectedDevice() != null) {
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                while (btDevice.getState() != AsReaderP252BConnectionState.Disconnected) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                mHandler.sendMessage(mHandler.obtainMessage(EVENT_STATE_CHANGED, AsReaderP252BConnectionState.Connecting));
                            }
                            else {
                                // When no Bluetooth device is connected, automatic reconnect and
                                // discovery on the Bluetooth side are switched off before the
                                // handover.
                                btDevice.getDeviceBluetooth().setAutoConnect(false);
                                btDevice.stopDiscovery();
                            }


                            // The reporting device becomes current and gets this listener, so its
                            // later state changes arrive here.
                            mAsReaderP252BDevice = device;
                            mAsReaderP252BDevice.setStateChangedListener(mStateChangeListener);
                            mAsReaderP252BDevice.changeState(AsReaderP252BConnectionState.Connected);
                        }
                    }

                    // A fresh connection clears any failure left in the result field from earlier
                    // calls.
                    mLastAsReaderP252BResultCode = AsReaderP252BResultCode.NoError;

                    // A new module is built even if connectDevice already made one, and
                    // startModule is called only on this new one.
                    if( mInitThread == null ) {
                        if( mModule != null )
                            mModule = null;

                        mModule = new AsReaderP252BModule(mAsReaderP252BDevice, mProtocolEventListener);
                        mModule.startModule();

                        // One Watcher per connection: created here if none exists and cancelled on
                        // Disconnected.
                        if( mWatcher == null ) {
                            mWatcher = new Watcher();
                            mWatcher.start();
                        }

                        // Cleared before the start so a cancel flag left over from an earlier
                        // disconnect does not end the new run at once.
                        mExitInitThread = false;

                        mInitThread = new Thread(mInitReader);
                        mInitThread.start();
                    }
                    else {
                        AsReaderP252BLog.e(TAG, "!!! mInitThread is not null !!!");
                    }


                    break;

                case Disconnected:
                    // Unless it already carries an interrupt, the init run is flagged, interrupted
                    // and joined before the module is stopped, so it has finished before teardown
                    // continues; the join has no timeout, and the reference is dropped either way.
                    if( mInitThread != null ) {
                        if( !mInitThread.isInterrupted() ) {
                            mExitInitThread = true;
                            mInitThread.interrupt();

                            try {
                                mInitThread.join();
                                mExitInitThread = false;
                            }
                            catch( Exception ex ) {
                                AsReaderP252BLog.e(TAG, "ERROR. mInitThread join - %s", ex);
                            }
                        }
                        mInitThread = null;
                    }

                    if( mWatcher != null ) {
                        mWatcher.cancel();
                        mWatcher = null;
                    }

                    // The module is stopped but kept, so commands still pass the null check after
                    // a disconnect; disconnectDevice is what sets it to null.
                    if( mModule != null )
                        mModule.stopModule();

                    // Stop is set without an action message, so pending tag callbacks are dropped;
                    // listeners learn of the disconnect from the state message posted below.
                    setActionState(AsReaderP252BActionState.Stop);
                    break;

                default:
                    break;
            }

            mConnState = state;

            // The Connected state is reported by the init thread once initialization completes
            if( state != AsReaderP252BConnectionState.Connected )
                mHandler.sendMessage(mHandler.obtainMessage(EVENT_STATE_CHANGED, state));
        }
    };

    /**
     * Receives module events and hands them to mHandler; apart from onActionChanged it changes no
     * reader state, and the three tag-read callbacks are filtered against the current action
     * first.
     */
    private AsReaderP252BProtocolRfidEventListener mProtocolEventListener = new AsReaderP252BProtocolRfidEventListener() {
        @Override
        public void onActionChanged(final AsReaderP252BActionState action) {
            AsReaderP252BLog.i(TAG, 3, "EVENT. onActionChanged(%s)", action);

            // The state is stored before posting, so a command issued right after this callback
            // already sees the new action.
            setActionState(action);
            mHandler.sendMessage(mHandler.obtainMessage(EVENT_ACTION_CHANGED, action));
        }

        @Override
        public void onReadTag(AsReaderP252BActionState action, final String tag, double rssi, double phase, double frequency) {
            // Reads arriving when the state is Stop are dropped; together with the removeMessages
            // calls in stop, this keeps tags from reaching listeners after a Stop.
            if( getActionState() == AsReaderP252BActionState.Stop )
                return;

            // Values are narrowed to float for the argument object, and the trailing 0 fills the
            // sensor slot that plain tags do not use.
            mHandler.sendMessage(mHandler.obtainMessage(EVENT_READ_TAG, new AsReaderP252BReadedTagArgs(action, tag, (float) rssi,  (float) phase, (float) frequency , 0)));
        }

        @Override
        public void onReadTemperatureTag(AsReaderP252BActionState action, final String tag, double rssi, double phase, double frequency, double temperature){
            if( getActionState() == AsReaderP252BActionState.Stop )
                return;

            // The temperature travels in the same slot as humidity; only the message code tells
            // the two apart.
            mHandler.sendMessage(mHandler.obtainMessage(EVENT_READ_TEMPERATURE, new AsReaderP252BReadedTagArgs(action, tag, (float) rssi,  (float) phase, (float) frequency , (float) temperature)));
        }

        @Override
        public void onReadHumidityTag(AsReaderP252BActionState action, final String tag, double rssi, double phase, double frequency, double humidity){
            if( getActionState() == AsReaderP252BActionState.Stop )
                return;

            mHandler.sendMessage(mHandler.obtainMessage(EVENT_READ_HUMIDITY, new AsReaderP252BReadedTagArgs(action, tag, (float) rssi,  (float) phase, (float) frequency , (float) humidity)));
        }

        @Override
        public void onAccessResult(AsReaderP252BResultCode code, AsReaderP252BActionState action, String tag, String dataRW, double rssi, double phase, double frequency) {
            // Unlock is executed as a lock command, so report it as Unlock
            if( action == AsReaderP252BActionState.Lock && getActionState() == AsReaderP252BActionState.Unlock )
                action = getActionState();

            // Access results are not filtered by action state, so a result that arrives after a
            // stop is still delivered.
            mHandler.sendMessage(mHandler.obtainMessage(EVENT_ACCESS_RESULT, new AsReaderP252BAccessResultArgs(code, action, tag, dataRW, (float) rssi, (float) phase, (float) frequency)));
        }

        @Override
        public void onReadBarcode(AsReaderP252BBarcodeType type, String barcode) {
            // Barcode events ignore the action state and are always posted, whatever operation the
            // reader shows.
            AsReaderP252BLog.i(TAG, 3, "EVENT. onReadBarcode(%s, [%s])", type, barcode);

            mHandler.sendMessage(mHandler.obtainMessage(EVENT_BARCODE, new AsReaderP252BDecodeEventArgs(type, barcode)));
        }

        @Override
        public void onReadBarcode(AsReaderP252BBarcodeType type, byte[] barcodeData) {
            AsReaderP252BLog.i(TAG, 3, "EVENT. onReadBarcode(%s, [%s])", type, barcodeData);

            // The byte array goes into the message as is, so the listener receives the same array
            // the module passed in.
            mHandler.sendMessage(mHandler.obtainMessage(EVENT_BARCODE_DATA, new AsReaderP252BDecodeDataEventArgs(type, barcodeData)));
        }

        @Override
        public boolean onTriggerKeyChanged(final AsReaderP252BKeyState state) {
            // Trigger presses during a blocking call are refused with false and never queued, so a
            // press cannot try to start inventory or decoding while the module is busy.
            if( getActionState() == AsReaderP252BActionState.WaitForResponse)
                return false;

            AsReaderP252BLog.i(TAG, 3, "EVENT. onTriggerKeyChanged(%s)", state);

            // The return value says whether the message was queued, not whether the listener
            // accepted the key; acceptance is decided later in EventHandler.
            return mHandler.sendMessage(mHandler.obtainMessage(EVENT_REMOTE_KEY, new AsReaderP252BKeyEventArgs(state)));
        }

        @Override
        public boolean onModeKeyChanged(final AsReaderP252BKeyState state) {
            AsReaderP252BLog.i(TAG, 3, "EVENT. onModeKeyChanged(%s)", state);

            // Mode keys are queued even while a command is pending, because toggling the scan mode
            // sends nothing to the module.
            return mHandler.sendMessage(mHandler.obtainMessage(EVENT_MODE_KEY, new AsReaderP252BKeyEventArgs(state)));
        }

    };

    /**
     * Runs once per connection on mInitThread: reads firmware, RF module and hardware versions,
     * band type and power range in that order, and only on success marks the module initialized
     * and posts Connected. Any exception disconnects the device and ends the run with no Connected
     * event.
     */
    private Runnable mInitReader = new Runnable() {
        @Override
        public void run() {
            // The static flag is set under objLock so a Connected callback arriving during the run
            // returns early.
            synchronized (objLock) {
                mIsInitializing = true;
            }

            int count = 0;
            boolean result = false;

            AsReaderP252BLog.i(TAG, 3, "+++ INFO. $mInitReader.run()");

            // Firmware step: up to 10 attempts 200 ms apart when the call throws; the loop also
            // ends if the run is cancelled or the device leaves Connected.
            try {
                /*
                 * 1. Get Firmware version
                 */
                while (count < 10 && !result && !mExitInitThread && mAsReaderP252BDevice.getState() == AsReaderP252BConnectionState.Connected) {
                    try {
                        mFirmwareVersion = mModule.getFirmwareVersion();
                    } catch (AsReaderP252BException ex) {
                        AsReaderP252BLog.e(TAG, ex, "--- ERROR. $mInitReader.run() - Failed to get firmware version");
                        count++;
                        AsReaderP252BSysUtil.sleep(200);
                        continue;
                    }

                    // A zero-length version is treated as fatal rather than retried: the device is
                    // disconnected and the run aborts with OperationFailed.
                    if( mFirmwareVersion.length() == 0 ) {
                        AsReaderP252BLog.e(TAG, "--- ERROR. $mInitReader.run() - Unknown data : [%s]", mFirmwareVersion);

                        mAsReaderP252BDevice.disconnect(true);
                        mLastAsReaderP252BResultCode = AsReaderP252BResultCode.OperationFailed;
                        throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
                    }
                    else {
                        result = true;
                    }
                }

                // This covers exhausted retries and early exits alike: ten failed attempts leave
                // count at 10, while a cancel or a lost connection leaves result false, and both
                // paths disconnect and abort with Timeout.
                if( !result || count >= 10 ) {
                    AsReaderP252BLog.e(TAG, "--- ERROR. $mInitReader.run() - Failed to get firmware version timeout");

                    mAsReaderP252BDevice.disconnect(true);
                    mLastAsReaderP252BResultCode = AsReaderP252BResultCode.Timeout;
                    throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
                }
                AsReaderP252BSysUtil.sleep(0);

                AsReaderP252BLog.d(TAG, 4, "DEBUG. $mInitReader.run() - Firmware Version :  [%s]", mFirmwareVersion);

                /*
                 * 2. Get RF Module version
                 */
                count = 0;
                // RF module step: a Timeout exception aborts the whole run, while other errors and
                // empty replies wait 1000 ms and retry, up to 10 times; running out of tries is
                // not an error and initialization carries on.
                result = false;
                while( count < 10 && !result && !mExitInitThread && mAsReaderP252BDevice.getState() == AsReaderP252BConnectionState.Connected ) {
                    try {
                        mRfModuleVersion = mModule.getRfModuleVersion();
                    } catch (AsReaderP252BException ex) {
                        if(ex.getResultCode() == AsReaderP252BResultCode.Timeout) {
                            mLastAsReaderP252BResultCode = ex.getResultCode();
                            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
                        }

                        AsReaderP252BSysUtil.sleep(1000);
                        count++;
                        continue;
                    }

                    if( mRfModuleVersion.equals("") ) {
                        AsReaderP252BSysUtil.sleep(1000);
                        count++;
                    }
                    else {
                        result = true;
                        AsReaderP252BLog.d(TAG, 4, "DEBUG. $mInitReader.run() - RF Module Version :  [%s]", mRfModuleVersion);
                    }
                }

                /*
                 * 3. Get Hardware version
                 */
                count = 0;
                result = false;
                // Hardware step: same rules as the RF step, so Timeout aborts, other failures or
                // empty replies retry after 1000 ms, and using up 10 tries is tolerated.
                while (count < 10 && !result && !mExitInitThread && mAsReaderP252BDevice.getState() == AsReaderP252BConnectionState.Connected) {
                    try {
                        mHardwareVersion = mModule.getHardwareVersion();
                    } catch (AsReaderP252BException ex) {
                        if(ex.getResultCode() == AsReaderP252BResultCode.Timeout) {
                            mLastAsReaderP252BResultCode = ex.getResultCode();
                            throw new AsReaderP252BException(mLastAsReaderP252BResultCode);
                        }

                        AsReaderP252BSysUtil.sleep(1000);
                        count++;
                        continue;
                    }

                    if (mHardwareVersion.equals("")) {
                        AsReaderP252BSysUtil.sleep(1000);
                        count++;
                    } else {
                        result = true;
                        AsReaderP252BLog.d(TAG, 4, "DEBUG. $mInitReader.run() - RF Module Version :  [%s]", mRfModuleVersion);
                    }
                }

                /*
                 * 4. Get GlobalBand type
                 */
                try {
                    // Band and power range get one attempt each; a failure here stores the code
                    // and rethrows into the outer catch, which disconnects.
                    mAsReaderP252BGlobalBandType = mModule.getGlobalBand();

                } catch( AsReaderP252BException e ) {
                    AsReaderP252BLog.e(TAG, "--- ERROR. $mInitReader.run() - Failed to get global band type");
                    mLastAsReaderP252BResultCode = e.getResultCode();
                    throw e;
                }

                AsReaderP252BLog.d(TAG, 4, "DEBUG. $mInitReader.run() - GlobalBand Type :  [%s]", mAsReaderP252BGlobalBandType);

                /*
                 * 5. Get Power Gain range
                 */
                AsReaderP252BPowerRange range;

                try {
                    range = mModule.getPowerGainRange();

                } catch( AsReaderP252BException e ) {
                    mLastAsReaderP252BResultCode = e.getResultCode();

                    AsReaderP252BLog.e(TAG, e, "--- ERROR. $mInitReader.run() - Failed to get power gain range");
                    throw e;
                }

                // Clamps the module's range to the defaults: a reported [5, 320] becomes [10,
                // 300], while [20, 250] is kept as is.
                mMinPowerLevel = range.getMin();
                mMaxPowerLevel = range.getMax();

                if( mMaxPowerLevel > DEFAULT_MAX_POWER_LEVEL )
                    mMaxPowerLevel = DEFAULT_MAX_POWER_LEVEL;
                if( mMinPowerLevel < DEFAULT_MIN_POWER_LEVEL)
                    mMinPowerLevel = DEFAULT_MIN_POWER_LEVEL;

                AsReaderP252BSysUtil.sleep(0);

                // The log shows the range as the module reported it, before clamping.
                AsReaderP252BLog.d(TAG, 4, "DEBUG. $mInitReader.run() - Power Gain Range : [%d, %d]", range.getMin(), range.getMax());
                AsReaderP252BSysUtil.sleep(0);

            } catch (Exception e) {
                // Every failure, thrown result codes and runtime errors alike, ends here: the
                // device is disconnected, the module stopped and the run state cleared so a later
                // Connected can start a new run, and no Connected message is posted.
                AsReaderP252BLog.e(TAG, e, "--- ERROR. $mInitReader.run() - Failed to get default properties");

                mAsReaderP252BDevice.disconnect(true);

                mModule.stopModule();
                mInitThread = null;

                synchronized (objLock) {
                    mIsInitializing = false;
                }

                mExitInitThread = false;
                return;
            }

            // The module is marked initialized before Connected is posted, so it is ready by the
            // time listeners react and issue commands.
            mModule.setInitComplete();
            mHandler.sendMessage(mHandler.obtainMessage(EVENT_STATE_CHANGED, AsReaderP252BConnectionState.Connected));

            // Clearing the reference lets the next Connected callback start a new run.
            mInitThread = null;

            synchronized (objLock) {
                mIsInitializing = false;
            }

            mExitInitThread = false;
            AsReaderP252BLog.i(TAG, 3, "--- INFO. $mInitReader.run()");
        }
    };

    /**
     * Milliseconds, measured with elapsedRealtime, that a watched command may run before the
     * Watcher reacts.
     */
    private static final int COMMAND_TIMEOUT = 500;

    private Watcher mWatcher;

    /**
     * Start time of the watched command; 0 means nothing is being watched. The synchronized
     * helpers below read and write it under this reader's monitor.
     */
    private long nStartTick = 0;

    /**
     * Stamps the start with elapsedRealtime, which counts from boot and is not moved by wall-clock
     * changes.
     */
    private synchronized void WatchStart() {
        nStartTick = SystemClock.elapsedRealtime();

        AsReaderP252BLog.i(TAG, 3, "INFO. WatchStart()");
    }

    /**
     * Stops watching; called from the handler on a Stop action and by the Watcher after a timeout,
     * so each timeout is acted on once.
     */
    private synchronized void WatchReset() {
        nStartTick = 0;

        AsReaderP252BLog.i(TAG, 3, "INFO. WatchReset()");
    }

    private synchronized boolean isWatching() {
        return nStartTick > 0;
    }

    /**
     * Meaningful only while isWatching is true; with the tick at 0 it would give the whole time
     * since boot.
     */
    private synchronized long WatchElapsed() {
        return SystemClock.elapsedRealtime() - nStartTick;
    }

    /**
     * Polls every 24 ms for a watched command older than COMMAND_TIMEOUT; an interrupt from cancel
     * ends the loop.
     */
    private class Watcher extends Thread {
        @Override
        public void run() {
            AsReaderP252BLog.i(TAG, 3, "+++ INFO. $Watcher.run()");

            while (true) {
                try {
                    Thread.sleep(24);

                } catch (InterruptedException e) {
                    AsReaderP252BLog.i(TAG, 3, "--- INFO. $Watcher.run()");
                    break;
                }

                // Trace from mStopCount 0 with the action at Stop: the first timeout makes it 1
                // and calls stop(), the second makes it 2 and calls stop(), and the third makes it
                // 3, which is not below 3, so it goes back to 0 without a call. A Stop message
                // handled by EventHandler resets it sooner; a timeout under any other action only
                // resets the watch.
                if( isWatching() && WatchElapsed() > COMMAND_TIMEOUT ) {
                    WatchReset();
                    AsReaderP252BLog.e(TAG, "ERROR. $Watcher.run() - Failed to command timeout");

                    if( getActionState() == AsReaderP252BActionState.Stop ) {
                        // stop() runs here on the Watcher thread, not on the handler thread, and
                        // its result code is not checked.
                        if (++mStopCount < MAX_STOP_COUNT)
                            stop();
                        else
                            mStopCount = 0;
                    }
                }
            }
        }

        /**
         * Interrupting either wakes the current sleep, which makes run exit, or sets the interrupt
         * flag so the next sleep throws at once.
         */
        public void cancel() {
            interrupt();
        }

    }

    /**
     * Names for log output only; codes without a case here, such as the temperature, humidity,
     * key-mode and barcode codes, give an empty string.
     */
    private static String getEventName(int event) {
        switch (event) {
            case EVENT_STATE_CHANGED:
                return "EVENT_STATE_CHANGED";
            case EVENT_ACTION_CHANGED:
                return "EVENT_ACTION_CHANGED";
            case EVENT_READ_TAG:
                return "EVENT_READ_TAG";
            case EVENT_ACCESS_RESULT:
                return "EVENT_ACCESS_RESULT";
            case EVENT_REMOTE_KEY:
                return "EVENT_REMOTE_KEY";
            default:
                return "";
        }
    }
}
