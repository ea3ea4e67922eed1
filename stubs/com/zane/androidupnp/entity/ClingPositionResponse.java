// Stand-in for the DLNA control library (com.zane.androidupnp): a GetPositionInfo answer.
package com.zane.androidupnp.entity;

import org.jupnp.support.model.PositionInfo;

public class ClingPositionResponse implements IResponse<PositionInfo> {
    private final PositionInfo positionInfo;

    public ClingPositionResponse(PositionInfo positionInfo) {
        this.positionInfo = positionInfo;
    }

    @Override
    public PositionInfo getResponse() {
        return positionInfo;
    }
}
