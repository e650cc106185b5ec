/*
 * Checked exception that carries a reader result code, read back with getResultCode; it sets no
 * message or cause, so that code is its only detail.
 */
package com.garmetra.p252b.rfid.exception;

import com.garmetra.p252b.rfid.type.AsReaderP252BResultCode;

public class AsReaderP252BException extends Exception {
    private static final long serialVersionUID = 4056920806671986540L;
    private AsReaderP252BResultCode asReaderP252BResultCode;

    public AsReaderP252BException(AsReaderP252BResultCode asReaderP252BResultCode) {
        this.asReaderP252BResultCode = asReaderP252BResultCode;
    }

    public AsReaderP252BResultCode getResultCode() {
        return asReaderP252BResultCode;
    }
}
