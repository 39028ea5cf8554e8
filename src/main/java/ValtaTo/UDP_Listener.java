/*
 * UDP_Receiver calls it for each datagram on its thread, reusing the buffer afterwards.
 */
package ValtaTo;

import java.net.DatagramPacket;

public interface UDP_Listener {
    void onReceivePacket(DatagramPacket packet);
}
