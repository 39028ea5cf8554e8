/*
 * Carries MAVLink over UDP on two channel pairs, main and ESP, each a receiver and a transmitter
 * started by the private constructor of this lazily made singleton. A peer is known by its source
 * address: the first datagram from a new address on either channel creates one UDP_Connection with
 * a main Connection of even id n and an ESP Connection of id n + 1. Received bytes go into the
 * matching Connection, which parses them and passes whole packets on to PacketsCommutator.
 * Outgoing packets find their peer by main connection id, take a number from one shared sequence
 * counter and go to that peer's address, ESP ones through the ESP transmitter.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_heartbeat;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class ConnectionsManager implements PacketsSubscriber, PacketsTransmitter {

    /**
     * Picks which of a peer's two Connection objects gets the bytes, and which id rule
     * getConnectionByID applies.
     */
    public enum  UDPLinkChannel {
        MainChannel,
        ESPChannel
    }

    private Logger logger = Logger.getLogger("CoreLogger");

    @Override
    public synchronized void onReceiveMavPacket(MAVLinkPacket packet, int connectionID) {
        try {
            msg_heartbeat msg = new msg_heartbeat();
            msg.unpack(packet.payload);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static ConnectionsManager instance = null;
    public static ConnectionsManager getInstance() {
        if (instance == null) {
            instance = new ConnectionsManager();
        }
        return instance;
    }

    private class UDP_Connection {
        public InetAddress address;
        public Connection mainConnection;
        public Connection espConnection;

        UDP_Connection(InetAddress addr, Connection conn, Connection espConn) {
            address = addr;
            mainConnection = conn;
            espConnection = espConn;
        }
    }

    public void closeAllConnections() {
        try {
            udpReceiver.stopThread();
            udpTransmitter.stopThread();
            ESPudpReceiver.stopThread();
            ESPudpTransmitter.stopThread();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the transmitters are paused; both receivers keep feeding packets in, and
     * resumeAllConnections undoes just this.
     */
    public void pauseAllConnections() {
        udpTransmitter.pause();
        ESPudpTransmitter.pause();
    }

    public void resumeAllConnections() {
        udpTransmitter.resume();
        ESPudpTransmitter.resume();
    }

    /**
     * Shared by all peers and by broadcasts, so the sequence numbers one peer sees can jump when
     * others are sent to; it is only changed inside the synchronized sendMavlinkPacket, and ESP
     * sends do not use it.
     */
    private static int packetsSeqCounter = 0;

    // Drone of the handheld controller that packets for connection 0 go to; -1: none (all of them)
    private volatile int activeNanopixId = -1;

    public void setActiveNanopixId(int id) {
        activeNanopixId = id;
    }

    /**
     * Addresses come in the order peers first sent a datagram, so index k is the peer whose main
     * id is 2k.
     */
    public List<String> getConnectionsIP() {
        List<String> ips = new ArrayList<>();
        for (UDP_Connection conn : udpConnections) {
            ips.add(conn.address.getHostAddress());
        }
        return ips;
    }

    @Override
    public synchronized void sendMavlinkPacket(MAVLinkPacket packet, int connectionID) {
        // Connection id -1 is a broadcast: every connection, every drone behind it
        if (connectionID == -1) {
            // Each peer gets its own sequence number and a fresh encoding: with two peers and the
            // counter at 7, they get 7 and 8.
            packet.sysid = 255;
            for (UDP_Connection conn : udpConnections) {
                packet.seq = packetsSeqCounter;
                packetsSeqCounter++;
                udpTransmitter.sendBytesArray(packet.encodePacket(), conn.address);
            }
            return;
        }
        // Only main ids are searched here; an ESP id such as 1 finds nothing and is just logged.
        UDP_Connection conn = getConnectionByID(connectionID, UDPLinkChannel.MainChannel);
        if (conn != null) {
            // The handheld controller routes by sysid: the active drone, or 255 for all of them
            if (connectionID == 0) {
                packet.sysid = activeNanopixId >= 0 ? activeNanopixId : 255;
            }
            packet.seq = packetsSeqCounter;
            packetsSeqCounter++;
            udpTransmitter.sendBytesArray(packet.encodePacket(), conn.address);
        } else {
            logger.info(String.format("ValtaTo:ConnectionsManager, try send: not found connection id = %d", connectionID));
        }
    }

    /**
     * Unlike the main path, the packet keeps its sysid and seq, and an unknown id is dropped
     * without a log.
     */
    @Override
    public void sendMavlinkPacketToESP(MAVLinkPacket packet, int connectionID) {
        UDP_Connection conn = getConnectionByID(connectionID, UDPLinkChannel.ESPChannel);
        if (conn != null) {
            ESPudpTransmitter.sendBytesArray(packet.encodePacket(), conn.address);
        }
    }

    /**
     * Example: ESPChannel with id 0 matches the ESP Connection with id 1, the first peer's; id 1
     * would look for ESP id 2, which no peer has.
     */
    private UDP_Connection getConnectionByID(int id, UDPLinkChannel channel) {
        for (UDP_Connection conn: udpConnections) {
            if (channel == UDPLinkChannel.MainChannel) {
                if (conn.mainConnection.connectionID == id) {
                    return conn;
                }
            }
            else {
                // ESP connection IDs are one above the main connection IDs
                if (conn.espConnection.connectionID == id + 1) {
                    return conn;
                }
            }
        }
        return null;
    }

    private static final int LISTENER_PORT = 14550;
    private static final int TRANSMITTER_PORT = 14555;
    private static final int ESP_LISTENER_PORT = 5605;
    private static final int ESP_TRANSMITTER_PORT = 5610;

    private UDP_Receiver udpReceiver;
    private UDP_Transmitter udpTransmitter;

    // приёмник для ESP микросхемы
    private UDP_Receiver ESPudpReceiver;
    // передатчик для ESP микросхемы
    private UDP_Transmitter ESPudpTransmitter;

    private Listener mainListener;
    private Listener espListener;
    private CopyOnWriteArrayList<UDP_Connection> udpConnections;

    private int connectionsCounter = 0;

    /**
     * One Listener per channel, each handed to that channel's receiver; the channel only decides
     * which of the peer's Connections gets the bytes.
     */
    private class Listener implements UDP_Listener {
        private UDPLinkChannel channel;
        public Listener(UDPLinkChannel chan) {
            channel = chan;
        }

        @Override
        public synchronized void onReceivePacket(DatagramPacket packet) {
            InetAddress address = packet.getAddress();
            boolean connectionIsExist = false;
            // Both channels' receiver threads come here: the lookup and the adding share one lock
            synchronized (udpConnections) {
                for (UDP_Connection conn: udpConnections) {
                    if (conn.address.equals(address)) {
                        connectionIsExist = true;
                        break;
                    }
                }
                if (!connectionIsExist) {
                    logger.info(String.format("ValtaTo:ConnectionsManager: new connection, mainID = %d, espID = %d",
                            connectionsCounter, connectionsCounter + 1));
                    udpConnections.add(
                            new UDP_Connection(
                                    address,
                                    new Connection(connectionsCounter),
                                    new Connection(connectionsCounter + 1)));
                    // Moving by two keeps main ids even and ESP ids odd: the first new address
                    // gets 0 and 1, the second 2 and 3.
                    connectionsCounter += 2;
                }
            }

            // The lookup runs again outside the lock; the list is copy-on-write, so this loop
            // reads a snapshot that already holds a peer added just above.
            for (UDP_Connection conn : udpConnections) {
                if (!conn.address.equals(address)) {
                    continue;
                }
                // Only the first getLength() bytes of the buffer are read, one at a time; the
                // Connection's parser keeps its state between calls, so a packet split across
                // datagrams is still assembled.
                for (int i = 0; i < packet.getLength(); ++i) {
                    if (channel == UDPLinkChannel.MainChannel) {
                        conn.mainConnection.newByteReceived(packet.getData()[i]);
                    }
                    else {
                        conn.espConnection.newByteReceived(packet.getData()[i]);
                    }
                }
                break;
            }
        }
    }

    /**
     * Each channel pair starts in its own try, so a failure on the main pair still lets the ESP
     * pair start, and the reverse.
     */
    private ConnectionsManager() {
        mainListener = new Listener(UDPLinkChannel.MainChannel);
        espListener = new Listener(UDPLinkChannel.ESPChannel);
        udpConnections = new CopyOnWriteArrayList<>();

        udpReceiver = new UDP_Receiver(LISTENER_PORT, mainListener);
        udpTransmitter = new UDP_Transmitter(TRANSMITTER_PORT);

        ESPudpReceiver = new UDP_Receiver(ESP_LISTENER_PORT, espListener);
        ESPudpTransmitter = new UDP_Transmitter(ESP_TRANSMITTER_PORT);

        try {
            udpReceiver.startConnection();
            udpTransmitter.startConnection();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ESPudpReceiver.startConnection();
            ESPudpTransmitter.startConnection();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        PacketsCommutator.addSubscriber(this, msg_heartbeat.MAVLINK_MSG_ID_HEARTBEAT);
    }

}
