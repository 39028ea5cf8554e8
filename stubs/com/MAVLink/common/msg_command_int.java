/*
 * Stand-in for the MAVLink Java library's COMMAND_INT message (common dialect); fields as in
 * MAVLinkMessage's definition, unsigned types widened.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkMessage;

public class msg_command_int extends MAVLinkMessage {
    public static final int MAVLINK_MSG_ID_COMMAND_INT = 75;

    public float param1;
    public float param2;
    public float param3;
    public float param4;
    public int x;
    public int y;
    public float z;
    public int command;
    public short target_system;
    public short target_component;
    public short frame;
    public short current;
    public short autocontinue;

    public msg_command_int() {
        super(MAVLINK_MSG_ID_COMMAND_INT);
    }
}
