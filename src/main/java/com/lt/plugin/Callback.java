/*
 * A one-value callback; QQPlugin.share reports its boolean outcome through it.
 */
package com.lt.plugin;

public interface Callback<T> {
    void onResult(T result);
}
