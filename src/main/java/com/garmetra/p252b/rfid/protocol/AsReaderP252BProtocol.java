/*
 * Frames host commands for a serial RFID and barcode reader, sends them through the device
 * interface, and turns the reader's replies and unsolicited events into listener callbacks. A
 * caller thread builds a frame (prefix, command byte, subcommand, data, CR LF), writes it and
 * blocks on the shared Packet until the receive thread parses a matching reply out of its byte
 * queue, or until the 3 s wait or the Watcher thread ends it as a timeout. The field mLastCmd is a
 * single busy flag shared by all command methods and by Analysis(), so only one operation is
 * outstanding at a time; an async operation keeps it set until the reader's acknowledgement
 * arrives or stop() runs. The protocol must be given start() before any send, so both threads
 * exist, and setInitCompleted(true) before events and command acknowledgements are delivered.
 */
package com.garmetra.p252b.rfid.protocol;

import android.os.SystemClock;
import android.util.Log;

import com.garmetra.p252b.barcode.AsReaderP252BBarcodeType;
import com.garmetra.p252b.device.AsReaderP252BDevice;
import com.garmetra.p252b.device.type.AsReaderP252BKeyState;
import com.garmetra.p252b.diagnostics.AsReaderP252BDump;
import com.garmetra.p252b.diagnostics.AsReaderP252BLog;
import com.garmetra.p252b.rfid.params.AsReaderP252BResultDataValue;
import com.garmetra.p252b.rfid.protocol.event.AsReaderP252BProtocolRfidEventListener;
import com.garmetra.p252b.rfid.type.AsReaderP252BActionState;
import com.garmetra.p252b.rfid.type.AsReaderP252BCommandType;
import com.garmetra.p252b.rfid.type.AsReaderP252BResultCode;
import com.garmetra.p252b.util.AsReaderP252BBitConvert;
import com.garmetra.p252b.util.AsReaderP252BByteQueue;
import com.garmetra.p252b.util.AsReaderP252BStringConvert;
import com.garmetra.p252b.util.AsReaderP252BSysUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * RFID communication protocol interface
 */
public class AsReaderP252BProtocol {
	private static final String TAG = AsReaderP252BProtocol.class.getSimpleName();

	/**
	 * Number of ASCII hex characters that open every reply parsed by sendPacket(cmd, subCmd,
	 * data); for example "000A" parses to result value 10.
	 */
	private static final int RESULT_CODE_LEN = 4;
	/**
	 * Count of trailing characters getDetachCRC() strips from a string.
	 */
	private static final int CRC_LENGTH = 4;
	
	/**
	 * Start byte of every frame; the receive thread locates each incoming packet by searching the
	 * queue for this byte.
	 */
	private static final byte PACKET_PREFIX = 0x7E;
	/**
	 * CR LF terminator appended to each outgoing frame and searched for to find the end of most
	 * incoming ones.
	 */
	private static final byte[] PACKET_SUFFIX = new byte[] { 0x0D, 0x0A };
	/**
	 * Its first three bytes equal PACKET_PREFIX, CMD_COMMAND_ACK and SUBCMD_STOP_OPERATION, so
	 * once a barcode event has been cut off before it, it stays in the queue and is parsed next as
	 * its own command acknowledgement.
	 */
	private static final byte[] PACKET_STOP = new byte[] { 0x7E, 0x41, 0x73, 0x30, 0x30, 0x30, 0x30 }; // ~As0000
	
	// Command types
	private static final byte CMD_SET_PARAMETER		= 0x77; // 'w'
	/**
	 * Reader's reply to a set-parameter frame; with CMD_PARAMETER_VALUE it is one of the two
	 * command bytes Analysis() accepts before initialization is marked complete.
	 */
	private static final byte CMD_SET_RESULT		= 0x57; // 'W'
	private static final byte CMD_GET_PARAMETER		= 0x72; // 'r'
	private static final byte CMD_PARAMETER_VALUE	= 0x52; // 'R'
	private static final byte CMD_COMMAND			= 0x61; // 'a' 
	private static final byte CMD_COMMAND_ACK		= 0x41; // 'A'
	private static final byte CMD_EVENT				= 0x65; // 'e' 
	private static final byte CMD_DEBUG				= 0x64; // 'd'

	// Parameter types
	public static final byte PARAM_BUZZER					= 0x62;
	public static final byte PARAM_CONTINUOUS_MODE			= 0x63;
	public static final byte PARAM_HARDWARE_VERSION			= 0x48;
	public static final byte PARAM_FIRMWARE_VERSION			= 0x76;
	public static final byte PARAM_POWER_GAIN				= 0x70;
	public static final byte PARAM_POWER_GAIN_RANGE			= 0x61;
	public static final byte PARAM_REGION					= 0x67;
	public static final byte PARAM_OPERATION_TIME			= 0x69;
	public static final byte PARAM_INVENTORY_TIME			= 0x32;
	public static final byte PARAM_IDLE_TIME				= 0x30;
	public static final byte PARAM_AUTO_OFF_TIME			= 0x74;
	public static final byte PARAM_ACCESS_PASSWORD			= 0x77;
	public static final byte PARAM_INVENTORY_SESSION		= 0x73;
	public static final byte PARAM_SESSION_FLAG				= 0x66;
	public static final byte PARAM_MASK						= (byte)0x4D;
	public static final byte PARAM_BATTERY_STATUS			= 0x65;
	public static final byte PARAM_SERIAL_NUMBER			= 0x53;
	public static final byte PARAM_MIN_Q					= 0x4E;
	public static final byte PARAM_MAX_Q					= 0x58;
	public static final byte PARAM_EPC_MASK					= 0x64;
	public static final byte PARAM_EPC_MASK_DATA			= 0x44;
	public static final byte PARAM_LBT						= 0x4C;
	public static final byte PARAM_LBT_MASK					= 0x39;
	public static final byte PARAM_REPORT_RSSI				= 0x38;
	public static final byte PARAM_RFID_VERSION				= 0x56;
	public static final byte PARAM_DISPLAY_OFF_TIME			= 0x79;
	public static final byte PARAM_Q_VALUE					= 0x51;
	public static final byte PARAM_MASK_TYPE				= 0x57;
	public static final byte PARAM_LINK_PROFILE				= 0x34;
	public static final byte PARAM_BARCODE_STATUS			= 0x78;
	public static final byte PARAM_BARCODE_PARAM			= 0x48;
	public static final byte PARAM_BARCODE_TIMEOUT			= 0x40;
	public static final byte PARAM_BAUD_RATE_LIST			= 0x49;
	public static final byte PARAM_BAUD_RATE				= 0x6D;
	
	// Sub command types RFID
	public static final byte SUBCMD_INVENTORY				= 0x66;
	public static final byte SUBCMD_READ_MEMORY				= 0x72;
	public static final byte SUBCMD_WRITE_MEMORY			= 0x77;
	public static final byte SUBCMD_KILL					= 0x6B;
	public static final byte SUBCMD_LOCK					= 0x6C;
	public static final byte SUBCMD_UNLOCK					= 0x6D;
	public static final byte SUBCMD_PERMA_LOCK				= 0x70;
	public static final byte SUBCMD_BLOCK_WRITE				= 0x57;
	public static final byte SUBCMD_BLOCK_ERASE				= 0x45;
	public static final byte SUBCMD_STOP_OPERATION			= 0x73;
	public static final byte SUBCMD_DEFAULT_PARAMETER		= 0x61;
	public static final byte SUBCMD_SAVE_PARAMETER			= 0x53;
	
	public static final byte SUBCMD_BUZZER_START			= 0x75;

	// Sub command types Barcode
	public static final byte SUBCMD_DECODE_START			= 0x64;
	
	// Event types
	private static final byte EVENT_TAG_VALUE				= 0x54;
	private static final byte EVENT_ACCESS_RESULT			= 0x41;
	private static final byte EVENT_REMOTE_KEY				= 0x42;
	public static final byte EVENT_BARCODE_VALUE			= 0x43;
	private static final byte EVENT_HTTAG_VALUE				= 0x48;
	
	/**
	 * Watcher timeout in milliseconds used until setTimeout() changes mTimeout.
	 */
	private static final int DEFAULT_TIMEOUT = 3500;
	/**
	 * Upper mark for bytes still waiting in the input stream; above it the receive thread asks the
	 * reader to pause when flow control is on.
	 */
	private static final int MAX_RECV_BUFFER = 2048;
	/**
	 * Lower mark; below it a paused reader is told to resume, and between the two marks nothing is
	 * sent, which keeps the state from flapping.
	 */
	private static final int MIN_RECV_BUFFER = 1024;

	/**
	 * Source of both the write path and the InputStream handed to the receive thread in start().
	 */
	private final AsReaderP252BDevice mDevInterface;
	private final AsReaderP252BProtocolRfidEventListener mListener;
	
	/**
	 * Single reply slot shared by every sender and the receive thread, which is why only one
	 * request may wait at a time.
	 */
	private Packet mPacket;
	/**
	 * Static, so a single Watcher serves every protocol instance; the constructor and start()
	 * cancel any previous one before a new one replaces it.
	 */
	private static Watcher mWatcher;
	/**
	 * Busy flag: None means idle; any other value makes the command methods return InOperation,
	 * except where a stop subcommand bypasses the check.
	 */
	private AsReaderP252BCommandType mLastCmd;
	/**
	 * Static like mWatcher, so starting a second protocol instance cancels the receive thread of
	 * the first.
	 */
	private static ReceiveThread mRecvThread;
	/**
	 * When false, onHumitureTagValue() and onAccessResult() zero the RSSI, phase and frequency
	 * they report.
	 */
	private boolean mIsReportRssi;
	/**
	 * Tracks whether a pause frame was last sent, so sendXoff() and sendXon() each write only on a
	 * change of state.
	 */
	private boolean mIsXoff;
	private boolean mUseControl;
	/**
	 * Set and cleared by the receive thread around sendXoff()/sendXon() in the outer read loop.
	 */
	private boolean mPaused;

	/**
	 * Protocol constructor with device interface.
	 * 
	 * @param asReaderP252BDeviceInterface
	 *            device interface which has basic communication functions.
	 */
	public AsReaderP252BProtocol(AsReaderP252BDevice asReaderP252BDeviceInterface, AsReaderP252BProtocolRfidEventListener listener) {
		mDevInterface = asReaderP252BDeviceInterface;
		mListener = listener;
		mPacket = new Packet();
		// Cancelling here stops the previous instance's watcher, which would otherwise keep
		// running while the static field is overwritten.
		if (mWatcher != null) {
			mWatcher.cancel();
		}
		mWatcher = null;
		mLastCmd = AsReaderP252BCommandType.None;
		mIsReportRssi = false;
		mIsXoff = false;
		mUseControl = false;
		mPaused = false;
		// Default charset for decoding barcode text in onBarcodeValue(); setCharset() can replace
		// it.
		mCharset = Charset.forName("ASCII");
	}

	/**
	 * Set all state is ready to receiving rfid tag.
	 */
	public void start() {
		// Replaces any receive thread left from an earlier start(), so only one thread reads the
		// stream; cancel() closes the old stream and joins the thread.
		if ((mRecvThread != null) && (mRecvThread.isInterrupted() != true)) {
			AsReaderP252BLog.e(TAG, "Do Interrupt previous RecvThread.");
			mRecvThread.cancel();
			mRecvThread = null;
		}

		if ((mWatcher!= null) && (mWatcher.isInterrupted() != true)) {
			AsReaderP252BLog.e(TAG, "Do Interrupt previous Watcher.");
			mWatcher.cancel();
			mWatcher = null;
		}

		// The watcher must exist before sends, because watchStart() and watchReset() do nothing
		// while mWatcher is null.
		mWatcher = new Watcher();
		mWatcher.start();

		// The new thread reads the stream obtained from the device at this moment, so start() must
		// follow the device being opened.
		mRecvThread = new ReceiveThread(mDevInterface.getReader());
		mRecvThread.start();

		AsReaderP252BLog.i(TAG, 5, "INFO. start()");
	}
	
	/**
	 * Cancel receive thread and Set last command state to none.
	 */
	public void stop() {
		// Closing the stream inside cancel() makes the receive loop exit, and the join waits for
		// it.
		if (mRecvThread != null) {
			mRecvThread.cancel();
			mRecvThread = null;
		}
		
		// Watcher.cancel() also forces a timeout on any pending wait, so a sender blocked in
		// waitResponse() returns with Timeout instead of waiting out the full 3 s.
		if (mWatcher != null) {
			mWatcher.cancel();
			mWatcher = null;
		}
		
		// Clearing here releases an operation started by commandAsync() whose acknowledgement
		// never arrived.
		mLastCmd = AsReaderP252BCommandType.None;
		AsReaderP252BLog.i(TAG, 5, "INFO. stop()");
	}
	
	/**
	 * Until set true, Analysis() drops every packet except set and get parameter replies, so
	 * events, and any command acknowledgement a sender waits on, go undelivered and such a send
	 * ends in Timeout.
	 */
	private boolean mIsInitCompleted = false;
	public void setInitCompleted(boolean value) {
		mIsInitCompleted = value;
	}
	
	/**
	 * Gets the last command for response distinction
	 * 
	 * @return last command type
	 */
	public AsReaderP252BCommandType getLastCommand() {
		AsReaderP252BLog.i(TAG, 5, "INFO. getLastCommand() - [%s]", mLastCmd);
		return mLastCmd;
	}
	
	/**
	 * Set inventory mode to report RSSI
	 * @param mode true (using rssi), false (do not use rssi)
	 */
	public void setRssiMode(boolean mode) {
		// Read only when parsing humiture tag and access-result events; onTagValue() reports its
		// values whatever this holds.
		mIsReportRssi = mode;
        AsReaderP252BLog.i(TAG, 5, "INFO. setRssiMode(%s)", mode);
	}
	
	/**
	 * Get inventory mode of report RSSI
	 * @return report rssi value. (true : using rssi, false : do not use rssi)
	 */
	public boolean getRssiMode() {
		AsReaderP252BLog.i(TAG, 5, "INFO. getRssiMode");
		return mIsReportRssi;
	}
	
	/**
	 * Enables or disables XON/XOFF flow control while receiving.
	 * 
	 * @param enabled true to use flow control
	 */
	public void setUseControl(boolean enabled) {
		// Read by the receive thread on every loop pass; when false, no pause or resume frames are
		// sent. Unsolicited save, default and buzzer acknowledgements in Analysis() turn it off
		// again.
		mUseControl = enabled;
	}
	
	/**
	 * Used only to decode barcode text; raw barcode bytes are passed to the listener as well.
	 */
	private Charset mCharset;
	public Charset getCharset() {
		return mCharset;
	}
	public void setCharset(Charset charset) {
		mCharset = charset;
	}
	
	/**
	 * Send data (do not use rfid packet format).
	 * 
	 * @param data : send data
	 * @return {@link AsReaderP252BResultDataValue} : response result code object
	 */
	public synchronized AsReaderP252BResultDataValue sendData(byte[] data) {
		// All public send methods are synchronized, so a second caller blocks rather than
		// overlapping; the InOperation check mainly catches an operation left pending by
		// commandAsync().
		if (mLastCmd != AsReaderP252BCommandType.None) {
			AsReaderP252BLog.e(TAG, "ERROR. sendData- Failed to in operation");
			return new AsReaderP252BResultDataValue(AsReaderP252BResultCode.InOperation);
		}
		
		// The raw bytes go out unframed, and the whole reply is returned as data without the
		// four-character result code being parsed.
		mLastCmd = AsReaderP252BCommandType.GetProperty;
		AsReaderP252BResultDataValue value = sendPacket(data);
		mLastCmd = AsReaderP252BCommandType.None;

		AsReaderP252BLog.i(TAG, 5, "INFO. sendData[%s]", value);
			
		return value;
	}
	
	/**
	 * Set parameter (Host->Reader)
	 *	
	 *  A. Format
	 *  +------+--------+---+---------+----+--------+
	 *  |1byte |  1byte |1byte|...N|   2byte|
	 *  +------+--------+---+--------+----+--------+
	 *  | Prefix|Cmd-Type|Sub-CMD|Value|CR|LF|
	 *  +------+--------+---+---------+----+--------+
	 *     |       |      |    |
	 *     |       |      |    |
	 *     |       |      |    `----- CR,LF (ASCII. 0x0D,0x0A)
	 *     |       |      `---------- data value
	 *     |       `----------------- Sub command (parameter type)
	 *     `------------------------- 'w' : set parameter
	 *  
	 *  B. Function
	 *  - Sets the value of the given parameter
	 *  
	 * @param param : parameter type
	 * @param data : data
	 * @return {@link AsReaderP252BResultCode} : result code New command could not be sent if the last command has not completed (Response Ended)
	 */
	public synchronized AsReaderP252BResultCode setParameter(byte param, byte[] data) {
		// Rejected calls return at once without writing anything to the reader.
		if (mLastCmd != AsReaderP252BCommandType.None) {
			AsReaderP252BLog.e(TAG, "ERROR. setParameter(%02X, {%s}) - Failed to in operation", param, AsReaderP252BDump.dump(data));
			return AsReaderP252BResultCode.InOperation;
		}
			
		// Set before sendPacket() and cleared after it whatever the outcome, including Timeout, so
		// a failed set never leaves the protocol busy.
		mLastCmd = AsReaderP252BCommandType.SetProperty;
		AsReaderP252BResultDataValue value = sendPacket(CMD_SET_PARAMETER, param, data);
		mLastCmd = AsReaderP252BCommandType.None;

		AsReaderP252BLog.i(TAG, 5, "INFO. setParameter(%02X, {%s}) - [%s]", param, AsReaderP252BDump.dump(data), value.getResultCode());
		return value.getResultCode();
	}
	
	/**
	 * Same as the two-argument form but sends a frame with no value bytes, five bytes long in
	 * total.
	 */
	public synchronized AsReaderP252BResultCode setParameter(byte param) {
		if (mLastCmd != AsReaderP252BCommandType.None) {
			AsReaderP252BLog.e(TAG, "ERROR. setParameter(%02X, {%s}) - Failed to in operation", param);
			return AsReaderP252BResultCode.InOperation;
		}
			
		mLastCmd = AsReaderP252BCommandType.SetProperty;
		AsReaderP252BResultDataValue value = sendPacket(CMD_SET_PARAMETER, param);
		mLastCmd = AsReaderP252BCommandType.None;

		AsReaderP252BLog.i(TAG, 5, "INFO. setParameter[%02X] - [%s]", param, value.getResultCode());
		return value.getResultCode();
	}
	
	/**
	 * Getting the value (Reader->Host)
	 *  
	 *  A. Format
	 *  +------+--------+-------------------------------------------------+
	 *  | Prefix | Cmd-Type |	Sub-CMD |	CR | LF |
	 *  +------+--------+-------------------------------------------------+
	 *  |    |    |    |    
	 *  |    |    |    `----- CR,LF (ASCII 0x0D,0x0A)
	 *  |    |    `---------- Sub command (parameter type)
	 *  |    `--------------- 'r' : Get parameter
	 *  `-------------------- Parameter prefix 
	 *  
	 *  B. Function  
	 *  Gets the value of the given parameter.
	 *   
	 * @param param : parameter type
	 * @return Response object
	 */
	public synchronized AsReaderP252BResultDataValue getParameter(byte param) {
		// Unlike setParameter(), the full reply object is returned so the caller can read the
		// value bytes after the result code.
		if (mLastCmd != AsReaderP252BCommandType.None) {
			AsReaderP252BLog.e(TAG, "ERROR. getParameter(%02X) - Failed to in operation", param);
			return new AsReaderP252BResultDataValue(AsReaderP252BResultCode.InOperation);
		}

		mLastCmd = AsReaderP252BCommandType.GetProperty;
		AsReaderP252BResultDataValue value = sendPacket(CMD_GET_PARAMETER, param);
		mLastCmd = AsReaderP252BCommandType.None;

		AsReaderP252BLog.i(TAG, 5, "INFO. getParameter(%02X) - [%s]", param, value);
		return value;
	}
	
	/**
	 * Sends extra bytes after the parameter code, and the reply data is returned in the same way
	 * as by getParameter(param).
	 */
	public synchronized AsReaderP252BResultDataValue getParameter(byte param, byte[] data) {
		if (mLastCmd != AsReaderP252BCommandType.None) {
			AsReaderP252BLog.e(TAG, "ERROR. getParamter(%02X, {%s}) - Failed to in operation", param, AsReaderP252BDump.dump(data));
			return new AsReaderP252BResultDataValue(AsReaderP252BResultCode.InOperation);
		}

		mLastCmd = AsReaderP252BCommandType.GetProperty;
		
		AsReaderP252BResultDataValue value = sendPacket(CMD_GET_PARAMETER, param, data);
		mLastCmd = AsReaderP252BCommandType.None;

		AsReaderP252BLog.i(TAG, 5, "INFO. getParamter(%02X, {%s}) - [%s]", param, AsReaderP252BDump.dump(data), value);
		return value;
	}

	/**
	 * Operation function (Host->Reader). Sends the command and waits for its response.
	 *  
	 *  A. Format
	 *  +------+--------+---------------------+--------+
	 *  | Prefix | Cmd-Type | Sub-CMD |	CR | LF |
	 *  +------+--------+---------------------+--------+
	 *  |    |    |    |    
	 *  |    |    |    `----- CR,LF (ASCII 0x0D,0x0A)
	 *  |    |    `---------- Once command (sub command) 
	 *  |    `--------------- 'a' : execute command
	 *  `-------------------- Parameter prefix 
	 *  
	 *  B. Function
	 *  - Used for current command processing, such as changing settings and/or conducting inventory.
	 *    A stop command is sent even while another command is in operation.
	 *  
	 * @param command : sub cmd
	 * @return {@link AsReaderP252BResultCode} : result code of command
	 */
	public synchronized AsReaderP252BResultCode command(byte command) {
		// A stop bypasses the busy check and leaves mLastCmd untouched before sending, so it can
		// interrupt an operation still pending from commandAsync().
		if (command != SUBCMD_STOP_OPERATION) {
			if (mLastCmd != AsReaderP252BCommandType.None) {
				AsReaderP252BLog.e(TAG, "ERROR. command(%02X) - Failed to in operation", command);
				return AsReaderP252BResultCode.InOperation;
			}

			mLastCmd = AsReaderP252BCommandType.Operation;
		}

		// Blocks until the reader's acknowledgement, the 3 s wait or the watcher ends the wait;
		// afterwards mLastCmd is cleared, which also ends an async operation a stop interrupted.
		AsReaderP252BResultDataValue value = sendPacket(CMD_COMMAND, command);
		mLastCmd = AsReaderP252BCommandType.None;

		AsReaderP252BLog.i(TAG, 5, "INFO. command(%02X) - [%s]", command, value);
		return value.getResultCode();
	}
	
	/**
	 * Operation function (Host->Reader). Sends the command and waits for its response.
	 *  
	 *  A. Format
	 *  +------+--------+-----------------------------+--------+
	 *  | Prefix | Cmd-Type |Sub cmd|	Parameter	|CR	|LF|
	 *  +------+--------+-----------------------------+--------+
	 *  |    |    |    |    
	 *  |    |    |    `----- CR,LF (ASCII 0x0D,0x0A)
	 *  |    |    `---------- Once commnd (sub command) 
	 *  |    `--------------- 'a' : execute command
	 *  `-------------------- Parameter prefix 
	 *  
	 *  B. Function
	 *  - Used for current command processing, such as changing settings and/or conducting inventory.
	 *  
	 * @param command : sub cmd
	 * @param data : additional parameters
	 * @return {@link AsReaderP252BResultCode} : result code of command
	 */
	public synchronized AsReaderP252BResultCode command(byte command, byte[] data) {
		if (command != SUBCMD_STOP_OPERATION) {
			if (mLastCmd != AsReaderP252BCommandType.None) {
				AsReaderP252BLog.e(TAG, "ERROR. command(%02X, {%s}) - Failed to in operation", command, AsReaderP252BDump.dump(data));
				return AsReaderP252BResultCode.InOperation;
			}

			mLastCmd = AsReaderP252BCommandType.Operation;
		}

		// The data bytes are placed between the subcommand and CR LF; for example two data bytes
		// give a seven-byte frame.
		AsReaderP252BResultDataValue value = sendPacket(CMD_COMMAND, command, data);
		mLastCmd = AsReaderP252BCommandType.None;

		AsReaderP252BLog.i(TAG, 5, "INFO. command(%02X, {%s}) - [%s]", command, AsReaderP252BDump.dump(data), value);
		return value.getResultCode();
	}
	

	/**
	 * Like command(), a stop skips the busy check, but here mLastCmd is set to Operation for every
	 * command, and the full reply with its data is returned.
	 */
	public synchronized AsReaderP252BResultDataValue commandSync(byte command) {
		if ((command != SUBCMD_STOP_OPERATION) && (mLastCmd != AsReaderP252BCommandType.None)) {
			AsReaderP252BLog.e(TAG, "ERROR. commandSync(%02X) - Failed to in operation", command);
			return new AsReaderP252BResultDataValue(AsReaderP252BResultCode.InOperation);
		}

		// Set unconditionally, then cleared after the reply, so the flag ends at None whichever
		// command was sent.
		mLastCmd = AsReaderP252BCommandType.Operation;

		AsReaderP252BResultDataValue value = sendPacket(CMD_COMMAND, command);
		mLastCmd = AsReaderP252BCommandType.None;

		AsReaderP252BLog.i(TAG, 5, "INFO. commandSync(%02X) - [%s]", command, value);
		return value;
	}
	
	public synchronized AsReaderP252BResultDataValue commandSync(byte command, byte[] data) {
		if ((command != SUBCMD_STOP_OPERATION) && (mLastCmd != AsReaderP252BCommandType.None)) {
			AsReaderP252BLog.e(TAG, "ERROR. commandSync(%02X, {%s}) - Failed to in operation", command, AsReaderP252BDump.dump(data));
			return new AsReaderP252BResultDataValue(AsReaderP252BResultCode.InOperation);
		}

		mLastCmd = AsReaderP252BCommandType.Operation;

		AsReaderP252BResultDataValue value = sendPacket(CMD_COMMAND, command, data);
		mLastCmd = AsReaderP252BCommandType.None;

		AsReaderP252BLog.i(TAG, 5, "INFO. commandSync(%02X, {%s}) - [%s]", command, AsReaderP252BDump.dump(data), value);
		return value;
	}
		
	/**
	 * Writes the frame and returns without waiting; any acknowledgement that arrives while no
	 * sender waits goes to the unsolicited branch of Analysis().
	 */
	public synchronized AsReaderP252BResultCode commandAsync(byte command) {
		if (command != SUBCMD_STOP_OPERATION) {
			if (mLastCmd != AsReaderP252BCommandType.None) {
				AsReaderP252BLog.e(TAG, "ERROR. commandAsync(%02X) - Failed to in operation", command);
				return AsReaderP252BResultCode.InOperation;
			}

			mLastCmd = AsReaderP252BCommandType.Operation;
		}

		// After a successful post, mLastCmd stays Operation. It is cleared by an unsolicited stop,
		// save, default or buzzer ACK in Analysis(), or by stop(). A failed post frees it at once.
		AsReaderP252BResultCode res = postPacket(CMD_COMMAND, command);
		if ((res != AsReaderP252BResultCode.NoError) && (command != SUBCMD_STOP_OPERATION)) {
			mLastCmd = AsReaderP252BCommandType.None;
		}

		AsReaderP252BLog.i(TAG, 5, "INFO. commandAsync(%02X) - [%s]", command, res);
		return res;
	}
	
	public synchronized AsReaderP252BResultCode commandAsync(byte command, byte[] data) {
		if (command != SUBCMD_STOP_OPERATION) {
			if (mLastCmd != AsReaderP252BCommandType.None) {
				AsReaderP252BLog.e(TAG, "ERROR. commandAsync(%02X, {%s}) - Failed to in operation", command, AsReaderP252BDump.dump(data));
				return AsReaderP252BResultCode.InOperation;
			}

			mLastCmd = AsReaderP252BCommandType.Operation;
		}

		AsReaderP252BResultCode res = postPacket(CMD_COMMAND, command, data);
		if ((res != AsReaderP252BResultCode.NoError) && (command != SUBCMD_STOP_OPERATION)) {
			mLastCmd = AsReaderP252BCommandType.None;
		}

		AsReaderP252BLog.i(TAG, 5, "INFO. commandAsync(%02X, {%s}) - [%s]", command, AsReaderP252BDump.dump(data), res);
		return res;
	}
	
	public static final byte SUBDEBUG_MSG					= 0x64;
	public static final byte SUBDEBUG_MODE					= 0x73;
	public static final byte SUBDEBUG_BLE_VER				= 0x67;
	public static final byte SUBDEBUG_FACTORY_GET_CRC	    = 0x46;
	public static final byte SUBDEBUG_CONFIG				= 0x31;
	/**
	 * Sends a CMD_DEBUG frame and waits for its reply like commandSync(); debug calls are refused
	 * while any other operation is pending.
	 */
	public synchronized AsReaderP252BResultDataValue debugSync(byte debug, byte[] data) {
		if (mLastCmd != AsReaderP252BCommandType.None) {
			AsReaderP252BLog.e(TAG, "ERROR. debugSync(%02X, {%s}) - Failed to in operation", debug, AsReaderP252BDump.dump(data));
			return new AsReaderP252BResultDataValue(AsReaderP252BResultCode.InOperation);
		}
		mLastCmd = AsReaderP252BCommandType.Operation;

		AsReaderP252BResultDataValue value = sendPacket(CMD_DEBUG, debug, data);
		mLastCmd = AsReaderP252BCommandType.None;

		AsReaderP252BLog.i(TAG, 5, "INFO. debugSync(%02X, {%s}) - [%s]", debug, AsReaderP252BDump.dump(data), value);
		return value;
	}

	/**
	 * Frame without data: prefix, command, subcommand, CR LF, five bytes in all.
	 */
	private synchronized AsReaderP252BResultCode postPacket(byte cmd, byte subCmd) {
		return postPacket(cmd, subCmd, null);
	}
	
	/**
	 * Builds the same frame as sendPacket(cmd, subCmd, data) but never touches mPacket or the
	 * watcher, so no reply is awaited.
	 */
	private synchronized AsReaderP252BResultCode postPacket(byte cmd, byte subCmd, byte[] data) {
		int dataLen = (data == null) ? 0 : data.length;
		// Three header bytes plus two suffix bytes frame the data; for example 4 data bytes give a
		// 9-byte buffer.
		byte[] buf = new byte[5 + dataLen];
		
		try {
			buf[0] = PACKET_PREFIX;
			buf[1] = cmd;
			buf[2] = subCmd;
			
			if ((data != null) && (data.length > 0)) {
				System.arraycopy(data, 0, buf, 3, data.length);
			}
			
			// The suffix starts right after the data, at index 3 + dataLen; with no data it lands
			// at index 3.
			System.arraycopy(PACKET_SUFFIX, 0, buf, 3 + dataLen, PACKET_SUFFIX.length);
		} catch (Exception e) {
			AsReaderP252BLog.e(TAG, e, "ERROR. postPacket(%02X, %02X, {%s}) - Failed to make post packet", cmd, subCmd, AsReaderP252BDump.dump(data));
			return AsReaderP252BResultCode.NonSpecificError;
		}
		
		try {
			AsReaderP252BLog.d(TAG, 8, "SEND. postPacket [%4d] [%s]", buf.length, AsReaderP252BDump.dump(buf));
			mDevInterface.write(buf);
		} catch (Exception e) {
			AsReaderP252BLog.e(TAG, e, "ERROR. postPacket(%02X, %02X, {%s}) - Failed to send data", cmd, subCmd, AsReaderP252BDump.dump(data));
			return AsReaderP252BResultCode.NonSpecificError;
		}
		
		AsReaderP252BLog.i(TAG, 5, "INFO. postPacket(%02X, %02X, {%s})", cmd, subCmd, AsReaderP252BDump.dump(data));
		return AsReaderP252BResultCode.NoError;
	}
	
	/**
	 * Null or empty input returns OtherError before anything is written.
	 */
	private synchronized AsReaderP252BResultDataValue sendPacket(byte[] data) {	
		if ((data == null) || (data.length == 0)) {
			return new AsReaderP252BResultDataValue(AsReaderP252BResultCode.OtherError);
		}

		int resLen;
		byte[] res;
		
		// Start response watcher
		watchStart();

		// Send packet and wait for the response
		mPacket.setCommand((byte) 0, (byte) 0);
		// This overload performs the write itself inside the Packet monitor; false means the write
		// failed or the wait was interrupted.
		if (mPacket.waitResponse(data) != true) {
			return new AsReaderP252BResultDataValue(AsReaderP252BResultCode.OtherError);
		}

		// Check response timeout
		if (mPacket.isTimeout()) {
			// Clearing the queue drops partial bytes left from the unanswered request, so a late
			// reply is not parsed as the answer to the next one.
			if (mRecvThread != null) {
				mRecvThread.clear();
			}
			AsReaderP252BLog.e(TAG, "ERROR. sendPacket(%02X, %02X, {%s}) - Failed to response timeout", AsReaderP252BDump.dump(data));
			Log.i("Update", "Timeout");
			return new AsReaderP252BResultDataValue(AsReaderP252BResultCode.Timeout);
		}
		
		// Check responsed data
		res = mPacket.getData();
		// A completed wait with no data leaves mData null, which is reported as InvalidResponse.
		resLen = (res == null) ? 0 : res.length;
		if (res == null) {
			AsReaderP252BLog.e(TAG, "ERROR. sendPacket(%02X, %02X, {%s}) - Failed to not response [%4d:%s]", AsReaderP252BDump.dump(data), resLen, AsReaderP252BDump.dump(res));
			Log.i("Update", "null");
			return new AsReaderP252BResultDataValue(AsReaderP252BResultCode.InvalidResponse);
		}

		byte[] resData = null;
		if (resLen > 0) {
			// Response result data
			resData = new byte[resLen];
			System.arraycopy(res, 0, resData, 0, resLen);
		}
		
		Log.i("Update", "return");
		return new AsReaderP252BResultDataValue(AsReaderP252BResultCode.NoError, resData);
	}
	
	/**
	 * Delegates with null data, giving a five-byte frame.
	 */
	private synchronized AsReaderP252BResultDataValue sendPacket(byte cmd, byte subCmd) {
		return sendPacket(cmd, subCmd, null);
	}
	
	/**
	 * Framing, writing and waiting all happen inside this synchronized method, so requests from
	 * different threads are serialized end to end.
	 */
	private synchronized AsReaderP252BResultDataValue sendPacket(byte cmd, byte subCmd, byte[] data) {
		int dataLen = (data == null) ? 0 : data.length;
		// Frame size is 5 + data length: prefix, command and subcommand in front, CR LF after.
		byte[] buf = new byte[5 + dataLen];
		
		try {
			buf[0] = PACKET_PREFIX;
			buf[1] = cmd;
			buf[2] = subCmd;
			
			if ((data != null) && (data.length > 0)) {
				System.arraycopy(data, 0, buf, 3, data.length);
			}
			
			System.arraycopy(PACKET_SUFFIX, 0, buf, 3 + dataLen, PACKET_SUFFIX.length);
		} catch (Exception e) {
			AsReaderP252BLog.e(TAG, e, "ERROR. sendPacket(%02X, %02X, {%s}) - Failed to make send packet", cmd, subCmd, AsReaderP252BDump.dump(data));
			return new AsReaderP252BResultDataValue(AsReaderP252BResultCode.NonSpecificError);
		}
		
		try {
			// setCommand() must run before the write: it raises mIsWaitPacket, which stops the
			// receive thread from reading until waitResponse() is entered, so a fast reply cannot
			// be parsed before a waiter exists.
			mPacket.setCommand(cmd, subCmd);
			AsReaderP252BLog.d(TAG, 8, "SEND. [%4d] [%s]", buf.length, AsReaderP252BDump.dump(buf));
			mDevInterface.write(buf);
		} catch (Exception e) {
			AsReaderP252BLog.e(TAG, e, "ERROR. sendPacket(%02X, %02X, {%s}) - Failed to send data", cmd, subCmd, AsReaderP252BDump.dump(data));
			// Lowering the flag again lets the receive thread resume reading after a failed write,
			// since waitResponse() will not be reached.
			mPacket.mIsWaitPacket = false;
			return new AsReaderP252BResultDataValue(AsReaderP252BResultCode.NonSpecificError);
		}
		
		int resLen;
		byte[] res;
		
		// Start response watcher
		watchStart();

		// Wait for the response
		mPacket.waitResponse();
		
		// Check response timeout
		if (mPacket.isTimeout()) {
			// As in the raw overload, queued bytes are discarded so a late reply cannot be matched
			// to the next request.
			if (mRecvThread != null) {
				mRecvThread.clear();
			}			
			AsReaderP252BLog.e(TAG, "ERROR. sendPacket(%02X, %02X, {%s}) - Failed to response timeout", cmd, subCmd, AsReaderP252BDump.dump(data));
			return new AsReaderP252BResultDataValue(AsReaderP252BResultCode.Timeout);
		}
		
		// Check responsed data
		res = mPacket.getData();
		resLen = (res == null) ? 0 : res.length;
		if (res == null) {
			AsReaderP252BLog.e(TAG, "ERROR. sendPacket(%02X, %02X, {%s}) - Failed to not response [%4d:%s]", cmd, subCmd, AsReaderP252BDump.dump(data), resLen, AsReaderP252BDump.dump(res));
			return new AsReaderP252BResultDataValue(AsReaderP252BResultCode.InvalidResponse);
		}
		
		// Check invalid response result length
		if (res.length < RESULT_CODE_LEN) {
			// Fewer than four bytes cannot hold the hex result code.
			AsReaderP252BLog.e(TAG, "ERROR. sendPacket(%02X, %02X, {%s}) - Failed to invalid response length [%4d:%s]", cmd, subCmd, AsReaderP252BDump.dump(data), resLen, AsReaderP252BDump.dump(res));
			return new AsReaderP252BResultDataValue(AsReaderP252BResultCode.InvalidResponse);
		}
		
		// Check response result value
		// Response result code (Hex)
		String str = new String(res, 0, RESULT_CODE_LEN);
		// Overwritten by the parsed code; a reply whose first four characters are not hexadecimal,
		// or whose value valueOf() rejects with an exception, becomes InvalidResponse.
		AsReaderP252BResultCode result = AsReaderP252BResultCode.NoError;
		try {
			// The first four bytes are ASCII hex: "0000" gives 0 and "001F" gives 31, which
			// valueOf() then maps to a result code.
			int val = Integer.parseInt(str, 16);
			result = AsReaderP252BResultCode.valueOf(val);
		} catch (Exception e) {
			AsReaderP252BLog.e(TAG, e, "ERROR. sendPacket(%02X, %02X, {%s}) - Failed to parse result code [%4d:%s]", cmd, subCmd, AsReaderP252BDump.dump(data), resLen, AsReaderP252BDump.dump(res));
			return new AsReaderP252BResultDataValue(AsReaderP252BResultCode.InvalidResponse);
		}
		
		// Response result data
		byte[] resData = null;
		// Bytes after the result code are the value; a reply of exactly four bytes carries null
		// data.
		int resDataLen = resLen - RESULT_CODE_LEN;
		if (resDataLen > 0) {
			resData = new byte[resDataLen];
			System.arraycopy(res, RESULT_CODE_LEN, resData, 0, resDataLen);
		}

		AsReaderP252BResultDataValue value = new AsReaderP252BResultDataValue(result, resData);
		AsReaderP252BLog.i(TAG, 5, "INFO. sendPacket(%02X, %02X, {%s}) - [%s]", cmd, subCmd, AsReaderP252BDump.dump(data), value);
		
		return value;
	}
	
	/**
	 * Maps parameter codes to readable labels; any code outside the switch gives "Unknown - [XX]"
	 * with the code in two hex digits.
	 */
	private String getSubCmdDescription(byte cmd) {
		switch (cmd) {
		case PARAM_REGION:
			return "Region";
		case PARAM_MASK:
			return "Mask";
		case PARAM_EPC_MASK:
			return "EPC Mask";
		case PARAM_EPC_MASK_DATA:
			return "EPC Mask Data";
		case PARAM_MASK_TYPE:
			return "Mask Type";
		case PARAM_LINK_PROFILE:
			return "Link Profile";
		case PARAM_BUZZER:
			return "Buzzer";
		case PARAM_AUTO_OFF_TIME:
			return "Auto Off Time";
		case PARAM_DISPLAY_OFF_TIME:
			return "Display Off Time";
		case PARAM_LBT:
			return "LBT";
		case PARAM_LBT_MASK:
			return "LBT Mask";
		case PARAM_CONTINUOUS_MODE:
			return "Continuous Mode";
		case PARAM_POWER_GAIN:
			return "Power Gain";
		case PARAM_POWER_GAIN_RANGE:
			return "Power Gain Range";
		case PARAM_Q_VALUE:
			return "Q Value";
		case PARAM_ACCESS_PASSWORD:
			return "Access Password";
		case PARAM_SERIAL_NUMBER:
			return "Serial Number";
		case PARAM_REPORT_RSSI:
			return "Report RSSI";
		case PARAM_MIN_Q:
			return "Min Q";
		case PARAM_MAX_Q:
			return "Max Q";
		case PARAM_INVENTORY_SESSION:
			return "Inventory Session";
		case PARAM_INVENTORY_TIME:
			return "Inventory Time";
		case PARAM_IDLE_TIME:
			return "Idle Time";
		case PARAM_OPERATION_TIME:
			return "Operation Time";
		case PARAM_SESSION_FLAG:
			return "Session Flag";
		case PARAM_FIRMWARE_VERSION:
			return "Firmware Version";
		case PARAM_BATTERY_STATUS:
			return "Battery Status";
		default:
			return String.format(Locale.US, "Unknown - [%02X]", cmd);
		}
	}
	
	/**
	 * Drops the last CRC_LENGTH characters, so "ABCD1234" becomes "ABCD"; a string shorter than
	 * four characters is returned unchanged.
	 */
	private String getDetachCRC(String value) {
		if (value.length() < CRC_LENGTH) {
			return value;
		}
		
		return value.substring(0, value.length() - CRC_LENGTH);
	}
	
	/**
	 * Sends the resume frame only when flow control is on and a pause is in effect; on a failed
	 * write mIsXoff is set back so the next call retries.
	 */
	private void sendXon() {
		
		if ((mIsXoff == true) && (mUseControl == true)) {
			mIsXoff = false;
			byte[] buf = new byte[] { 0x7E, 0x78, 0x6F, 0x6E, 0x0D, 0x0A };
			try {
				AsReaderP252BLog.d(TAG, 8, "SEND. [%4d] [%s]", buf.length, AsReaderP252BDump.dump(buf));
				mDevInterface.write(buf);
			} catch (Exception e) {
				AsReaderP252BLog.e(TAG, e, "ERROR. sendXon() - Failed to send data [%s]", AsReaderP252BDump.dump(buf));
				mIsXoff = true;
				return;
			}
			
			AsReaderP252BLog.i(TAG, 5, "INFO. sendXon()");
		}
	}
	
	/**
	 * Sends the pause frame only once per pause; a failed write clears mIsXoff so a later call
	 * tries again.
	 */
	private void sendXoff() {
		if ((mIsXoff == false) && (mUseControl == true)) {
			mIsXoff = true;
			byte[] buf = new byte[] { 0x7E, 0x78, 0x6F, 0x66, 0x66, 0x0D, 0x0A };
			try {
				AsReaderP252BLog.d(TAG, 8, "SEND. [%4d] [%s]", buf.length, AsReaderP252BDump.dump(buf));
				mDevInterface.write(buf);
			} catch (Exception e) {
				AsReaderP252BLog.e(TAG, e, "ERROR. sendXoff() - Failed to send data [%s]", AsReaderP252BDump.dump(buf));
				mIsXoff = false;
				return;
			}
			
			AsReaderP252BLog.i(TAG, 5, "INFO. sendXoff()");
		}
	}
	
	/**
	 * Holds the state of the one request awaiting a reply; sender threads wait on its monitor and
	 * the receive thread or the Watcher wakes them.
	 */
	private class Packet {
		private byte mCmd;
		private byte mSubCmd;
		private byte[] mData;
		/**
		 * True from the start of waitResponse() until a reply or timeout; setResponse() only
		 * accepts data while it is set.
		 */
		private boolean mIsWaitResponse;
		private boolean mIsTimeout;
		/**
		 * True from setCommand() until waitResponse() begins; while set, the receive thread does
		 * not read the stream.
		 */
		private boolean mIsWaitPacket;
		
		public Packet() {
			mCmd = mSubCmd = 0;
			mData = null;
			mIsWaitResponse = false;
			mIsTimeout = false;
			mIsWaitPacket = false;
		}
		
		/**
		 * Resets the reply, timeout and wait flags left by the previous request before the next
		 * frame is written.
		 */
		private void setCommand(byte cmd, byte subCmd) {
			mCmd = cmd;
			mSubCmd = subCmd;
			mData = null;
			mIsWaitResponse = false;
			mIsTimeout = false;
			mIsWaitPacket = true;
			
			AsReaderP252BLog.i(TAG, 5, "INFO. Packet.setCommand(%02X, %02X)", cmd, subCmd);
		}
		
		/**
		 * Runs under the Packet monitor. setResponse() must take the same monitor to notify, so it
		 * cannot deliver until this thread is inside wait(). Clearing mIsWaitPacket here lets the
		 * receive thread resume reading. No reply within the wait is a timeout, and a later reply
		 * no longer counts as this one's.
		 */
		private synchronized void waitResponse() {
			try {
				mIsWaitResponse = true;
				mIsWaitPacket = false;
				wait(3000);
				setTimeout();
			} catch (InterruptedException e) {
				AsReaderP252BLog.e(TAG, e, "ERROR. Packet.waitResponse() - Failed to wait [0x%02X, 0x%02X] response", mCmd, mSubCmd);
				return;
			}
			
			AsReaderP252BLog.i(TAG, 5, "INFO. Packet.waitResponse()");
		}
		
		/**
		 * mIsWaitResponse is raised before the write, so a reply parsed right away is accepted;
		 * its notify still waits for this thread to release the monitor inside wait().
		 */
		private synchronized boolean waitResponse(byte[] buf) {
			try {
				Log.i("Update", "waitResponse");
				mIsWaitResponse = true;
				mIsWaitPacket = false;
				try {
					AsReaderP252BLog.d(TAG, 8, "SEND. [%4d] [%s]", buf.length, AsReaderP252BDump.dump(buf));
					mDevInterface.write(buf);
				} catch (Exception e) {
					Log.i("Update", "catch2");
					mIsWaitResponse = false;
					return false;
				}
				// If the wait ends with no reply, setTimeout() sees mIsWaitResponse still true and
				// marks the request timed out.
				wait(3000);
				setTimeout();
			} catch (InterruptedException e) {
				AsReaderP252BLog.e(TAG, e, "ERROR. Packet.waitResponse() - Failed to wait [0x%02X, 0x%02X] response", mCmd, mSubCmd);
				return false;
			}
			
			AsReaderP252BLog.i(TAG, 5, "INFO. Packet.waitResponse()");
			return true;
		}
		
		/**
		 * Returns whether a sender was waiting; false tells Analysis() the packet was unsolicited.
		 * Copies length bytes from offset, so the reply data starts after the command and
		 * subcommand.
		 */
		private boolean setResponse(byte cmd, byte subCmd, byte[] data, int offset, int length) {
			boolean res = mIsWaitResponse;
			if (mIsWaitResponse == true) {
				watchReset();
				
				mData = new byte[length];
				System.arraycopy(data, offset, mData, 0, length);
				mIsWaitResponse = false;

				// The lock is mPacket, the same object as this Packet, so notify() runs while
				// holding its own monitor as Java requires.
				synchronized (mPacket) {
					notify();
				}
			}
			
			AsReaderP252BLog.i(TAG, 5, "INFO. Packet.setResponse(%02X, %02X, {%s}, %d, %d)", cmd, subCmd, AsReaderP252BDump.dump(data, offset, length), offset, length);
			return res;
		}
		
		/**
		 * Stores the array without copying and records cmd in mSubCmd; it has no caller in the
		 * code shown.
		 */
		private boolean setResponse(byte cmd, byte[] data) {
			boolean res = mIsWaitResponse;
			if (mIsWaitResponse == true) {
				watchReset();
				
				mSubCmd = cmd;
				mData = data;
				mIsWaitResponse = false;
				
				AsReaderP252BLog.d(TAG, 5, "DEBUG. Packet.setResponse() - Enter notify(%d)", Thread.currentThread().getId());
				synchronized (mPacket) {
					notify();
				}
				AsReaderP252BLog.d(TAG, 5, "DEBUG. Packet.setResponse() - Leave notify(%d)", Thread.currentThread().getId());
			}
			
			AsReaderP252BLog.i(TAG, 5, "INFO. Packet.setResponse(%02X, {%s})", cmd, AsReaderP252BDump.dump(data));
			return res;
		}
		
		/**
		 * Called at the end of each wait, by the Watcher and by Watcher.cancel(); it only acts
		 * while a reply is awaited, so calling it after a reply arrived changes nothing.
		 */
		private void setTimeout() {
			if (mIsWaitResponse == true) {				
				synchronized (this) {
					watchReset();

					mData = null;
					mIsTimeout = true;
					notifyAll();

					mIsWaitResponse = false;
				}
			}
			
			// Logs only for framed requests; sendData() uses zero for both codes.
			if ((mCmd != 0) && (mSubCmd != 0)) {
				AsReaderP252BLog.i(TAG, 5, "INFO. setTimetout(%02X, %02X)", mCmd, mSubCmd);
			}
		}
		
		public byte[] getData() {
			return mData;
		}
		
		private boolean isTimeout() {
			return mIsTimeout;
		}
		
		/**
		 * Polled by the receive thread to decide whether it may read the stream.
		 */
		private boolean isWaitPacket() {
			return mIsWaitPacket;
		}
	}
	
	/**
	 * Polls every 500 ms and ends a request's wait early once mTimeout milliseconds have passed
	 * since watchStart() with no reply.
	 */
	private class Watcher extends Thread {
		private static final long WATCHER_SLEEP_TIME = 500;
		
		/**
		 * The run loop continues while this is true; run() sets it true on entry and cancel() sets
		 * it false.
		 */
		private boolean mIsCanceled = false;

		public void run() {
			mIsCanceled = true;

			while (mIsCanceled == true) {
				try {
					Thread.sleep(WATCHER_SLEEP_TIME );
				} catch (InterruptedException e) {
					break;
				}
				
				try {
					// isWatching() is false after a reply or reset, so idle periods cost only the
					// sleep.
					if (isWatching()) {
						long elapsed = watchElapsed();
						// A reply resets the watch to zero, so only an unanswered send gets here.
						// With 500 ms polling, a timeout of t ms fires t to t + 500 ms after
						// watchStart(); the sender's own 3 s wait ends first when t is longer, as
						// with the default 3500 ms. A timeout of zero or less never fires; the
						// watch is just cleared.
						if (elapsed > mTimeout) {
							if (mTimeout > 0) {
								mPacket.setTimeout();
							}
							watchReset();
						}
					}
				} catch (Exception e) {
					break;
				}
			}
			
			AsReaderP252BLog.i(TAG, 5, "--- INFO. $Watcher.run()");
		}

		/**
		 * The interrupt breaks the sleep so join() returns quickly; the forced timeout afterwards
		 * wakes any sender still waiting.
		 */
		public void cancel() {
			mIsCanceled = false;
			
			interrupt();
			try {
				join();
				mPacket.setTimeout();
				watchReset();
			} catch (Exception ex) {
				AsReaderP252BLog.e(TAG, "ERROR. $Watcher.cancel() - Failed to join");
			}
		}
	}
	
	/**
	 * Reads the stream into a byte queue, cuts complete frames out of it and passes each frame to
	 * Analysis().
	 */
	private class ReceiveThread extends Thread {
		private static final int POS_CMD = 1;
		private static final int POS_SUB_CMD = 2;
		/**
		 * Offset of the first data byte from the prefix: one prefix, one command and one
		 * subcommand byte.
		 */
		private static final int POS_DATA = 3;
		/**
		 * Offset of the EPC length byte in an access-result event: 3 header bytes, a 4-character
		 * result code, a separator, the action byte and another separator.
		 */
		private static final int POS_RESULT_DATA = 10;
		private InputStream mReader;
		private AsReaderP252BByteQueue mQueue;
		
		private ReceiveThread(InputStream stream) {
			mReader = stream;
			mQueue = new AsReaderP252BByteQueue();
		}

		/**
		 * Called after a timeout so partial bytes of an unanswered reply do not become the start
		 * of the next parse.
		 */
		public void clear() {
			mQueue.clear();
		}
		
	    /**
	     * Reports bytes still pending in the stream; an IOException counts as zero, which falls
	     * below MIN_RECV_BUFFER.
	     */
	    private int getRecvSize() {
	    	int size = 0;

	    	try {
	    		size = mReader.available();
	    	} catch (IOException ignored) {
	    	}

	    	return size;
	    }

		public void run() {
			// Sized by the device constant, so one read() returns at most that many bytes.
			byte[] buff = new byte[AsReaderP252BDevice.MAX_BUFFER_SIZE];
			int readBytes;

			mPaused = false;
			
			AsReaderP252BLog.i(TAG, 5, "+++ INFO. $ReceiveThread.run()");
			// cancel() sets mReader to null, ending this loop; a read error or end of stream also
			// ends it.
			while (mReader != null) {				
				try {
					// Sleeps 10 ms when nothing is available or a sender is between setCommand()
					// and waitResponse(), so a reply stays in the stream until its waiter is
					// ready.
					if (!((mReader.available() > 0) && (mPacket.isWaitPacket() != true))) {
						AsReaderP252BSysUtil.sleep(10);
						continue;
					}
					
					readBytes = mReader.read(buff);
					if (readBytes < 0) {
						AsReaderP252BLog.e(TAG, "ERROR. $ReceiveThread.run() - Failed to receive data [%d]", readBytes);
						break;
					}
				} catch (IOException e) {
					AsReaderP252BLog.e(TAG, e, "ERROR. $ReceiveThread.run() - Failed to receive data");
					break;
				}
				
				if (readBytes <= 0) {
					AsReaderP252BLog.d(TAG, 5, "@@@@ DEBUG. $ReceiveThread.run() - Invalid read data length [%d]", readBytes);
					break;
				}

				// Hysteresis on pending bytes: above 2048 the reader is paused, below 1024 it is
				// resumed, and between them the state is kept.
				if (mUseControl == true) {		
					int bufLen = getRecvSize();
	
					if (bufLen > MAX_RECV_BUFFER) {
						if (mPaused != true) {
							sendXoff();
							mPaused = true;
						}						
					} else if (bufLen < MIN_RECV_BUFFER) {
						if (mPaused == true) {
							sendXon();
							mPaused = false;
						}
					}
				}

				// Bytes are queued before parsing, so a frame split over several reads is
				// completed by later reads.
				mQueue.enqueue(buff, 0, readBytes);
				
				AsReaderP252BLog.e(TAG, "-------------RECV. [%4d] [%s]", readBytes, AsReaderP252BDump.dump(buff, readBytes));
				AsReaderP252BLog.d(TAG, 8, "RECV. [%4d] [%s]", readBytes, AsReaderP252BDump.dump(buff, readBytes));
				boolean isParsing = true;
				
				// Extracts every complete frame now queued; the loop stops when no prefix, no
				// terminator or too few bytes remain, and waits for the next read.
				while ((mReader != null) && (isParsing == true)){
					// Flow control is checked again on each frame, so a long parsing run can still
					// pause the reader.
					if (mUseControl == true) {
						readBytes = getRecvSize();

						AsReaderP252BLog.d(TAG, 5, "@@@@ DEBUG. Receive size : %d", readBytes);
						if (readBytes > MAX_RECV_BUFFER) {
							sendXoff();
						} else if (readBytes < MIN_RECV_BUFFER) {
							sendXon();
						}
					}

					int count = mQueue.getCount();
					if (count <= 0) {
						isParsing = false;
						continue;
					}
					
					// Bytes before the first prefix are left in the queue here; the index of the
					// prefix is the start of the frame.
					int start = mQueue.findByte(PACKET_PREFIX);
					if (start < 0) {
						isParsing = false;
						continue;
					}
					
					// Command and subcommand sit at fixed offsets from the prefix and decide how
					// the end of the frame is found.
					byte cmd = (byte) mQueue.peek(mQueue.next(start + POS_CMD));
					byte subCmd = (byte) mQueue.peek(mQueue.next(start + POS_SUB_CMD));
					
					int end;
					int len;
					// Tag and access events carry binary EPC bytes that may contain CR LF, so
					// their terminator search starts only after the EPC field given by the length
					// byte.
					if (cmd == CMD_EVENT) {
						if (subCmd == EVENT_TAG_VALUE) {
							// Only the low 7 bits give the EPC length; for example 0x0C gives 12,
							// and the terminator search begins 15 bytes after the prefix.
							int epcLen = mQueue.peek(mQueue.next(start + POS_DATA)) & 0x7F;
							
							if (count < POS_DATA + epcLen) {
								isParsing = false;
								continue;
							}
							
							// A terminator found past the EPC field marks the end of the frame;
							// bytes after the EPC, such as RSSI and frequency, are part of it.
							end = mQueue.findPattern(PACKET_SUFFIX, mQueue.next(start + POS_DATA + epcLen));
							
							if (end < 0) {
								isParsing = false;
								continue;
							}
							
							// Frame length from the prefix to the terminator; a frame shorter than
							// header plus EPC is left for more data.
							len = mQueue.getCount(start, end);
							
							if (len < (POS_DATA + epcLen)) {
								isParsing = false;
								AsReaderP252BLog.e(TAG, "Not enough packet's length");
								continue;
							}
						} else if (subCmd == EVENT_ACCESS_RESULT) {
							// The length byte sits at offset 10, after the result code and action;
							// for example 0x10 gives 16, so at least 26 queued bytes are required.
							int epcLen = mQueue.peek(mQueue.next(start + POS_RESULT_DATA)) & 0x7F;
							
							if (count < POS_RESULT_DATA + epcLen) {
								isParsing = false;
								continue;
							}
							
							end = mQueue.findPattern(PACKET_SUFFIX, mQueue.next(start + POS_RESULT_DATA + epcLen));
							
							if (end < 0) {
								isParsing = false;
								continue;
							}
							
							len = mQueue.getCount(start, end);
							
							if (len < (POS_RESULT_DATA + epcLen)) {
								isParsing = false;
								continue;
							}
						} else if (subCmd == EVENT_HTTAG_VALUE) {
							// Humiture tag events use the same layout rule as plain tag events:
							// length byte at offset 3 and the terminator searched after the EPC.
							int epcLen = mQueue.peek(mQueue.next(start + POS_DATA)) & 0x7F;
							
							if (count < POS_DATA + epcLen) {
								isParsing = false;
								continue;
							}
							
							end = mQueue.findPattern(PACKET_SUFFIX, mQueue.next(start + POS_DATA + epcLen));
							
							if (end < 0) {
								isParsing = false;
								continue;
							}
							
							len = mQueue.getCount(start, end);
							
							if (len < (POS_DATA + epcLen)) {
								isParsing = false;
								AsReaderP252BLog.e(TAG, "Not enough packet's length");
								continue;
							}
						} else if (subCmd == EVENT_BARCODE_VALUE) {
							// Barcode data ends right before the stop packet
							end = mQueue.findPattern(PACKET_STOP, mQueue.next(start + POS_CMD));
							if (end < 0) {
								isParsing = false;
								continue;
							}

							// end now points at the CR LF before the stop frame, so the barcode
							// data excludes it and the stop frame stays queued to be parsed on the
							// next pass.
							end -= PACKET_SUFFIX.length;
							len = mQueue.getCount(start, end);
						} else {
							// Other events contain only text, so the first CR LF after the command
							// byte ends them.
							end = mQueue.findPattern(PACKET_SUFFIX, mQueue.next(start + POS_CMD));
							if (end < 0) {
								isParsing = false;
								continue;
							}
							
							len = mQueue.getCount(start, end);
						}
					} else {
						// Replies and acknowledgements end at the first CR LF after the command
						// byte.
						end = mQueue.findPattern(PACKET_SUFFIX, mQueue.next(start + POS_CMD));
						
						if (end < 0) {
							isParsing = false;
							continue;
						}
						
						len = mQueue.getCount(start, end);						
					}
					
					// Copies the frame from the prefix up to the terminator, without the CR LF;
					// the copy must match len or parsing stops until more data arrives.
					byte[] buf = mQueue.dequeue(start, mQueue.next(end));
					if (buf != null) {
						if (buf.length != len) {
							isParsing = false;
							continue;
						}
					} else {
						AsReaderP252BLog.e(TAG, "ERROR. $ReceiveThread.run() - Failed to empty queue [%s]", "RFID Mode");
						isParsing = false;
						continue;
					}
					
					// Discards the queue through the frame's CR LF so the next search starts with
					// the following byte.
					mQueue.remove(mQueue.next(end + PACKET_SUFFIX.length));
					// Analysis runs on this thread, so listener callbacks run on the receive
					// thread and a slow listener delays further reads.
					Analysis(buf);
				};
			}
			
			AsReaderP252BLog.i(TAG, 5, "--- INFO. $ReceiveThread.run()");
		}
		
		public void cancel() {
			try {
				// Closing the stream unblocks a pending read and makes it throw, ending run();
				// mReader is then nulled as the loop's exit condition.
				mReader.close();
			} catch (Exception ex) {
				AsReaderP252BLog.e(TAG, ex, "ERROR. $ReceiveThread.cancel() - Failed to close InputStream");
			}
			
			mReader = null;
			
			if (isAlive() == true) {
				try {
					join(); 
				} catch (InterruptedException e) {
					AsReaderP252BLog.e(TAG, e, "ERROR. $ReceiveThread.cancel() - Failed to join receive thread");
				}
			}
		}
		
		/**
		 * Dispatches one frame by command byte: replies go to the waiting sender, unsolicited
		 * acknowledgements update mLastCmd and the action state, and events are parsed for the
		 * listener.
		 */
		private void Analysis(byte[] packet) {			
			AsReaderP252BLog.i(TAG, 5, "+++ INFO. Analysis({%s})", AsReaderP252BDump.dump(packet));
			
			byte cmd = packet[POS_CMD];
			byte subCmd = packet[POS_SUB_CMD];
			// Data length without prefix, command and subcommand; the CR LF was already cut off,
			// so a 10-byte frame yields 7 data bytes.
			int length = packet.length - POS_DATA;
			
			// During initialization only set and get parameter replies pass, so a sender waiting
			// on them is still answered.
			if((mIsInitCompleted == false) && (cmd!=CMD_SET_RESULT) && (cmd!=CMD_PARAMETER_VALUE))
			{
				AsReaderP252BLog.e(TAG, "wait for initialization. skip it.");
				return;
			}
			
			// Any accepted packet shows the link is alive, so the watcher's timer is cleared even
			// for events.
			watchReset();

			switch (cmd) {
			case CMD_COMMAND_ACK:
				// When a sender is waiting, the acknowledgement becomes its reply and none of the
				// unsolicited handling below runs.
				if (mPacket.setResponse(cmd, subCmd, packet, POS_DATA, length) != true) {
					// An acknowledgement no one waits for answers an earlier commandAsync(); only
					// the subcommands listed here change state, others are ignored.
					switch (subCmd) {
					case SUBCMD_SAVE_PARAMETER:
					case SUBCMD_DEFAULT_PARAMETER:
						mUseControl = false;
						mLastCmd = AsReaderP252BCommandType.None;
						break;
					case SUBCMD_INVENTORY:
					case SUBCMD_READ_MEMORY:
					case SUBCMD_WRITE_MEMORY:
					case SUBCMD_KILL:
					case SUBCMD_LOCK:
					case SUBCMD_STOP_OPERATION:
						// Only the stop acknowledgement frees mLastCmd; acknowledgements of
						// inventory and the other operations just report the new action state,
						// leaving the protocol busy.
						if (subCmd == SUBCMD_STOP_OPERATION) {
							mLastCmd = AsReaderP252BCommandType.None;							
						}
						AsReaderP252BLog.d(TAG, 5, "@@@@ DEBUG. Analysis() - onActionChanged(%02X[%c])", subCmd, subCmd);
						// The acknowledged subcommand byte is converted directly into an action
						// state for the listener.
						mListener.onActionChanged(AsReaderP252BActionState.valueOf(subCmd));
						break;
					// The buzzer start subcommand and 0x76 both end the operation: flow control is
					// turned off, the busy flag is cleared and Stop is reported.
					case SUBCMD_BUZZER_START:
					case 0x76:
						mUseControl = false;
						mLastCmd = AsReaderP252BCommandType.None;	
						mListener.onActionChanged(AsReaderP252BActionState.Stop);
						break;
					}
				}
				break;
			case CMD_PARAMETER_VALUE:
			case CMD_SET_RESULT:
				// A reply nobody waits for, for example after a timeout, is logged and dropped.
				if (mPacket.setResponse(cmd, subCmd, packet, POS_DATA, length) != true) {
					AsReaderP252BLog.e(TAG, "@@@@ ERROR. Analysis() - setResponse failed");
				}
				break;
			// Unknown event subcommands fall through the switch and are dropped.
			case CMD_EVENT:
				switch (subCmd) {
				case EVENT_ACCESS_RESULT:
					onAccessResult(packet, POS_DATA, length);
					break;
				case EVENT_REMOTE_KEY:
					onRemoteKey(packet, POS_DATA, length);
					break;
				case EVENT_TAG_VALUE:
					onTagValue(packet, POS_DATA, length);
					break;
				case EVENT_BARCODE_VALUE:
					onBarcodeValue(packet, POS_DATA, length);
					break;
				case EVENT_HTTAG_VALUE:
					onHumitureTagValue(packet, POS_DATA, length);
					break;
				}
				break;
			}
		}
	}
	
	/**
	 * The first two data bytes are the type as ASCII hex and the rest is barcode content; text and
	 * raw bytes are delivered as two separate callbacks.
	 */
	private void onBarcodeValue(byte[] packet, int offset, int length) { // Barcode
		AsReaderP252BBarcodeType type;
		String data;
		try {
			// Two characters read as base 16; for example '1' and 'C' give 0x1C, which
			// getBarcodeType() maps to QR.
			byte val = AsReaderP252BStringConvert.getByte(String.format(Locale.US, "%c%c", packet[offset], packet[offset + 1]), 16);
			type = getBarcodeType(val);
			// On any failure here the type falls back to NoRead and the text to empty, but the raw
			// bytes below are still copied and delivered.
			data = new String(packet, offset + 2, length - 2, mCharset);
		} catch (Exception e) {
			AsReaderP252BLog.e(TAG, e, "ERROR. onBarcodeValue([%s], %d, %d)", AsReaderP252BDump.dump(packet, offset, length), offset, length);
			type = AsReaderP252BBarcodeType.BarcodeTypeNoRead;
			data = "";
		}
		
		byte[] newData = new byte[length - 2];
		System.arraycopy(packet, offset + 2, newData, 0, length - 2);
		mListener.onReadBarcode(type, data);
		mListener.onReadBarcode(type, newData);
	}
	
	/**
	 * Parses an inventory tag event; a read past the end of the packet throws, is caught and drops
	 * the tag without a callback.
	 */
	private void onTagValue(byte[] packet, int offset, int length) { // Rfid
		String tag;
		double rssi = 0;
		double phase = 0;
		double frequency = 0;
		
		try {
			// Length byte plus that many bytes: a length byte of 0x0C gives 13 bytes, and the hex
			// string includes the length byte itself.
			int tagLen = (packet[offset] & 0x7F) + 1;
			tag = AsReaderP252BBitConvert.getHexString(packet, offset, tagLen);

			// Extra fields exist only when data continues past the EPC; one byte after the EPC is
			// skipped before the RSSI byte.
			if (tagLen < length) {
				if (offset+tagLen+1 <= packet.length) {
					int tempRssi = packet[offset+tagLen+1] & 0xFF;
					// Top five bits are an exponent and the low three a mantissa in eighths: 0x5A
					// gives 2^11 × 1.25 = 2560, and 20 × log10(2560) − 110 ≈ −41.8; a raw 0 gives
					// −110.
					rssi = 20 * Math.log10(Math.pow(2, (tempRssi>>3)&0x1F) * (1+ (tempRssi & 0x07)/Math.pow(2, 3))) - 110;
				}
				
				if (offset+tagLen+2 <= packet.length) {
					int tempPhase = packet[offset+tagLen+2] & 0xFF;
					// Scales 0 to 128 onto 0 to 360 degrees, so a raw 64 gives 180.
					phase = tempPhase / 128.0 * 360.0;
				}
				
				if (offset+tagLen+6 <= packet.length) {
					// Four big-endian bytes divided by 1000; for example 00 0D C2 E0 is 901856,
					// reported as 901.856.
					double tempfrequency = (packet[offset+tagLen+6] & 0xFF)
							+ ((packet[offset+tagLen+5] & 0xFF)<<8)
							+ ((packet[offset+tagLen+4] & 0xFF)<<16)
							+ ((packet[offset+tagLen+3] & 0xFF)<<24);
					frequency = tempfrequency / 1000;
				}
			}
		} catch (Exception e) {
			AsReaderP252BLog.e(TAG, e, "ERROR. Failed to parsing receive data [%4d:%s]", length, AsReaderP252BDump.dump(packet, offset, length));
			return;
		}
		
		mListener.onReadTag(AsReaderP252BActionState.Inventory, tag, rssi, phase, frequency);
	}
	

	/**
	 * Same layout as a tag event, followed by a flag byte choosing temperature or humidity and a
	 * two-byte reading.
	 */
	private void onHumitureTagValue(byte[] packet, int offset, int length) { // Rfid
		String tag;
		double rssi = 0;
		double phase = 0;
		double frequency = 0;
		boolean isTemperature = false;
		double temperature = 0;
		double humidity = 0;
		
		try {
			int tagLen = (packet[offset] & 0x7F) + 1;
			tag = AsReaderP252BBitConvert.getHexString(packet, offset, tagLen);

			if (tagLen < length) {
				if (offset+tagLen+1 <= packet.length) {
					int tempRssi = packet[offset+tagLen+1] & 0xFF;
					rssi = 20 * Math.log10(Math.pow(2, (tempRssi>>3)&0x1F) * (1+ (tempRssi & 0x07)/Math.pow(2, 3))) - 110;
				}
				
				if (offset+tagLen+2 <= packet.length) {
					int tempPhase = packet[offset+tagLen+2] & 0xFF;
					phase = tempPhase / 128.0 * 360.0;
				}
				
				if (offset+tagLen+6 <= packet.length) {
					double tempfrequency = (packet[offset+tagLen+6] & 0xFF)
							+ ((packet[offset+tagLen+5] & 0xFF)<<8)
							+ ((packet[offset+tagLen+4] & 0xFF)<<16)
							+ ((packet[offset+tagLen+3] & 0xFF)<<24);
					frequency = tempfrequency / 1000;
				}
				
				// An ASCII '1' selects temperature; any other value, or a packet too short to hold
				// the flag, selects humidity.
				if (offset+tagLen+7 <= packet.length) {
					if (packet[offset+tagLen+7] == '1')
						isTemperature = true;
					else
						isTemperature = false;
				}
				
				
				if (isTemperature) {
					if (offset+tagLen+9 <= packet.length) {
						// Low 7 bits of the first byte are the high byte and bit 7 is the sign, in
						// hundredths: 0x89 0xC4 gives 2500, then 25.00, then −25.00.
						temperature = (packet[offset+tagLen+9]&0xFF) + ((packet[offset+tagLen+8]&0xFF)<<8&0x007F00);
						temperature /= 100.0;
						
						if ((packet[offset+tagLen+8] & 0x80) == 0x80)
							temperature *= -1;
						
					}						
				} else {
					if (offset+tagLen+9 <= packet.length) {
						// Humidity is the plain 16-bit big-endian value without scaling; 0x01 0x2C
						// gives 300.
						humidity = (packet[offset+tagLen+9]&0xFF) + ((packet[offset+tagLen+8]&0xFF)<<8&0x00FF00);
					}		
				}
				
				// Zeroes the signal fields when RSSI reporting is off, while temperature or
				// humidity is still reported.
				if (mIsReportRssi != true) {
					rssi = 0;
					phase = 0;
					frequency = 0;
				}
			}
		} catch (Exception e) {
			AsReaderP252BLog.e(TAG, e, "ERROR. Failed to parsing receive data [%4d:%s]", length, AsReaderP252BDump.dump(packet, offset, length));
			return;
		}
		
		
		if (isTemperature)
			mListener.onReadTemperatureTag(AsReaderP252BActionState.Inventory, tag, rssi, phase, frequency, temperature);
		else
			mListener.onReadHumidityTag(AsReaderP252BActionState.Inventory, tag, rssi, phase, frequency, humidity);

	}

	/**
	 * Parses a tag access result: a hex result code, a comma-bounded action byte, the EPC, then
	 * optional RSSI, phase, frequency and, for memory reads, the read data.
	 */
	private void onAccessResult(byte[] packet, int offset, int length) {
		AsReaderP252BResultCode code = AsReaderP252BResultCode.NoError;
		AsReaderP252BActionState action = AsReaderP252BActionState.Stop;
		String epc = "";
		StringBuilder sbTag = new StringBuilder();
		int epcLen = 0;
		double rssi = 0;
		double phase = 0;
		double frequency = 0;
		
		try {
			// The first four characters are a hex result code, as in command replies; shorter data
			// keeps NoError.
			if (length >= 4) {
				int temp = AsReaderP252BBitConvert.getInteger(packet, offset, 4, 16);
				code = AsReaderP252BResultCode.valueOf(temp);
			}
			
			// The action byte counts only when enclosed by commas (0x2C) at offsets 4 and 6;
			// otherwise Stop is kept.
			if (length >= 7 &&
				packet[offset + 4] == 0x2C &&
				packet[offset + 4 + 2] == 0x2C) {
				action = AsReaderP252BActionState.valueOf(packet[offset + 4 + 1]);
			}
			
			if (length >= 8) {
				// EPC length byte at offset 7 of the data, the same byte the receive thread read
				// at frame offset 10.
				epcLen = packet[offset + 4 + 3] & 0x7F;
				
				if (length >= 8 + epcLen) {
					// The hex EPC includes its length byte; a length of 12 needs at least 20 data
					// bytes.
					epc = AsReaderP252BBitConvert.getHexString(packet, offset + 4 + 3, epcLen + 1);
				}
			}
			
			if (length > 8 + epcLen) {
				// Skips code, commas, action, length byte, EPC and one more byte; with offset 3
				// and epcLen 12 the RSSI sits at packet index 24.
				int index = offset + 4 + 3 + 2 + epcLen;
				
				if (packet.length > 8 + epcLen) {
					if (index <= packet.length) {
						int tempRssi = packet[index] & 0xFF;
						rssi = 20 * Math.log10(Math.pow(2, (tempRssi>>3)&0x1F) * (1+ (tempRssi & 0x07)/Math.pow(2, 3))) - 110;
					}
					if (index + 1 <= packet.length) {
						int tempPhase = packet[index + 1] & 0xFF;
						phase = tempPhase / 128.0 * 360.0;
					}
					if (index + 5 <= packet.length) {
						double tempfrequency = (packet[index + 5] & 0xFF) + 
			                    ((packet[index + 4] & 0xFF)<<8) +
			                    ((packet[index + 3] & 0xFF)<<16) + 
			                    ((packet[index + 2] & 0xFF)<<24);
					frequency = tempfrequency / 1000;
					}
					// For memory reads the data starts seven bytes after the RSSI byte, and commas
					// are removed by splitting on them and joining the pieces.
					if (action == AsReaderP252BActionState.ReadMemory && index + 7 <= packet.length) {
						String str = AsReaderP252BBitConvert.getString(packet, index + 7, packet.length - index - 7);
						String[] values = str.split(",");
						for (int i=0; i<values.length; i++) {
							sbTag.append(values[i]);
						}
					}
				}
				
				// With RSSI reporting off the signal fields are zeroed, while the result code, EPC
				// and read data are still reported.
				if (mIsReportRssi != true) {
					rssi = 0;
					phase = 0;
					frequency = 0;
				}
			}
		} catch (Exception e) {
			AsReaderP252BLog.e(TAG, e, "ERROR. Failed to parse EVENT_ACCESS_RESULT [%4d:%s]", length, AsReaderP252BDump.dump(packet, offset, length));
			return;
		}
		
		mListener.onAccessResult(code, action, epc, sbTag.toString(), rssi, phase, frequency);
	}
	
	/**
	 * Text is the key type digit, one separator character, then the state number; for example 0,1
	 * gives key type 0 and state valueOf(1).
	 */
	private void onRemoteKey(byte[] packet, int offset, int length) {
		int keyType;
		AsReaderP252BKeyState state;
		
		try {
			// Trailing CR LF is stripped first so the state number parses cleanly.
			String val = AsReaderP252BBitConvert.getString(packet, offset, length).replace("\r\n", "");
			keyType = Integer.parseInt(val.substring(0, 1));
			int intVal = Integer.parseInt(val.substring(2));
			state = AsReaderP252BKeyState.valueOf(intVal);
		} catch (Exception ex) {
			AsReaderP252BLog.e(TAG, ex, "ERROR. Failed to parse remote key [%4d:%s]", length, AsReaderP252BDump.dump(packet, offset, length));
			return;
		}
		
		// Key type 0 is the trigger; every other type is reported as the mode key.
		if (keyType == 0) {
			mListener.onTriggerKeyChanged(state);
		}
		else {
			mListener.onModeKeyChanged(state);
		}
	}
	
	/**
	 * Maps the reader's barcode type code to the enum; several listed codes and every unlisted
	 * code give NoRead.
	 */
	private AsReaderP252BBarcodeType getBarcodeType(byte type) {
		switch(type) {
		case 0x01:
			return AsReaderP252BBarcodeType.BarcodeTypeCode39;
		case 0x02:
			return AsReaderP252BBarcodeType.BarcodeTypeCodabar;
		case 0x03:
			return AsReaderP252BBarcodeType.BarcodeTypeCode128;
		case 0x04:
			return AsReaderP252BBarcodeType.BarcodeTypeIndustrial2Of5;
		case 0x05:
			return AsReaderP252BBarcodeType.BarcodeTypeIATA2Of5;
		case 0x06:
			return AsReaderP252BBarcodeType.BarcodeTypeInterleaved2Of5;
		case 0x07:
			return AsReaderP252BBarcodeType.BarcodeTypeCode93;
		case 0x08:
			return AsReaderP252BBarcodeType.BarcodeTypeUPCA;
		case 0x09:
			return AsReaderP252BBarcodeType.BarcodeTypeUPCE0;
		case 0x0A:
			return AsReaderP252BBarcodeType.BarcodeTypeEAN8;
		case 0x0B:
			return AsReaderP252BBarcodeType.BarcodeTypeEAN13;
		case 0x0C:
			return AsReaderP252BBarcodeType.BarcodeTypeCode11;
		case 0x0D:
			return AsReaderP252BBarcodeType.BarcodeTypeMatrix2Of5;
		case 0x0E:
			return AsReaderP252BBarcodeType.BarcodeTypeMSI;
		case 0x0F:
			return AsReaderP252BBarcodeType.BarcodeTypeEAN128;
		case 0x10:
			return AsReaderP252BBarcodeType.BarcodeTypeUPCE1;
		case 0x11:
			return AsReaderP252BBarcodeType.BarcodeTypePDF417;
		case 0x12:
			return AsReaderP252BBarcodeType.BarcodeTypeNoRead;
		case 0x13:
			return AsReaderP252BBarcodeType.BarcodeTypeUKPlessey;
		case 0x14:
			return AsReaderP252BBarcodeType.BarcodeTypeNoRead;
		case 0x15:
			return AsReaderP252BBarcodeType.BarcodeTypeTriopticCode39;
		case 0x16:
			return AsReaderP252BBarcodeType.BarcodeTypeBooklandEAN;
		case 0x17:
			return AsReaderP252BBarcodeType.BarcodeTypeCouponCode;
		case 0x18:
			return AsReaderP252BBarcodeType.BarcodeTypeNoRead;
		case 0x19:
			return AsReaderP252BBarcodeType.BarcodeTypeISBT128;
		case 0x1A:
			return AsReaderP252BBarcodeType.BarcodeTypeMicroPDF417;
		case 0x1B:
			return AsReaderP252BBarcodeType.BarcodeTypeDataMatrix;
		case 0x1C:
			return AsReaderP252BBarcodeType.BarcodeTypeQR;
		case 0x1D:
			return AsReaderP252BBarcodeType.BarcodeTypeNoRead;
		case 0x1E:
			return AsReaderP252BBarcodeType.BarcodeTypeNoRead;

		case 0x20:
			return AsReaderP252BBarcodeType.BarcodeTypeCode32;

		case 0x25:
			return AsReaderP252BBarcodeType.BarcodeTypeMaxicode;

		case 0x2C:
			return AsReaderP252BBarcodeType.BarcodeTypeMicroQR;
		case 0x2D:
			return AsReaderP252BBarcodeType.BarcodeTypeAztec;

		case 0x30:
			return AsReaderP252BBarcodeType.BarcodeTypeGS1DataBarRSS14;
		case 0x31:
			return AsReaderP252BBarcodeType.BarcodeTypeGS1DataBarLimitedRSSLimited;
		case 0x32:
			return AsReaderP252BBarcodeType.BarcodeTypeGS1DataBarExpandedRSSExpanded;

		case 0x48:
			return AsReaderP252BBarcodeType.BarcodeTypeUPCAWith2Supps;
		case 0x49:
			return AsReaderP252BBarcodeType.BarcodeTypeUPCE0With2Supps;
		case 0x4A:
			return AsReaderP252BBarcodeType.BarcodeTypeEAN8With2Supps;
		case 0x4B:
			return AsReaderP252BBarcodeType.BarcodeTypeEAN13With2Supps;

		case 0x50:
			return AsReaderP252BBarcodeType.BarcodeTypeUPCE1With2Supps;
		case 0x72:
			return AsReaderP252BBarcodeType.BarcodeTypeChinaPostChinese2Of5;
		case (byte) 0x89:
			return AsReaderP252BBarcodeType.BarcodeTypeUPCE0With5Supps;
		case (byte) 0x8A:
			return AsReaderP252BBarcodeType.BarcodeTypeEAN8With5Supps;
		case (byte) 0x8B:
			return AsReaderP252BBarcodeType.BarcodeTypeEAN13With5Supps;

		case (byte) 0x90:
			return AsReaderP252BBarcodeType.BarcodeTypeUPCE1With5Supps;
		case (byte) 0xFF:
			return AsReaderP252BBarcodeType.BarcodeTypeHanXinCode;
		}
		
		return AsReaderP252BBarcodeType.BarcodeTypeNoRead;
	}
	
	/**
	 * Reads under the watcher's lock when a watcher exists, so the value matches what the Watcher
	 * thread compares against.
	 */
	public int getTimeout() {
		if (mWatcher == null) {
			return mTimeout;
		}
		
		synchronized (mWatcher) {
			return mTimeout;
		}
	}
	
	/**
	 * Ignored while no watcher exists, so calls before start() or after stop() leave the timeout
	 * unchanged; zero or less disables watcher timeouts.
	 */
	public void setTimeout(int timeout) {
		if (mWatcher == null) {
			return;
		}
		
		synchronized (mWatcher) {
			mTimeout = timeout;
		}
	}
	
	/**
	 * Milliseconds the watcher allows for a reply before forcing a timeout.
	 */
	private int mTimeout = DEFAULT_TIMEOUT;
	/**
	 * Start time of the request being watched from elapsedRealtime(); zero means nothing is
	 * watched.
	 */
	private long watchingTime = 0;
	
	/**
	 * Called after each framed send; with no watcher the request relies only on the 3 s wait in
	 * Packet.
	 */
	private void watchStart() {
		if (mWatcher == null) {
			return;
		}
		
		synchronized (mWatcher) {
			watchingTime = SystemClock.elapsedRealtime();
		}
	}
	
	/**
	 * Called on every accepted packet, on each timeout and by the watcher itself, so an answered
	 * request is never timed out later.
	 */
	private void watchReset() {
		if (mWatcher == null) {
			return;
		}
		
		synchronized (mWatcher) {
			watchingTime = 0;
		}
	}
	
	/**
	 * Read without the watcher's lock; a stale value only delays the check by one 500 ms poll.
	 */
	private boolean isWatching() {
		return (watchingTime > 0) ? true : false;
	}
	
	/**
	 * Returns −1 without a watcher; otherwise milliseconds since watchStart(), which the Watcher
	 * compares with mTimeout.
	 */
	private long watchElapsed() {
		if (mWatcher == null) {
			return -1;
		}
		
		synchronized (mWatcher) {
			long res = SystemClock.elapsedRealtime() - watchingTime;
			AsReaderP252BLog.i(TAG, 5, "INFO. watchElapsed() - [%d]", res);
			return res;
		}
	}

	private static final boolean DEBUG = false;
	private static final boolean DEBUG1 = false;

}
