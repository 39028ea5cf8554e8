/*
 * Stand-in for the MAVLink Java library's DISTANCE_SENSOR message (common dialect); fields as in
 * MAVLinkMessage's definition, unsigned types widened.
 */
package com.MAVLink.common;

import com.MAVLink.MAVLinkMessage;

public class msg_distance_sensor extends MAVLinkMessage {
    public static final int MAVLINK_MSG_ID_DISTANCE_SENSOR = 132;

    public long time_boot_ms;
    public int min_distance;
    public int max_distance;
    public int current_distance;
    public short type;
    public short id;
    public short orientation;
    public short covariance;

    public msg_distance_sensor() {
        super(MAVLINK_MSG_ID_DISTANCE_SENSOR);
    }
}
