// Stand-in for the DLNA control library (com.zane.androidupnp): the renderers found, in the order
// found; UPnP threads add to it while the module reads it.
package com.zane.androidupnp.entity;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClingDeviceList {
    private static ClingDeviceList instance;
    private final CopyOnWriteArrayList<ClingDevice> devices = new CopyOnWriteArrayList<>();

    public static synchronized ClingDeviceList getInstance() {
        if (instance == null) {
            instance = new ClingDeviceList();
        }
        return instance;
    }

    public Collection<ClingDevice> getClingDeviceList() {
        return devices;
    }

    public void addDevice(ClingDevice device) {
        devices.add(device);
    }

    /** Removes and returns the entry that wraps the given jUPnP device, or null. */
    public ClingDevice removeDevice(org.jupnp.model.meta.Device<?, ?, ?> device) {
        for (ClingDevice clingDevice : devices) {
            if (clingDevice.getDevice().wraps(device)) {
                devices.remove(clingDevice);
                return clingDevice;
            }
        }
        return null;
    }

    public void destroy() {
        synchronized (ClingDeviceList.class) {
            devices.clear();
            instance = null;
        }
    }
}
