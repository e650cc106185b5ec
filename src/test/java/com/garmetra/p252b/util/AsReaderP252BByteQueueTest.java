package com.garmetra.p252b.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The receive queue that every reply and event passes through. */
@RunWith(RobolectricTestRunner.class)
public class AsReaderP252BByteQueueTest {

    @Test
    public void fillingTheFreeSpaceKeepsTheData() {
        AsReaderP252BByteQueue queue = new AsReaderP252BByteQueue();
        byte[] data = new byte[queue.getSize()];
        data[0] = 0x7E;
        queue.enqueue(data);
        assertEquals(data.length, queue.getCount());
        assertEquals(0x7E, queue.peekFront());
    }

    @Test
    public void aByteStoredPastTheArrayEndIsFound() {
        AsReaderP252BByteQueue queue = new AsReaderP252BByteQueue();
        int size = queue.getSize();
        queue.enqueue(new byte[size - 4]);
        queue.remove(size - 4);
        // the next frame wraps: its prefix lands at index 0
        queue.enqueue(new byte[] { 1, 2, 3, 4, 0x7E, 5 });
        assertEquals(0, queue.findByte((byte) 0x7E));
    }
}
