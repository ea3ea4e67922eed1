// Stand-in for the DLNA control library (com.zane.androidupnp): one answer for each control call.
package com.zane.androidupnp.control.callback;

import com.zane.androidupnp.entity.IResponse;

public interface ControlCallback {
    void success(IResponse response);

    void fail(IResponse response);
}
