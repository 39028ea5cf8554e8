/*
 * Drives the colour window on the FX thread against a LoopbackPeer that plays the drone, and
 * checks what closing the window sends: no LED command while no colour was picked, then one
 * carrying the picked colour.
 */
package tech.lanvatec;

import ValtaTo.LEDsManager;
import ValtaTo.LoopbackPeer;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_command_long;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class ColorWindowTest {

    @Test
    void closingStoresTheColoursOnlyOnceOneWasChosen() throws Exception {
        LoopbackPeer drone = LoopbackPeer.drone();
        ColorWindow window = Screens.show("colorWindow.fxml");
        Screens.onFx(() -> {
            window.stageClosing();
            return null;
        });
        // await gives null when no packet matching the predicate arrives within 1000 ms, so this
        // passes only if closing sent no LED command.
        assertNull(drone.await(packet -> ledsCommand(packet) != null, 1000), "nothing chosen: the drone keeps its colours");

        Screens.onFx(() -> {
            window.group1ColorPicker.setValue(Color.RED);
            window.stageClosing();
            return null;
        });
        assertNotNull(drone.await(packet -> {
            msg_command_long command = ledsCommand(packet);
            // Color.RED must arrive as 0xFF0000 in param1, with param3 at least 0.5.
            return command != null && command.param3 >= 0.5f && command.param1 == 0xFF0000;
        }, 3000), "the chosen colour is kept on the drone");
    }

    /**
     * Returns null for any message other than COMMAND_LONG and for a COMMAND_LONG whose command is
     * not CMD_SET_LEDS.
     */
    private static msg_command_long ledsCommand(MAVLinkPacket packet) {
        if (packet.msgid != msg_command_long.MAVLINK_MSG_ID_COMMAND_LONG) return null;
        msg_command_long command = new msg_command_long();
        command.unpack(packet.payload);
        return command.command == LEDsManager.CMD_SET_LEDS ? command : null;
    }
}
