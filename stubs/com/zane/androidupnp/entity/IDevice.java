// Stand-in for the DLNA control library (com.zane.androidupnp): a device found by the search.
package com.zane.androidupnp.entity;

public interface IDevice<T> {
    T getDevice();
}
