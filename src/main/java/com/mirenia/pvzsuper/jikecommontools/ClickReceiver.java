/*
 * Handles the broadcast sent when the music notification's title or icon is tapped, and starts the
 * host app's entrance activity through a launcher intent. It uses the static context that MyTools
 * stores; until that exists, a tap does nothing.
 */
package com.mirenia.pvzsuper.jikecommontools;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ClickReceiver extends BroadcastReceiver {
    public static final String ACTION_SWITCH_CLICK = "notification.jike_xiwang.com.alive.CLICK";

    //显示一个通知，点击这个通知会启动该Receiver，并接受到该intent。
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("dgw_ac",action);
        // Any other action is only logged and ignored.
        if (ACTION_SWITCH_CLICK.equals(action)) {
            Log.d("dgw","点击事件22");

            Intent intent_main = new Intent(Intent.ACTION_MAIN);
            intent_main.addCategory(Intent.CATEGORY_LAUNCHER);
            if(MyTools.application_Context == null){
                return;
            }
            String packname = MyTools.application_Context.getPackageName();
            // The component is resolved against the host's package name, so the entrance activity
            // class must exist in the app that embeds this module.
            ComponentName componentName=new ComponentName(packname,"com.uzmap.pkg.EntranceActivity");

            intent_main.setComponent(componentName);
            MyTools.application_Context.startActivity(intent_main);

            Log.d("dgw","点击事件33");
        }
    }
}
