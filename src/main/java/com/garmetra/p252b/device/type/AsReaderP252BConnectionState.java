/*
 * Link states down, connecting and up, plus Cancelling.
 */
package com.garmetra.p252b.device.type;

/**
 * Link state of a transport and of the reader.
 */
public enum AsReaderP252BConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Cancelling
}
