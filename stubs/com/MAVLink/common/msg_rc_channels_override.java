/*
 * Stand-in for the MAVLink Java library's RC_CHANNELS_OVERRIDE message (common dialect); fields as in
 * MAVLinkMessage's definition, unsigned types widened.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkMessage;

public class msg_rc_channels_override extends MAVLinkMessage {
    public static final int MAVLINK_MSG_ID_RC_CHANNELS_OVERRIDE = 70;

    public int chan1_raw;
    public int chan2_raw;
    public int chan3_raw;
    public int chan4_raw;
    public int chan5_raw;
    public int chan6_raw;
    public int chan7_raw;
    public int chan8_raw;
    public short target_system;
    public short target_component;

    public msg_rc_channels_override() {
        super(MAVLINK_MSG_ID_RC_CHANNELS_OVERRIDE);
    }
}
