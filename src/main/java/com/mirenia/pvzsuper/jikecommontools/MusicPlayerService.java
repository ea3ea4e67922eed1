/*
 * Runs a started service that keeps one ongoing foreground notification, with id msg_id, built
 * from the extras MyTools sends with each start. A start with no manager stored builds the
 * channel, the RemoteViews, the pending intents and the notification, and may schedule a Timer
 * that rewrites the first title line. Any other start only passes its intent to set_info, which
 * changes the player text, cover and buttons on the same views and posts them again. The state
 * lives in static fields shared across starts, the timer thread and the download thread.
 * onDestroy, and every 43rd start, clear the manager so the next start rebuilds.
 */
package com.mirenia.pvzsuper.jikecommontools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

public class MusicPlayerService extends Service {
    /*
    常见用法是：
    1.创建自己的对象；
    2.startService第一次自己的对象，会调用onCreate，然后走到onStartCommand，并常驻后台，直到被销毁。
    3.再次调用startService，只会调用onStartCommand，不会再重新走onCreate。
    4.bindService -> onBind
    5.bindService 不会走onStartCommand
    6.unbindService && stopService 会同时销毁Service，走到onDestroy
    */
    public final static String TAG = "dgw";
    /**
     * Shared with the timer task, set_info and the download thread; a change made to it shows only
     * after notify is called again with notification.
     */
    public static RemoteViews remote_views;
    /**
     * Also serves as the built flag: non-null means a start only updates, and null forces a full
     * rebuild.
     */
    public static NotificationManager  notification_manager;
    /**
     * Counted from a fresh process: start 1 builds, starts 2 to 42 only update, and start 43
     * resets the count to 0 and rebuilds.
     */
    public static int has_update_times = 0;                         //每次刷新的时候记录一下。
    /**
     * Set only by a full build; the timer task reads this field at each tick, not a copy of it.
     */
    public static int show_type = 1;
    /**
     * Also set only by a full build, so timer ticks keep using the singer from that build even
     * after set_info writes new title lines.
     */
    public static String singer_name = "";
    /**
     * The last notification built; set_info, the timer and setFile post it again after they change
     * remote_views.
     */
    public static Notification notification;

    //通知ID
    public final int msg_id = 4343;

    private static RemoteViews remote_views_small;

    // The refresh timer of the latest build, cancelled by the next build and by onDestroy.
    private Timer timer;

    public MusicPlayerService() {
    }

    /**
     * Any bindService call gets an UnsupportedOperationException, so the service is driven only
     * through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG,"onBind()");
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "MusicPlayerService，onCreate()");
    }

    /**
     * Synchronized so that two starts cannot interleave the build and update paths on the shared
     * static fields. START_NOT_STICKY on both paths means the system does not recreate the service
     * after killing it unless starts are still pending.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        has_update_times++;
        Log.d(TAG, "has_update_times:" + has_update_times);
        // The check comes after the increment, so the call that reaches 43 takes the rebuild path
        // below.
        if(has_update_times>=43){
            has_update_times = 0;
            notification_manager = null;
        }

        // Update path: show_type, the layout, the timer and the message text stay as the last
        // build set them.
        if(notification_manager!=null){
            set_info(intent);
            return START_NOT_STICKY;
        }

        Log.d(TAG, "重新初始化remote_views:");

        // A start from jsmethod_updateInfo carries no msg or cycle_time_s, so a rebuild caused by
        // it gets a null message and no timer.
        String tips_msg = intent.getStringExtra("msg");
        show_type = intent.getIntExtra("show_type", 1);
        int cycle_time_s = intent.getIntExtra("cycle_time_s", 0);
        int cycle_msg_type = intent.getIntExtra("cycle_msg_type", 1);
        String musicName = intent.getStringExtra("musicName");
        String singerName = intent.getStringExtra("singerName");
        String file = intent.getStringExtra("file");
        singer_name = singerName;


        Context context = getApplicationContext();
        Log.d(TAG, "onStartCommand()");
        Log.d(TAG, "show_type:" + show_type);
        String main_id = getPackageName();
        // Storing the manager here marks the notification as built for later starts.
        notification_manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //Building notification for Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, ",sdk:" + Build.VERSION.SDK_INT);
            // The package name is both the channel id and the id passed to setChannelId below. Low
            // importance, with no sound, lights or vibration, keeps repeated posts quiet, and
            // creating a channel again with the same id does not add a second one.
            NotificationChannel channel = new NotificationChannel(
                    main_id, "Channel One", NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("no sound");
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notification_manager.createNotificationChannel(channel);
        }
        //End：Building notification for Android O
        if (show_type == 1) {
            remote_views = new RemoteViews(context.getPackageName(), R.layout.service_notific_layout);
        } else if (show_type == 2) {
            remote_views = new RemoteViews(context.getPackageName(), R.layout.service_notific_player_layout_small);
        } else {
            remote_views = new RemoteViews(context.getPackageName(), R.layout.service_notific_layout);
        }
        Log.d(TAG,context.getPackageName());

        //--------Intent 部分 ----------
        //Boardcast intent
        Intent intent_post;
        PendingIntent pending_intent_post;


        //点击通知的时候启动本应用----Start
        intent_post = new Intent(ClickReceiver.ACTION_SWITCH_CLICK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent_post.setComponent(new ComponentName(this, ClickReceiver.class));    //Android 8.0之后没有，必须添加setComponent 才行
        }

        intent_post.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // All six PendingIntents use request code 0 and no flags; each stays distinct from the
        // others because each intent carries its own action.
        pending_intent_post = PendingIntent.getBroadcast(context, 0, intent_post, 0);

        //播放器播放点击按钮----Start
        Intent intent_player_prev = new Intent(PlayerReceiver.ACTION_SWITCH_CLICK_PREV);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent_player_prev.setComponent(new ComponentName(this, PlayerReceiver.class));    //Android 8.0之后没有，必须添加setComponent 才行
        }
        PendingIntent pending_player_prev = PendingIntent.getBroadcast(context, 0, intent_player_prev, 0);

        Intent intent_player_start = new Intent(PlayerReceiver.ACTION_SWITCH_CLICK_START);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent_player_start.setComponent(new ComponentName(this, PlayerReceiver.class));    //Android 8.0之后没有，必须添加setComponent 才行
        }
        PendingIntent pending_player_start = PendingIntent.getBroadcast(context, 0, intent_player_start, 0);

        Intent intent_player_pause = new Intent(PlayerReceiver.ACTION_SWITCH_CLICK_PAUSE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent_player_pause.setComponent(new ComponentName(this, PlayerReceiver.class));    //Android 8.0之后没有，必须添加setComponent 才行
        }
        PendingIntent pending_player_pause = PendingIntent.getBroadcast(context, 0, intent_player_pause, 0);

        Intent intent_player_next = new Intent(PlayerReceiver.ACTION_SWITCH_CLICK_NEXT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent_player_next.setComponent(new ComponentName(this, PlayerReceiver.class));    //Android 8.0之后没有，必须添加setComponent 才行
        }
        PendingIntent pending_player_next = PendingIntent.getBroadcast(context, 0, intent_player_next, 0);

        Intent intent_player_close = new Intent(PlayerReceiver.ACTION_SWITCH_CLICK_CLOSE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent_player_close.setComponent(new ComponentName(this, PlayerReceiver.class));    //Android 8.0之后没有，必须添加setComponent 才行
        }
        PendingIntent pending_player_close = PendingIntent.getBroadcast(context, 0, intent_player_close, 0);

        //--------END Intent 部分 ----------

        int icon_id = getResources().getIdentifier("uz_icon", "drawable", this.getPackageName());
        if (icon_id > 0) {
            Log.i(TAG, "uz_icon 存在");
        } else {
            Log.i(TAG, "uz_icon 不存在");
            icon_id = R.drawable.lingdang_de_jike_my_ak;
        }

        //设置其它显示信息
        if (show_type == 1) {
            remote_views.setOnClickPendingIntent(R.id.title_1, pending_intent_post);
            remote_views.setOnClickPendingIntent(R.id.imageview1, pending_intent_post);
            remote_views.setTextViewText(R.id.title_1, tips_msg);
            remote_views.setImageViewResource(R.id.imageview1, icon_id);
        } else if (show_type == 2) {
            remote_views.setOnClickPendingIntent(R.id.imageview1, pending_intent_post);
            remote_views.setOnClickPendingIntent(R.id.title_1, pending_intent_post);
            remote_views.setOnClickPendingIntent(R.id.title_2, pending_intent_post);

            remote_views.setOnClickPendingIntent(R.id.btn_player_prev, pending_player_prev);
            remote_views.setOnClickPendingIntent(R.id.btn_player_start, pending_player_start);
            remote_views.setOnClickPendingIntent(R.id.btn_player_pause, pending_player_pause);
            remote_views.setOnClickPendingIntent(R.id.btn_player_next, pending_player_next);
            remote_views.setOnClickPendingIntent(R.id.btn_icon_close, pending_player_close);

            remote_views.setImageViewResource(R.id.imageview1, icon_id);

            // Fills titles, cover and play buttons from this same intent before the notification
            // below is built.
            set_info(intent);
        }
        //-------------Create Notification-------------------------
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(icon_id);        //小图标
        builder.setContent(remote_views);    //Show设置
        Log.i(TAG,"SDK_INT:"+Build.VERSION.SDK_INT);

        // 点击通知时打开应用
        Intent intent_open_app = new Intent().setClassName(this, "com.uzmap.pkg.EntranceActivity");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On N and later one RemoteViews serves as the normal, expanded and heads-up
                // content, so edits to remote_views reach each form at the next notify.
                builder.setCustomBigContentView(remote_views);
                builder.setCustomHeadsUpContentView(remote_views);    //Air 模式提示
            }
        }

        // Taps on areas without their own click intent start the entrance activity directly, with
        // no broadcast in between.
        PendingIntent pending_open_app = PendingIntent.getActivity(this, 0, intent_open_app, 0);
        builder.setContentIntent(pending_open_app);

        builder.setContentTitle(tips_msg); //下拉显示的内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(main_id);
        }
        // The ongoing flag keeps the notification from being swiped away. Before N, defaults,
        // vibration, sound and lights are cleared so that each timer post stays silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setOngoing(true).setPriority(Notification.PRIORITY_HIGH);
            } else {
                //不弹不响
                builder.setOngoing(true).setDefaults(0).setVibrate(new long[]{0}).setSound(null).setVibrate(null).setSound(null).setLights(0, 0, 0).setPriority(Notification.PRIORITY_HIGH);
            }
        }

        notification = builder.build();
        // Using msg_id ties this notification to the foreground service; stopForeground(true) in
        // onDestroy removes it.
        startForeground(msg_id, notification);    //准备前台进程
        notification_manager.notify(msg_id, notification); //更新通知信息
        // A new Timer is created even when cycle_time_s is 0, and it then schedules nothing.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        if (cycle_time_s > 0) {//定时循环刷新
            // Captures tips_msg and cycle_msg_type from this build, but reads show_type,
            // singer_name, remote_views and notification from the static fields at each tick.
            class MyTask extends TimerTask {
                @Override
                public void run() {
                    try {
                        String this_msg;
                        Log.i(TAG, "Timer_show_type:" + show_type);
                        // With show_type 1, cycle_msg_type 1 appends ":" and getDateTime; any
                        // other type appends 0 to 2 dots, so "Running" becomes "Running",
                        // "Running." or "Running..". Other show types refresh only for
                        // cycle_msg_type 2, using the singer name; otherwise the tick returns
                        // without posting.
                        if (show_type == 1) {
                            if (cycle_msg_type == 1) {
                                this_msg = tips_msg + ":" + MyTools.getDateTime();
                            } else {
                                this_msg = tips_msg + MyTools.getRandStr();
                            }
                        } else {
                            if (cycle_msg_type == 2) {
                                this_msg = singer_name + MyTools.getRandStr();
                                Log.i(TAG, "Timer_this_msg:" + this_msg);
                            } else {
                                return;
                            }
                        }
                        // Both selectable layouts have title_1, so this overwrites the message or
                        // the singer line that set_info wrote.
                        remote_views.setTextViewText(R.id.title_1, this_msg);

                        notification_manager.notify(msg_id, notification); //更新通知信息
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The first tick runs at once, then one runs every cycle_time_s seconds; for example,
            // 5 gives a 5000 ms period.
            timer.schedule(new MyTask(), 0, cycle_time_s * 1000);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        if (timer != null) {
            timer.cancel();
        }
        notification_manager = null;
        // true also removes the notification. The next start builds it again.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Reads show_type from the intent, not the static field, and does nothing unless it is 2.
     * chg_play_state_only 0, the default that updateInfo gets by not sending it, writes the singer
     * to title_1 and the track to title_2 and loads any non-empty file as the cover; a non-zero
     * value changes only the buttons.
     */
    private void set_info(Intent intent) {
        //设置其它显示信息
        int show_type = intent.getIntExtra("show_type", 1);
        String musicName = intent.getStringExtra("musicName");
        String singerName = intent.getStringExtra("singerName");
        String file = intent.getStringExtra("file");
        String state = intent.getStringExtra("play_state");
        int chg_state = intent.getIntExtra("chg_play_state_only", 0);

        if (show_type == 2) {
            Log.i(TAG, "play_state :" + state);
            Log.i(TAG, "chg_play_state_only :" + chg_state);

            if (chg_state == 0) {
                remote_views.setTextViewText(R.id.title_1, singerName);
                remote_views.setTextViewText(R.id.title_2, musicName);
                if (!"".equals(file)) {
                    setFile(file);
                }
            }
            // "start" shows the start button and hides pause, and "pause" does the reverse. Any
            // other value, including null when the extra is absent, leaves both as they were;
            // set_alive_push defaults to "pause".
            if ("start".equals(state)) {
                Log.i(TAG, "chg_state :" + state);
                remote_views.setViewVisibility(R.id.btn_player_start, View.VISIBLE);
                remote_views.setViewVisibility(R.id.btn_player_pause, View.GONE);
            } else if ("pause".equals(state)) {
                Log.i(TAG, "chg_state :" + state);
                remote_views.setViewVisibility(R.id.btn_player_start, View.GONE);
                remote_views.setViewVisibility(R.id.btn_player_pause, View.VISIBLE);
            }
            // During the first build notification is still null, so this post is skipped and
            // onStartCommand posts the notification itself.
            if (notification_manager != null) {
                if (notification != null) {
                    notification_manager.notify(msg_id, notification);
                }
            }
        }
    }

    /**
     * Network access is not allowed on the main thread, where onStartCommand runs. Each call
     * starts its own thread, so two quick updates can finish in either order, and the image that
     * finishes last stays.
     */
    public void setFile(final String file) {
        Log.d(TAG, "setFile():" + file);
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (!"".equals(file)) {
                    try {
                        URL url = new URL(file);
                        URLConnection conn = url.openConnection();
                        // A URL that is not http or https fails this cast, and the exception is
                        // only logged below.
                        HttpURLConnection httpConn = (HttpURLConnection) conn;
                        // Reading the length connects the connection implicitly, so the connect()
                        // call after it has no further effect.
                        int fileSize = httpConn.getContentLength();

                        conn.connect();
                        InputStream is = conn.getInputStream();
                        // A response without Content-Length gives -1; the buffer then takes its default size.
                        BufferedInputStream bis = fileSize > 0 ? new BufferedInputStream(is, fileSize) : new BufferedInputStream(is);
                        Bitmap bm = BitmapFactory.decodeStream(bis);
                        // The bitmap goes onto the shared static views and is posted with the
                        // stored notification from this worker thread.
                        remote_views.setImageViewBitmap(R.id.imageview1, bm); //Simple Version show image.

                        notification_manager.notify(msg_id, notification); //更新通知信息

                        bis.close();
                        is.close();
                    } catch (Exception e) {
                        Log.d(TAG, "Exception()" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
