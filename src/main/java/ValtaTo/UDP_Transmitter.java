/*
 * Queues outgoing datagrams and sends them in order on one daemon thread. sendBytesArray only
 * enqueues. run takes each packet, waits on pauseLock while paused, then sends. pause and resume
 * change the flag under that lock, and resume wakes the waiting thread. stopThread interrupts the
 * thread and closes the socket, which ends run.
 */
package ValtaTo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

/**
 * Sends byte arrays as datagrams to the given address at its port, in order, on its own thread.
 * While paused it holds them and sends them on resume.
 */
public class UDP_Transmitter implements Runnable {
    private final int port;
    private DatagramSocket socket;
    private Thread thread;
    private volatile boolean running = false;
    /**
     * Read and written only while holding pauseLock, so it needs no volatile.
     */
    private boolean paused = false;
    private final Object pauseLock = new Object();
    private final LinkedBlockingQueue<DatagramPacket> toSend = new LinkedBlockingQueue<>();

    private Logger logger = Logger.getLogger("CoreLogger");

    public UDP_Transmitter(int port) {
        this.port = port;
    }

    public void startConnection() throws SocketException {
        // An unbound socket gets an ephemeral local port. The destination port comes from each
        // packet.
        socket = new DatagramSocket();
        running = true;
        thread = new Thread(this, "UDP_Transmitter " + port);
        thread.setDaemon(true);
        thread.start();
    }

    public void stopThread() {
        running = false;
        // The interrupt wakes a blocked take or wait, and run returns.
        if (thread != null) thread.interrupt();
        if (socket != null) socket.close();
    }

    public void pause() {
        synchronized (pauseLock) {
            paused = true;
        }
    }

    public void resume() {
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    public void sendBytesArray(byte[] bytes, InetAddress address) {
        // A packet dropped here is never queued or sent.
        if (DevEnvironment.getInstance().isTxPacketDropped()) return;
        // The queue is unbounded, so offer always succeeds and the caller never blocks.
        toSend.offer(new DatagramPacket(bytes, bytes.length, address, port));
    }

    @Override
    public void run() {
        while (running) {
            try {
                DatagramPacket packet = toSend.take();
                synchronized (pauseLock) {
                    while (paused) pauseLock.wait();
                }
                socket.send(packet);
            } catch (InterruptedException e) {
                // An interrupt ends the thread. Packets still in the queue are never sent.
                return;
            } catch (IOException e) {
                if (running) logger.warning("UDP_Transmitter " + port + ": " + e.getMessage());
            }
        }
    }
}
