package ValtaTo;

import com.MAVLink.common.msg_command_long;

/**
 * Sets the colours of the drone's two LED groups.
 */
public class LEDsManager {

    // In the user range beside SystemManager's JIG command 31010
    public static final int CMD_SET_LEDS = 31011;

    private static LEDsManager instance = null;

    public static synchronized LEDsManager getInstance() {
        if (instance == null) {
            instance = new LEDsManager();
        }
        return instance;
    }

    /**
     * @param color1 0xRRGGBB of the first group
     * @param color2 0xRRGGBB of the second group
     * @param isPermanent true: the drone keeps the colours; false: it shows them until told otherwise
     */
    public void setLEDsColors(int color1, int color2, boolean isPermanent) {
        msg_command_long msg = new msg_command_long();
        msg.command = CMD_SET_LEDS;
        msg.param1 = color1 & 0xFFFFFF;
        msg.param2 = color2 & 0xFFFFFF;
        msg.param3 = isPermanent ? 1 : 0;
        ConnectionsManager.getInstance().sendMavlinkPacket(msg.pack(), 0);
    }
}
