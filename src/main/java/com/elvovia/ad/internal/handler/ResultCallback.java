/*
 * A single-method callback that receives one result of type T.
 */
package com.elvovia.ad.internal.handler;

public interface ResultCallback<T> {
    void onResult(T result);
}
