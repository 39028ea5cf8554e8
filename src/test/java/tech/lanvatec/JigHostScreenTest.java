/*
 * Starts a drone process set to fail part of the jig check and to report a faulty barometer,
 * presses the start button on the jig screen, and looks for the expected result labels by their
 * exact text.
 */
package tech.lanvatec;

import ValtaTo.StandInProcess;

import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class JigHostScreenTest {

    /**
     * True when any Label at or below root has exactly this text, as lookupAll("*") matches every
     * node.
     */
    static boolean shows(Node root, String text) {
        for (Node node : root.lookupAll("*")) {
            if (node instanceof Label && text.equals(((Label) node).getText())) return true;
        }
        return false;
    }

    @Test
    void showsTheJigResultsAndTheSensorStatuses() throws Exception {
        // Motor 2 and LED 1 fail, the barometer is faulty
        try (StandInProcess drone = new StandInProcess("--bind=127.0.0.2", "--ground=127.0.0.1",
                "--jig-fail=0x00020004", "--faulty=baro")) {
            JigHostUiController jig = Screens.show("jig_host_ui.fxml");
            // The start button being enabled is the sign that the drone is connected.
            assertTrue(Screens.waitFor(() -> !jig.startCheckButton.isDisabled(), 10000), "the drone connects");
            Screens.onFx(() -> {
                jig.startCheckButton.fire();
                return null;
            });
            assertTrue(Screens.waitFor(() -> shows(jig.motorsBox, "M2: FAIL") && shows(jig.motorsBox, "M0: OK")
                    && shows(jig.ledsBox, "L1: FAIL") && shows(jig.ledsBox, "L0: OK"), 6000));

            // Loaded with the app's own bundle control so the expected texts are in the language
            // the screen shows.
            ResourceBundle bundle = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());
            assertTrue(Screens.waitFor(() -> shows(jig.sensorsPane, bundle.getString("hw_status_wrong_measurements"))
                    && shows(jig.sensorsPane, bundle.getString("hw_status_works_properly")), 5000));
        }
    }
}
