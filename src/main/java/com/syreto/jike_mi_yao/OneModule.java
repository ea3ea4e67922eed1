/*
 * Exposes a synchronous script call, json_sync, that returns a JSON object whose single "key"
 * field holds a fixed string; if the put fails, an empty object is returned instead.
 */
package com.syreto.jike_mi_yao;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

/**
 * 自定义同步方法类
 */
public class OneModule extends UZModule {

    public OneModule(UZWebView webView) {
        super(webView);
    }

    public ModuleResult jsmethod_json_sync(final UZModuleContext moduleContext) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("key", "YOUR_KEY_HERE");
        } catch (Exception ignored) {
        }
        return new ModuleResult(ret);
    }

}
