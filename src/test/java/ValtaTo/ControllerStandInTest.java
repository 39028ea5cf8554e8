package ValtaTo;

import com.MAVLink.common.msg_statustext;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import tech.lanvatec.Utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The handheld controller stand-in on a pty found by the port search, with two drones behind it.
 */
class ControllerStandInTest {

    @Test
    void peersReachControllerManagerAndSelectedDroneAloneGetsItsPacket() throws Exception {
        try (StandInProcess controller = new StandInProcess("--controller=/dev/ttyUSB92", "--drones=2")) {
            // Waits up to 50 × 100 ms = 5 s for the pty to appear; if it never does, the steps
            // below fail.
            for (int i = 0; i < 50 && !Files.exists(Paths.get("/dev/ttyUSB92")); i++) Thread.sleep(100);
            PacketsCommutator.initialize();
            ConnectionsManager.getInstance();
            LinkedBlockingQueue<List<Integer>> reports = new LinkedBlockingQueue<>();
            ControllerManager.getInstance().addListener(alivePeers -> reports.add(new ArrayList<>(alivePeers)));
            NetworkToSerialRelay.getInstance().openPort("ttyUSB92");
            // A null from the 5 s poll also fails the assertion.
            assertEquals(List.of(0, 1), reports.poll(5, TimeUnit.SECONDS));
            assertTrue(ControllerManager.getInstance().isControllerConnected());

            LinkedBlockingQueue<String> logs = new LinkedBlockingQueue<>();
            PacketsCommutator.addSubscriber((packet, connectionID) -> {
                msg_statustext msg = new msg_statustext();
                msg.unpack(packet.payload);
                // Each line is the sender's sysid, a space and the status text, e.g. "1 ..." for
                // drone 1.
                logs.add(packet.sysid + " " + Utils.getTextFromBytes(msg.text));
            }, msg_statustext.MAVLINK_MSG_ID_STATUSTEXT);
            // As MainController selects a drone
            ConnectionsManager.getInstance().setActiveNanopixId(1);
            PacketsCommutator.setActiveNanopixId(1);
            // The colour's hex form "000022" is the marker looked for in the status text.
            LEDsManager.getInstance().setLEDsColors(0x000022, 0x000022, false);
            String line = logs.poll(3, TimeUnit.SECONDS);
            assertTrue(line != null && line.startsWith("1 ") && line.contains("000022"), "drone 1 takes it: " + line);
            // Clearing the filter lets drone 0's status text reach the subscriber, so a copy of
            // the colour sent to drone 0 would show up in the loop below.
            PacketsCommutator.setActiveNanopixId(-1);
            String other;
            while ((other = logs.poll(1, TimeUnit.SECONDS)) != null) {
                assertTrue(!other.startsWith("0 ") || !other.contains("000022"), "drone 0 must not take it");
            }
            // After the drain, no further line may arrive within 100 ms.
            assertNull(logs.poll(100, TimeUnit.MILLISECONDS));
        }
    }
}
