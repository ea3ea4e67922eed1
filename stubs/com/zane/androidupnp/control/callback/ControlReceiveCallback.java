// Stand-in for the DLNA control library (com.zane.androidupnp): a control call that returns data.
package com.zane.androidupnp.control.callback;

import com.zane.androidupnp.entity.IResponse;

public interface ControlReceiveCallback extends ControlCallback {
    void receive(IResponse response);
}
