// Stand-in for the host engine's UZModuleContext: one script call's JSON arguments and its callback.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONObject;

public class UZModuleContext {
    /** Whoever made the call gets each answer; with delete false the callback stays for more. */
    public interface Callback {
        void answer(boolean success, JSONObject ret, JSONObject err, boolean delete);
    }

    private final Context context;
    private final JSONObject args;
    private final Callback callback;

    public UZModuleContext(Context context, JSONObject args, Callback callback) {
        this.context = context;
        this.args = args;
        this.callback = callback;
    }

    public Context getContext() {
        return context;
    }

    public String optString(String name) {
        return args.optString(name);
    }

    public String optString(String name, String fallback) {
        return args.optString(name, fallback);
    }

    public int optInt(String name) {
        return args.optInt(name);
    }

    public int optInt(String name, int fallback) {
        return args.optInt(name, fallback);
    }

    public void success(JSONObject ret, boolean delete) {
        callback.answer(true, ret, null, delete);
    }

    public void error(JSONObject ret, boolean delete) {
        callback.answer(false, ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        callback.answer(false, ret, err, delete);
    }
}
