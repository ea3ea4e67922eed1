// Stand-in for the DLNA control library (com.zane.androidupnp): the bound UPnP service, the search
// and the chosen renderer, for the module and ClingPlayControl.
package com.zane.androidupnp.service.manager;

import android.content.Context;

import com.zane.androidupnp.entity.ClingDevice;
import com.zane.androidupnp.service.ClingUpnpService;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.Registry;

public class ClingManager {
    public static final ServiceType AV_TRANSPORT = new UDAServiceType("AVTransport");
    public static final ServiceType RENDERING_CONTROL = new UDAServiceType("RenderingControl");

    private static ClingManager instance;
    private ClingUpnpService upnpService;
    private DeviceManager deviceManager;

    public static synchronized ClingManager getInstance() {
        if (instance == null) {
            instance = new ClingManager();
        }
        return instance;
    }

    public void setUpnpService(ClingUpnpService upnpService) {
        this.upnpService = upnpService;
    }

    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    public Registry getRegistry() {
        return upnpService.getRegistry();
    }

    /** Null when no service is bound. */
    public ControlPoint getControlPoint() {
        return upnpService == null ? null : upnpService.getControlPoint();
    }

    /** Sends an SSDP search for all devices. */
    public void searchDevices() {
        upnpService.getControlPoint().search();
    }

    public void setSelectedDevice(ClingDevice device) {
        deviceManager.setSelectedDevice(device);
    }

    /** Null before a device is chosen or after destroy. */
    public ClingDevice getSelectedDevice() {
        return deviceManager == null ? null : deviceManager.getSelectedDevice();
    }

    public void registerAVTransport(Context context) {
        deviceManager.subscribe(AV_TRANSPORT, getControlPoint(), context);
    }

    public void registerRenderingControl(Context context) {
        deviceManager.subscribe(RENDERING_CONTROL, getControlPoint(), context);
    }

    /** Ends the subscriptions and drops the service, the selection and this manager. */
    public void destroy() {
        if (deviceManager != null) {
            deviceManager.destroy();
        }
        synchronized (ClingManager.class) {
            upnpService = null;
            deviceManager = null;
            instance = null;
        }
    }
}
