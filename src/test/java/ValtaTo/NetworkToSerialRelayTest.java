/*
 * Checks the serial relay against pseudo-terminal pairs made by socat. One end of each pair is
 * linked at a /dev/ttyUSB name, so the relay lists and opens it; the other end sits at a temporary
 * path that the test writes and reads as the device. Bytes written on the device end are caught by
 * a PacketsCommutator subscriber, which yields the connection they arrived on. That connection ID
 * is then used to send back through ConnectionsManager and read on the device end. plugIn must
 * return before a port is listed or opened, and each socat process is destroyed in a finally
 * block.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Parser;
import com.MAVLink.common.msg_command_long;
import com.MAVLink.common.msg_local_position_ned;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NetworkToSerialRelayTest {

    @Test
    void listsPtyAsUsbPortAndRelaysBothWays() throws Exception {
        // Sets up the shared managers and UDP link on first use, before the relay is touched.
        LoopbackPeer.drone();
        Path devicePath = Files.createTempDirectory("relay").resolve("device");
        Process socat = plugIn("/dev/ttyUSB91", devicePath);
        try {
            NetworkToSerialRelay relay = NetworkToSerialRelay.getInstance();
            // The relay lists ports by bare name, without the /dev/ prefix used for the link.
            assertTrue(Arrays.asList(relay.getAvailableSerialPorts()).contains("ttyUSB91"));
            relay.openPort("ttyUSB91");

            // Sysid 77 tells this test's packet apart from the loopback drone's traffic on sysid
            // 1.
            Integer connectionID = sendFromDevice(devicePath, 77);
            assertNotNull(connectionID, "the port's bytes reach the ground station");

            LinkedBlockingQueue<MAVLinkPacket> toDevice = new LinkedBlockingQueue<>();
            // Read byte by byte on a daemon thread, so a read that blocks forever can't hold the
            // JVM open.
            FileInputStream deviceIn = new FileInputStream(devicePath.toFile());
            Thread reader = new Thread(() -> {
                Parser parser = new Parser();
                try {
                    int b;
                    while ((b = deviceIn.read()) >= 0) {
                        MAVLinkPacket received = parser.mavlink_parse_char(b);
                        if (received != null) toDevice.add(received);
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
            msg_command_long command = new msg_command_long();
            command.command = 400;
            // Only the message id is checked on the device end, so the command number here is not
            // asserted.
            ConnectionsManager.getInstance().sendMavlinkPacket(command.pack(), connectionID);
            MAVLinkPacket received = toDevice.poll(3, TimeUnit.SECONDS);
            assertNotNull(received, "what is sent to the connection reaches the port");
            assertEquals(msg_command_long.MAVLINK_MSG_ID_COMMAND_LONG, received.msgid);
            // Closing the stream ends the reader's loop, through either end of stream or an
            // IOException.
            deviceIn.close();
        } finally {
            socat.destroy();
        }
    }

    @Test
    void opensAPortAgainAfterItVanishedAndCameBack() throws Exception {
        Path devicePath = Files.createTempDirectory("relay").resolve("device");
        Process socat = plugIn("/dev/ttyUSB93", devicePath);
        NetworkToSerialRelay relay = NetworkToSerialRelay.getInstance();
        // Opened, then the pair is torn down; waitFor makes sure the links are gone before the
        // next open.
        relay.openPort("ttyUSB93");
        socat.destroy();
        socat.waitFor();
        // Opening a port that no longer exists must not throw, or the test stops here.
        relay.openPort("ttyUSB93");

        // The same paths are linked again by a new socat process, like a device plugged back in.
        socat = plugIn("/dev/ttyUSB93", devicePath);
        try {
            relay.openPort("ttyUSB93");
            // Uses a different sysid than the first test, so each call's sysid filter matches only
            // its own packet.
            assertNotNull(sendFromDevice(devicePath, 78), "the port that came back reaches the ground station");
        } finally {
            socat.destroy();
        }
    }

    /** Writes a packet with this sysid on the device's end; returns the connection it arrived on, or null. */
    private static Integer sendFromDevice(Path devicePath, int sysid) throws Exception {
        LinkedBlockingQueue<Integer> fromDevice = new LinkedBlockingQueue<>();
        // The sysid filter keeps other LOCAL_POSITION_NED traffic out of this queue; a null poll
        // result means nothing arrived within 3 s.
        PacketsCommutator.addSubscriber((packet, connectionID) -> {
            if (packet.sysid == sysid) fromDevice.add(connectionID);
        }, msg_local_position_ned.MAVLINK_MSG_ID_LOCAL_POSITION_NED);
        MAVLinkPacket packet = new msg_local_position_ned().pack();
        packet.sysid = sysid;
        try (FileOutputStream device = new FileOutputStream(devicePath.toFile())) {
            device.write(packet.encodePacket());
        }
        return fromDevice.poll(3, TimeUnit.SECONDS);
    }

    private static Process plugIn(String portPath, Path devicePath) throws Exception {
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + portPath,
                "pty,raw,echo=0,link=" + devicePath).start();
        // Waits up to 50 × 100 ms = 5 s for both links; the process is returned either way, so a
        // missing port shows up only as a later failure.
        for (int i = 0; i < 50 && !(Files.exists(devicePath) && Files.exists(Paths.get(portPath))); i++) {
            Thread.sleep(100);
        }
        return socat;
    }
}
