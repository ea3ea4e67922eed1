/*
 * Receives the broadcasts from the notification's player buttons and passes each one as a state
 * string to the script callback that MyTools.addEventListener stores. Each of the five actions
 * maps to a fixed string, and any other action leaves the state empty. With no callback
 * registered, the tap is only logged.
 */
package com.mirenia.pvzsuper.jikecommontools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerReceiver extends BroadcastReceiver {
    //通知栏播放器按钮的广播动作
    public static final String ACTION_SWITCH_CLICK_PREV = "notification.jike_xiwang.com.player.prev";
    public static final String ACTION_SWITCH_CLICK_START = "notification.jike_xiwang.com.player.start";
    public static final String ACTION_SWITCH_CLICK_PAUSE = "notification.jike_xiwang.com.player.pause";
    public static final String ACTION_SWITCH_CLICK_NEXT = "notification.jike_xiwang.com.player.next";
    public static final String ACTION_SWITCH_CLICK_CLOSE = "notification.jike_xiwang.com.player.close";

    @Override
    public void onReceive(final Context context, Intent intent) {

        String action = intent.getAction();
        Log.d("dgw","PlayerReceiver_onReceive:"+action);
        String ret_txt = "";
        // For example, a tap on next sends state "top_player_next".
        if(ACTION_SWITCH_CLICK_PREV.equals(action)){
            ret_txt = "top_player_prev";
        }else if(ACTION_SWITCH_CLICK_START.equals(action)){
            ret_txt = "top_player_start";
        }else if(ACTION_SWITCH_CLICK_PAUSE.equals(action)){
            ret_txt = "top_player_pause";
        }else if(ACTION_SWITCH_CLICK_NEXT.equals(action)){
            ret_txt = "top_player_next";
        }else if(ACTION_SWITCH_CLICK_CLOSE.equals(action)){
            ret_txt = "top_player_close";
        }Log.d("dgw","头部点击:"+ret_txt);

        JSONObject ret = new JSONObject();
        try {
            ret.put("state", ret_txt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The same stored context answers every tap, so the script gets one event per button
        // press.
        if(MyTools.context_top_player_push_callback!=null){
            MyTools.context_top_player_push_callback.success(ret,false);
        }

    }
}
