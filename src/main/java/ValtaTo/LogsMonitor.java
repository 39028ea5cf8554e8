/*
 * Turns the drone's STATUSTEXT messages into log lines. The singleton subscribes itself in its
 * private constructor, so nothing arrives until getInstance has been called once. Each packet is
 * unpacked, wrapped in a LogMessage, written to the logger with the sender's sysid, and handed to
 * every listener on PacketsCommutator's delivery thread.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_statustext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import tech.lanvatec.Utils;

/**
 * The drone's text log (STATUSTEXT): each line goes to the listeners and to the "CoreLogger".
 */
public class LogsMonitor implements PacketsSubscriber {

    private static LogsMonitor instance = null;

    private Logger logger = Logger.getLogger("CoreLogger");

    private List<LogsMonitorListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized LogsMonitor getInstance() {
        if (instance == null) {
            instance = new LogsMonitor();
        }
        return instance;
    }

    private LogsMonitor() {
        PacketsCommutator.addSubscriber(this, msg_statustext.MAVLINK_MSG_ID_STATUSTEXT);
    }

    public void addListener(LogsMonitorListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onReceiveMavPacket(MAVLinkPacket packet, int connectionID) {
        msg_statustext msg = new msg_statustext();
        msg.unpack(packet.payload);
        LogMessage logMessage = new LogMessage(Utils.getTextFromBytes(msg.text));
        // The sysid tells which drone sent the line.
        logger.info(String.format("Drone %d log: %s", packet.sysid, logMessage.line));
        for (LogsMonitorListener listener : listeners) {
            listener.newLogMessageReceived(logMessage);
        }
    }
}
