// Stand-in for Cling's Device type (Cling is not served by a registry): a thin wrapper that hands
// on to the jUPnP device it was found as.
package org.fourthline.cling.model.meta;

import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;

/**
 * Cling's Device is abstract and generic; this one wraps a jUPnP device.
 */
public class Device {
    private final org.jupnp.model.meta.Device<?, ?, ?> device;

    public Device(org.jupnp.model.meta.Device<?, ?, ?> device) {
        this.device = device;
    }

    public DeviceDetails getDetails() {
        return device.getDetails();
    }

    public Service<?, ?> findService(ServiceType serviceType) {
        return device.findService(serviceType);
    }

    public boolean wraps(org.jupnp.model.meta.Device<?, ?, ?> other) {
        return device.equals(other);
    }
}
