package ValtaTo;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.logging.Logger;

/**
 * Makes a USB serial device (a drone, or the handheld controller) one more UDP connection of
 * ConnectionsManager: what the port reads goes as datagrams to the ground station's own 14550,
 * and what is sent to 127.0.0.1:14555 is written to the port. One port is open at a time.
 */
public class NetworkToSerialRelay {

    /**
     * At 8N1 each byte takes ten bits, so 115200 baud is about 11520 bytes a second.
     */
    private static final int BAUD_RATE = 115200;
    private static final int GROUND_STATION_PORT = 14550;
    private static final int RELAY_PORT = 14555;

    private static NetworkToSerialRelay instance = null;

    private Logger logger = Logger.getLogger("CoreLogger");

    private InetAddress loopback;
    /**
     * Stays null if binding 14555 failed. openPort then closes the previous port and opens
     * nothing.
     */
    private DatagramSocket socket;
    /**
     * volatile because openPort writes it while both relay threads read it without a lock.
     */
    private volatile SerialPort serialPort = null;

    public static synchronized NetworkToSerialRelay getInstance() {
        if (instance == null) {
            instance = new NetworkToSerialRelay();
        }
        return instance;
    }

    private NetworkToSerialRelay() {
        loopback = InetAddress.getLoopbackAddress();
        try {
            socket = new DatagramSocket(new InetSocketAddress(loopback, RELAY_PORT));
            Thread networkToSerial = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A 2048-byte buffer. A longer datagram is cut to this size by the socket.
                    byte[] buffer = new byte[2048];
                    while (true) {
                        try {
                            // A new packet object each pass resets its length to the full buffer,
                            // which the previous receive had shrunk.
                            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                            socket.receive(packet);
                            // Reading the field once makes the null check and the write act on the
                            // same port even if openPort swaps it meanwhile.
                            SerialPort port = serialPort;
                            if (port != null) {
                                port.writeBytes(packet.getData(), packet.getLength());
                            }
                        } catch (IOException e) {
                            logger.warning("ValtaTo:NetworkToSerialRelay: " + e.getMessage());
                            return;
                        }
                    }
                }
            }, "NetworkToSerialRelay");
            networkToSerial.setDaemon(true);
            networkToSerial.start();
        } catch (IOException e) {
            logger.warning("ValtaTo:NetworkToSerialRelay: can't listen on " + RELAY_PORT + ": " + e.getMessage());
        }
    }

    /**
     * Returns system port names, the form openPort accepts.
     */
    public String[] getAvailableSerialPorts() {
        SerialPort[] ports = SerialPort.getCommPorts();
        String[] names = new String[ports.length];
        for (int i = 0; i < ports.length; i++) {
            names[i] = ports[i].getSystemPortName();
        }
        return names;
    }

    /**
     * Closes the port opened before, then opens this one.
     */
    public synchronized void openPort(String portName) {
        SerialPort previous = serialPort;
        // Clearing the field before closing makes the old reader loop see a different port and
        // exit.
        serialPort = null;
        if (previous != null) {
            previous.closePort();
        }
        if (socket == null) return;

        final SerialPort port;
        try {
            port = SerialPort.getCommPort(portName);
        } catch (SerialPortInvalidPortException e) {
            logger.info("ValtaTo:NetworkToSerialRelay: can't open " + portName + ", it is gone");
            return;
        }
        port.setComPortParameters(BAUD_RATE, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        // Semi-blocking with a zero timeout makes readBytes wait until at least one byte arrives.
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
        if (!port.openPort()) {
            logger.info("ValtaTo:NetworkToSerialRelay: can't open " + portName);
            return;
        }
        logger.info("ValtaTo:NetworkToSerialRelay: opened " + portName);
        // Published only after a successful open, so the network thread never writes to an
        // unopened port.
        serialPort = port;

        Thread serialToNetwork = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                // An identity check: a later openPort, even for the same port name, ends this loop
                // after the current read returns.
                while (serialPort == port) {
                    int count = port.readBytes(buffer, buffer.length);
                    // A negative count means a read error, for example a closed or unplugged port,
                    // and it ends this thread.
                    if (count < 0) break;
                    if (count == 0) continue;
                    try {
                        // Sends exactly the bytes read. A 17-byte read becomes a 17-byte datagram.
                        socket.send(new DatagramPacket(buffer, count, loopback, GROUND_STATION_PORT));
                    } catch (IOException e) {
                        logger.warning("ValtaTo:NetworkToSerialRelay: " + e.getMessage());
                    }
                }
            }
        }, "SerialToNetworkRelay " + portName);
        serialToNetwork.setDaemon(true);
        serialToNetwork.start();
    }
}
