/*
 * Drives app modules inside Robolectric. open builds the entrance activity and one instance of
 * each module listed in src/main/module.json, and run replays a script of module calls, waits,
 * taps, installs and a close. Every module call goes through call, which records each callback
 * answer in answers. Robolectric only records service starts, stops and binds, so android() then
 * acts on them: it starts, stops, creates or destroys the services. waitMs advances the main
 * looper's clock alongside real time, so both background threads and posted tasks make progress.
 * After each step, screen prints the notification, the navigation bar colour and the last started
 * activity as one line; open must come before any other method.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.zane.androidupnp.service.ClingUpnpService;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The example: plays the host engine's part (building each module of src/main/module.json on the
 * entrance activity's web view, calling its jsmethod_ methods) and Android's (running started and
 * bound services, the notification's taps), reading one call a line from the file -Dcalls names.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /** Every answer a call got, as "Module.method success|error {ret} {err}". */
    public final List<String> answers = new CopyOnWriteArrayList<>();
    /**
     * Keyed by each module's name in module.json, in file order; a name absent from the file gives
     * a null target, and call then fails with a NullPointerException.
     */
    public final Map<String, UZModule> modules = new LinkedHashMap<>();
    public EntranceActivity activity;
    /**
     * One controller per started service class, so a second start of the same class reaches the
     * live instance; an entry is removed when a stop for that class arrives.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * The ClingUpnpService made ready for the next bind; null before any UZDLNAModule call, and
     * again after an unbind or close.
     */
    private ServiceController<ClingUpnpService> boundService;
    /**
     * Whether a connection was bound at the last android() pass; comparing it with the current
     * state decides whether to create or destroy.
     */
    private boolean bound;
    /**
     * Shared by all services, so each onStartCommand gets a new start id, counting from 1.
     */
    private int startId;
    /**
     * Kept between screen() calls because screen drains the started-activity queue; it stays empty
     * until some activity is started.
     */
    private String lastActivity = "";

    @Test
    public void run() throws Exception {
        open();
        // Reads the file named by the calls system property; without that property there is no
        // path and the run fails before any call.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // At most three words: the command, its first argument and the rest unsplit, so
            // "install com.example.music My Music" gives the label "My Music".
            String[] words = line.split(" ", 3);
            if (words[0].equals("wait")) {
                waitMs(Long.parseLong(words[1]));
            } else if (words[0].equals("tap")) {
                tap(words[1]);
            } else if (words[0].equals("install")) {
                install(words[1], words[2]);
            } else if (words[0].equals("close")) {
                close();
            } else {
                // "MyTools.json_sync {}" splits into module MyTools and method json_sync; the JSON
                // is whatever follows the first word, and is empty when nothing follows.
                String[] target = words[0].split("\\.");
                Object result = call(target[0], target[1], line.substring(words[0].length()).trim());
                if (result != null) {
                    System.out.println("< " + result);
                }
            }
            System.out.println("  screen: " + screen());
        }
    }

    public void open() throws Exception {
        activity = Robolectric.buildActivity(EntranceActivity.class).setup().get();
        // As on a device, unbinding does not call onServiceDisconnected.
        shadowOf(application()).setUnbindServiceCallsOnServiceDisconnected(false);
        JSONArray config = new JSONArray(new String(Files.readAllBytes(Paths.get("src/main/module.json"))));
        for (int i = 0; i < config.length(); i++) {
            JSONObject entry = config.getJSONObject(i);
            // Each entry needs name and class, and the class needs a public constructor taking a
            // UZWebView; every module gets its own web view on the one activity.
            modules.put(entry.getString("name"), (UZModule) Class.forName(entry.getString("class"))
                    .getConstructor(UZWebView.class).newInstance(new UZWebView(activity)));
        }
    }

    /** Calls jsmethod_method of the module; returns a _sync method's result, else null. */
    public Object call(String module, String method, String json) throws Exception {
        final String name = module + "." + method;
        // Empty arguments become an empty object. The callback may run later on other threads,
        // which is why answers is copy-on-write.
        UZModuleContext context = new UZModuleContext(activity, new JSONObject(json.isEmpty() ? "{}" : json),
                (success, ret, err, delete) -> {
                    String answer = name + (success ? " success " : " error ") + ret + (err == null ? "" : " " + err);
                    answers.add(answer);
                    System.out.println("< " + answer);
                });
        UZModule target = modules.get(module);
        // Only a public method taking exactly one UZModuleContext is found; an exception thrown
        // inside it arrives wrapped in an InvocationTargetException.
        Method jsmethod = target.getClass().getMethod("jsmethod_" + method, UZModuleContext.class);
        Object result = jsmethod.invoke(target, context);
        // Services the method started or stopped stay queued by Robolectric until this runs.
        android();
        if (module.equals("UZDLNAModule")) {
            // Runs after android(), so the service readied here is created by the first later
            // android() pass that sees a bound connection.
            readyToBind();
        }
        return result;
    }

    /** Lets the time pass in small steps, with the main looper's clock in step, a task at a time. */
    public void waitMs(long ms) throws InterruptedException {
        // Each round sleeps 10 ms of real time and then moves the looper's clock 10 ms too; asking
        // for 25 ms gives roughly three rounds, because the time check comes before each round.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            long until = SystemClock.uptimeMillis() + 10;
            // A zero duration means nothing is scheduled, which ends the inner loop; each due task
            // runs alone and is followed by android(), so a service the task started is running
            // before the next task.
            for (Duration next; !(next = looper.getNextScheduledTaskTime()).isZero() && next.toMillis() <= until; ) {
                looper.runOneTask();
                android();
            }
            // Brings the clock up to until, so the next round starts 10 ms later even when no task
            // ran.
            looper.idleFor(Duration.ofMillis(until - SystemClock.uptimeMillis()));
            android();
        }
    }

    /** Waits up to timeoutMs for an answer that contains text. */
    public String awaitAnswer(String text, long timeoutMs) throws InterruptedException {
        // Polls in 50 ms steps of driven time so threads and posted tasks both progress; the scan
        // covers every answer of the run, including those made before this call.
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; waitMs(50)) {
            for (String answer : answers) {
                if (answer.contains(text)) {
                    return answer;
                }
            }
        }
        throw new AssertionError("no answer with " + text + " in " + answers);
    }

    public void tap(String viewId) {
        // The click goes to a freshly inflated copy of the notification's RemoteViews, so its
        // PendingIntent fires as it would from the shade; the id is looked up by name.
        View view = notificationView().findViewById(viewId(viewId));
        view.performClick();
        // Whatever the click posts runs on the main looper here, before android() picks up any
        // services it started.
        shadowOf(Looper.getMainLooper()).idle();
        android();
    }

    /**
     * Registers the package with only a label, so code that lists apps or loads labels sees it; a
     * CharSequence lets a test pass a spanned label.
     */
    public void install(String packageName, CharSequence label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** The page closes: each module's onClean. */
    public void close() throws Exception {
        // onClean is protected, so it is reached by reflection on the base class; invoke still
        // dispatches to each subclass's override.
        Method onClean = UZModule.class.getDeclaredMethod("onClean");
        onClean.setAccessible(true);
        for (UZModule module : modules.values()) {
            onClean.invoke(module);
        }
        // Handles unbinds made in onClean: if no connection is left, android() destroys the
        // service itself.
        android();
        // A connection that is still bound after the modules have cleaned up is ended anyway,
        // since the page is gone.
        if (bound) {
            boundService.destroy();
            bound = false;
        }
        boundService = null;
    }

    public Notification notification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads only the notification posted with this id; it is null when none is posted or after
        // it is cancelled.
        return shadowOf(manager).getNotification(4343);
    }

    public View notificationView() {
        // Inflates a new view on each call, so the caller sees the latest RemoteViews.
        return notification().contentView.apply(activity, new FrameLayout(activity));
    }

    /** What the screen shows: the notification's texts and visible buttons, the bar, the last activity. */
    public String screen() {
        StringBuilder screen = new StringBuilder();
        // With no notification, the line holds only the bar colour and the last activity.
        if (notification() != null) {
            View view = notificationView();
            for (String id : new String[] {"title_1", "title_2", "btn_player_prev", "btn_player_start",
                    "btn_player_pause", "btn_player_next", "btn_icon_close"}) {
                View child = view.findViewById(viewId(id));
                // Titles print with their text whatever their visibility; buttons print only when
                // visible, so a player shows start or pause but not both.
                if (child instanceof TextView && id.startsWith("title")) {
                    screen.append(id).append("=\"").append(((TextView) child).getText()).append("\" ");
                } else if (child != null && child.getVisibility() == View.VISIBLE) {
                    screen.append(id).append(' ');
                }
            }
        }
        Intent started;
        // Drains every activity started since the last call and keeps the last one; an intent
        // without a component prints as its toString.
        while ((started = shadowOf(application()).getNextStartedActivity()) != null) {
            lastActivity = started.getComponent() == null ? started.toString() : started.getComponent().getClassName();
        }
        // Black, for example, prints as navigationBar=#ff000000.
        return screen + String.format("navigationBar=#%08x lastActivity=%s",
                activity.getWindow().getNavigationBarColor(), lastActivity);
    }

    private int viewId(String name) {
        // Zero when the app declares no id of that name.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Android's part: each started service runs (one instance, onStartCommand per start) until it
     * is stopped; a bind creates the bound service before its connection hears of it, and the
     * unbind destroys it.
     */
    private void android() {
        Intent intent;
        // Handles each recorded start intent in order.
        while ((intent = shadowOf(application()).getNextStartedService()) != null) {
            Intent start = intent;
            Class<?> serviceClass = serviceClass(start);
            if (serviceClass == ClingUpnpService.class) {
                continue; // Robolectric lists each bind here too; binding is handled below
            }
            // The first start creates the service with its intent; every start, the first
            // included, then runs onStartCommand with flags 0 and the next start id.
            services.computeIfAbsent(serviceClass, c -> Robolectric.buildService((Class) c, start).create())
                    .withIntent(start).startCommand(0, ++startId);
        }
        // A stop for a class that was never started, or was already stopped, is ignored.
        while ((intent = shadowOf(application()).getNextStoppedService()) != null) {
            ServiceController<?> stopped = services.remove(serviceClass(intent));
            if (stopped != null) {
                stopped.destroy();
            }
        }
        // Any recorded connection counts as bound; binds and unbinds reduce to this one flag.
        boolean nowBound = !shadowOf(application()).getBoundServiceConnections().isEmpty();
        if (nowBound && !bound) {
            // Going from no connection to one creates the readied service; going back destroys it
            // and drops it, so the next readyToBind builds a new one.
            boundService.create();
        } else if (bound && !nowBound) {
            boundService.destroy();
            boundService = null;
        }
        bound = nowBound;
    }

    /**
     * Intents must name their component explicitly: an implicit one throws a NullPointerException
     * here, and an unknown class throws an IllegalStateException.
     */
    private static Class<?> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next bind gets the bound service's own binder; after an unbind, a new service. */
    private void readyToBind() {
        // Keeps the same service while it lives, so repeated UZDLNAModule calls don't replace one
        // that is bound.
        if (boundService == null) {
            boundService = Robolectric.buildService(ClingUpnpService.class);
            // onBind runs on the controller's instance before create, and every later bind to this
            // component receives that binder.
            shadowOf(application()).setComponentNameAndServiceForBindService(
                    new ComponentName(application(), ClingUpnpService.class), boundService.get().onBind(null));
        }
    }
}
