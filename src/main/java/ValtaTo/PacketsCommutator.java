package ValtaTo;

import com.MAVLink.MAVLinkPacket;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

/**
 * Hands each whole packet that a Connection parsed to the subscribers of its message id, on one
 * delivery thread that initialize() starts. While a drone of the handheld controller is active,
 * the packets of the other drones (sysid = drone id) are dropped, but never the controller's own
 * (sysid 255).
 */
public class PacketsCommutator {

    private static final int CONTROLLER_SYSID = 255;

    private static Logger logger = Logger.getLogger("CoreLogger");

    private static Map<Integer, List<PacketsSubscriber>> subscribers = new ConcurrentHashMap<>();
    private static LinkedBlockingQueue<ReceivedPacket> receivedPackets = new LinkedBlockingQueue<>();
    private static Thread deliveryThread = null;
    private static volatile int activeNanopixId = -1;

    private static class ReceivedPacket {
        MAVLinkPacket packet;
        int connectionID;

        ReceivedPacket(MAVLinkPacket packet, int connectionID) {
            this.packet = packet;
            this.connectionID = connectionID;
        }
    }

    /**
     * Starts the delivery; later calls do nothing. Packets received before it are dropped.
     */
    public static synchronized void initialize() {
        if (deliveryThread != null) return;
        deliveryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        ReceivedPacket received = receivedPackets.take();
                        deliver(received.packet, received.connectionID);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "PacketsCommutator");
        deliveryThread.setDaemon(true);
        deliveryThread.start();
    }

    /**
     * A subscriber added twice for one id still gets each packet once.
     */
    public static void addSubscriber(PacketsSubscriber subscriber, int msgId) {
        List<PacketsSubscriber> list = subscribers.computeIfAbsent(msgId, k -> new CopyOnWriteArrayList<>());
        if (!list.contains(subscriber)) {
            list.add(subscriber);
        }
    }

    /**
     * -1: no drone is active and every packet passes.
     */
    public static void setActiveNanopixId(int id) {
        activeNanopixId = id;
    }

    static void packetReceived(MAVLinkPacket packet, int connectionID) {
        if (deliveryThread != null) {
            receivedPackets.offer(new ReceivedPacket(packet, connectionID));
        }
    }

    private static void deliver(MAVLinkPacket packet, int connectionID) {
        int activeId = activeNanopixId;
        if (activeId >= 0 && packet.sysid != activeId && packet.sysid != CONTROLLER_SYSID) {
            return;
        }
        List<PacketsSubscriber> list = subscribers.get(packet.msgid);
        if (list == null) return;
        for (PacketsSubscriber subscriber : list) {
            try {
                subscriber.onReceiveMavPacket(packet, connectionID);
            } catch (Exception e) {
                logger.warning(String.format("ValtaTo:PacketsCommutator: msg %d: %s", packet.msgid, e));
            }
        }
    }
}
