package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Parser;

/**
 * One MAVLink byte stream (a drone's main link or its ESP channel): each whole packet goes to
 * PacketsCommutator under this connection's id.
 */
public class Connection {
    public final int connectionID;
    private final Parser parser = new Parser();

    public Connection(int id) {
        connectionID = id;
    }

    public void newByteReceived(byte b) {
        MAVLinkPacket packet = parser.mavlink_parse_char(b & 0xFF);
        if (packet != null && !DevEnvironment.getInstance().isRxPacketDropped()) {
            PacketsCommutator.packetReceived(packet, connectionID);
        }
    }
}
