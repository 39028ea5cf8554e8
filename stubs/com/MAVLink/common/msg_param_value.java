/*
 * Stand-in for the MAVLink Java library's PARAM_VALUE message (common dialect); fields as in
 * MAVLinkMessage's definition, unsigned types widened.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkMessage;

public class msg_param_value extends MAVLinkMessage {
    public static final int MAVLINK_MSG_ID_PARAM_VALUE = 22;

    public float param_value;
    public int param_count;
    public int param_index;
    public byte[] param_id = new byte[16];
    public short param_type;

    public msg_param_value() {
        super(MAVLINK_MSG_ID_PARAM_VALUE);
    }
}
