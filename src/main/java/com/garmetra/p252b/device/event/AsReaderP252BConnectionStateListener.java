package com.garmetra.p252b.device.event;

import com.garmetra.p252b.device.AsReaderP252BDevice;
import com.garmetra.p252b.device.type.AsReaderP252BConnectionState;

/**
 * Told by a transport when its link state changes.
 */
public interface AsReaderP252BConnectionStateListener {
    /**
     * @param state  the new state
     * @param device the transport that changed
     */
    void onStateChanged(AsReaderP252BConnectionState state, AsReaderP252BDevice device);
}
