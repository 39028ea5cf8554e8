/*
 * Stand-in for the MAVLink Java library's DEBUG_VECT message (common dialect); fields as in
 * MAVLinkMessage's definition, unsigned types widened.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkMessage;

public class msg_debug_vect extends MAVLinkMessage {
    public static final int MAVLINK_MSG_ID_DEBUG_VECT = 250;

    public long time_usec;
    public float x;
    public float y;
    public float z;
    public byte[] name = new byte[10];

    public msg_debug_vect() {
        super(MAVLINK_MSG_ID_DEBUG_VECT);
    }
}
