/*
 * Stand-in for the MAVLink Java library's DATA_TRANSMISSION_HANDSHAKE message (common dialect); fields as in
 * MAVLinkMessage's definition, unsigned types widened.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkMessage;

public class msg_data_transmission_handshake extends MAVLinkMessage {
    public static final int MAVLINK_MSG_ID_DATA_TRANSMISSION_HANDSHAKE = 130;

    public long size;
    public int width;
    public int height;
    public int packets;
    public short type;
    public short payload;
    public short jpg_quality;

    public msg_data_transmission_handshake() {
        super(MAVLINK_MSG_ID_DATA_TRANSMISSION_HANDSHAKE);
    }
}
