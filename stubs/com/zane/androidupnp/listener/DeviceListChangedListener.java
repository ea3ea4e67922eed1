// Stand-in for the DLNA control library (com.zane.androidupnp): told of each renderer found or lost.
package com.zane.androidupnp.listener;

import com.zane.androidupnp.entity.IDevice;

public interface DeviceListChangedListener {
    void onDeviceAdded(IDevice device);

    void onDeviceRemoved(IDevice device);
}
