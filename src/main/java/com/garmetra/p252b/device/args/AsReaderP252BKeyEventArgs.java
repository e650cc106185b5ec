/*
 * Holds the key state of one key event from the reader: the constructor stores it, getKeyState
 * returns it, and no method in the class changes it afterwards.
 */
package com.garmetra.p252b.device.args;

import com.garmetra.p252b.device.type.AsReaderP252BKeyState;

import java.util.Locale;

public class AsReaderP252BKeyEventArgs {

    // ==========================================

    /** 操作類別 */
    private AsReaderP252BKeyState mAsReaderP252BKeyState;

    // ==========================================

    /**
     * 連結鍵訊息參數
     *
     * @param keyState 操作類別
     */
    public AsReaderP252BKeyEventArgs(AsReaderP252BKeyState keyState) {
        mAsReaderP252BKeyState = keyState;
    }

    // ==========================================

    /**
     * 取得操作狀態
     *
     * @return 操作狀態物件
     */
    public AsReaderP252BKeyState getKeyState() {
        return mAsReaderP252BKeyState;
    }

    // ==========================================

    /**
     * 印內容字串
     *
     * @return 內容字串
     */
    @Override
    public String toString() {
        // Locale.US keeps the format fixed; the state's own text goes inside braces, and a null
        // state prints as {null}.
        return String.format(Locale.US, "{%s}", mAsReaderP252BKeyState);
    }
}
