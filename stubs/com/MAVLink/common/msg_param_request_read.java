/*
 * Stand-in for the MAVLink Java library's PARAM_REQUEST_READ message (common dialect); fields as in
 * MAVLinkMessage's definition, unsigned types widened.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkMessage;

public class msg_param_request_read extends MAVLinkMessage {
    public static final int MAVLINK_MSG_ID_PARAM_REQUEST_READ = 20;

    public short param_index;
    public short target_system;
    public short target_component;
    public byte[] param_id = new byte[16];

    public msg_param_request_read() {
        super(MAVLINK_MSG_ID_PARAM_REQUEST_READ);
    }
}
