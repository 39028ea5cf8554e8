/*
 * Stand-in for the MAVLink Java library's COMMAND_LONG message (common dialect); fields as in
 * MAVLinkMessage's definition, unsigned types widened.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkMessage;

public class msg_command_long extends MAVLinkMessage {
    public static final int MAVLINK_MSG_ID_COMMAND_LONG = 76;

    public float param1;
    public float param2;
    public float param3;
    public float param4;
    public float param5;
    public float param6;
    public float param7;
    public int command;
    public short target_system;
    public short target_component;
    public short confirmation;

    public msg_command_long() {
        super(MAVLINK_MSG_ID_COMMAND_LONG);
    }
}
