package tech.lanvatec;

import ValtaTo.StandInProcess;
import ValtaTo.TelemetryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GroundStationScreenTest {

    @Test
    void showsTheConnectedDroneAndDrawsASwitchedOnStream() throws Exception {
        // Closed by try-with-resources at the end, even when an assertion fails.
        try (StandInProcess drone = new StandInProcess("--bind=127.0.0.2", "--ground=127.0.0.1")) {
            MainController screen = Screens.show("sample.fxml");
            // What TelemetryManager hands on for a packet that matched no stream
            screen.telemetryStreamUpdated(null);
            // The connections label names the drone's address once the link is up, and the
            // heartbeat label then shows PREFLIGHT.
            assertTrue(Screens.waitFor(() -> screen.connectionsInfoLabel.getText().contains("127.0.0.2"), 10000));
            assertTrue(Screens.waitFor(() -> screen.heartbeatLabelIndicator.getText().contains("PREFLIGHT"), 5000));

            ToggleButton attitudeSwitch = Screens.onFx(() -> {
                // lookupAll("*") walks every node under the controls box, so the toggle is found
                // at any depth; null comes back if no toggle bears that text.
                for (Node node : screen.telemStreamControls.lookupAll("*")) {
                    if (node instanceof ToggleButton && "ATTITUDE_TELEM".equals(((ToggleButton) node).getText())) {
                        return (ToggleButton) node;
                    }
                }
                return null;
            });
            assertNotNull(attitudeSwitch);
            Screens.onFx(() -> {
                attitudeSwitch.setSelected(true);
                return null;
            });
            // More than 10 points in any one series shows that values keep arriving, not just a
            // first sample.
            assertTrue(Screens.waitFor(() -> {
                for (Object series : screen.telemetryChart.getData()) {
                    if (((XYChart.Series<?, ?>) series).getData().size() > 10) return true;
                }
                return false;
            }, 10000), "the stream's values are drawn");

            // Developer options turned on by hand, then the debug streams listed again, as after a reconnect
            assertTrue(Screens.waitFor(() -> debugStreamControl(screen) != null, 10000));
            Screens.onFx(() -> {
                screen.showDeveloperOptionsToggle.setSelected(true);
                return null;
            });
            // Hands debugStreamsListReceived the manager's current Debug streams directly, from
            // this thread.
            screen.debugStreamsListReceived(TelemetryManager.getInstance().getStreamsSublistByType(TelemetryManager.StreamType.Debug));
            assertTrue(Screens.waitFor(() -> debugStreamControl(screen).isVisible(), 5000),
                    "the debug streams' controls show while the developer toggle is on");

            // No handheld controller: the check hides its controls again, and a controller with
            // no drones alive is logged, both on the FX thread
            List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
            screen.manualControlView.padImageView.visibleProperty().addListener((obs, was, is) ->
                    onFxThread.add(Platform.isFxApplicationThread()));
            screen.logTextArea.textProperty().addListener((obs, was, is) ->
                    onFxThread.add(Platform.isFxApplicationThread()));
            Screens.onFx(() -> {
                // Made visible first so that hiding it later is a real change the listener sees.
                screen.manualControlView.padImageView.setVisible(true);
                return null;
            });
            // An empty peer list: no controller and no drone connected.
            screen.updatePeerConnections(new ArrayList<>());
            assertTrue(Screens.waitFor(() -> !screen.manualControlView.padImageView.isVisible()
                    && screen.logTextArea.getText().contains("no Nanopixes are alive"), 5000));
            // This also holds if nothing was recorded; the waitFor above ensures at least the
            // visibility change was.
            assertFalse(onFxThread.contains(false));
        }
    }

    /**
     * Returns the first child whose user data is true; the cast unboxes, so each child checked
     * before the match needs a Boolean there, or it throws.
     */
    private static Node debugStreamControl(MainController screen) {
        for (Node node : screen.telemStreamControls.getChildren()) {
            if ((boolean) node.getUserData()) return node;
        }
        return null;
    }
}
