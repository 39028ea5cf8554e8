/*
 * Hands out FirmwareDataSender objects so that only one is unfinished at a time and none is made
 * while a mission runs. tryToCreateSender decides and does the bookkeeping under the instance
 * lock, registers the factory as the sender's listener, and tells factory listeners after the lock
 * is released. The sender is returned unstarted; its firmwareDataSenderFinished callback clears
 * activeSender and both flags, which lets the next one be created.
 */
package ValtaTo;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Creates the firmware data senders, one at a time and never during a mission. While a sender
 * runs it is the active sender, and isEspUpdating or isStmUpdating is set.
 */
public class FirmwareDataSenderFactory implements FirmwareDataSender.FirmwareDataSenderListener {

    public enum RejectedReason {
        NONE,
        UPDATE_ALREADY_RUNNING,
        MISSION_IS_RUNNING
    }

    public interface FirmwareDataSenderFactoryListener {
        void firmwareSenderFactoryActive(FirmwareDataSender sender);
    }

    private static FirmwareDataSenderFactory instance = null;

    private Logger logger = Logger.getLogger("CoreLogger");

    /**
     * Public and volatile for readers outside the lock; at most one is true, and both are false
     * when no sender is active.
     */
    public volatile boolean isEspUpdating = false;
    public volatile boolean isStmUpdating = false;

    private FirmwareDataSender activeSender = null;
    /**
     * Holds only the latest attempt's reason; a success sets it back to NONE.
     */
    private RejectedReason lastRejectedReason = RejectedReason.NONE;
    private List<FirmwareDataSenderFactoryListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized FirmwareDataSenderFactory getInstance() {
        if (instance == null) {
            instance = new FirmwareDataSenderFactory();
        }
        return instance;
    }

    public void addListener(FirmwareDataSenderFactoryListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized FirmwareDataSender getActiveSender() {
        return activeSender;
    }

    public synchronized RejectedReason getLastRejectedReason() {
        return lastRejectedReason;
    }

    public FirmwareDataSender tryToCreateEspFirmwareSender(File file) {
        return tryToCreateSender(file, FirmwareDataSender.ESP_SYSTEM_ID);
    }

    public FirmwareDataSender tryToCreateStmFirmwareSender(File file) {
        return tryToCreateSender(file, FirmwareDataSender.STM_SYSTEM_ID);
    }

    /**
     * @return null when refused; getLastRejectedReason() tells why
     */
    private FirmwareDataSender tryToCreateSender(File file, int systemId) {
        FirmwareDataSender sender;
        synchronized (this) {
            // A running update is checked first, so it is the reason given even during a mission.
            if (activeSender != null) {
                lastRejectedReason = RejectedReason.UPDATE_ALREADY_RUNNING;
            } else if (SystemManager.getInstance().isMissionRunning()) {
                lastRejectedReason = RejectedReason.MISSION_IS_RUNNING;
            } else {
                lastRejectedReason = RejectedReason.NONE;
            }
            if (lastRejectedReason != RejectedReason.NONE) {
                logger.info("ValtaTo:FirmwareDataSenderFactory: refused, " + lastRejectedReason);
                return null;
            }
            sender = new FirmwareDataSender(file, systemId);
            sender.addListener(this);
            activeSender = sender;
            // Exactly one flag becomes true, the one matching systemId.
            isEspUpdating = systemId == FirmwareDataSender.ESP_SYSTEM_ID;
            isStmUpdating = systemId == FirmwareDataSender.STM_SYSTEM_ID;
        }
        // Called after the lock is released, so a slow listener does not hold up other callers of
        // the factory.
        for (FirmwareDataSenderFactoryListener listener : listeners) {
            listener.firmwareSenderFactoryActive(sender);
        }
        return sender;
    }

    /**
     * Progress is not tracked here.
     */
    @Override
    public void firmwareDataSenderProgress(int systemId, float progress) {
    }

    /**
     * Runs on the sender's thread and clears everything on every result, CANCELLED and
     * FILE_READ_ERROR included.
     */
    @Override
    public synchronized void firmwareDataSenderFinished(int systemId, FirmwareDataSender.ErrorCodes errorCode) {
        activeSender = null;
        isEspUpdating = false;
        isStmUpdating = false;
    }
}
