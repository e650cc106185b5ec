/*
 * Keeps one process-wide table of reader objects keyed by integer ID, though the public API only
 * reaches ID 0. getInstance creates the reader on first request and returns the same object
 * afterwards, stopping any action still running on a connected reader before handing it out.
 * onDestroy stops and then destroys every reader in the table.
 */
package com.garmetra.p252b;

import com.garmetra.p252b.device.type.AsReaderP252BConnectionState;
import com.garmetra.p252b.rfid.type.AsReaderP252BActionState;

import java.util.Hashtable;

/**
 * 功能：SDK管理类
 */
public class AsReaderP252BManager {
    /**
     * 读写器列表
     */
    private static final Hashtable<Integer, AsReaderP252B> readers = new Hashtable<Integer, AsReaderP252B>();
    /**
     * 唯一读写器的ID
     */
    private static final int SINGLE_READER_ID = 0;
    /**
     * SDK的版本号
     */
    private static final String VERSION = "1.0.0";

    /**
     * 获取读写器对象
     *
     * @return 读写器对象
     */
    public static AsReaderP252B getInstance() {
        return AsReaderP252BManager.getInstance(SINGLE_READER_ID);
    }

    /**
     * 获取读写器对象
     *
     * @param readerID 读写器ID
     * @return 读写器对象
     */
    private static AsReaderP252B getInstance(int readerID) {
        AsReaderP252B reader = null;

        if (AsReaderP252BManager.readers.containsKey(readerID)) {                  // 查找已有对象
            reader = AsReaderP252BManager.readers.get(readerID);
        } else {
            reader = new AsReaderP252B();
            AsReaderP252BManager.readers.put(readerID, reader);                    // 加入对象
        }

        // Every call, including repeat calls for an existing reader, stops a connected reader
        // whose action is not Stop, so callers always get it idle.
        if (reader.getAction() != AsReaderP252BActionState.Stop && reader.getState() == AsReaderP252BConnectionState.Connected) // 若读写器已连接且未停止
            reader.stop();                                     // 停止
        return reader;
    }

    /**
     * SDK销毁
     */
    public static void onDestroy() {
        for (AsReaderP252B reader : AsReaderP252BManager.readers.values()) {
            if (reader.getAction() != AsReaderP252BActionState.Stop && reader.getState() == AsReaderP252BConnectionState.Connected)  // 若读写器已连接且未停止
                reader.stop();
            reader.destroy();
            reader = null;
        }
    }

    public static String getVersion() {
        return VERSION;
    }
}
