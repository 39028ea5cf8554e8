/*
 * Sends one firmware file to the drone over the main link on its own thread, once per object.
 * start subscribes to both answer types and launches the thread; while isRunning,
 * onReceiveMavPacket queues answers from connection 0, and the thread reads them through
 * awaitHandshake and awaitPartAnswer. Each part waits for its own acknowledgement, with retries,
 * before the next is sent. The thread ends with one firmwareDataSenderFinished carrying an
 * ErrorCodes value, and stop interrupts it, which ends as CANCELLED.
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
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.management.OperationsException;

/**
 * Puts a firmware file on the drone over the main link: a DATA_TRANSMISSION_HANDSHAKE (type = system
 * id, size, part count), which the drone answers with the same message and its result in
 * jpg_quality (0 accepted, 1 invalid size, 2 need restart), then ENCAPSULATED_DATA parts, each
 * answered by the drone with the part's seqnr. Created by FirmwareDataSenderFactory.
 */
public class FirmwareDataSender implements PacketsSubscriber {

    /**
     * Result of one run; every value but NO_ERROR means the send ended early.
     */
    public enum ErrorCodes {
        NO_ERROR,
        CANCELLED,
        START_RESPONSE_TIMEOUT,
        FRAME_RESPONSE_TIMEOUT,
        INVALID_FW_SIZE,
        NEED_RESTART,
        FILE_READ_ERROR
    }

    public interface FirmwareDataSenderListener {
        void firmwareDataSenderProgress(int systemId, float progress);
        void firmwareDataSenderFinished(int systemId, ErrorCodes errorCode);
    }

    /**
     * Go in the handshake type field and are matched there in the answers; EspMavUpdater also uses
     * ESP_SYSTEM_ID and PART_SIZE.
     */
    public static final int ESP_SYSTEM_ID = 1;
    public static final int STM_SYSTEM_ID = 2;
    /**
     * Firmware bytes per ENCAPSULATED_DATA part, also sent as the handshake payload.
     */
    public static final int PART_SIZE = 253;

    private static final int START_TRIES = 3;
    private static final int START_RESPONSE_TIMEOUT_MS = 1000;
    /**
     * Per part up to 5 sends with a 500 ms wait each, so a silent drone fails a part after about
     * 2.5 s.
     */
    private static final int FRAME_TRIES = 5;
    private static final int FRAME_RESPONSE_TIMEOUT_MS = 500;

    private Logger logger = Logger.getLogger("CoreLogger");

    private final File file;
    private final int systemId;
    private final List<FirmwareDataSenderListener> listeners = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<MAVLinkPacket> answers = new LinkedBlockingQueue<>();
    private Thread senderThread = null;
    private volatile boolean isRunning = false;

    FirmwareDataSender(File file, int systemId) {
        this.file = file;
        this.systemId = systemId;
    }

    public void addListener(FirmwareDataSenderListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * senderThread is never set back to null, so a second start throws even after the first run
     * has finished; each send needs a new object.
     */
    public synchronized void start() throws OperationsException {
        if (senderThread != null) {
            throw new OperationsException("Firmware data sender is started already");
        }
        PacketsCommutator.addSubscriber(this, msg_data_transmission_handshake.MAVLINK_MSG_ID_DATA_TRANSMISSION_HANDSHAKE);
        PacketsCommutator.addSubscriber(this, msg_encapsulated_data.MAVLINK_MSG_ID_ENCAPSULATED_DATA);
        // Set before the thread starts, so answers to the first handshake are already queued.
        isRunning = true;
        senderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ErrorCodes result = sendFirmware();
                // Cleared before the listeners run, so later packets are no longer queued.
                isRunning = false;
                logger.info(String.format("ValtaTo:FirmwareDataSender: %s, system %d: %s", file.getName(), systemId, result));
                for (FirmwareDataSenderListener listener : listeners) {
                    listener.firmwareDataSenderFinished(systemId, result);
                }
            }
        }, "FirmwareDataSender");
        senderThread.start();
    }

    /**
     * The interrupt makes the next poll in an await method throw InterruptedException, and
     * sendFirmware returns CANCELLED; before start this does nothing.
     */
    public synchronized void stop() {
        if (senderThread != null) senderThread.interrupt();
    }

    @Override
    public void onReceiveMavPacket(MAVLinkPacket packet, int connectionID) {
        // The drone's answers come on its main link
        if (isRunning && connectionID == 0) answers.offer(packet);
    }

    private ErrorCodes sendFirmware() {
        byte[] firmware;
        try {
            firmware = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            logger.warning("ValtaTo:FirmwareDataSender: " + e.getMessage());
            return ErrorCodes.FILE_READ_ERROR;
        }
        // Rounded up: 506 bytes are 2 parts and 507 are 3; an empty file is 0 parts and, once the
        // handshake is accepted, ends NO_ERROR at once.
        int parts = (firmware.length + PART_SIZE - 1) / PART_SIZE;
        try {
            msg_data_transmission_handshake handshake = new msg_data_transmission_handshake();
            handshake.type = (short) systemId;
            handshake.size = firmware.length;
            handshake.packets = parts;
            handshake.payload = PART_SIZE;
            msg_data_transmission_handshake answer = null;
            // Stops at the first matching answer; with 3 tries of 1000 ms a silent drone gives
            // START_RESPONSE_TIMEOUT after about 3 s.
            for (int i = 0; i < START_TRIES && answer == null; i++) {
                ConnectionsManager.getInstance().sendMavlinkPacket(handshake.pack(), 0);
                answer = awaitHandshake(answers, START_RESPONSE_TIMEOUT_MS, systemId);
            }
            if (answer == null) return ErrorCodes.START_RESPONSE_TIMEOUT;
            if (answer.jpg_quality == 1) return ErrorCodes.INVALID_FW_SIZE;
            if (answer.jpg_quality != 0) return ErrorCodes.NEED_RESTART;

            for (int part = 0; part < parts; part++) {
                msg_encapsulated_data frame = new msg_encapsulated_data();
                frame.seqnr = part;
                // The last part copies only what is left: with 1000 bytes, part 3 starts at byte
                // 759 and copies 241.
                System.arraycopy(firmware, part * PART_SIZE, frame.data, 0, Math.min(PART_SIZE, firmware.length - part * PART_SIZE));
                boolean answered = false;
                for (int i = 0; i < FRAME_TRIES && !answered; i++) {
                    ConnectionsManager.getInstance().sendMavlinkPacket(frame.pack(), 0);
                    // The frame is packed again on each try, so every retry takes a new sequence
                    // number in ConnectionsManager.
                    answered = awaitPartAnswer(part, FRAME_RESPONSE_TIMEOUT_MS);
                }
                // Progress is reported only after a part is acknowledged; part 1 of 4 gives 0.25.
                if (!answered) return ErrorCodes.FRAME_RESPONSE_TIMEOUT;
                for (FirmwareDataSenderListener listener : listeners) {
                    listener.firmwareDataSenderProgress(systemId, (part + 1) / (float) parts);
                }
            }
            return ErrorCodes.NO_ERROR;
        } catch (InterruptedException e) {
            return ErrorCodes.CANCELLED;
        }
    }

    /**
     * The next handshake of this system among the answers; null after the timeout.
     */
    static msg_data_transmission_handshake awaitHandshake(LinkedBlockingQueue<MAVLinkPacket> answers, long timeoutMs,
            int systemId) throws InterruptedException {
        // The deadline is fixed once, so skipping other packets does not stretch the wait; once it
        // has passed, poll gets zero or less and returns at once, null when nothing is queued.
        long end = System.currentTimeMillis() + timeoutMs;
        MAVLinkPacket packet;
        while ((packet = answers.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            // Packets of another type or system are taken off the queue and lost here.
            if (packet.msgid == msg_data_transmission_handshake.MAVLINK_MSG_ID_DATA_TRANSMISSION_HANDSHAKE) {
                msg_data_transmission_handshake msg = new msg_data_transmission_handshake();
                msg.unpack(packet.payload);
                if (msg.type == systemId) return msg;
            }
        }
        return null;
    }

    /**
     * Same deadline loop as awaitHandshake, for the part answer whose seqnr equals part; an answer
     * to an earlier part, as after a retry, is dropped and the wait goes on.
     */
    private boolean awaitPartAnswer(int part, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        MAVLinkPacket packet;
        while ((packet = answers.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (packet.msgid == msg_encapsulated_data.MAVLINK_MSG_ID_ENCAPSULATED_DATA) {
                msg_encapsulated_data msg = new msg_encapsulated_data();
                msg.unpack(packet.payload);
                if (msg.seqnr == part) return true;
            }
        }
        return false;
    }
}
