/*
 * Tracks whether the handheld controller is alive and which drones it reaches, and sends it
 * commands. Each SYS_STATUS from sysid and compid 255 stamps lastReportMs, remembers the
 * connection it came on and, when the alive mask changed, gives listeners the new list; a daemon
 * timer every 500 ms empties that list once reports have stopped for 3 s. The packet handler and
 * the timer both hold the instance lock, so lastAliveMask changes and notifications never
 * interleave. Commands go back on the last reporting connection.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_command_long;
import com.MAVLink.common.msg_sys_status;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * The handheld controller on USB, which links up to 20 drones over ESP-NOW and relays their
 * MAVLink. Its presence is its own SYS_STATUS (sysid = compid = 255) with the alive drones as a
 * bit mask in onboard_control_sensors_present (bit n: drone n). Commands go to it as COMMAND_LONG
 * with target_system 255.
 */
public class ControllerManager implements PacketsSubscriber {

    public interface ControllerManagerListener {
        void updatePeerConnections(ArrayList<Integer> alivePeers);
    }

    private static final int CONTROLLER_SYSID = 255;
    private static final int CONTROLLER_COMPID = 255;
    private static final int CONNECTION_TIMEOUT_MS = 3000;

    // Controller commands, in the user range beside SystemManager's JIG command 31010
    public static final int CMD_SET_MODE = 31020;            // param1: 0 default, 1 flashing
    public static final int CMD_MANUAL_CONTROL = 31021;      // param1: 1 the controller's sticks fly
    public static final int CMD_ESPNOW_ERASE_BINDING = 31022;
    public static final int CMD_ESPNOW_ENTER_BINDING = 31023;

    private static ControllerManager instance = null;

    private Logger logger = Logger.getLogger("CoreLogger");

    private List<ControllerManagerListener> listeners = new CopyOnWriteArrayList<>();
    private volatile long lastReportMs = 0;
    /**
     * -1 means no known state; a mask read from the report is 0 or more, so the first report after
     * start or after a timeout always notifies.
     */
    private long lastAliveMask = -1;
    /**
     * Stays 0 until the first report, so commands sent before it go to connection 0.
     */
    private int connectionID = 0;
    private Timer connectionCheckTimer;

    public static synchronized ControllerManager getInstance() {
        if (instance == null) {
            instance = new ControllerManager();
        }
        return instance;
    }

    private ControllerManager() {
        PacketsCommutator.addSubscriber(this, msg_sys_status.MAVLINK_MSG_ID_SYS_STATUS);
        connectionCheckTimer = new Timer("ControllerManager", true);
        connectionCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A silent controller has no alive drones
                synchronized (ControllerManager.this) {
                    // Checking lastAliveMask first makes the disconnect notice fire once per loss,
                    // and never before any report has come.
                    if (lastAliveMask != -1 && !isControllerConnected()) {
                        logger.info("ValtaTo:ControllerManager: controller disconnected");
                        lastAliveMask = -1;
                        notifyListeners(new ArrayList<>());
                    }
                }
            }
        }, 500, 500);
    }

    public void addListener(ControllerManagerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public boolean isControllerConnected() {
        // lastReportMs starts at 0, so this is false until a report arrives; a report at time t
        // keeps it true until t + 2999 ms.
        return System.currentTimeMillis() - lastReportMs < CONNECTION_TIMEOUT_MS;
    }

    @Override
    public synchronized void onReceiveMavPacket(MAVLinkPacket packet, int connectionID) {
        if (packet.sysid != CONTROLLER_SYSID || packet.compid != CONTROLLER_COMPID) return;
        msg_sys_status msg = new msg_sys_status();
        msg.unpack(packet.payload);
        this.connectionID = connectionID;
        lastReportMs = System.currentTimeMillis();
        long aliveMask = msg.onboard_control_sensors_present;
        // Listeners hear of each change of the alive drones
        if (aliveMask != lastAliveMask) {
            lastAliveMask = aliveMask;
            ArrayList<Integer> alivePeers = new ArrayList<>();
            // Bits 0 to 31 are read; a mask of 5 (binary 101) gives drones [0, 2].
            for (int i = 0; i < 32; i++) {
                if ((aliveMask & (1L << i)) != 0) alivePeers.add(i);
            }
            notifyListeners(alivePeers);
        }
    }

    /**
     * Runs under the instance lock on the packet thread or the timer thread, so a listener that
     * blocks holds up both.
     */
    private void notifyListeners(ArrayList<Integer> alivePeers) {
        for (ControllerManagerListener listener : listeners) {
            listener.updatePeerConnections(alivePeers);
        }
    }

    public void setDefaultMode() {
        sendCommand(CMD_SET_MODE, 0);
    }

    public void setFlashingMode() {
        sendCommand(CMD_SET_MODE, 1);
    }

    public void enableManualControl() {
        sendCommand(CMD_MANUAL_CONTROL, 1);
    }

    public void disableManualControl() {
        sendCommand(CMD_MANUAL_CONTROL, 0);
    }

    public void espNowEraseBindingData() {
        sendCommand(CMD_ESPNOW_ERASE_BINDING, 0);
    }

    public void espNowEnterBindingMode() {
        sendCommand(CMD_ESPNOW_ENTER_BINDING, 0);
    }

    /**
     * After this no disconnect notice is sent; reports still update lastReportMs and the alive
     * list.
     */
    public void stop() {
        connectionCheckTimer.cancel();
    }

    /**
     * Only param1 is set; sendMavlinkPacket, for connection 0, also sets the packet's sysid from
     * activeNanopixId.
     */
    private void sendCommand(int command, float param1) {
        msg_command_long msg = new msg_command_long();
        msg.command = command;
        msg.target_system = CONTROLLER_SYSID;
        msg.param1 = param1;
        ConnectionsManager.getInstance().sendMavlinkPacket(msg.pack(), connectionID);
    }
}
