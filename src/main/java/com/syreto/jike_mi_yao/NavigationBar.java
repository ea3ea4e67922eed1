/*
 * Exposes a script-callable setColor that paints the Android navigation bar black on API 21 and
 * later. The color is fixed, and every path replies with an empty JSON object.
 */
package com.syreto.jike_mi_yao;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

/**
 * 控制导航栏
 */

public class NavigationBar extends UZModule {

    public NavigationBar(UZWebView webView) {
        super(webView);
    }

    public ModuleResult jsmethod_setColor(final UZModuleContext moduleContext) {
        final JSONObject result = new JSONObject();

        try {
            //小于5.0直接返回
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return new ModuleResult(result);
            }

            //获取 activity 对象
            Activity activity = (Activity) this.context();
            activity.getWindow().setNavigationBarColor(Color.BLACK);

        } catch (Exception ignored) {
        }

        return new ModuleResult(result);
    }

}
