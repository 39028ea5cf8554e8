/*
 * Checks how TelemetryManager turns incoming MAVLink messages into named streams, and how it asks
 * the drone to start a stream. The first test sends messages from the loopback drone and waits for
 * each stream by name in the updates queue, which the listener fills. It then feeds a parameter
 * list straight to the manager to add debug streams, and checks the REQUEST_DATA_STREAM it sends.
 * The second test drives one IMU stream directly and samples its measured rate.
 */
package ValtaTo;

import com.MAVLink.common.msg_attitude;
import com.MAVLink.common.msg_debug_vect;
import com.MAVLink.common.msg_distance_sensor;
import com.MAVLink.common.msg_raw_imu;
import com.MAVLink.common.msg_request_data_stream;

import com.MAVLink.MAVLinkPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TelemetryManagerTest {

    /**
     * JUnit creates a new test instance per method by default, so each test gets its own queue.
     */
    final LinkedBlockingQueue<TelemetryManager.TelemetryStream> updates = new LinkedBlockingQueue<>();

    /**
     * Skips updates of other streams for up to 2 s and returns null on timeout.
     */
    TelemetryManager.TelemetryStream awaitStream(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        TelemetryManager.TelemetryStream stream;
        while ((stream = updates.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (stream.getName().equals(name)) return stream;
        }
        return null;
    }

    static msg_debug_vect debugVector(int key, float x, float y, float z) {
        msg_debug_vect msg = new msg_debug_vect();
        // 's' followed by a key byte in name selects the stream; the rest of name stays zero.
        msg.name[0] = 's';
        msg.name[1] = (byte) key;
        msg.x = x;
        msg.y = y;
        msg.z = z;
        msg.time_usec = 5_000_000L;
        return msg;
    }

    @Test
    void routesPacketsToStreamsAndRequestsStreamByKeyPlusOne() throws Exception {
        LoopbackPeer drone = LoopbackPeer.drone();
        LoopbackPeer.startFx();
        TelemetryManager telemetry = TelemetryManager.getInstance();
        telemetry.addListener(new TelemetryReceiveListener() {
            public void telemetryStreamUpdated(TelemetryManager.TelemetryStream stream) {
                if (stream != null) updates.add(stream);
            }
            public void regularStreamsListReceived(Collection<TelemetryManager.TelemetryStream> streams) { }
            public void debugStreamsListReceived(Collection<TelemetryManager.TelemetryStream> streams) { }
        });

        msg_attitude attitude = new msg_attitude();
        attitude.roll = 0.25f;
        attitude.yawspeed = -1f;
        attitude.time_boot_ms = 1234;
        drone.send(attitude, 1, 1);
        TelemetryManager.TelemetryStream stream = awaitStream("ATTITUDE_TELEM");
        assertNotNull(stream);
        assertEquals(0.25f, stream.getValues()[0]);
        assertEquals(-1f, stream.getValues()[5]);
        // 1234 ms becomes 1,234,000 us, so the timestamp is checked in microseconds.
        assertEquals(1_234_000, stream.getMicrosTs(), "time_boot_ms in microseconds");

        msg_raw_imu imu = new msg_raw_imu();
        imu.zacc = -981;
        drone.send(imu, 1, 1);
        assertEquals(-981f, awaitStream("IMU_9AXIS_TELEM").getValues()[2]);

        msg_distance_sensor distance = new msg_distance_sensor();
        distance.current_distance = 42;
        drone.send(distance, 1, 1);
        assertEquals(42f, awaitStream("DIST_SENSOR_TELEM").getValues()[0]);

        drone.send(debugVector(7, 0.5f, 0.1f, -0.2f), 1, 1);
        float[] pid = awaitStream("ROLL_RATE_PID_TELEM").getValues();
        // 0.4 equals 0.5 + 0.1 - 0.2 from the vector sent; the 1e-6 tolerance covers float
        // rounding of that sum.
        assertEquals(0.4f, pid[3], 1e-6);

        // Debug streams follow the _dbgStreams parameter, after the 30 fixed keys
        Map<String, OnboardParameter> params = new HashMap<>();
        // With _dbgStreams at 2, key 32, which is 30 plus 2, comes back as DEBUG2.
        params.put("_dbgStreams", new OnboardParameter("_dbgStreams", 0, 2));
        telemetry.wholeParamsListReceived(params);
        drone.send(debugVector(32, 1, 2, 3), 1, 1);
        assertEquals(3f, awaitStream("DEBUG2").getValues()[2]);

        // Cleared so the await below takes the request made by this switch, not an earlier one.
        drone.clear();
        // A switching listener is registered before switching, as the stick test also does for
        // ATTITUDE_TELEM.
        telemetry.addStreamSwitchingListener("LOCAL_POS_TELEM", (name, on) -> { });
        telemetry.switchStatusTelemetry("LOCAL_POS_TELEM", true, 50);
        msg_request_data_stream request = new msg_request_data_stream();
        request.unpack(drone.await(msg_request_data_stream.MAVLINK_MSG_ID_REQUEST_DATA_STREAM, 2000).payload);
        assertEquals(5, request.req_stream_id);
        assertEquals(50, request.req_message_rate);
        assertEquals(1, request.start_stop);
        // Switched off again so the stream isn't left requested.
        telemetry.switchStatusTelemetry("LOCAL_POS_TELEM", false, 50);
    }

    @Test
    void countsAStreamsRateOverOneSecondWindows() throws Exception {
        // TelemetryStreamIMU is an inner class, so it is built through the manager instance with
        // .new.
        TelemetryManager.TelemetryStream stream = TelemetryManager.getInstance().new TelemetryStreamIMU(
                "IMU", new String[6], TelemetryManager.StreamType.Base);
        MAVLinkPacket packet = new msg_raw_imu().pack();
        List<Integer> rates = new ArrayList<>();
        long start = System.currentTimeMillis();
        // 20 packets a second; the rate is also read between packets, once the first second is over
        while (System.currentTimeMillis() - start < 3300) {
            stream.addData(packet);
            Thread.sleep(50);
            // Readings start after 1.1 s, once the first one-second window has closed, which
            // leaves about 40 samples over the 3.3 s run.
            if (System.currentTimeMillis() - start > 1100) rates.add(stream.getRateHz());
        }
        for (int rate : rates) {
            // 15 to 22 allows for sleep overhead pushing the loop below 20 packets a second and
            // for packets falling at window edges.
            assertTrue(rate >= 15 && rate <= 22, "read " + rate + " Hz of a 20 Hz stream: " + rates);
        }
    }
}
