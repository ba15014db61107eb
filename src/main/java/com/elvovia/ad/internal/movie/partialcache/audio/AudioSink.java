/*
 * Declares only an empty nested Listener interface with no methods.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

public interface AudioSink {
    interface Listener {
    }
}
