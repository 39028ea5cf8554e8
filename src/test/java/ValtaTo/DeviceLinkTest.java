/*
 * Tests the links between ConnectionsManager, PacketsCommutator, SystemManager and
 * ControllerManager, using LoopbackPeer sockets on loopback addresses as drones and a controller.
 * The four tests check one connection per sending address, broadcast versus active-drone
 * addressing, the active-drone receive filter, and the controller's peer reports. They share the
 * singletons, so each test that sets an active id sets it back to -1 in finally.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_command_long;
import com.MAVLink.common.msg_local_position_ned;
import com.MAVLink.common.msg_sys_status;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeviceLinkTest {

    /**
     * Returns false for any message other than COMMAND_LONG; otherwise it unpacks the payload and
     * compares its command field.
     */
    static boolean isCommand(MAVLinkPacket packet, int command) {
        if (packet.msgid != msg_command_long.MAVLINK_MSG_ID_COMMAND_LONG) return false;
        msg_command_long msg = new msg_command_long();
        msg.unpack(packet.payload);
        return msg.command == command;
    }

    @Test
    void dronesSpeakingOnBothChannelsAtOnceGetOneConnectionEach() throws Exception {
        LoopbackPeer.drone();
        InetAddress ground = InetAddress.getByName("127.0.0.1");
        List<String> addresses = new ArrayList<>();
        for (int i = 1; i <= 60; i++) {
            String address = "127.0.1." + i;
            addresses.add(address);
            try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), 0))) {
                // The main and the ESP module's channel
                socket.send(new DatagramPacket(new byte[] {0}, 1, ground, 14550));
                socket.send(new DatagramPacket(new byte[] {0}, 1, ground, 5605));
            }
        }
        // Gives the manager 500 ms to register all 120 datagrams.
        Thread.sleep(500);
        List<String> ips = ConnectionsManager.getInstance().getConnectionsIP();
        for (String address : addresses) {
            // Exactly one entry per address, although each address spoke on two ports.
            assertEquals(1, ips.stream().filter(address::equals).count(), address + " in " + ips);
        }
    }

    @Test
    void broadcastReachesEveryConnectionAndConnectionZeroCarriesActiveDrone() throws Exception {
        LoopbackPeer drone = LoopbackPeer.drone();
        LoopbackPeer second = new LoopbackPeer("127.0.0.10");
        try {
            second.sendRaw(new byte[] {0});
            Thread.sleep(200);
            assertTrue(ConnectionsManager.getInstance().getConnectionsIP().contains("127.0.0.10"));
            SystemManager.getInstance().initialize(ConnectionsManager.getInstance());
            // Clears packets received earlier so they cannot satisfy the awaits below.
            drone.clear();

            SystemManager.getInstance().sendBroadcastLand();
            MAVLinkPacket first = drone.await(p -> isCommand(p, 21), 2000);
            MAVLinkPacket other = second.await(p -> isCommand(p, 21), 2000);
            // The broadcast reaches both peers with sysid 255.
            assertEquals(255, first.sysid);
            assertEquals(255, other.sysid);

            // With active id 3, the takeoff command carries sysid 3 on the first connection, and
            // the second peer gets nothing within 500 ms.
            ConnectionsManager.getInstance().setActiveNanopixId(3);
            SystemManager.getInstance().sendTakeoffCommand();
            assertEquals(3, drone.await(p -> isCommand(p, 22), 2000).sysid);
            assertNull(second.await(p -> isCommand(p, 22), 500), "a command for the drone goes to connection 0 only");
            // Back at -1, a land command again carries sysid 255.
            ConnectionsManager.getInstance().setActiveNanopixId(-1);
            SystemManager.getInstance().sendLandCommand();
            assertEquals(255, drone.await(p -> isCommand(p, 21), 2000).sysid);
        } finally {
            ConnectionsManager.getInstance().setActiveNanopixId(-1);
            second.socket.close();
        }
    }

    @Test
    void activeDroneFilterDropsOtherDronesButNotTheController() throws Exception {
        LoopbackPeer drone = LoopbackPeer.drone();
        LinkedBlockingQueue<Integer> senders = new LinkedBlockingQueue<>();
        PacketsCommutator.addSubscriber((packet, connectionID) -> senders.add(packet.sysid),
                msg_local_position_ned.MAVLINK_MSG_ID_LOCAL_POSITION_NED);
        // With filter 2, sysid 5 is dropped, 2 passes and 255 passes, so the queue holds 2 then
        // 255.
        PacketsCommutator.setActiveNanopixId(2);
        try {
            drone.send(new msg_local_position_ned(), 5, 1);
            drone.send(new msg_local_position_ned(), 2, 1);
            drone.send(new msg_local_position_ned(), 255, 255);
            assertEquals(2, senders.poll(2, TimeUnit.SECONDS));
            assertEquals(255, senders.poll(2, TimeUnit.SECONDS));
            // After the filter is cleared, sysid 5 gets through.
            PacketsCommutator.setActiveNanopixId(-1);
            drone.send(new msg_local_position_ned(), 5, 1);
            assertEquals(5, senders.poll(2, TimeUnit.SECONDS));
        } finally {
            PacketsCommutator.setActiveNanopixId(-1);
        }
    }

    @Test
    void controllerReportsItsAlivePeersAndTakesCommands() throws Exception {
        LoopbackPeer drone = LoopbackPeer.drone();
        LinkedBlockingQueue<List<Integer>> reports = new LinkedBlockingQueue<>();
        ControllerManager controller = ControllerManager.getInstance();
        controller.addListener(alivePeers -> reports.add(new ArrayList<>(alivePeers)));

        msg_sys_status presence = new msg_sys_status();
        // Bits 0, 1 and 3 are set, so the reported peers are [0, 1, 3].
        presence.onboard_control_sensors_present = 0b1011;
        drone.send(presence, 255, 255);
        assertEquals(List.of(0, 1, 3), reports.poll(2, TimeUnit.SECONDS));
        assertTrue(controller.isControllerConnected());

        drone.clear();
        controller.espNowEnterBindingMode();
        MAVLinkPacket packet = drone.await(p -> isCommand(p, ControllerManager.CMD_ESPNOW_ENTER_BINDING), 2000);
        assertNotNull(packet);
        msg_command_long command = new msg_command_long();
        command.unpack(packet.payload);
        // The binding command is addressed to target_system 255.
        assertEquals(255, command.target_system);

        // A silent controller has no drones left
        assertEquals(List.of(), reports.poll(5, TimeUnit.SECONDS));
        assertFalse(controller.isControllerConnected());
    }
}
