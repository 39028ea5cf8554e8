/*
 * Starts a drone process, opens the test stand screen and checks in order that a click on the
 * start image arms the motors, that the roll P and D sliders write parameters the drone
 * acknowledges, and that losing the drone changes the connection icon on the FX thread. State is
 * read from the SystemManager and ParamService singletons, polled through Screens.waitFor.
 */
package tech.lanvatec;

import ValtaTo.OnboardParameter;
import ValtaTo.ParamService;
import ValtaTo.StandInProcess;
import ValtaTo.SystemManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StandScreenTest {

    @Test
    void armButtonArmsTheDroneAndSlidersWriteItsParameters() throws Exception {
        try (StandInProcess drone = new StandInProcess("--bind=127.0.0.2", "--ground=127.0.0.1")) {
            StandUiController stand = Screens.show("stand_ui.fxml");
            // What TelemetryManager hands on for a packet that matched no stream
            stand.telemetryStreamUpdated(null);
            assertTrue(Screens.waitFor(() -> SystemManager.getInstance().isConnected(), 10000));
            // Waits for every parameter to be synchronized before any slider is touched.
            assertTrue(Screens.waitFor(() -> ParamService.getInstance().isAllSynchronized(), 10000));

            Screens.onFx(() -> {
                // A synthetic primary-button single click, fired straight at the image rather than
                // through a real mouse.
                stand.startStopImageBtn.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                        false, false, false, false, true, false, false, true, false, false, null));
                return null;
            });
            assertTrue(Screens.waitFor(() -> SystemManager.getInstance().isMotorsArmed, 5000), "the drone arms");

            // The roll group's P, I and D sliders are shown
            Slider pSlider = Screens.onFx(() -> Screens.find(stand.paramSlidersContainer.getChildren().get(0), Slider.class));
            // Children 0 and 2 of the container hold the P and D sliders; find takes the first
            // Slider under each.
            Slider dSlider = Screens.onFx(() -> Screens.find(stand.paramSlidersContainer.getChildren().get(2), Slider.class));
            assertTrue(Screens.waitFor(() -> !pSlider.isDisabled(), 5000));
            Screens.onFx(() -> {
                pSlider.setValue(2.5);
                dSlider.setValue(0.25);
                return null;
            });
            assertTrue(Screens.waitFor(() -> acked("RateRoll_P", 2.5f) && acked("RateRoll_D", 0.25f), 5000),
                    "the drone takes and echoes the values");

            // The drone goes away: the connection icon changes on the FX thread
            List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
            stand.connectionStatusIcon.imageProperty().addListener((obs, oldImage, newImage) ->
                    onFxThread.add(Platform.isFxApplicationThread()));
            // Closes the drone process here, ahead of the try block's own close, to cut the link.
            drone.close();
            assertTrue(Screens.waitFor(() -> !SystemManager.getInstance().isConnected() && !onFxThread.isEmpty(), 10000));
            // Exactly one icon change, and it was made on the FX thread.
            assertEquals(List.of(true), onFxThread);
        }
    }

    /**
     * Exact float equality works because 2.5 and 0.25 are exactly representable in binary, so the
     * echoed values compare equal.
     */
    static boolean acked(String name, float value) {
        OnboardParameter param = ParamService.getInstance().getParameterByName(name);
        return param.isAcked() && param.getNewValue() == value;
    }
}
