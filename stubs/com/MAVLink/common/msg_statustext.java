/*
 * Stand-in for the MAVLink Java library's STATUSTEXT message (common dialect); fields as in
 * MAVLinkMessage's definition, unsigned types widened.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkMessage;

public class msg_statustext extends MAVLinkMessage {
    public static final int MAVLINK_MSG_ID_STATUSTEXT = 253;

    public short severity;
    public byte[] text = new byte[50];

    public msg_statustext() {
        super(MAVLINK_MSG_ID_STATUSTEXT);
    }
}
