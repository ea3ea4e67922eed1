/*
 * Exercises MyTools and MusicPlayerService through HostExample. It covers the sync calls, the
 * ongoing player notification and its in-place updates and periodic rebuild, the timed text
 * refresh, the cover download, button taps and opening the app. Each test opens a new host after
 * clearing static fields that outlive the previous test's application. After each test it stops
 * the music service and closes the page. Assertions inflate the notification's RemoteViews and
 * read titles and button visibility by id.
 */
package com.mirenia.pvzsuper.jikecommontools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import host.HostExample;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyToolsTest {
    /**
     * The shared player arguments without their closing brace, so a test can append play_state or
     * simply close the object with "}".
     */
    private static final String PLAYER = "{\"show_type\":2,\"msg\":\"m\",\"musicName\":\"Song A\",\"singerName\":\"Singer A\"";
    private final HostExample host = new HostExample();

    @Before
    public void open() throws Exception {
        // The service's statics outlive each test's application.
        MusicPlayerService.notification_manager = null;
        MusicPlayerService.has_update_times = 0;
        MyTools.moduleContext = null;
        MyTools.context_top_player_push_callback = null;
        // Statics are cleared before open, so the new activity's module sees none of the previous
        // test's state.
        host.open();
    }

    @After
    public void close() throws Exception {
        // The stop is queued first, so the android() pass inside close destroys the service
        // instead of leaving it running into the next test.
        host.activity.stopService(new Intent(host.activity, MusicPlayerService.class));
        host.close();
    }

    private String text(int id) {
        return ((TextView) host.notificationView().findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return host.notificationView().findViewById(id).getVisibility();
    }

    @Test
    public void syncCallsAnswerTheirObjects() throws Exception {
        assertEquals("{\"key\":\"\"}", host.call("MyTools", "json_sync", "{}").toString());
        host.install("com.example.music", "Music");
        assertEquals("{\"installed\":true}",
                host.call("MyTools", "isAppInstalled_sync", "{\"packageName\":\"com.example.music\"}").toString());
        assertEquals("{\"installed\":false}",
                host.call("MyTools", "isAppInstalled_sync", "{\"packageName\":\"com.example.none\"}").toString());
        // A spanned label checks that the label is read as text, however it is stored.
        host.install("com.example.radio", new SpannableString("Radio"));
        String names = host.call("MyTools", "getAllAppNames_sync", "{}").toString();
        // Each app appears as ##package**label; only the two installed here are checked, since
        // other apps may also be listed.
        assertTrue(names.contains("##com.example.music**Music") && names.contains("##com.example.radio**Radio"));
    }

    @Test
    public void playerPushShowsSmallPlayerInForeground() throws Exception {
        host.call("MyTools", "set_alive_push", PLAYER + ",\"play_state\":\"pause\"}");
        // The push answers once with state 1, so it is the first entry.
        assertEquals("MyTools.set_alive_push success {\"state\":1}", host.answers.get(0));
        Notification notification = host.notification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Singer A", text(R.id.title_1));
        assertEquals("Song A", text(R.id.title_2));
        // play_state pause hides btn_player_start and shows btn_player_pause; the next test checks
        // the reverse for start.
        assertEquals(View.GONE, visibility(R.id.btn_player_start));
        assertEquals(View.VISIBLE, visibility(R.id.btn_player_pause));
        assertEquals(View.VISIBLE, visibility(R.id.btn_icon_close));
    }

    @Test
    public void laterPushesUpdateInPlaceAndEvery43rdRebuilds() throws Exception {
        host.call("MyTools", "set_alive_push", PLAYER + ",\"play_state\":\"pause\"}");
        // chg_play_state_only changes only the buttons and keeps the first push's texts.
        host.call("MyTools", "set_alive_push", "{\"show_type\":2,\"chg_play_state_only\":1,\"play_state\":\"start\"}");
        assertEquals("Singer A", text(R.id.title_1));
        assertEquals(View.VISIBLE, visibility(R.id.btn_player_start));
        assertEquals(View.GONE, visibility(R.id.btn_player_pause));
        // Pushes 3 to 42 still update in place and keep the first title; the 43rd push in all
        // rebuilds the notification from its own msg.
        for (int start = 3; start < 43; start++) {
            host.call("MyTools", "set_alive_push", "{\"msg\":\"rebuilt\"}");
        }
        assertEquals("Singer A", text(R.id.title_1));
        host.call("MyTools", "set_alive_push", "{\"msg\":\"rebuilt\"}");
        assertEquals("rebuilt", text(R.id.title_1));
    }

    @Test
    public void textPushRefreshesOnTimerUntilTheServiceStops() throws Exception {
        // cycle_time_s 1 asks for a refresh every second; 300 ms is enough for the first one,
        // which appends two-digit date and time parts to the text.
        host.call("MyTools", "set_alive_push", "{\"msg\":\"Hello\",\"cycle_time_s\":1}");
        host.waitMs(300);
        assertTrue(text(R.id.title_1).matches("Hello:\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The next push after a stop builds the notification again, with no refresh left over.
        host.activity.stopService(new Intent(host.activity, MusicPlayerService.class));
        // 1200 ms is longer than one refresh period, so a refresh that was still running would
        // repost the notification and fail the null check.
        host.waitMs(1200);
        assertNull(host.notification());
        host.call("MyTools", "set_alive_push", "{\"msg\":\"Again\"}");
        host.waitMs(1200);
        // Same wait after the new push: a leftover timer would have appended a time to the text.
        assertEquals("Again", text(R.id.title_1));
    }

    @Test
    public void updateInfoChangesNamesAndCover() throws Exception {
        // Serves one of the app's own drawables as the cover, so the expected pixel is known.
        byte[] cover = Files.readAllBytes(Paths.get("src/main/res/drawable/player_start.png"));
        // Port 0 takes a free port, which the URL below reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cover.png", exchange -> {
            exchange.sendResponseHeaders(200, 0); // chunked: no Content-Length
            exchange.getResponseBody().write(cover);
            exchange.close();
        });
        server.start();
        try {
            host.call("MyTools", "set_alive_push", PLAYER + "}");
            host.call("MyTools", "updateInfo", "{\"musicName\":\"Song B\",\"singerName\":\"Singer B\",\"file\":"
                    + "\"http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png\"}");
            // Checked among all answers, since the first push also answered.
            assertTrue(host.answers.contains("MyTools.updateInfo success {\"state\":\"success\"}"));
            assertEquals("Singer B", text(R.id.title_1));
            assertEquals("Song B", text(R.id.title_2));
            // The cover loads off the main thread: up to 100 waits of 50 ms, about 5 s, until the
            // shown image has the expected first pixel.
            for (int tries = 0; tries < 100 && coverColor() != 0xFF2E7D32; tries++) {
                host.waitMs(50);
            }
            assertEquals(0xFF2E7D32, coverColor());
        } finally {
            server.stop(0);
        }
    }

    private int coverColor() {
        ImageView view = host.notificationView().findViewById(R.id.imageview1);
        // ARGB of the top-left pixel of the bitmap now shown.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void playerButtonsAnswerTheLatestListener() throws Exception {
        host.call("MyTools", "set_alive_push", PLAYER + "}");
        host.tap("btn_player_next");
        // Only the set_alive_push answer exists, so a tap made before any listener is added
        // answers nothing.
        assertEquals(1, host.answers.size());
        // A listener with another name gets no button events; only top_player_push_callback does.
        host.call("MyTools", "addEventListener", "{\"name\":\"other\"}");
        host.call("MyTools", "addEventListener", "{\"name\":\"top_player_push_callback\"}");
        for (String button : new String[] {"btn_player_prev", "btn_player_pause", "btn_icon_close"}) {
            host.tap(button);
        }
        // Each tap answers through the listener's context with state top_player_ plus the button's
        // action: prev, pause, then close.
        assertEquals("MyTools.addEventListener success {\"state\":\"top_player_prev\"}", host.answers.get(1));
        assertEquals("MyTools.addEventListener success {\"state\":\"top_player_pause\"}", host.answers.get(2));
        assertEquals("MyTools.addEventListener success {\"state\":\"top_player_close\"}", host.answers.get(3));
    }

    @Test
    public void tappingTheTextOpensTheHostApp() throws Exception {
        host.call("MyTools", "set_alive_push", "{\"msg\":\"Hello\"}");
        assertEquals("Hello", text(R.id.title_1));
        host.tap("title_1");
        // screen() drains the started activities, so the tap's activity start shows as the last
        // one.
        assertTrue(host.screen().endsWith("lastActivity=com.uzmap.pkg.EntranceActivity"));
    }
}
