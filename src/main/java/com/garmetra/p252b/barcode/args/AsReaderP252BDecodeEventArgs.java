/*
 * Carries one decode result as its barcode type and the barcode text, with no setters once built.
 */
package com.garmetra.p252b.barcode.args;

import com.garmetra.p252b.barcode.AsReaderP252BBarcodeType;

import java.util.Locale;

/**
 * 功能：解码触发事件
 */
public class AsReaderP252BDecodeEventArgs {
	private AsReaderP252BBarcodeType mType;
	private String mBarcode;

	public AsReaderP252BDecodeEventArgs(AsReaderP252BBarcodeType type, String barcode) {
		mType = type;
		mBarcode = barcode;
	}

	public AsReaderP252BBarcodeType getType() {
		return mType;
	}

	public String getBarcode() {
		return mBarcode;
	}

	@Override
	public String toString() {
		// Prints the type's label, not its constant name, for example {QR, [text]}.
		return String.format(Locale.US, "{%s, [%s]}", mType, mBarcode);
	}
}
