package ValtaTo;

import com.MAVLink.MAVLinkPacket;

/**
 * Takes the packets of the message ids it subscribed to in PacketsCommutator.
 */
public interface PacketsSubscriber {
    void onReceiveMavPacket(MAVLinkPacket packet, int connectionID);
}
