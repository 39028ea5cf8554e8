package ValtaTo;

import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Manual control, LEDs and the drone's log against the drone stand-in on 127.0.0.2.
 */
class StandInDroneTest {

    static StandInProcess standIn;
    static volatile float roll = 0;
    static volatile short rollStick = 1500;

    @BeforeAll
    static void connect() throws Exception {
        standIn = new StandInProcess("--bind=127.0.0.2", "--ground=127.0.0.1");
        LoopbackPeer.startFx();
        TelemetryManager telemetry = TelemetryManager.getInstance();
        PacketsCommutator.initialize();
        SystemManager.getInstance().initialize(ConnectionsManager.getInstance());
        // Polls up to 50 × 100 ms = 5 s for first contact.
        for (int i = 0; i < 50 && !SystemManager.getInstance().isConnected(); i++) Thread.sleep(100);
        assertTrue(SystemManager.getInstance().isConnected(), "the stand-in drone is heard");
        telemetry.addListener(new TelemetryReceiveListener() {
            public void telemetryStreamUpdated(TelemetryManager.TelemetryStream stream) {
                if (stream != null && stream.getName().equals("ATTITUDE_TELEM")) roll = stream.getValues()[0];
            }
            public void regularStreamsListReceived(Collection<TelemetryManager.TelemetryStream> streams) { }
            public void debugStreamsListReceived(Collection<TelemetryManager.TelemetryStream> streams) { }
        });
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
    }

    static boolean awaitRoll(boolean positive, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // A roll beyond ±0.3 counts as following the stick; it is checked every 50 ms.
            if (positive ? roll > 0.3f : roll < -0.3f) return true;
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    void sticksReachTheDroneAndStopWhileBlocked() throws Exception {
        TelemetryManager.getInstance().addStreamSwitchingListener("ATTITUDE_TELEM", (name, on) -> { });
        TelemetryManager.getInstance().switchStatusTelemetry("ATTITUDE_TELEM", true, 25);
        // Armed here and disarmed in the finally block, along with unlocking, so the other test
        // starts from a disarmed, unblocked drone.
        SystemManager.getInstance().armMotors();
        ManualController manual = ManualController.getInstance();
        // Sent every 20 ms, as the manual control view does
        Timer sender = new Timer(true);
        // A daemon Timer, so a missed cancel can't keep the JVM running.
        sender.schedule(new TimerTask() {
            public void run() {
                manual.sendManualControl((short) 1500, (short) 1500, rollStick, (short) 1500);
            }
        }, 0, 20);
        try {
            rollStick = 2000;
            assertTrue(awaitRoll(true, 5000), "roll right follows the stick");
            manual.blockManualControl();
            rollStick = 1000;
            // After a second of full-left stick while blocked, the roll must still be right of
            // 0.3.
            Thread.sleep(1000);
            assertTrue(roll > 0.3f, "nothing reaches the drone while blocked");
            manual.unlockManualControl();
            assertTrue(awaitRoll(false, 3000), "roll left follows the stick again");
        } finally {
            sender.cancel();
            manual.unlockManualControl();
            SystemManager.getInstance().disarmMotors();
        }
    }

    @Test
    void ledColoursReachTheDroneAndItsLogReachesLogsMonitor() throws Exception {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        LogsMonitor.getInstance().addListener(msg -> lines.add(msg.line));
        LEDsManager.getInstance().setLEDsColors(0x220000, 0x002200, false);
        long end = System.currentTimeMillis() + 3000;
        String line;
        boolean seen = false;
        // Stops when both colours appear in one line or when the 3 s run out; with a timeout at or
        // below zero, poll returns null as soon as the queue is empty.
        while (!seen && (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            seen = line.contains("220000") && line.contains("002200");
        }
        assertTrue(seen, "the drone logs the colours it was given");
    }
}
