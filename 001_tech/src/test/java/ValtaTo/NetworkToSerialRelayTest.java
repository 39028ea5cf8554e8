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
        LoopbackPeer.drone();
        Path devicePath = Files.createTempDirectory("relay").resolve("device");
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyUSB91",
                "pty,raw,echo=0,link=" + devicePath).start();
        try {
            for (int i = 0; i < 50 && !(Files.exists(devicePath) && Files.exists(Paths.get("/dev/ttyUSB91"))); i++) {
                Thread.sleep(100);
            }
            NetworkToSerialRelay relay = NetworkToSerialRelay.getInstance();
            assertTrue(Arrays.asList(relay.getAvailableSerialPorts()).contains("ttyUSB91"));
            relay.openPort("ttyUSB91");

            LinkedBlockingQueue<Integer> fromDevice = new LinkedBlockingQueue<>();
            PacketsCommutator.addSubscriber((packet, connectionID) -> {
                if (packet.sysid == 77) fromDevice.add(connectionID);
            }, msg_local_position_ned.MAVLINK_MSG_ID_LOCAL_POSITION_NED);
            MAVLinkPacket packet = new msg_local_position_ned().pack();
            packet.sysid = 77;
            try (FileOutputStream device = new FileOutputStream(devicePath.toFile())) {
                device.write(packet.encodePacket());
                device.flush();
            }
            Integer connectionID = fromDevice.poll(3, TimeUnit.SECONDS);
            assertNotNull(connectionID, "the port's bytes reach the ground station");

            LinkedBlockingQueue<MAVLinkPacket> toDevice = new LinkedBlockingQueue<>();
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
            ConnectionsManager.getInstance().sendMavlinkPacket(command.pack(), connectionID);
            MAVLinkPacket received = toDevice.poll(3, TimeUnit.SECONDS);
            assertNotNull(received, "what is sent to the connection reaches the port");
            assertEquals(msg_command_long.MAVLINK_MSG_ID_COMMAND_LONG, received.msgid);
            deviceIn.close();
        } finally {
            socat.destroy();
        }
    }
}
