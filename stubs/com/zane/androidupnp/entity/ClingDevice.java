// Stand-in for the DLNA control library (com.zane.androidupnp): a renderer found by the search.
package com.zane.androidupnp.entity;

import org.fourthline.cling.model.meta.Device;

public class ClingDevice implements IDevice<Device> {
    private final Device device;

    public ClingDevice(Device device) {
        this.device = device;
    }

    @Override
    public Device getDevice() {
        return device;
    }
}
