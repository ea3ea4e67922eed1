// Stand-in for the DLNA control library (com.zane.androidupnp): UPnP AV actions on the renderer
// chosen in ClingManager. Each call answers success or fail exactly once, on jUPnP's threads.
package com.zane.androidupnp.control;

import com.zane.androidupnp.control.callback.ControlCallback;
import com.zane.androidupnp.control.callback.ControlReceiveCallback;
import com.zane.androidupnp.entity.ClingDevice;
import com.zane.androidupnp.entity.ClingPositionResponse;
import com.zane.androidupnp.entity.IResponse;
import com.zane.androidupnp.service.manager.ClingManager;

import java.util.Map;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;
import org.jupnp.support.model.PositionInfo;

public class ClingPlayControl {

    /** Sets the renderer's URI, then plays it. */
    public void playNew(String url, final ControlCallback callback) {
        invoke(ClingManager.AV_TRANSPORT, "SetAVTransportURI", new ControlCallback() {
            @Override
            public void success(IResponse response) {
                play(callback);
            }

            @Override
            public void fail(IResponse response) {
                callback.fail(response);
            }
        }, "CurrentURI", url, "CurrentURIMetaData", "");
    }

    public void play(ControlCallback callback) {
        invoke(ClingManager.AV_TRANSPORT, "Play", callback, "Speed", "1");
    }

    public void pause(ControlCallback callback) {
        invoke(ClingManager.AV_TRANSPORT, "Pause", callback);
    }

    public void stop(ControlCallback callback) {
        invoke(ClingManager.AV_TRANSPORT, "Stop", callback);
    }

    /** Seeks to a time from the start of the track, given in milliseconds. */
    public void seek(int millis, ControlCallback callback) {
        invoke(ClingManager.AV_TRANSPORT, "Seek", callback,
                "Unit", "REL_TIME", "Target", ModelUtil.toTimeString(millis / 1000));
    }

    public void setVolume(int volume, ControlCallback callback) {
        invoke(ClingManager.RENDERING_CONTROL, "SetVolume", callback,
                "Channel", "Master", "DesiredVolume", String.valueOf(volume));
    }

    /** Hands the position to receive, then answers success. */
    public void getPositionInfo(final ControlReceiveCallback callback) {
        invoke(ClingManager.AV_TRANSPORT, "GetPositionInfo", new ControlCallback() {
            @Override
            public void success(IResponse response) {
                ActionInvocation<?> invocation = (ActionInvocation<?>) response.getResponse();
                callback.receive(new ClingPositionResponse(new PositionInfo((Map) invocation.getOutputMap())));
                callback.success(response);
            }

            @Override
            public void fail(IResponse response) {
                callback.fail(response);
            }
        });
    }

    /** Runs the action with InstanceID 0 and the given name/value pairs as its other inputs. */
    private void invoke(ServiceType type, String actionName, final ControlCallback callback, String... inputs) {
        ClingDevice device = ClingManager.getInstance().getSelectedDevice();
        ControlPoint controlPoint = ClingManager.getInstance().getControlPoint();
        Service<?, ?> service = device == null ? null : device.getDevice().findService(type);
        Action<?> action = service == null ? null : service.getAction(actionName);
        if (action == null || controlPoint == null) {
            callback.fail(() -> "no renderer selected");
            return;
        }
        ActionInvocation<?> invocation = new ActionInvocation<>(action);
        invocation.setInput("InstanceID", "0");
        for (int i = 0; i < inputs.length; i += 2) {
            invocation.setInput(inputs[i], inputs[i + 1]);
        }
        controlPoint.execute(new ActionCallback(invocation) {
            @Override
            public void success(ActionInvocation invocation) {
                callback.success(() -> invocation);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                callback.fail(() -> defaultMsg);
            }
        });
    }
}
