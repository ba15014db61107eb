/*
 * Checks when SampleQueue.isReady returns true: for a time at or below positionUs, or for any time
 * once endOfStream is set or needsSync is false.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SampleQueueTest {
    @Test
    public void readyWhenNoSyncIsNeededTheStreamEndedOrBufferingReachedT() {
        SampleQueue queue = new SampleQueue();
        queue.positionUs = 1000;
        assertFalse(queue.isReady(1001));
        assertTrue(queue.isReady(1000));

        queue.endOfStream = true;
        assertTrue(queue.isReady(5000));

        queue.endOfStream = false;
        queue.needsSync = false;
        assertTrue(queue.isReady(5000));
    }
}
