/*
 * Stand-in for the MAVLink Java library's PARAM_SET message (common dialect); fields as in
 * MAVLinkMessage's definition, unsigned types widened.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkMessage;

public class msg_param_set extends MAVLinkMessage {
    public static final int MAVLINK_MSG_ID_PARAM_SET = 23;

    public float param_value;
    public short target_system;
    public short target_component;
    public byte[] param_id = new byte[16];
    public short param_type;

    public msg_param_set() {
        super(MAVLINK_MSG_ID_PARAM_SET);
    }

    /**
     * The name as ASCII, zero-padded to 16 bytes (cut at 16).
     */
    public void setParam_Id(String id) {
        byte[] name = id.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        param_id = new byte[16];
        System.arraycopy(name, 0, param_id, 0, Math.min(name.length, param_id.length));
    }
}
