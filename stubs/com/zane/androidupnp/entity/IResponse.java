// Stand-in for the DLNA control library (com.zane.androidupnp): what an action answered.
package com.zane.androidupnp.entity;

public interface IResponse<T> {
    T getResponse();
}
