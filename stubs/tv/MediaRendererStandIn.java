// Stand-in for a DLNA TV: a jUPnP MediaRenderer:1 on the loopback interface, with AVTransport and
// RenderingControl. It keeps the URI, transport state, position and volume, and prints each action
// it receives. Start it alone with: mvn -q compile exec:java -Dexec.args="'Living Room TV' 300"
package tv;

import com.zane.androidupnp.service.LoopbackUpnpConfiguration;

import java.util.UUID;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.util.SpecificationViolationReporter;

public class MediaRendererStandIn {
    private final String name;
    private final long durationSeconds;
    private UpnpService upnpService;

    private volatile String uri = "";
    private volatile TransportState state = TransportState.NO_MEDIA_PRESENT;
    private volatile int volume = 50;
    private long positionMillis;
    private long playingSince;

    public MediaRendererStandIn(String name, long durationSeconds) {
        this.name = name;
        this.durationSeconds = durationSeconds;
    }

    public static void main(String[] args) throws Exception {
        MediaRendererStandIn tv = new MediaRendererStandIn(args.length > 0 ? args[0] : "Living Room TV",
                args.length > 1 ? Long.parseLong(args[1]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(tv::stop));
        tv.start();
        Thread.currentThread().join();
    }

    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        SpecificationViolationReporter.disableReporting();
        AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();
        LocalService<AVTransport> avTransport = binder.read(AVTransport.class);
        avTransport.setManager(new DefaultServiceManager<AVTransport>(avTransport, null) {
            @Override
            protected AVTransport createServiceInstance() {
                return new AVTransport();
            }
        });
        LocalService<RenderingControl> renderingControl = binder.read(RenderingControl.class);
        renderingControl.setManager(new DefaultServiceManager<RenderingControl>(renderingControl, null) {
            @Override
            protected RenderingControl createServiceInstance() {
                return new RenderingControl();
            }
        });
        LocalDevice device = new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())),
                new UDADeviceType("MediaRenderer", 1), new DeviceDetails(name),
                new LocalService[] {avTransport, renderingControl});
        upnpService = new UpnpServiceImpl(new LoopbackUpnpConfiguration());
        upnpService.startup();
        upnpService.getRegistry().addDevice(device);
        show("ready on 127.0.0.1");
    }

    public void stop() {
        if (upnpService != null) {
            upnpService.shutdown();
            upnpService = null;
        }
    }

    public String getUri() {
        return uri;
    }

    public TransportState getState() {
        return state;
    }

    public int getVolume() {
        return volume;
    }

    public synchronized long getPositionSeconds() {
        return positionMillis() / 1000;
    }

    private long positionMillis() {
        return positionMillis + (state == TransportState.PLAYING ? System.currentTimeMillis() - playingSince : 0);
    }

    /** Moves to the next state, and to the position atMillis unless it is negative. */
    private synchronized void set(TransportState next, long atMillis) {
        positionMillis = atMillis >= 0 ? atMillis : positionMillis();
        playingSince = System.currentTimeMillis();
        state = next;
    }

    private void show(String what) {
        System.out.println("[TV " + name + "] " + what);
    }

    public class AVTransport extends AbstractAVTransportService {
        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[] {getDefaultInstanceID()};
        }

        @Override
        public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI, String metaData) {
            uri = currentURI;
            set(TransportState.STOPPED, 0);
            show("URI " + currentURI);
        }

        /**
         * The next URI is dropped here, while in the UPnP AVTransport standard
         * SetNextAVTransportURI keeps it to play after the current one.
         */
        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String metaData) {
        }

        @Override
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) {
            return new MediaInfo(uri, "");
        }

        @Override
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) {
            return new TransportInfo(state);
        }

        @Override
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) {
            String position = ModelUtil.toTimeString(getPositionSeconds());
            return new PositionInfo(1, ModelUtil.toTimeString(durationSeconds), uri, position, position);
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) {
            return new DeviceCapabilities(new StorageMedium[] {StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) {
            return new TransportSettings();
        }

        @Override
        public void stop(UnsignedIntegerFourBytes instanceId) {
            set(TransportState.STOPPED, 0);
            show("stop");
        }

        @Override
        public void play(UnsignedIntegerFourBytes instanceId, String speed) {
            set(TransportState.PLAYING, -1);
            show("play " + uri);
        }

        @Override
        public void pause(UnsignedIntegerFourBytes instanceId) {
            set(TransportState.PAUSED_PLAYBACK, -1);
            show("pause");
        }

        @Override
        public void record(UnsignedIntegerFourBytes instanceId) {
        }

        /**
         * The unit is ignored and target is always read as a time string; AVTransport Seek also
         * takes units such as TRACK_NR, whose target is a track number.
         */
        @Override
        public void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) {
            set(state, ModelUtil.fromTimeString(target) * 1000);
            show("seek " + target);
        }

        /**
         * Next and Previous do nothing here, while in the AVTransport standard they move to the
         * next or previous track.
         */
        @Override
        public void next(UnsignedIntegerFourBytes instanceId) {
        }

        @Override
        public void previous(UnsignedIntegerFourBytes instanceId) {
        }

        /**
         * The play mode is dropped, while the standard SetPlayMode changes the CurrentPlayMode
         * that GetTransportSettings reports; here the settings are always the defaults.
         */
        @Override
        public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) {
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode) {
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
            return new TransportAction[] {TransportAction.Play, TransportAction.Pause, TransportAction.Stop,
                    TransportAction.Seek};
        }
    }

    public class RenderingControl extends AbstractAudioRenderingControl {
        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[] {getDefaultInstanceID()};
        }

        /**
         * Mute is fixed off here: setMute below is ignored, while in the RenderingControl standard
         * SetMute changes the state that GetMute reports.
         */
        @Override
        public boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) {
            return false;
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute) {
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName) {
            return new UnsignedIntegerTwoBytes(volume);
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName, UnsignedIntegerTwoBytes desiredVolume) {
            volume = desiredVolume.getValue().intValue();
            show("volume " + volume);
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[] {Channel.Master};
        }
    }
}
