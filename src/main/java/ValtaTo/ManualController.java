package ValtaTo;

import com.MAVLink.common.msg_rc_channels_override;

/**
 * Sends the sticks to the drone as RC_CHANNELS_OVERRIDE (1000..2000 around 1500): chan1 roll,
 * chan2 pitch, chan3 throttle, chan4 yaw. Nothing goes out while it is blocked.
 */
public class ManualController {

    private static ManualController instance = null;

    private volatile boolean isBlocked = false;

    public static synchronized ManualController getInstance() {
        if (instance == null) {
            instance = new ManualController();
        }
        return instance;
    }

    public void sendManualControl(short thr, short yaw, short roll, short pitch) {
        if (isBlocked) return;
        msg_rc_channels_override msg = new msg_rc_channels_override();
        msg.chan1_raw = roll;
        msg.chan2_raw = pitch;
        msg.chan3_raw = thr;
        msg.chan4_raw = yaw;
        ConnectionsManager.getInstance().sendMavlinkPacket(msg.pack(), 0);
    }

    public void blockManualControl() {
        isBlocked = true;
    }

    public void unlockManualControl() {
        isBlocked = false;
    }
}
