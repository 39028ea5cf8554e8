package ValtaTo;

import java.util.Random;

/**
 * Developer settings of the link: the share (0..1) of sent and of received packets that it drops
 * at random, to try the program on a bad link.
 */
public class DevEnvironment {
    private static DevEnvironment instance = null;

    private volatile float txDropPacketRate = 0;
    private volatile float rxDropPacketRate = 0;
    private final Random random = new Random();

    public static synchronized DevEnvironment getInstance() {
        if (instance == null) {
            instance = new DevEnvironment();
        }
        return instance;
    }

    public void setTxDropPacketRate(float rate) {
        txDropPacketRate = rate;
    }

    public void setRxDropPacketRate(float rate) {
        rxDropPacketRate = rate;
    }

    boolean isTxPacketDropped() {
        return txDropPacketRate > 0 && random.nextFloat() < txDropPacketRate;
    }

    boolean isRxPacketDropped() {
        return rxDropPacketRate > 0 && random.nextFloat() < rxDropPacketRate;
    }
}
