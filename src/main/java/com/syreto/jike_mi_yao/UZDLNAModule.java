/*
 * Script-callable module that discovers DLNA renderers over UPnP and drives playback on one of
 * them. startSearch binds ClingUpnpService. The connection callback installs the service into the
 * ClingManager singleton and starts discovery, and the registry listener reports each change to
 * onDeviceAdded. onDeviceAdded pushes the whole device list to the caller of startSearch as a
 * "findDevice" event, or searchTimeout sends "timeOut" after five seconds. startDLNA picks a
 * device by its list index and plays a URL; play, pause, seek, volume, getPosition and stopDLNA
 * then act through the shared ClingPlayControl. Every reply is built by the successPublic,
 * successPublicEvenType and errorPublic helpers.
 */
package com.syreto.jike_mi_yao;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.zane.androidupnp.control.ClingPlayControl;
import com.zane.androidupnp.control.callback.ControlCallback;
import com.zane.androidupnp.control.callback.ControlReceiveCallback;
import com.zane.androidupnp.entity.ClingDevice;
import com.zane.androidupnp.entity.ClingDeviceList;
import com.zane.androidupnp.entity.ClingPositionResponse;
import com.zane.androidupnp.entity.IDevice;
import com.zane.androidupnp.entity.IResponse;
import com.zane.androidupnp.listener.BrowseRegistryListener;
import com.zane.androidupnp.listener.DeviceListChangedListener;
import com.zane.androidupnp.service.ClingUpnpService;
import com.zane.androidupnp.service.manager.ClingManager;
import com.zane.androidupnp.service.manager.DeviceManager;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UZDLNAModule extends UZModule implements DeviceListChangedListener {

    /**
     * Context of the latest startSearch, kept so later device and timeout events reach that
     * caller. Its being non-null is also what tells onClean and a repeated startSearch that a
     * service binding may exist and must be undone.
     */
    private UZModuleContext searchContext;
    /**
     * Only searchTimeout is posted to and removed from this handler.
     */
    private Handler handler = new Handler();

    /**
     * One listener instance is reused across searches. It is added to the registry on each
     * connection, and startSearch sets this module as its change listener.
     */
    private BrowseRegistryListener mBrowseRegistryListener = new BrowseRegistryListener();
    /**
     * Shared by every playback command, so all of them act on the device last handed to
     * ClingManager by startDLNA.
     */
    private ClingPlayControl mClingPlayControl = new ClingPlayControl();

    private ServiceConnection mUpnpServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to the service's LocalBinder, which only works because this
            // connection is bound to ClingUpnpService in the same process.
            ClingUpnpService.LocalBinder binder = (ClingUpnpService.LocalBinder) service;
            ClingUpnpService upnpService = binder.getService();

            ClingManager clingUpnpServiceManager = ClingManager.getInstance();
            // The service and a fresh DeviceManager are installed before the registry is read and
            // a search is started, since both of those later calls go through the same manager.
            clingUpnpServiceManager.setUpnpService(upnpService);
            clingUpnpServiceManager.setDeviceManager(new DeviceManager());

            clingUpnpServiceManager.getRegistry().addListener(mBrowseRegistryListener);
            //Search on service created.
            clingUpnpServiceManager.searchDevices();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing searchContext makes later events drop silently, through the null check in
            // the reply helpers, and makes onClean and startSearch skip unbinding.
            ClingManager.getInstance().setUpnpService(null);
            searchContext = null;
        }
    };

    public UZDLNAModule(UZWebView webView) {
        super(webView);
    }

    @Override
    protected void onClean() {
        super.onClean();
        // Cleanup runs only if a search was started and the service has not disconnected. Any
        // failure is printed rather than rethrown, so cleanup never aborts the module's teardown.
        if (searchContext != null && mUpnpServiceConnection != null) {
            try {
                context().unbindService(mUpnpServiceConnection);
                ClingManager.getInstance().destroy();
                ClingDeviceList.getInstance().destroy();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 开始搜索设备
     *
     * @param moduleContext
     */
    public void jsmethod_startSearch(final UZModuleContext moduleContext) {
        // A repeated search drops the previous binding and both singletons first, so the device
        // list starts empty again. If the previous bind has not run yet, unbinding throws
        // IllegalArgumentException, which is caught here.
        if (this.searchContext != null) {
            try {
                context().unbindService(mUpnpServiceConnection);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            ClingManager.getInstance().destroy();
            ClingDeviceList.getInstance().destroy();
        }

        // Later findDevice and timeOut events go to this newest caller, not to an earlier one.
        searchContext = moduleContext;
        // The listener is attached before the service is bound, so no device found by the search
        // started in onServiceConnected is missed.
        mBrowseRegistryListener.setOnDeviceListChangedListener(this);
        // Binds on the UI thread after 300 ms. The 5-second timeout starts at the bind call and
        // replaces any pending one; the first onDeviceAdded with a device cancels it.
        runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                //绑定 UPnP 服务
                Intent upnpServiceIntent = new Intent(moduleContext.getContext(), ClingUpnpService.class);
                // BIND_AUTO_CREATE starts the service if needed; onServiceConnected arrives later
                // and asynchronously, and it is what actually begins discovery.
                moduleContext.getContext().bindService(upnpServiceIntent, mUpnpServiceConnection,
                        Context.BIND_AUTO_CREATE);
                //5秒后超时
                handler.removeCallbacks(searchTimeout);
                handler.postDelayed(searchTimeout, 1000 * 5);
            }
        }, 300);

    }


    /**
     * 播放一段视频
     *
     * @param moduleContext
     */
    public void jsmethod_playUrl(final UZModuleContext moduleContext) {
        // selectedDevice is set only by startDLNA and cleared by stopDLNA. Every control call needs
        // it and otherwise replies with an error carrying an empty message.
        if (selectedDevice == null) {
            errorPublic(moduleContext, "");
            return;
        }
        String url = moduleContext.optString("url");
        if(TextUtils.isEmpty(url)){
            errorPublic(moduleContext, "url is null");
            return;
        }
        // Plays on the device already chosen by startDLNA. On success it subscribes ClingManager
        // to AVTransport and RenderingControl events and replies {"status":true}. A failed command
        // replies through the success callback with {"status":false}, not through errorPublic.
        mClingPlayControl.playNew(url, new ControlCallback() {
            @Override
            public void success(IResponse response) {
                //注册监听事件
                ClingManager.getInstance()
                        .registerAVTransport(moduleContext.getContext());
                ClingManager.getInstance()
                        .registerRenderingControl(moduleContext.getContext());
                successPublic(moduleContext, true);

            }

            @Override
            public void fail(IResponse response) {
                successPublic(moduleContext, false);
            }
        });

    }

    /**
     * 播放设备
     *
     * @param moduleContext
     */
    public void jsmethod_play(final UZModuleContext moduleContext) {
        if (selectedDevice == null) {
            errorPublic(moduleContext, "");
            return;
        }
        // Resumes playback on the selected device. The outcome comes back as a status-only success
        // reply.
        mClingPlayControl.play(new ControlCallback() {

            @Override
            public void success(IResponse response) {
                successPublic(moduleContext, true);
            }

            @Override
            public void fail(IResponse defaultResponse) {
                successPublic(moduleContext, false);
            }
        });
    }


    /**
     * 停止播放
     *
     * @param moduleContext
     */
    public void jsmethod_stopDLNA(final UZModuleContext moduleContext) {
        if (selectedDevice == null) {
            errorPublic(moduleContext, "");
            return;
        }
        // selectedDevice is cleared whether stop succeeds or fails, so every later control call
        // answers with an error until startDLNA runs again.
        mClingPlayControl.stop(new ControlCallback() {
            @Override
            public void success(IResponse response) {
                successPublic(moduleContext, true);
                selectedDevice = null;
            }

            @Override
            public void fail(IResponse defaultResponse) {
                successPublic(moduleContext, false);
                selectedDevice = null;
            }
        });
    }


    /**
     * 暂停播放
     *
     * @param moduleContext
     */
    public void jsmethod_pause(final UZModuleContext moduleContext) {
        if (selectedDevice == null) {
            errorPublic(moduleContext, "");
            return;
        }
        mClingPlayControl.pause(new ControlCallback() {
            @Override
            public void success(IResponse response) {

                successPublic(moduleContext, true);
            }

            @Override
            public void fail(IResponse defaultResponse) {
                successPublic(moduleContext, false);
            }
        });
    }


    /**
     * 设置当前播放时间
     *
     * @param moduleContext
     */
    public void jsmethod_seek(final UZModuleContext moduleContext) {
        if (selectedDevice == null) {
            errorPublic(moduleContext, "");
            return;
        }
        // "process" is in seconds and is converted to milliseconds for seek, e.g. 90 becomes
        // 90000.
        int position = moduleContext.optInt("process");
        mClingPlayControl.seek(position * 1000, new ControlCallback() {
            @Override
            public void success(IResponse response) {
                successPublic(moduleContext, true);
            }

            @Override
            public void fail(IResponse defaultResponse) {
                successPublic(moduleContext, false);
            }
        });
    }

    /**
     * 设置音量
     *
     * @param moduleContext
     */
    public void jsmethod_volume(final UZModuleContext moduleContext) {
        if (selectedDevice == null) {
            errorPublic(moduleContext, "");
            return;
        }
        // Defaults to 50 when "volume" is absent. The value is passed on without a range check.
        int volume = moduleContext.optInt("volume", 50);
        mClingPlayControl.setVolume(volume, new ControlCallback() {
            @Override
            public void success(IResponse response) {
                successPublic(moduleContext, true);
            }

            @Override
            public void fail(IResponse defaultResponse) {
                successPublic(moduleContext, false);
            }
        });
    }


    /**
     * 获取进度
     *
     * @param moduleContext
     */
    public void jsmethod_getPosition(final UZModuleContext moduleContext) {
        if (selectedDevice == null) {
            errorPublic(moduleContext, "");
            return;
        }
        // The position arrives in receive, not success, which is left empty. The reply is
        // {"status":true,"data":{"Duration":…,"CurrentPosition":…}}. Duration comes straight from
        // the track duration in seconds, and CurrentPosition is RelTime parsed by formatTime, e.g.
        // "00:01:30" gives 90.
        mClingPlayControl.getPositionInfo(new ControlReceiveCallback() {

            @Override
            public void receive(IResponse response) {
                // The cast assumes getPositionInfo always hands a ClingPositionResponse to
                // receive.
                ClingPositionResponse positionResponse = (ClingPositionResponse) response;
                JSONObject jsonObject = new JSONObject();
                setJSONObject(jsonObject, "Duration", positionResponse.getResponse().getTrackDurationSeconds());
                setJSONObject(jsonObject, "CurrentPosition", formatTime(positionResponse.getResponse().getRelTime()));
                successPublic(moduleContext, "data", jsonObject);


            }

            @Override
            public void success(IResponse response) {

            }

            @Override
            public void fail(IResponse defaultResponse) {
                successPublic(moduleContext, false);
            }
        });

    }

    /**
     * 播放设备指定
     *
     * @param moduleContext
     */
    public void jsmethod_startDLNA(final UZModuleContext moduleContext) {
        // Validation order: an empty device list gives an error with an empty message, an
        // out-of-range "xh" (default 0) gives "xh no find", and an empty url gives "url is null".
        // For example, with two devices, xh 2 is rejected.
        Collection<ClingDevice> devices = ClingDeviceList.getInstance().getClingDeviceList();
        if (devices.size() == 0) {
            //没有设备
            errorPublic(moduleContext, "");
            return;
        }
        int xh = moduleContext.optInt("xh", 0);
        if (xh < 0 || xh >= devices.size()) {
            //序号超出设备列表
            errorPublic(moduleContext, "xh no find");
            return;
        }
        String url = moduleContext.optString("url");
        if(TextUtils.isEmpty(url)){
            errorPublic(moduleContext, "url is null");
            return;
        }
        // A Collection has no index access, so the list is walked in iteration order. This is the
        // same order onDeviceAdded used to number devices, so xh matches the number the script was
        // shown as long as the list has not changed since.
        int index = 0;
        for (ClingDevice device : devices) {
            if (index == xh) {
                this.selectedDevice = device;
                break;
            }
            index++;
        }
        // The chosen device is handed to ClingManager before playNew is issued. selectedDevice
        // stays set even if playNew then fails.
        ClingManager.getInstance().setSelectedDevice(selectedDevice);
        mClingPlayControl.playNew(url, new ControlCallback() {
            @Override
            public void success(IResponse response) {
                //注册监听事件
                ClingManager.getInstance()
                        .registerAVTransport(moduleContext.getContext());
                ClingManager.getInstance()
                        .registerRenderingControl(moduleContext.getContext());
                successPublic(moduleContext, true);

            }

            @Override
            public void fail(IResponse response) {
                successPublic(moduleContext, false);
            }
        });
    }

    /**
     * Wraps JSONObject.put and only prints a JSONException, which org.json throws for a null key
     * or a non-finite number, so callers never need their own try block.
     */
    public void setJSONObject(JSONObject jsonObject, String key, Object value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeviceAdded(IDevice device) {
        // The added device itself is ignored, and the full current list is rebuilt and sent on
        // each call. If the list is still empty, the function returns before cancelling the
        // timeout, so "timeOut" can still fire.
        Collection<ClingDevice> devices = ClingDeviceList.getInstance().getClingDeviceList();
        if (devices.size() == 0) {
            return;
        }
        handler.removeCallbacks(searchTimeout);
        // Each entry is {"xh":index,"name":friendly name}, with the index counted from 0. For
        // example, two renderers give [{"xh":0,…},{"xh":1,…}], and the script passes that xh to
        // startDLNA.
        JSONArray array = new JSONArray();
        int index = 0;
        for (ClingDevice clingDevice : devices) {
            JSONObject jsonObject = new JSONObject();
            setJSONObject(jsonObject, "xh", index++);
            setJSONObject(jsonObject, "name", clingDevice.getDevice().getDetails().getFriendlyName());
            array.put(jsonObject);
        }
        successPublicEvenType(searchContext, "findDevice", "data", array);

    }


    /**
     * Removals send no event; a removed device is absent only from the list sent with the next
     * findDevice event.
     */
    @Override
    public void onDeviceRemoved(IDevice device) {
    }

    /**
     * 格式化时间
     *
     * @param seekTime
     */
    public int formatTime(String seekTime) {
        //seekTime 02:02:20
        if (TextUtils.isEmpty(seekTime)) {
            return 0;
        }
        // Accepts "h:mm:ss" or "mm:ss", e.g. "02:02:20" gives 7340, and drops a fraction of a
        // second, e.g. "00:01:30.500" gives 90. An empty string or any other number of parts gives
        // 0. A non-numeric part throws NumberFormatException.
        String[] time = seekTime.split(":");
        // Three parts are read as hours, minutes and seconds.
        if (time.length == 3) {
            int h = Integer.parseInt(time[0]);
            int m = Integer.parseInt(time[1]);
            int s = Integer.parseInt(time[2].split("\\.")[0]);
            return h * 60 * 60 + m * 60 + s;
        }
        // Two parts are read as minutes and seconds, e.g. "01:30" gives 90.
        if (time.length == 2) {
            int m = Integer.parseInt(time[0]);
            int s = Integer.parseInt(time[1].split("\\.")[0]);
            return m * 60 + s;
        }
        return 0;
    }

    /**
     * Sends an event carrying only status and evenType, as used for "timeOut".
     */
    public void successPublicEvenType(UZModuleContext moduleContext, String event) {
        successPublicEvenType(moduleContext, event, null, null);
    }

    /**
     * Builds {"status":true,"evenType":event} and adds key/value only when the key is non-empty. A
     * null context, as after a service disconnect, drops the message.
     */
    public void successPublicEvenType(UZModuleContext moduleContext, String event, String key, Object value) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", true);
            jsonObject.put("evenType", event);
            if (!TextUtils.isEmpty(key)) {
                jsonObject.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (moduleContext != null) {
            moduleContext.success(jsonObject, false);
        }

    }

    /**
     * Reply used for command outcomes: {"status":status} and nothing else.
     */
    public void successPublic(UZModuleContext moduleContext, boolean status) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (moduleContext != null) {
            moduleContext.success(jsonObject, false);
        }

    }

    /**
     * Success reply that carries one payload entry, e.g. {"status":true,"data":{…}} from
     * getPosition. An empty key sends status alone.
     */
    public void successPublic(UZModuleContext moduleContext, String key, Object value) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", true);
            if (!TextUtils.isEmpty(key)) {
                jsonObject.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (moduleContext != null) {
            moduleContext.success(jsonObject, false);
        }

    }

    /**
     * Fails through the error channel, with {"status":false} as the result and {"msg":msg} as the
     * error body. An empty msg, as used when no device is selected, still sends both objects.
     */
    public void errorPublic(UZModuleContext moduleContext, String msg) {
        JSONObject jsonObject = new JSONObject();
        JSONObject errorObject = new JSONObject();
        try {
            jsonObject.put("status", false);
            errorObject.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (moduleContext != null) {
            moduleContext.error(jsonObject, errorObject, false);
        }

    }

    /**
     * Set by startDLNA and cleared by stopDLNA. A new search and onClean leave it untouched.
     */
    private ClingDevice selectedDevice = null;

    /**
     * Runs five seconds after the bind unless a non-empty device list arrived first. It only
     * notifies the caller with a "timeOut" event; the service stays bound and discovery is not
     * stopped.
     */
    private Runnable searchTimeout = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(searchTimeout);
            successPublicEvenType(searchContext, "timeOut");
        }
    };


}
