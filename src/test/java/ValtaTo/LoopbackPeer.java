package ValtaTo;

import com.MAVLink.MAVLinkMessage;
import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Parser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * A drone's side of the UDP link for the tests: binds <address>:14555, sends to the ground
 * station's 127.0.0.1:14550 and keeps what the ground station sends it. The first peer that
 * speaks becomes the program's connection 0.
 */
public class LoopbackPeer {
    private static LoopbackPeer drone;

    final DatagramSocket socket;
    private final LinkedBlockingQueue<MAVLinkPacket> received = new LinkedBlockingQueue<>();

    /**
     * Starts the JavaFX toolkit once (needs a display: the tests run under xvfb-run).
     */
    public static synchronized void startFx() {
        try {
            javafx.application.Platform.startup(() -> { });
            javafx.application.Platform.setImplicitExit(false);
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
    }

    /**
     * The drone of connection 0, shared by all tests.
     */
    public static synchronized LoopbackPeer drone() throws Exception {
        if (drone == null) {
            // As the program starts: the managers first, then the link
            TelemetryManager.getInstance();
            PacketsCommutator.initialize();
            ConnectionsManager.getInstance();
            drone = new LoopbackPeer("127.0.0.9");
            drone.sendRaw(new byte[] {0});
            Thread.sleep(200);
        }
        return drone;
    }

    LoopbackPeer(String address) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), 14555));
        Thread thread = new Thread(() -> {
            Parser parser = new Parser();
            byte[] buffer = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                    socket.receive(datagram);
                    for (int i = 0; i < datagram.getLength(); i++) {
                        MAVLinkPacket packet = parser.mavlink_parse_char(buffer[i] & 0xFF);
                        if (packet != null) received.add(packet);
                    }
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public void send(MAVLinkMessage msg, int sysid, int compid) throws IOException {
        MAVLinkPacket packet = msg.pack();
        packet.sysid = sysid;
        packet.compid = compid;
        sendRaw(packet.encodePacket());
    }

    void sendRaw(byte[] bytes) throws IOException {
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 14550));
    }

    public void clear() {
        received.clear();
    }

    /**
     * The next packet that matches, skipping others; null after the timeout.
     */
    public MAVLinkPacket await(Predicate<MAVLinkPacket> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            MAVLinkPacket packet = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (packet != null && match.test(packet)) return packet;
        }
        return null;
    }

    public MAVLinkPacket await(int msgid, long timeoutMs) throws InterruptedException {
        return await(p -> p.msgid == msgid, timeoutMs);
    }
}
