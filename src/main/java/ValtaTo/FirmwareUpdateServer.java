/*
 * Takes firmware file paths over local TCP and flashes them, holding a file back while the motors
 * are armed. A daemon thread accepts one client at a time, reads a single line and passes the
 * trimmed path to firmwareFilepathReceived. That method tells the listeners about every path, then
 * flashes at once if the motors are disarmed, or else stores the path as pending and asks the
 * listeners to refresh. The UI then calls waitUserChoice and then continueUpdateFirmware or
 * cancelUpdateFirmware. pendingFilepath and isWaitingUserChoice are guarded by this object's
 * monitor. continueUpdateFirmware polls for landing on its own thread before flashing.
 */
package ValtaTo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Takes a built firmware file from the programming tools: they connect to PORT on the loopback
 * address and send the file's path as one line. The path goes to the listeners and the file is
 * flashed through FirmwareDataSenderFactory (.hex: STM, else ESP). While the drone flies, the
 * listeners are asked first (updateServerStatus) and the file waits for the user's choice.
 */
public class FirmwareUpdateServer {

    public static final int PORT = 14580;

    /**
     * 60000 ms is a 60 s wait. At one check every 200 ms that is about 300 checks of the armed
     * flag before the pending file is dropped.
     */
    private static final int LANDING_TIMEOUT_MS = 60000;

    public interface FirmwareUpdateServerListener {
        void newFirmwareFilepath(String path);
        void updateServerStatus();
    }

    private static FirmwareUpdateServer instance = null;

    private Logger logger = Logger.getLogger("CoreLogger");

    /**
     * Copy-on-write lists let the accept thread walk the listeners while other threads add to
     * them, without a ConcurrentModificationException.
     */
    private List<FirmwareUpdateServerListener> listeners = new CopyOnWriteArrayList<>();
    private List<FirmwareDataSender.FirmwareDataSenderListener> dataSenderListeners = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket = null;
    private String pendingFilepath = null;
    private boolean isWaitingUserChoice = false;

    /**
     * Synchronized so that two threads calling this at the same moment get one shared instance.
     */
    public static synchronized FirmwareUpdateServer getInstance() {
        if (instance == null) {
            instance = new FirmwareUpdateServer();
        }
        return instance;
    }

    /**
     * Null and duplicate listeners are ignored, so each listener hears each event once.
     */
    public void addListener(FirmwareUpdateServerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addDataSenderListener(FirmwareDataSender.FirmwareDataSenderListener listener) {
        if (listener != null && !dataSenderListeners.contains(listener)) {
            dataSenderListeners.add(listener);
        }
    }

    public synchronized void start() {
        // Returns early only after a successful bind. If binding failed, serverSocket stays null
        // and a later call tries again.
        if (serverSocket != null) return;
        try {
            // Backlog of 10 pending connections. Binding to the loopback address means only
            // processes on this machine can connect.
            serverSocket = new ServerSocket(PORT, 10, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            logger.warning("ValtaTo:FirmwareUpdateServer: can't listen on " + PORT + ": " + e.getMessage());
            return;
        }
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // try-with-resources closes the client after its first line, so any further
                    // lines from the same connection are ignored.
                    try (Socket client = serverSocket.accept()) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                        // Blocks until a newline or end of stream. It returns null when the client
                        // disconnects without sending anything.
                        String path = reader.readLine();
                        if (path != null && !path.trim().isEmpty()) {
                            firmwareFilepathReceived(path.trim());
                        }
                    } catch (IOException e) {
                        logger.warning("ValtaTo:FirmwareUpdateServer: " + e.getMessage());
                    }
                }
            }
        }, "FirmwareUpdateServer");
        acceptThread.setDaemon(true);
        acceptThread.start();
        logger.info("ValtaTo:FirmwareUpdateServer: listening on " + PORT);
    }

    private void firmwareFilepathReceived(String path) {
        logger.info("ValtaTo:FirmwareUpdateServer: new firmware " + path);
        // Listeners hear the path before the armed check and outside the lock, so they see every
        // file, including ones that are deferred.
        for (FirmwareUpdateServerListener listener : listeners) {
            listener.newFirmwareFilepath(path);
        }
        synchronized (this) {
            // The decision is made under the same lock that continueUpdateFirmware and
            // cancelUpdateFirmware use, so it cannot interleave with the user's answer.
            if (!SystemManager.getInstance().isMotorsArmed) {
                // flash runs on the accept thread while holding the lock. The next client is not
                // read until it returns.
                flash(path);
                return;
            }
            // Overwrites any earlier pending path, so only the latest file is kept.
            pendingFilepath = path;
            // A file that comes while the user is choosing replaces the waiting one
            if (isWaitingUserChoice) return;
        }
        // Runs outside the lock, so a listener that calls waitUserChoice from here does not
        // deadlock against this thread.
        for (FirmwareUpdateServerListener listener : listeners) {
            listener.updateServerStatus();
        }
    }

    /**
     * The user is asked: continueUpdateFirmware() or cancelUpdateFirmware() follows.
     */
    public synchronized void waitUserChoice() {
        isWaitingUserChoice = true;
    }

    /**
     * Flashes the waiting file once the drone has landed.
     */
    public synchronized void continueUpdateFirmware() {
        // Taking and clearing the pending path under the lock makes a second call find null and do
        // nothing.
        isWaitingUserChoice = false;
        final String path = pendingFilepath;
        pendingFilepath = null;
        if (path == null) return;
        Thread landingWaiter = new Thread(new Runnable() {
            @Override
            public void run() {
                // The deadline is fixed once. A call at time t gives up at t + 60000 ms if the
                // drone is still armed.
                long end = System.currentTimeMillis() + LANDING_TIMEOUT_MS;
                try {
                    while (SystemManager.getInstance().isMotorsArmed && System.currentTimeMillis() < end) {
                        Thread.sleep(200);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                // Checked again because the loop also ends on timeout while the drone is still
                // armed.
                if (SystemManager.getInstance().isMotorsArmed) {
                    logger.warning("ValtaTo:FirmwareUpdateServer: the drone didn't land, " + path + " dropped");
                    return;
                }
                // Flashes on the landing thread without holding the lock.
                flash(path);
            }
        }, "FirmwareUpdateServer landing");
        landingWaiter.setDaemon(true);
        landingWaiter.start();
    }

    public synchronized void cancelUpdateFirmware() {
        isWaitingUserChoice = false;
        logger.info("ValtaTo:FirmwareUpdateServer: " + pendingFilepath + " dropped");
        pendingFilepath = null;
    }

    private void flash(String path) {
        File file = new File(path);
        FirmwareDataSenderFactory factory = FirmwareDataSenderFactory.getInstance();
        // The extension check ignores case, so "FW.HEX" picks the STM sender. Any other name,
        // including one with no extension, picks the ESP sender.
        FirmwareDataSender sender = path.toLowerCase().endsWith(".hex")
                ? factory.tryToCreateStmFirmwareSender(file)
                : factory.tryToCreateEspFirmwareSender(file);
        // null means the factory refused the file, and the factory holds the reason.
        if (sender == null) {
            logger.warning("ValtaTo:FirmwareUpdateServer: " + path + " not flashed: " + factory.getLastRejectedReason());
            return;
        }
        // Listeners are attached before start so they receive the sender's first events.
        for (FirmwareDataSender.FirmwareDataSenderListener listener : dataSenderListeners) {
            sender.addListener(listener);
        }
        try {
            sender.start();
        } catch (javax.management.OperationsException e) {
            logger.warning("ValtaTo:FirmwareUpdateServer: " + e.getMessage());
        }
    }
}
