/*
 * Stand-in for the MAVLink Java library's LOCAL_POSITION_NED message (common dialect); fields as in
 * MAVLinkMessage's definition, unsigned types widened.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkMessage;

public class msg_local_position_ned extends MAVLinkMessage {
    public static final int MAVLINK_MSG_ID_LOCAL_POSITION_NED = 32;

    public long time_boot_ms;
    public float x;
    public float y;
    public float z;
    public float vx;
    public float vy;
    public float vz;

    public msg_local_position_ned() {
        super(MAVLINK_MSG_ID_LOCAL_POSITION_NED);
    }
}
