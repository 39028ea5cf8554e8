package ValtaTo;

import java.util.Collection;

/**
 * Takes TelemetryManager's streams: each update (null when a packet matched no stream) and the
 * lists of regular and debug streams.
 */
public interface TelemetryReceiveListener {
    void telemetryStreamUpdated(TelemetryManager.TelemetryStream stream);
    void regularStreamsListReceived(Collection<TelemetryManager.TelemetryStream> regularStreams);
    void debugStreamsListReceived(Collection<TelemetryManager.TelemetryStream> debugStreams);
}
