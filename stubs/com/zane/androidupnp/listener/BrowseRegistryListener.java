// Stand-in for the DLNA control library (com.zane.androidupnp): keeps ClingDeviceList in step with
// the renderers (devices with an AVTransport service) in jUPnP's registry.
package com.zane.androidupnp.listener;

import com.zane.androidupnp.entity.ClingDevice;
import com.zane.androidupnp.entity.ClingDeviceList;
import com.zane.androidupnp.service.manager.ClingManager;

import org.jupnp.model.meta.Device;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

public class BrowseRegistryListener extends DefaultRegistryListener {
    private DeviceListChangedListener listener;

    public void setOnDeviceListChangedListener(DeviceListChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void deviceAdded(Registry registry, Device device) {
        if (device.findService(ClingManager.AV_TRANSPORT) == null) {
            return;
        }
        ClingDevice clingDevice = new ClingDevice(new org.fourthline.cling.model.meta.Device(device));
        ClingDeviceList.getInstance().addDevice(clingDevice);
        if (listener != null) {
            listener.onDeviceAdded(clingDevice);
        }
    }

    @Override
    public void deviceRemoved(Registry registry, Device device) {
        ClingDevice clingDevice = ClingDeviceList.getInstance().removeDevice(device);
        if (clingDevice != null && listener != null) {
            listener.onDeviceRemoved(clingDevice);
        }
    }
}
