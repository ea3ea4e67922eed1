/*
 * Drives UZDLNAModule against a local renderer, tv, named Test TV with a 300 s track, which is
 * stopped after each test. HostExample plays Android's part in binding ClingUpnpService, so
 * search, choosing a device by index and each playback action run as on a device. Results are
 * checked both in the module's answers and in the renderer's state. Actions answer from jUPnP
 * threads, so the call helper waits on the answer list instead of reading it at once.
 */
package com.syreto.jike_mi_yao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zane.androidupnp.entity.ClingDeviceList;

import host.HostExample;

import org.jupnp.support.model.TransportState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.MediaRendererStandIn;

@RunWith(RobolectricTestRunner.class)
public class UZDLNAModuleTest {
    private static final String MOVIE = "http://127.0.0.1:8080/movie.mp4";
    private final HostExample host = new HostExample();
    /**
     * The 300 given here comes back as Duration 300 from getPosition.
     */
    private final MediaRendererStandIn tv = new MediaRendererStandIn("Test TV", 300);

    @Before
    public void open() throws Exception {
        host.open();
    }

    @After
    public void close() throws Exception {
        host.close();
        // Stopped after close, so the module unbinds before the renderer goes away.
        tv.stop();
    }

    private String call(String method, String json) throws Exception {
        // Returns the first answer after those already present, waiting up to 100 × 50 ms, about 5
        // s; if no answer comes, get throws IndexOutOfBoundsException.
        int before = host.answers.size();
        host.call("UZDLNAModule", method, json);
        for (int tries = 0; tries < 100 && host.answers.size() == before; tries++) {
            host.waitMs(50);
        }
        return host.answers.get(before);
    }

    private void findTv() throws Exception {
        tv.start();
        host.call("UZDLNAModule", "startSearch", "{}");
        // Waiting for the device name shows that discovery has reported the renderer at least
        // once.
        host.awaitAnswer("Test TV", 10000);
    }

    private void chooseTv() throws Exception {
        findTv();
        // xh 0 is the index of the first device found.
        assertEquals("UZDLNAModule.startDLNA success {\"status\":true}",
                call("startDLNA", "{\"xh\":0,\"url\":\"" + MOVIE + "\"}"));
    }

    @Test
    public void startSearchReportsTheRenderer() throws Exception {
        tv.start();
        host.call("UZDLNAModule", "startSearch", "{}");
        assertEquals("UZDLNAModule.startSearch success {\"status\":true,\"evenType\":\"findDevice\","
                + "\"data\":[{\"xh\":0,\"name\":\"Test TV\"}]}", host.awaitAnswer("findDevice", 10000));
    }

    @Test
    public void startDLNAPlaysTheUrl() throws Exception {
        chooseTv();
        assertEquals(MOVIE, tv.getUri());
        assertEquals(TransportState.PLAYING, tv.getState());
    }

    @Test
    public void playUrlPlaysAnotherUrl() throws Exception {
        chooseTv();
        assertEquals("UZDLNAModule.playUrl success {\"status\":true}", call("playUrl", "{\"url\":\"http://127.0.0.1:8080/b.mp4\"}"));
        assertEquals("http://127.0.0.1:8080/b.mp4", tv.getUri());
        assertEquals(TransportState.PLAYING, tv.getState());
    }

    @Test
    public void pauseAndPlay() throws Exception {
        chooseTv();
        assertEquals("UZDLNAModule.pause success {\"status\":true}", call("pause", "{}"));
        assertEquals(TransportState.PAUSED_PLAYBACK, tv.getState());
        assertEquals("UZDLNAModule.play success {\"status\":true}", call("play", "{}"));
        assertEquals(TransportState.PLAYING, tv.getState());
    }

    @Test
    public void seekAndGetPositionInSeconds() throws Exception {
        chooseTv();
        // Paused first, so the position stays at the seek target while it is read back.
        call("pause", "{}");
        // process 90 puts the renderer at 90 s, which getPosition reports as CurrentPosition 90.
        assertEquals("UZDLNAModule.seek success {\"status\":true}", call("seek", "{\"process\":90}"));
        assertEquals(90, tv.getPositionSeconds());
        assertEquals("UZDLNAModule.getPosition success {\"status\":true,\"data\":{\"Duration\":300,\"CurrentPosition\":90}}",
                call("getPosition", "{}"));
    }

    @Test
    public void volumeSetsTheRendererVolume() throws Exception {
        chooseTv();
        assertEquals("UZDLNAModule.volume success {\"status\":true}", call("volume", "{\"volume\":30}"));
        assertEquals(30, tv.getVolume());
    }

    @Test
    public void stopDLNAStopsAndDropsTheChoice() throws Exception {
        chooseTv();
        assertEquals("UZDLNAModule.stopDLNA success {\"status\":true}", call("stopDLNA", "{}"));
        assertEquals(TransportState.STOPPED, tv.getState());
        // After stopDLNA no device is chosen, so play errors as it does before any choice.
        assertEquals("UZDLNAModule.play error {\"status\":false} {\"msg\":\"\"}", call("play", "{}"));
    }

    @Test
    public void errorsBeforeAChoice() throws Exception {
        // Before a search nothing can be chosen, so startDLNA and getPosition both fail.
        assertEquals("UZDLNAModule.startDLNA error {\"status\":false} {\"msg\":\"\"}",
                call("startDLNA", "{\"xh\":0,\"url\":\"" + MOVIE + "\"}"));
        assertEquals("UZDLNAModule.getPosition error {\"status\":false} {\"msg\":\"\"}", call("getPosition", "{}"));
        findTv();
        // Only one renderer was found, so xh 1 is out of range.
        assertEquals("UZDLNAModule.startDLNA error {\"status\":false} {\"msg\":\"xh no find\"}",
                call("startDLNA", "{\"xh\":1,\"url\":\"" + MOVIE + "\"}"));
        assertEquals("UZDLNAModule.startDLNA error {\"status\":false} {\"msg\":\"url is null\"}",
                call("startDLNA", "{\"xh\":0,\"url\":\"\"}"));
        assertEquals("UZDLNAModule.seek error {\"status\":false} {\"msg\":\"\"}", call("seek", "{\"process\":1}"));
        // None of the failed calls reached the renderer, which never got a URI.
        assertEquals("", tv.getUri());
    }

    @Test
    public void searchRepeatedBeforeItsBindStillFindsTheRenderer() throws Exception {
        tv.start();
        // As on a device: the first search has not bound yet, so unbinding it throws.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        // A second search right after the first unbinds a connection that is not yet bound, which
        // throws on a device; the search must still find the renderer.
        host.call("UZDLNAModule", "startSearch", "{}");
        host.call("UZDLNAModule", "startSearch", "{}");
        // Turned off again so the close in @After can unbind.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(false);
        host.awaitAnswer("Test TV", 10000);
    }

    @Test
    public void searchTimesOutWithNoRenderer() throws Exception {
        host.call("UZDLNAModule", "startSearch", "{}");
        // No answer arrives within 5 s; the timeOut answer comes within the next second.
        host.waitMs(5000);
        assertTrue(host.answers.isEmpty());
        assertEquals("UZDLNAModule.startSearch success {\"status\":true,\"evenType\":\"timeOut\"}",
                host.awaitAnswer("timeOut", 1000));
    }

    @Test
    public void closingThePageUnbindsTheService() throws Exception {
        findTv();
        host.close();
        // Closing the page unbinds exactly once and empties the shared device list.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertTrue(ClingDeviceList.getInstance().getClingDeviceList().isEmpty());
    }

    @Test
    public void formatTimeReadsHoursOrMinutes() {
        UZDLNAModule module = (UZDLNAModule) host.modules.get("UZDLNAModule");
        // 02:02:20 gives 2×3600 + 2×60 + 20 = 7340 and mm:ss 01:30 gives 90; fractional seconds
        // are dropped, and a single field or an empty text gives 0.
        assertEquals(7340, module.formatTime("02:02:20"));
        assertEquals(90, module.formatTime("01:30"));
        assertEquals(90, module.formatTime("00:01:30.500"));
        assertEquals(0, module.formatTime(""));
        assertEquals(0, module.formatTime("5"));
    }
}
