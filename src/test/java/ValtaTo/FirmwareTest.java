package ValtaTo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Firmware flashing against the drone stand-in on 127.0.0.2.
 */
class FirmwareTest {

    /**
     * Shared by all tests and filled from listener callbacks; a LinkedBlockingQueue lets the test
     * thread wait on it with a timeout.
     */
    static final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    static StandInProcess standIn;

    /** Records the senders' and the ESP updater's calls, and the drone's log. */
    static class Recorder implements FirmwareDataSender.FirmwareDataSenderListener, EspMavUpdater.EspMavUpdaterListener {
        /**
         * volatile because the callbacks that write it and the test thread that reads it can be
         * different threads.
         */
        volatile float lastProgress = 0;
        public void firmwareDataSenderProgress(int systemId, float progress) { lastProgress = progress; }
        /**
         * Lines look like "finished 1 NO_ERROR"; the tests expect system 1 for ESP senders and 2
         * for STM senders.
         */
        public void firmwareDataSenderFinished(int systemId, FirmwareDataSender.ErrorCodes errorCode) {
            events.add("finished " + systemId + " " + errorCode);
        }
        public void updateStarted() { events.add("esp started"); }
        public void updateProgress(float value) { lastProgress = value; }
        public void updateFinished(boolean isSuccess) { events.add("esp finished " + isSuccess); }
        public void updateCancelled() { events.add("esp cancelled"); }
        public void updateNotRespond() { events.add("esp not respond"); }
        public void updateDisconnectedAfterStart() { events.add("esp disconnected"); }
        public void updateNotEnoughSize() { events.add("esp not enough size"); }
        public void updateNeedRestartFlashing() { events.add("esp need restart"); }
        public void updateNeedStopDroneFlight() { events.add("esp need stop flight"); }
    }

    @BeforeAll
    static void connect() throws Exception {
        // Runs once for the class; the LogsMonitor listener adds "log <line>" entries, which
        // receivedLine produces to match.
        PacketsCommutator.initialize();
        SystemManager.getInstance().initialize(ConnectionsManager.getInstance());
        LogsMonitor.getInstance().addListener(msg -> events.add("log " + msg.line));
    }

    static void startStandIn(String... args) throws Exception {
        standIn = new StandInProcess(args);
        // Waits 300 ms, then polls up to 50 × 100 ms until the drone counts as connected.
        Thread.sleep(300);
        for (int i = 0; i < 50 && !SystemManager.getInstance().isConnected(); i++) Thread.sleep(100);
        assertTrue(SystemManager.getInstance().isConnected(), "the stand-in drone is heard");
        // Clearing after the connection is made means only this test's own events are counted.
        events.clear();
    }

    @AfterEach
    void stopStandIn() throws Exception {
        standIn.close();
        // Until its heartbeat times out the program still takes the drone for connected
        Thread.sleep(3100);
    }

    static File firmwareFile(String suffix, int size) throws Exception {
        byte[] data = new byte[size];
        // The seed comes from the size and suffix, so the same arguments always give the same
        // bytes, e.g. two firmwareFile(".bin", 1000) calls give identical files.
        new Random(size * 31L + suffix.hashCode()).nextBytes(data);
        File file = File.createTempFile("firmware", suffix);
        Files.write(file.toPath(), data);
        return file;
    }

    static String receivedLine(String system, File file) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file.toPath()));
        // Gives e.g. "log ESP firmware received: 20000 bytes, crc32 " followed by the CRC as 8
        // lowercase hex digits, zero-padded.
        return String.format("log %s firmware received: %d bytes, crc32 %08x", system, file.length(), crc.getValue());
    }

    /** Waits for all the events, in any order, skipping the others. */
    static boolean await(long timeoutMs, String... expected) throws InterruptedException {
        // Duplicates in expected collapse into one entry.
        java.util.Set<String> missing = new java.util.HashSet<>(java.util.Arrays.asList(expected));
        long end = System.currentTimeMillis() + timeoutMs;
        String next;
        // The remaining time is recomputed on each poll. Events not in the set are consumed and
        // lost to later awaits. Once the deadline passes, the poll returns null and the loop ends.
        while (!missing.isEmpty() && (next = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            missing.remove(next);
        }
        return missing.isEmpty();
    }

    /**
     * Puts the event first and the timeout second; it waits for that single event.
     */
    static boolean await(String event, long timeoutMs) throws InterruptedException {
        return await(timeoutMs, event);
    }

    @Test
    void wholeEspAndStmFilesReachTheDrone() throws Exception {
        startStandIn("--bind=127.0.0.2");
        FirmwareDataSenderFactory factory = FirmwareDataSenderFactory.getInstance();
        Recorder recorder = new Recorder();

        File esp = firmwareFile(".bin", 20000);
        FirmwareDataSender sender = factory.tryToCreateEspFirmwareSender(esp);
        assertNotNull(sender);
        // The factory already marks the ESP update as running once the sender is created, before
        // start.
        assertTrue(factory.isEspUpdating);
        // A second sender is refused while the first one exists.
        assertNull(factory.tryToCreateStmFirmwareSender(esp), "one update at a time");
        assertEquals(FirmwareDataSenderFactory.RejectedReason.UPDATE_ALREADY_RUNNING, factory.getLastRejectedReason());
        sender.addListener(recorder);
        sender.start();
        assertTrue(await(20000, "finished 1 NO_ERROR", receivedLine("ESP", esp)), "the ESP image arrives byte for byte");
        // The last progress reported by the ESP sender is exactly 1.
        assertEquals(1f, recorder.lastProgress);
        assertFalse(factory.isEspUpdating);
        // After it finishes, the factory no longer holds a sender.
        assertNull(factory.getActiveSender());

        File stm = firmwareFile(".hex", 9000);
        sender = factory.tryToCreateStmFirmwareSender(stm);
        assertTrue(factory.isStmUpdating);
        sender.addListener(recorder);
        sender.start();
        assertTrue(await(20000, "finished 2 NO_ERROR", receivedLine("STM", stm)), "the STM image arrives byte for byte");

        EspMavUpdater updater = EspMavUpdater.getInstance();
        updater.addListener(recorder);
        updater.flashFirmware(esp, 6);
        assertTrue(await(20000, "esp started", "esp finished true", receivedLine("ESP", esp)));
        assertEquals(1f, recorder.lastProgress);
        assertFalse(updater.isRunning());
    }

    @Test
    void silentDroneTimesOutAtTheStart() throws Exception {
        // In silent mode, EspMavUpdater reports not responding and the sender finishes with
        // START_RESPONSE_TIMEOUT, each within 6 s.
        startStandIn("--bind=127.0.0.2", "--firmware=silent");
        Recorder recorder = new Recorder();
        File esp = firmwareFile(".bin", 1000);
        EspMavUpdater.getInstance().addListener(recorder);
        EspMavUpdater.getInstance().flashFirmware(esp, 6);
        assertTrue(await("esp not respond", 6000));

        FirmwareDataSender sender = FirmwareDataSenderFactory.getInstance().tryToCreateEspFirmwareSender(esp);
        sender.addListener(recorder);
        sender.start();
        assertTrue(await("finished 1 START_RESPONSE_TIMEOUT", 6000));
    }

    @Test
    void refusedAndStoppedUpdates() throws Exception {
        // In restart mode, both the STM sender and EspMavUpdater report that flashing must be
        // restarted.
        startStandIn("--bind=127.0.0.2", "--firmware=restart");
        Recorder recorder = new Recorder();
        FirmwareDataSender sender = FirmwareDataSenderFactory.getInstance().tryToCreateStmFirmwareSender(firmwareFile(".hex", 1000));
        sender.addListener(recorder);
        sender.start();
        assertTrue(await("finished 2 NEED_RESTART", 5000));
        try {
            // A sender that has already run throws OperationsException when started again.
            sender.start();
            throw new AssertionError("a sender starts once");
        } catch (javax.management.OperationsException expected) {
            // started already
        }
        EspMavUpdater.getInstance().addListener(recorder);
        EspMavUpdater.getInstance().flashFirmware(firmwareFile(".bin", 1000), 6);
        assertTrue(await("esp need restart", 5000));

        // A mission running on the drone
        SystemManager.getInstance().startMission();
        // Waits up to 30 × 100 ms for the mission to be reported as running.
        for (int i = 0; i < 30 && !SystemManager.getInstance().isMissionRunning(); i++) Thread.sleep(100);
        assertNull(FirmwareDataSenderFactory.getInstance().tryToCreateEspFirmwareSender(firmwareFile(".bin", 1000)));
        assertEquals(FirmwareDataSenderFactory.RejectedReason.MISSION_IS_RUNNING,
                FirmwareDataSenderFactory.getInstance().getLastRejectedReason());
    }

    @Test
    void serverFlashesAPathFromItsSocketAndWaitsWhileTheDroneFlies() throws Exception {
        startStandIn("--bind=127.0.0.2");
        Recorder recorder = new Recorder();
        FirmwareUpdateServer server = FirmwareUpdateServer.getInstance();
        server.addDataSenderListener(recorder);
        server.addListener(new FirmwareUpdateServer.FirmwareUpdateServerListener() {
            public void newFirmwareFilepath(String path) { events.add("path " + path); }
            public void updateServerStatus() { events.add("drone flies"); }
        });
        // The server reads file paths from its socket on PORT, reports each path, then flashes the
        // file.
        server.start();

        File stm = firmwareFile(".hex", 3000);
        sendPath(stm);
        // The STM image is flashed right after the path is reported.
        assertTrue(await(10000, "path " + stm.getPath(), "finished 2 NO_ERROR", receivedLine("STM", stm)));

        SystemManager.getInstance().armMotors();
        // Waits up to 3 s for the motors to be armed, so the next path arrives while the drone
        // flies.
        for (int i = 0; i < 30 && !SystemManager.getInstance().isMotorsArmed; i++) Thread.sleep(100);
        File esp = firmwareFile(".bin", 3000);
        sendPath(esp);
        assertTrue(await("drone flies", 3000));
        // As MainController's dialog: the user lands the drone and goes on
        server.waitUserChoice();
        // One quiet second is required; this also consumes any other events that arrive in it.
        assertFalse(await("finished 1 NO_ERROR", 1000), "nothing is flashed before the user's choice");
        SystemManager.getInstance().land();
        server.continueUpdateFirmware();
        // After landing and continuing, the ESP image arrives within 15 s.
        assertTrue(await(receivedLine("ESP", esp), 15000));
    }

    static void sendPath(File file) throws Exception {
        // Sends the path as one UTF-8 line ending in a newline, then closes the socket.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), FirmwareUpdateServer.PORT)) {
            OutputStream out = socket.getOutputStream();
            out.write((file.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
