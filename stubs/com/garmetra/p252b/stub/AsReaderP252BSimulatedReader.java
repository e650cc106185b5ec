package com.garmetra.p252b.stub;

import com.garmetra.p252b.rfid.type.AsReaderP252BResultCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

/**
 * STAND-IN for the reader device (no reader can be had here). It speaks the wire format of
 * shared/reader-protocol.md over a pair of byte streams and works out every answer from its
 * settings, the tags in its field and the request. One service thread reads the host's frames
 * (polling available(), as java.io pipes need) and writes every reply and event.
 */
public class AsReaderP252BSimulatedReader {

    private static final int RC_OK = AsReaderP252BResultCode.NoError.getCode();
    private static final int RC_BAD_PARAMETER = AsReaderP252BResultCode.InvalidParameter.getCode();
    private static final int RC_FAILED = AsReaderP252BResultCode.OperationFailed.getCode();
    /** Time the radio takes before the first tag or access result of an operation. */
    private static final long RF_DELAY_MS = 20;
    private static final int[] BAUD_RATES = { 9600, 19200, 38400, 57600, 115200, 230400, 460800, 921600 };

    /**
     * A tag in the reader's field, with its four memory banks in 16-bit words.
     */
    public static class Tag {
        final int[][] mBanks = new int[4][];
        int mLock;
        int mPermaLock;
        int mRssi = 0x50;
        int mPhase = 0x20;
        Double mTemperature;
        Integer mHumidity;

        /**
         * @param epc EPC in hex, a whole number of words; the PC is worked out from its length
         */
        public Tag(String epc) {
            int[] words = words(epc);
            mBanks[0] = new int[4];
            mBanks[1] = new int[2 + words.length];
            mBanks[1][1] = words.length << 11;
            System.arraycopy(words, 0, mBanks[1], 2, words.length);
            mBanks[1][0] = crc16(mBanks[1], 1, mBanks[1].length - 1);
            mBanks[2] = words("E2801100" + epc.substring(Math.max(0, epc.length() - 8)));
            mBanks[3] = new int[32];
        }

        public Tag user(String hex) { int[] w = words(hex); System.arraycopy(w, 0, mBanks[3], 0, w.length); return this; }
        public Tag killPassword(long password) { setPassword(0, password); return this; }
        public Tag accessPassword(long password) { setPassword(2, password); return this; }
        public Tag signal(int rssi, int phase) { mRssi = rssi; mPhase = phase; return this; }
        public Tag temperature(double celsius) { mTemperature = celsius; return this; }
        public Tag humidity(int value) { mHumidity = value; return this; }

        private void setPassword(int word, long password) {
            mBanks[0][word] = (int) ((password >> 16) & 0xFFFF);
            mBanks[0][word + 1] = (int) (password & 0xFFFF);
        }

        long password(int word) {
            return ((long) mBanks[0][word] << 16) | mBanks[0][word + 1];
        }

        /** PC and EPC, as many words as the PC's length field says. */
        byte[] pcEpc() {
            int count = Math.min(1 + (mBanks[1][1] >> 11), mBanks[1].length - 1);
            byte[] out = new byte[count * 2];
            for (int i = 0; i < count; i++) {
                out[i * 2] = (byte) (mBanks[1][1 + i] >> 8);
                out[i * 2 + 1] = (byte) mBanks[1][1 + i];
            }
            return out;
        }

        /** The bank's bits from bitOffset, as hex of length bits (a multiple of 4). */
        String bits(int bank, int bitOffset, int length) {
            StringBuilder hex = new StringBuilder();
            for (int bit = 0; bit < length; bit += 4) {
                int value = 0;
                for (int k = 0; k < 4; k++) {
                    int b = bitOffset + bit + k;
                    int word = b / 16;
                    int on = word < mBanks[bank].length ? (mBanks[bank][word] >> (15 - b % 16)) & 1 : 0;
                    value = (value << 1) | on;
                }
                hex.append(Integer.toHexString(value).toUpperCase(Locale.US));
            }
            return hex.toString();
        }
    }

    private final Map<Character, String> mSettings = new HashMap<>();
    private final List<String> mEpcMasks = new ArrayList<>();
    private final Map<Integer, String> mSelectMasks = new HashMap<>();
    private byte[] mBarcodeParam = new byte[0];
    /** The reader's modules and their type codes, as its configuration holds them. */
    private final Map<String, Integer> mModuleTypes = new HashMap<>(Map.of("uhfrfid", 0x1A, "br2d", 0x2B));
    private final List<Tag> mField = new CopyOnWriteArrayList<>();
    private final Queue<Object[]> mBarcodes = new ConcurrentLinkedQueue<>();
    private final Queue<byte[]> mOutbox = new ConcurrentLinkedQueue<>();

    private Thread mThread;
    private volatile boolean mRunning;
    private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();
    private OutputStream mOut;

    /** The operation under way: its sub-command and data, and when it next acts. */
    private char mOp;
    private String mOpData;
    private long mOpDue;
    private int mChannel;

    public AsReaderP252BSimulatedReader() {
        defaults();
    }

    private synchronized void defaults() {
        mSettings.clear();
        String[][] values = {
                { "v", "1.2.3" }, { "V", "RF-2.0.1" }, { "H", "HW-1.0" }, { "g", "2" }, { "a", "10,300" },
                { "0", "10" }, { "2", "100" }, { "4", "1" }, { "@", "10" }, { "9", "6,916.8,918.0,919.2,920.4,920.6,920.8" },
                { "L", "0" }, { "N", "0" }, { "Q", "4" }, { "X", "15" }, { "S", "SN20260001" }, { "b", "1" },
                { "c", "0" }, { "e", "87" }, { "f", "2" }, { "i", "1000" }, { "m", "115200" }, { "p", "300" },
                { "s", "1" }, { "t", "600" }, { "w", "00000000" }, { "x", "1" }, { "y", "30" } };
        for (String[] v : values) mSettings.put(v[0].charAt(0), v[1]);
    }

    // ---- what a test sets up or looks at ----

    public void addTag(Tag tag) { mField.add(tag); }

    public List<Tag> getField() { return mField; }

    /** A barcode the next decode reads. */
    public void addBarcode(int type, byte[] data) { mBarcodes.add(new Object[] { type, data }); }

    public synchronized void setSetting(char parameter, String value) { mSettings.put(parameter, value); }

    public synchronized String getSetting(char parameter) { return mSettings.get(parameter); }

    /** Presses (down) or releases the trigger (keyType 0) or the mode key (keyType 1). */
    public void pressKey(int keyType, boolean down) {
        mOutbox.add(ascii(String.format(Locale.US, "~eB%d,%d\r\n", keyType, down ? 1 : 0)));
    }

    // ---- link ----

    /** Starts serving the host on these streams, in place of any earlier link. */
    public void attach(final InputStream in, OutputStream out) {
        detach();
        mOut = out;
        mPending.reset();
        mOutbox.clear();
        mRunning = true;
        mThread = new Thread(new Runnable() {
            public void run() {
                serve(in);
            }
        }, "reader-stand-in");
        mThread.start();
    }

    public void detach() {
        mRunning = false;
        if (mThread != null) {
            try {
                mThread.join(2000);
            } catch (InterruptedException ignored) {
            }
            mThread = null;
        }
        mOp = 0;
    }

    private void serve(InputStream in) {
        byte[] buffer = new byte[1024];
        while (mRunning) {
            try {
                int n = in.available();
                if (n > 0) {
                    n = in.read(buffer, 0, Math.min(n, buffer.length));
                    if (n > 0) mPending.write(buffer, 0, n);
                    parseFrames();
                }
            } catch (IOException e) {
                mPending.reset();
            }
            byte[] queued;
            while ((queued = mOutbox.poll()) != null) send(queued);
            if (mOp != 0 && System.currentTimeMillis() >= mOpDue) runOperation();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private void send(byte[] frame) {
        try {
            mOut.write(frame);
            mOut.flush();
        } catch (IOException e) {
            // Nobody reads the link any more: the frame is lost, as on a real line.
        }
    }

    private void parseFrames() {
        byte[] data = mPending.toByteArray();
        int pos = 0;
        while (true) {
            int start = indexOf(data, new byte[] { 0x7E }, pos);
            if (start < 0 || start + 3 > data.length) break;
            int dataStart = start + 3;
            int end;
            if (data[start + 1] == 'w' && data[start + 2] == 'H') {
                // barcode parameter: a length byte, then that many bytes
                if (dataStart >= data.length) break;
                end = dataStart + 1 + (data[dataStart] & 0xFF);
                if (end + 2 > data.length) break;
            } else {
                end = indexOf(data, new byte[] { 0x0D, 0x0A }, dataStart);
                if (end < 0) break;
            }
            byte[] body = new byte[end - dataStart];
            System.arraycopy(data, dataStart, body, 0, body.length);
            handle((char) data[start + 1], (char) data[start + 2], body);
            pos = end + 2;
        }
        mPending.reset();
        mPending.write(data, pos, data.length - pos);
    }

    private synchronized void handle(char cmd, char sub, byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        switch (cmd) {
            case 'r':
                reply('R', sub, readParameter(sub, text));
                break;
            case 'w':
                reply('W', sub, new Object[] { writeParameter(sub, text, body), "" });
                break;
            case 'd':
                reply('R', sub, debug(sub, text));
                break;
            case 'a':
                command(sub, text);
                break;
            default:
                // '~xon' / '~xoff' flow control: nothing to answer
                break;
        }
    }

    private void reply(char type, char sub, Object[] codeAndValue) {
        send(ascii(String.format(Locale.US, "~%c%c%04X%s\r\n", type, sub, (Integer) codeAndValue[0], codeAndValue[1])));
    }

    private Object[] readParameter(char sub, String text) {
        switch (sub) {
            case 'D':
                if (text.isEmpty()) return new Object[] { RC_OK, String.valueOf(mEpcMasks.size()) };
                int index = parseInt(text, 10);
                if (index < 0 || index >= mEpcMasks.size()) return new Object[] { RC_BAD_PARAMETER, "" };
                return new Object[] { RC_OK, mEpcMasks.get(index) };
            case 'I':
                StringBuilder list = new StringBuilder().append((char) ('0' + BAUD_RATES.length));
                for (int rate : BAUD_RATES) {
                    list.append(',').append((char) ((rate >> 16) & 0xFF)).append((char) ((rate >> 8) & 0xFF)).append((char) (rate & 0xFF));
                }
                return new Object[] { RC_OK, list.toString() };
            default:
                String value = mSettings.get(sub);
                return value == null ? new Object[] { RC_BAD_PARAMETER, "" } : new Object[] { RC_OK, value };
        }
    }

    private int writeParameter(char sub, String text, byte[] body) {
        switch (sub) {
            case 'D':
                if (text.split(",").length != 3) return RC_BAD_PARAMETER;
                mEpcMasks.add(text);
                return RC_OK;
            case 'd':
                if (!text.equals("0")) return RC_BAD_PARAMETER;
                mEpcMasks.clear();
                return RC_OK;
            case 'H':
                mBarcodeParam = body;
                return RC_OK;
            case 'M':
                String[] fields = text.split(",");
                if (fields.length != 3) return RC_BAD_PARAMETER;
                mSelectMasks.put(parseInt(fields[0], 10), text);
                return RC_OK;
            case '9': case 'I': case 'S': case 'V': case 'v': case 'a': case 'e': case 'x':
                return RC_BAD_PARAMETER;
            default:
                if (!mSettings.containsKey(sub)) return RC_BAD_PARAMETER;
                mSettings.put(sub, text);
                return RC_OK;
        }
    }

    private Object[] debug(char sub, String text) {
        if (sub == 'F' && text.equals("actoryGetCrc")) {
            CRC32 crc = new CRC32();
            crc.update(ascii(mSettings.get('v') + mSettings.get('S')));
            return new Object[] { RC_OK, String.format(Locale.US, "%08X", crc.getValue()) };
        }
        if (sub == '1' && text.startsWith("config ") && text.endsWith("=?")) {
            Integer type = mModuleTypes.get(text.substring(7, text.length() - 2));
            if (type != null) return new Object[] { RC_OK, Integer.toHexString(type).toUpperCase(Locale.US) };
        }
        return new Object[] { RC_BAD_PARAMETER, "" };
    }

    private void command(char sub, String text) {
        switch (sub) {
            case 's':
                mOp = 0;
                ack(sub, RC_OK);
                break;
            case 'a':
                defaults();
                mEpcMasks.clear();
                ack(sub, RC_OK);
                break;
            case 'S':
            case 'u':
                ack(sub, RC_OK);
                break;
            case 'f': case 'r': case 'w': case 'l': case 'p': case 'k': case 'W': case 'E': case 'd':
                ack(sub, RC_OK);
                mOp = sub;
                mOpData = text;
                mOpDue = System.currentTimeMillis() + RF_DELAY_MS;
                break;
            default:
                ack(sub, RC_BAD_PARAMETER);
                break;
        }
    }

    private void ack(char sub, int code) {
        send(ascii(String.format(Locale.US, "~A%c%04X\r\n", sub, code)));
    }

    private synchronized void runOperation() {
        char op = mOp;
        if (op == 'f') {
            inventoryRound();
            if ("1".equals(mSettings.get('c'))) {
                mOpDue = System.currentTimeMillis() + Math.max(20, parseInt(mSettings.get('2'), 10));
                return;
            }
        } else if (op == 'd') {
            Object[] barcode = mBarcodes.poll();
            if (barcode != null) {
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.write(ascii(String.format(Locale.US, "~eC%02X", (Integer) barcode[0])), 0, 5);
                byte[] data = (byte[]) barcode[1];
                frame.write(data, 0, data.length);
                frame.write(0x0D);
                frame.write(0x0A);
                send(frame.toByteArray());
            }
        } else {
            Tag tag = selectedTag();
            if (tag != null) access(op, tag);
        }
        mOp = 0;
        send(ascii("~As0000\r\n"));
    }

    private void inventoryRound() {
        String data = mOpData;
        for (Tag tag : mField) {
            if (!matchesMasks(tag)) continue;
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            if (data.isEmpty()) {
                frame.write(ascii("~eT"), 0, 3);
                writeTag(frame, tag);
            } else {
                boolean temperature = data.startsWith("1");
                if (temperature ? tag.mTemperature == null : tag.mHumidity == null) continue;
                frame.write(ascii("~eH"), 0, 3);
                writeTag(frame, tag);
                int value;
                if (temperature) {
                    value = (int) Math.round(Math.abs(tag.mTemperature) * 100) & 0x7FFF;
                    if (tag.mTemperature < 0) value |= 0x8000;
                } else {
                    value = tag.mHumidity & 0xFFFF;
                }
                frame.write(temperature ? '1' : '0');
                frame.write(value >> 8);
                frame.write(value & 0xFF);
            }
            frame.write(0x0D);
            frame.write(0x0A);
            send(frame.toByteArray());
        }
    }

    /** Length byte, PC+EPC, separator, RSSI, phase and the channel's frequency in kHz. */
    private void writeTag(ByteArrayOutputStream frame, Tag tag) {
        byte[] pcEpc = tag.pcEpc();
        frame.write(pcEpc.length);
        frame.write(pcEpc, 0, pcEpc.length);
        frame.write(',');
        frame.write(tag.mRssi);
        frame.write(tag.mPhase);
        int khz = nextFrequency();
        for (int shift = 24; shift >= 0; shift -= 8) frame.write((khz >> shift) & 0xFF);
    }

    /** Hops over the LBT channels in use ("0": all of them). */
    private int nextFrequency() {
        String[] channels = mSettings.get('9').split(",");
        String used = mSettings.get('L');
        List<Integer> slots = new ArrayList<>();
        for (int i = 1; i < channels.length; i++) {
            if (used.equals("0") || used.indexOf((char) ('0' + i)) >= 0) slots.add(i);
        }
        if (slots.isEmpty()) slots.add(1);
        int slot = slots.get(mChannel++ % slots.size());
        return (int) Math.round(Double.parseDouble(channels[slot]) * 1000);
    }

    /** The first tag in the field that every EPC mask selects. */
    private Tag selectedTag() {
        for (Tag tag : mField) {
            if (matchesMasks(tag)) return tag;
        }
        return null;
    }

    private boolean matchesMasks(Tag tag) {
        for (String mask : mEpcMasks) {
            String[] f = mask.split(",");
            int offset = 16 + parseInt(f[0], 10);
            int length = parseInt(f[1], 10);
            String want = f[2].toUpperCase(Locale.US);
            if (length > want.length() * 4) return false;
            if (!tag.bits(1, offset, length - length % 4).equals(want.substring(0, length / 4))) return false;
        }
        return true;
    }

    private void access(char op, Tag tag) {
        byte[] pcEpc = tag.pcEpc();
        boolean accessOk = tag.password(2) == 0 || tag.password(2) == parseLong(mSettings.get('w'));
        String[] f = mOpData.split(",");
        int code = RC_OK;
        StringBuilder data = new StringBuilder();
        try {
            switch (op) {
                case 'r': {
                    int bank = parseInt(f[0], 10), offset = parseInt(f[1], 16), length = parseInt(f[2], 16);
                    if (!canTouch(tag, bank, offset, length, accessOk, false) || offset + length > tag.mBanks[bank].length) {
                        code = RC_FAILED;
                        break;
                    }
                    for (int i = 0; i < length; i++) {
                        if (i > 0) data.append(',');
                        data.append(String.format(Locale.US, "%04X", tag.mBanks[bank][offset + i]));
                    }
                    break;
                }
                case 'w': case 'W': case 'E': {
                    int bank = parseInt(f[0], 10), offset = parseInt(f[1], 16), count = parseInt(f[2], 16);
                    if (bank == 2 || (op != 'E' && f.length != 3 + count) || !canTouch(tag, bank, offset, count, accessOk, true)) {
                        code = RC_FAILED;
                        break;
                    }
                    if (offset + count > tag.mBanks[bank].length) {
                        int[] grown = new int[offset + count];
                        System.arraycopy(tag.mBanks[bank], 0, grown, 0, tag.mBanks[bank].length);
                        tag.mBanks[bank] = grown;
                    }
                    for (int i = 0; i < count; i++) {
                        tag.mBanks[bank][offset + i] = op == 'E' ? 0 : parseInt(f[3 + i], 16);
                    }
                    break;
                }
                case 'l': case 'p': {
                    int action = parseInt(f[0], 16), mask = parseInt(f[1], 16);
                    if (!accessOk || (tag.mPermaLock & mask) != 0) {
                        code = RC_FAILED;
                        break;
                    }
                    tag.mLock = (tag.mLock & ~mask) | (action & mask);
                    if (op == 'p') tag.mPermaLock |= action & mask;
                    break;
                }
                case 'k':
                    long password = parseLong(mOpData);
                    if (tag.password(0) == 0 || tag.password(0) != password) {
                        code = RC_FAILED;
                    } else {
                        mField.remove(tag);
                    }
                    break;
            }
        } catch (RuntimeException e) {
            code = RC_BAD_PARAMETER;
        }

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        byte[] head = ascii(String.format(Locale.US, "~eA%04X,%c,", code, op));
        frame.write(head, 0, head.length);
        writeTag(frame, tag);
        frame.write(',');
        byte[] text = ascii(data.toString());
        frame.write(text, 0, text.length);
        frame.write(0x0D);
        frame.write(0x0A);
        send(frame.toByteArray());
    }

    /** Lock bits: 0x10 kill password, 0x08 access password, 0x04 EPC, 0x02 TID, 0x01 user. */
    private boolean canTouch(Tag tag, int bank, int offset, int length, boolean accessOk, boolean write) {
        int bits;
        if (bank == 0) {
            bits = (offset < 2 ? 0x10 : 0) | (offset + length > 2 ? 0x08 : 0);
        } else {
            if (!write) return true;
            bits = bank == 1 ? 0x04 : bank == 2 ? 0x02 : 0x01;
        }
        if (write && (tag.mLock & tag.mPermaLock & bits) != 0) return false;
        return (tag.mLock & bits) == 0 || accessOk;
    }

    // ---- helpers ----

    private static int parseInt(String text, int radix) {
        return Integer.parseInt(text.trim(), radix);
    }

    private static long parseLong(String text) {
        return Long.parseLong(text.trim(), 16);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    static int[] words(String hex) {
        int[] words = new int[hex.length() / 4];
        for (int i = 0; i < words.length; i++) words[i] = Integer.parseInt(hex.substring(i * 4, i * 4 + 4), 16);
        return words;
    }

    /** The Gen2 CRC-16 over the given words. */
    static int crc16(int[] words, int from, int count) {
        int crc = 0xFFFF;
        for (int i = from; i < from + count; i++) {
            for (int shift = 8; shift >= 0; shift -= 8) {
                crc ^= ((words[i] >> shift) & 0xFF) << 8;
                for (int b = 0; b < 8; b++) crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return ~crc & 0xFFFF;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
