// Stand-in for the 100ms live video SDK (live.hms.video), which no registry serves: only the members the app calls; rooms live in this process (HMSSDK).
package live.hms.video.media.tracks;

import java.util.ArrayList;
import java.util.List;
import org.webrtc.SurfaceViewRenderer;

/** A peer's camera or screen; the renderers it draws on. */
public class HMSVideoTrack extends HMSTrack {
    private final List<SurfaceViewRenderer> sinks = new ArrayList<>();

    public HMSVideoTrack(String trackId, String source) {
        super(trackId, source);
    }

    public void addSink(SurfaceViewRenderer sink) {
        if (!sinks.contains(sink)) sinks.add(sink);
    }

    public void removeSink(SurfaceViewRenderer sink) {
        sinks.remove(sink);
    }

    public List<SurfaceViewRenderer> getSinks() {
        return sinks;
    }
}
