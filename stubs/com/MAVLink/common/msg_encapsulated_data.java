/*
 * Stand-in for the MAVLink Java library's ENCAPSULATED_DATA message (common dialect); fields as in
 * MAVLinkMessage's definition, unsigned types widened.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkMessage;

public class msg_encapsulated_data extends MAVLinkMessage {
    public static final int MAVLINK_MSG_ID_ENCAPSULATED_DATA = 131;

    public int seqnr;
    public byte[] data = new byte[253];

    public msg_encapsulated_data() {
        super(MAVLINK_MSG_ID_ENCAPSULATED_DATA);
    }
}
