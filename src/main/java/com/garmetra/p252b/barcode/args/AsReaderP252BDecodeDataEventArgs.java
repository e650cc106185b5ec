/*
 * Carries one decode result as its barcode type plus the raw decoded bytes, and formats both for
 * logging.
 */
package com.garmetra.p252b.barcode.args;

import com.garmetra.p252b.barcode.AsReaderP252BBarcodeType;
import com.garmetra.p252b.diagnostics.AsReaderP252BDump;

import java.util.Locale;

/**
 * 功能：解码触发事件数据
 */
public class AsReaderP252BDecodeDataEventArgs {

    private AsReaderP252BBarcodeType mType;
    private byte[] mBarcodeData;

    public AsReaderP252BDecodeDataEventArgs(AsReaderP252BBarcodeType type, byte[] barcodeData) {
        mType = type;
        // The array is stored as passed, so the caller and getBarcode share the same bytes.
        mBarcodeData = barcodeData;
    }

    public AsReaderP252BBarcodeType getType() {
        return mType;
    }

    public byte[] getBarcode() {
        return mBarcodeData;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "{%s, [%s]}", mType, AsReaderP252BDump.dump(mBarcodeData));
    }
}
