/*
 * Exposes the module's script-callable methods and the static state that the notification classes
 * read. set_alive_push packs the call's options into an Intent and starts MusicPlayerService,
 * which builds or updates the notification. updateInfo sends only track details and reuses
 * show_type and cycle_msg_type from the last stored push. addEventListener stores the callback
 * that PlayerReceiver answers on button taps, and the constructor and each push store the context
 * ClickReceiver uses to start the app. The _sync methods answer directly with a ModuleResult:
 * whether a package is installed, and one string listing installed packages with their labels.
 */
package com.mirenia.pvzsuper.jikecommontools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MyTools extends UZModule {
    /**
     * The context of the latest set_alive_push call, and null until the first one; updateInfo
     * reads show_type and cycle_msg_type from it.
     */
    public static UZModuleContext moduleContext;
    /**
     * Set by addEventListener for "top_player_push_callback"; a later registration replaces it,
     * and until one exists button taps reach no script.
     */
    public static UZModuleContext context_top_player_push_callback;
    /**
     * Kept static so that ClickReceiver, which has no module instance, can start the app.
     */
    public static Context application_Context;



    public MyTools(UZWebView webView) {
        super(webView);
        //在模块初始化时调用
        application_Context = context();
    }

    /**
     * Returns a fixed one-entry object, whatever the input.
     */
    public ModuleResult jsmethod_json_sync(UZModuleContext moduleContext) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("key", "");
        } catch (Exception e) {
        }
        return new ModuleResult(ret);
    }

    //Js function
    public ModuleResult jsmethod_isAppInstalled_sync(UZModuleContext moduleContext) {
        JSONObject jsonobj = new JSONObject();
        String packageName = moduleContext.optString("packageName", "");
        // getPackageInfo throws NameNotFoundException for an absent package, which is the only
        // path to false.
        boolean installed = true;
        try {
            //判断app是否安装-package有就返回true
            synchronized (context()) {
                context().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            installed = false;
        }
        try {
            jsonobj.put("installed", installed);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("dgw", "installed:" + installed);
        return new ModuleResult(jsonobj);
    }

    /**
     * Builds one string, not an array: each package adds "##", its lowercased package name, "**"
     * and its label. So two apps give "##com.a**A##com.b**B", with a leading "##", and no packages
     * give an empty result. Which packages appear depends on what the platform lets this app see.
     */
    public ModuleResult jsmethod_getAllAppNames_sync(UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        PackageManager pm = context().getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        String all_ret = "";
        if (packages != null) {
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo packageInfo = packages.get(i);
                //得到的是应用的名字
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                String tmpAppName = "???";
                if (applicationInfo != null) {
                    tmpAppName = pm.getApplicationLabel(applicationInfo).toString();

                }

                String packageName = applicationInfo.packageName.toLowerCase(Locale.ENGLISH);

                Log.d("=======aaa", "应用的packageName:" + packageName + "#应用的名字:" + tmpAppName);
                String this_app_info = packageName + "**" + tmpAppName;
                all_ret = all_ret + "##" + this_app_info;
            }
        }


        try {
            jsonObject.put("all_ret", all_ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("dgw", "all_ret:" + all_ret);
        return new ModuleResult(jsonObject);
    }

    /**
     * Forwards the call unchanged to set_alive_push.
     */
    public void jsmethod_set_top_player_push(UZModuleContext moduleContext) {
        jsmethod_set_alive_push(moduleContext);
    }

    /**
     * Every option has a default, so a call with no options asks for a text notification
     * (show_type 1) with an empty message and no timer. Whether the service rebuilds or only
     * updates depends on its own state, not on this call.
     */
    public void jsmethod_set_alive_push(UZModuleContext moduleContext) {
        application_Context = context();
        // Stored for updateInfo, which reuses this call's show_type and cycle_msg_type.
        MyTools.moduleContext = moduleContext;
        String msg = moduleContext.optString("msg", "");
        int show_type = moduleContext.optInt("show_type", 1);
        int cycle_time_s = moduleContext.optInt("cycle_time_s", 0);  // 0 代表不自动刷新
        int cycle_msg_type = moduleContext.optInt("cycle_msg_type", 1);

        String musicName = moduleContext.optString("musicName", "");
        String singerName = moduleContext.optString("singerName", "");
        String file = moduleContext.optString("file", "");
        int chg_play_state_only = moduleContext.optInt("chg_play_state_only", 0);
        String play_state = moduleContext.optString("play_state", "pause");


        Intent intent = new Intent(context(), MusicPlayerService.class);
        intent.putExtra("msg", msg);
        intent.putExtra("show_type", show_type);
        intent.putExtra("cycle_time_s", cycle_time_s);  // 0 代表不自动刷新
        intent.putExtra("cycle_msg_type", cycle_msg_type);
        intent.putExtra("musicName", musicName);
        intent.putExtra("singerName", singerName);
        intent.putExtra("file", file);
        intent.putExtra("chg_play_state_only", chg_play_state_only);
        intent.putExtra("play_state", play_state);



        // The service handles the intent later on the main thread, so the success below only
        // reports that the start was requested, not that the notification is shown.
        context().startService(intent);
        JSONObject ret = new JSONObject();
        try {
            ret.put("state", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        moduleContext.success(ret, true);
    }

    //addEventListener 是用来监听事件不断的返回。一旦发生，js function 会被调用多次。
    public void jsmethod_addEventListener(UZModuleContext module_context_addListener) {
        String eventName = module_context_addListener.optString("name");
        if (eventName.equals("top_player_push_callback")) {
            //保存回调，供通知栏播放器按钮点击时回调JS
            MyTools.context_top_player_push_callback = module_context_addListener;
        }
    }

    /**
     * Formats the current time as month-day hours:minutes:seconds in the default locale and time
     * zone; the timer appends it to the message.
     */
    public static String getDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    public static String getRandStr() {
        Random random = new Random();
        // nextInt(3) - 1 gives -1, 0 or 1, and the loop runs int_r + 1 times: -1 gives no dot, 0
        // gives one and 1 gives two. Each tick therefore changes the text.
        int int_r = random.nextInt(3) - 1;       //生成0~2个点
        String dots = "";
        for (int i = 0; i <= int_r; i++) {
            dots = dots + ".";
        }
        return dots;
    }



    //MusicPlayerService 更新音乐名字，照片和所有信息
    public void jsmethod_updateInfo(UZModuleContext moduleContext) {
        //---------------- 更新音乐名字------------------
        JSONObject ret = new JSONObject();      //返回JS端数据体
        // No msg, cycle_time_s, play_state or chg_play_state_only is sent. On the update path
        // set_info rewrites the titles and cover and, with play_state null, leaves the buttons as
        // they are; if the service rebuilds instead, no timer is scheduled.
        String musicName = moduleContext.optString("musicName", "");
        String singerName = moduleContext.optString("singerName", "");
        String file = moduleContext.optString("file", "");


        // Both fall back to 1 when no push has stored its module context.
        int cycle_msg_type = MyTools.moduleContext != null ? MyTools.moduleContext.optInt("cycle_msg_type", 1) : 1;
        int show_type = MyTools.moduleContext != null ? MyTools.moduleContext.optInt("show_type", 1) : 1;

        // No msg is sent, so the service reads its default for it.
        Intent intent = new Intent(context(), MusicPlayerService.class);
        intent.putExtra("musicName", musicName);
        intent.putExtra("singerName", singerName);
        intent.putExtra("file", file);
        intent.putExtra("cycle_msg_type", cycle_msg_type);
        intent.putExtra("show_type", show_type);

        context().startService(intent);

        // As in set_alive_push, success reports only that the start was requested.
        try {
            ret.put("state", "success");
            moduleContext.success(ret, false);
        } catch (Exception e) {
            moduleContext.error(ret, false);
        }
    }
}
