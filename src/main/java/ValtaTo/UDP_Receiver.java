/*
 * startConnection binds the port and starts a daemon thread that receives datagrams and calls the
 * listener on that thread. stopThread clears the flag and closes the socket. The blocked receive
 * then throws, and that exception is not logged because running is false.
 */
package ValtaTo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.logging.Logger;

/**
 * Listens on a UDP port (all addresses) and hands each datagram to its listener.
 */
public class UDP_Receiver implements Runnable {
    private final int port;
    private final UDP_Listener listener;
    private DatagramSocket socket;
    /**
     * volatile so that stopThread, called from another thread, is seen by the loop.
     */
    private volatile boolean running = false;

    private Logger logger = Logger.getLogger("CoreLogger");

    public UDP_Receiver(int port, UDP_Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void startConnection() throws SocketException {
        socket = new DatagramSocket(port);
        running = true;
        Thread thread = new Thread(this, "UDP_Receiver " + port);
        thread.setDaemon(true);
        thread.start();
    }

    public void stopThread() {
        running = false;
        if (socket != null) socket.close();
    }

    @Override
    public void run() {
        // One buffer serves every datagram, so a listener must copy the data before returning or
        // the next receive overwrites it.
        byte[] buffer = new byte[2048];
        while (running) {
            try {
                // A fresh packet each pass resets its length to the full 2048 bytes.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                listener.onReceivePacket(packet);
            } catch (IOException e) {
                if (running) logger.warning("UDP_Receiver " + port + ": " + e.getMessage());
            }
        }
    }
}
