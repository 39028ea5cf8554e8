/*
 * Stand-in for the MAVLink Java library's REQUEST_DATA_STREAM message (common dialect); fields as in
 * MAVLinkMessage's definition, unsigned types widened.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkMessage;

public class msg_request_data_stream extends MAVLinkMessage {
    public static final int MAVLINK_MSG_ID_REQUEST_DATA_STREAM = 66;

    public int req_message_rate;
    public short target_system;
    public short target_component;
    public short req_stream_id;
    public short start_stop;

    public msg_request_data_stream() {
        super(MAVLINK_MSG_ID_REQUEST_DATA_STREAM);
    }
}
