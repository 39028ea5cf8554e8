/*
 * Runs one ESP firmware upload at a time on its own thread. flashFirmware sets isRunning under the
 * lock and starts flash; while isRunning, onReceiveMavPacket queues each handshake or part answer
 * from connection 1 into answers, and flash reads them from there. Each exit from flash, on
 * return, cancel or a caught IOException or InterruptedException, clears isRunning and gives
 * listeners one closing callback, so a new run can start. Parts are paced by a fixed delay, and
 * part answers only count as signs of life, not as per-part acknowledgements.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_data_transmission_handshake;
import com.MAVLink.common.msg_encapsulated_data;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

/**
 * Sends ESP firmware straight to the drone's ESP module over its own channel: the same handshake
 * as FirmwareDataSender (answer in jpg_quality: 0 accepted, 1 not enough size, 2 need restart),
 * then every part with a fixed delay, without waiting; the ESP answers each part with its seqnr
 * and, after the last one, sends the handshake again with jpg_quality 0 when all arrived.
 */
public class EspMavUpdater implements PacketsSubscriber {

    public interface EspMavUpdaterListener {
        void updateStarted();
        void updateProgress(float value);
        void updateFinished(boolean isSuccess);
        void updateCancelled();
        void updateNotRespond();
        void updateDisconnectedAfterStart();
        void updateNotEnoughSize();
        void updateNeedRestartFlashing();
        void updateNeedStopDroneFlight();
    }

    // The ESP channel's connection id of connection 0
    private static final int ESP_CONNECTION_ID = 1;
    /**
     * Up to 3 handshake sends, each waited on for 1000 ms.
     */
    private static final int START_TRIES = 3;
    private static final int START_RESPONSE_TIMEOUT_MS = 1000;
    /**
     * Used twice: the longest silence from the ESP during the send before it stops, and the wait
     * for the closing handshake.
     */
    private static final int ANSWERS_TIMEOUT_MS = 2000;

    private static EspMavUpdater instance = null;

    private Logger logger = Logger.getLogger("CoreLogger");

    private List<EspMavUpdaterListener> listeners = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<MAVLinkPacket> answers = new LinkedBlockingQueue<>();
    /**
     * Set by flashFirmware and cleared by the worker thread, read by the packet thread; volatile
     * so the filter in onReceiveMavPacket sees each change.
     */
    private volatile boolean isRunning = false;
    private volatile boolean isCancelled = false;

    public static synchronized EspMavUpdater getInstance() {
        if (instance == null) {
            instance = new EspMavUpdater();
        }
        return instance;
    }

    private EspMavUpdater() {
        PacketsCommutator.addSubscriber(this, msg_data_transmission_handshake.MAVLINK_MSG_ID_DATA_TRANSMISSION_HANDSHAKE);
        PacketsCommutator.addSubscriber(this, msg_encapsulated_data.MAVLINK_MSG_ID_ENCAPSULATED_DATA);
    }

    public void addListener(EspMavUpdaterListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Returns at once while a run is on, so a second call is ignored without any callback;
     * clearing the queue drops answers left from the last run before the new thread reads it.
     */
    public synchronized void flashFirmware(final File file, final int packetsDelayMs) {
        if (isRunning) return;
        isRunning = true;
        isCancelled = false;
        answers.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                flash(file, packetsDelayMs);
            }
        }, "EspMavUpdater").start();
    }

    /**
     * Only looked at between parts, so a handshake wait or a part delay finishes first; a cancel
     * made while no run is on is cleared by the next flashFirmware.
     */
    public void cancelFlashing() {
        isCancelled = true;
    }

    @Override
    public void onReceiveMavPacket(MAVLinkPacket packet, int connectionID) {
        // Packets of both subscribed types are queued in arrival order.
        if (isRunning && connectionID == ESP_CONNECTION_ID) answers.offer(packet);
    }

    private void flash(File file, int packetsDelayMs) {
        try {
            // Checked before the file is read, so with armed motors listeners get
            // updateNeedStopDroneFlight and nothing is sent.
            if (SystemManager.getInstance().isMotorsArmed) {
                isRunning = false;
                for (EspMavUpdaterListener listener : listeners) listener.updateNeedStopDroneFlight();
                return;
            }
            byte[] firmware = Files.readAllBytes(file.toPath());
            // Rounded up: 1000 bytes give (1000 + 252) / 253 = 4 parts, the last holding 241
            // bytes.
            int parts = (firmware.length + FirmwareDataSender.PART_SIZE - 1) / FirmwareDataSender.PART_SIZE;
            msg_data_transmission_handshake handshake = new msg_data_transmission_handshake();
            handshake.type = FirmwareDataSender.ESP_SYSTEM_ID;
            handshake.size = firmware.length;
            handshake.packets = parts;
            handshake.payload = FirmwareDataSender.PART_SIZE;
            msg_data_transmission_handshake answer = null;
            for (int i = 0; i < START_TRIES && answer == null; i++) {
                // 0 is the main id; sendMavlinkPacketToESP maps it to ESP connection 1.
                ConnectionsManager.getInstance().sendMavlinkPacketToESP(handshake.pack(), 0);
                answer = FirmwareDataSender.awaitHandshake(answers, START_RESPONSE_TIMEOUT_MS, FirmwareDataSender.ESP_SYSTEM_ID);
            }
            // Any non-zero answer ends the run before updateStarted: 1 maps to
            // updateNotEnoughSize, every other value to updateNeedRestartFlashing.
            if (answer == null || answer.jpg_quality != 0) {
                isRunning = false;
                for (EspMavUpdaterListener listener : listeners) {
                    if (answer == null) listener.updateNotRespond();
                    else if (answer.jpg_quality == 1) listener.updateNotEnoughSize();
                    else listener.updateNeedRestartFlashing();
                }
                return;
            }
            for (EspMavUpdaterListener listener : listeners) listener.updateStarted();

            long lastAnswerMs = System.currentTimeMillis();
            for (int part = 0; part < parts; part++) {
                if (isCancelled) {
                    isRunning = false;
                    for (EspMavUpdaterListener listener : listeners) listener.updateCancelled();
                    return;
                }
                msg_encapsulated_data frame = new msg_encapsulated_data();
                frame.seqnr = part;
                System.arraycopy(firmware, part * FirmwareDataSender.PART_SIZE, frame.data, 0,
                        Math.min(FirmwareDataSender.PART_SIZE, firmware.length - part * FirmwareDataSender.PART_SIZE));
                ConnectionsManager.getInstance().sendMavlinkPacketToESP(frame.pack(), 0);
                Thread.sleep(packetsDelayMs);
                // Takes out every queued part answer whatever its seqnr and leaves handshakes
                // queued for the closing wait; any part answer at all resets the silence clock.
                if (answers.removeIf(p -> p.msgid == msg_encapsulated_data.MAVLINK_MSG_ID_ENCAPSULATED_DATA)) {
                    lastAnswerMs = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - lastAnswerMs > ANSWERS_TIMEOUT_MS) {
                    break;
                }
                for (EspMavUpdaterListener listener : listeners) listener.updateProgress((part + 1) / (float) parts);
            }
            // Reached after the last part or the silence break; the ESP's verdict arrives as a
            // handshake, and none within 2000 ms reports updateDisconnectedAfterStart.
            msg_data_transmission_handshake result = FirmwareDataSender.awaitHandshake(answers, ANSWERS_TIMEOUT_MS, FirmwareDataSender.ESP_SYSTEM_ID);
            isRunning = false;
            for (EspMavUpdaterListener listener : listeners) {
                if (result == null) listener.updateDisconnectedAfterStart();
                else listener.updateFinished(result.jpg_quality == 0);
            }
        } catch (IOException | InterruptedException e) {
            // A file read error or an interrupt ends the run as updateFinished(false), even before
            // updateStarted was sent.
            logger.warning("ValtaTo:EspMavUpdater: " + e.getMessage());
            isRunning = false;
            for (EspMavUpdaterListener listener : listeners) listener.updateFinished(false);
        }
    }
}
