// Stand-in for the DLNA control library (com.zane.androidupnp): the chosen renderer and its event
// subscriptions. Each event's LastChange goes to the subscribing Context as a broadcast whose
// action is the service type's name (AVTransport, RenderingControl).
package com.zane.androidupnp.service.manager;

import android.content.Context;
import android.content.Intent;

import com.zane.androidupnp.entity.ClingDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.ServiceType;

public class DeviceManager {
    private final List<SubscriptionCallback> subscriptions = new CopyOnWriteArrayList<>();
    private ClingDevice selectedDevice;

    public ClingDevice getSelectedDevice() {
        return selectedDevice;
    }

    public void setSelectedDevice(ClingDevice selectedDevice) {
        this.selectedDevice = selectedDevice;
    }

    void subscribe(final ServiceType type, ControlPoint controlPoint, final Context context) {
        Service<?, ?> service = selectedDevice == null ? null : selectedDevice.getDevice().findService(type);
        if (service == null || controlPoint == null) {
            return;
        }
        SubscriptionCallback callback = new SubscriptionCallback(service) {
            @Override
            protected void eventReceived(GENASubscription subscription) {
                StateVariableValue<?> lastChange = (StateVariableValue<?>) subscription.getCurrentValues().get("LastChange");
                if (lastChange != null) {
                    context.sendBroadcast(new Intent(type.getType()).putExtra("LastChange", lastChange.toString()));
                }
            }

            @Override
            protected void established(GENASubscription subscription) {
            }

            @Override
            protected void failed(GENASubscription subscription, UpnpResponse response, Exception e, String msg) {
            }

            @Override
            protected void ended(GENASubscription subscription, CancelReason reason, UpnpResponse response) {
            }

            @Override
            protected void eventsMissed(GENASubscription subscription, int numberOfMissedEvents) {
            }
        };
        subscriptions.add(callback);
        controlPoint.execute(callback);
    }

    void destroy() {
        for (SubscriptionCallback subscription : subscriptions) {
            subscription.end();
        }
        subscriptions.clear();
        selectedDevice = null;
    }
}
