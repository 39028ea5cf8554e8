package ValtaTo;

import com.MAVLink.MAVLinkPacket;

/**
 * Sends packets on a connection: the drone's main link, or its ESP module's channel.
 */
public interface PacketsTransmitter {
    void sendMavlinkPacket(MAVLinkPacket packet, int connectionID);
    void sendMavlinkPacketToESP(MAVLinkPacket packet, int connectionID);
}
