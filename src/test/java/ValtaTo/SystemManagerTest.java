/*
 * Checks SystemManager's decoding of heartbeat, SYS_STATUS and jig messages sent from the loopback
 * drone. Recorder implements all four subscriber interfaces and turns each callback into a string
 * in one queue, so the tests assert on text. connect registers a new Recorder with SystemManager
 * each time it is called. Because Recorder.await discards the events that don't match, a run of
 * awaits also checks the order in which events arrive.
 */
package ValtaTo;

import com.MAVLink.common.msg_command_int;
import com.MAVLink.common.msg_heartbeat;
import com.MAVLink.common.msg_sys_status;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SystemManagerTest {

    static class Recorder implements SystemStateSubscriber, MissionStateSubscriber,
            SystemManager.HardwareStatusSubscriber, SystemManager.JIGHardwareHealthSubscriber {
        /**
         * Filled on whatever thread calls the subscriber methods and drained by the test thread;
         * the blocking queue hands events between them.
         */
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

        public void systemStateReceived(int flightState, boolean headfree, boolean imuCalibrated, boolean motionless) {
            events.add("state " + flightState + " " + headfree + " " + imuCalibrated + " " + motionless);
        }
        public void deviceConnected() { events.add("connected"); }
        public void deviceDisconnected() { events.add("disconnected"); }
        public void updateBatteryStatus(int voltage, int current) { events.add("battery " + voltage + " " + current); }
        public void heartbeatReceived(long loopMicros, String stateName, boolean imuCalibrated) {
            events.add("heartbeat " + loopMicros + " " + stateName + " " + imuCalibrated);
        }
        public void missionStarted() { events.add("mission started"); }
        public void missionFinished() { events.add("mission finished"); }
        public void hardwareDeviceStatusUpdated(SystemManager.HardwareDevice device, SystemManager.HardwareStatus status) {
            events.add(device + " " + status);
        }
        public void jigHardwareHealthUpdated(SystemManager.HardwareDevice device, boolean[] health) {
            StringBuilder bits = new StringBuilder(device + " ");
            for (boolean ok : health) bits.append(ok ? '1' : '0');
            events.add(bits.toString());
        }

        /** Waits for the event, skipping the others. */
        boolean await(String event, long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            String next;
            while ((next = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (next.equals(event)) return true;
            }
            return false;
        }
    }

    /**
     * Each call registers a fresh Recorder, so a test sees only events from after that point.
     */
    static Recorder connect() throws Exception {
        LoopbackPeer.drone();
        SystemManager sm = SystemManager.getInstance();
        sm.initialize(ConnectionsManager.getInstance());
        Recorder recorder = new Recorder();
        sm.addListener(recorder);
        sm.addMissionStateListener(recorder);
        sm.addHwListener(recorder);
        sm.addJigHwListener(recorder);
        return recorder;
    }

    /**
     * Only system_status and custom_mode are set; every other heartbeat field keeps its default.
     */
    static msg_heartbeat heartbeat(int systemStatus, long customMode) {
        msg_heartbeat hb = new msg_heartbeat();
        hb.system_status = (short) systemStatus;
        hb.custom_mode = customMode;
        return hb;
    }

    @Test
    void droneHeartbeatAndStatusAreReportedAndSilenceDisconnects() throws Exception {
        Recorder recorder = connect();
        LoopbackPeer drone = LoopbackPeer.drone();

        // state 5 with IMU calibrated and altitude sensor OK; 1000 us loop, takeoff, mission running
        drone.send(heartbeat(0x65, 0x100103E8L), 1, 1);
        // These awaits must follow the order SystemManager reports events in, since each one
        // discards what it skips.
        assertTrue(recorder.await("mission started", 2000));
        assertTrue(recorder.await("connected", 2000));
        assertTrue(recorder.await("state 5 false true false", 2000));
        assertTrue(recorder.await("heartbeat 1000 ALTHOLD_MAIN true", 2000));
        assertTrue(SystemManager.getInstance().isMotorsArmed);
        assertTrue(SystemManager.getInstance().isTakeoff);
        assertTrue(SystemManager.getInstance().isAltSensorOK());

        msg_sys_status status = new msg_sys_status();
        status.onboard_control_sensors_present = 0x0100204BL;
        status.onboard_control_sensors_enabled = 0x0100204BL;
        status.onboard_control_sensors_health = 0x0100204BL;
        status.voltage_battery = 3712;
        status.current_battery = 120;
        drone.send(status, 1, 1);
        // The voltage and current sent are expected back unchanged in updateBatteryStatus.
        assertTrue(recorder.await("battery 3712 120", 2000));
        assertTrue(SystemManager.getInstance().isConnected());

        // PREFLIGHT, headfree and motionless: disarmed, landed, mission over
        drone.send(heartbeat(0x90, 500), 1, 1);
        assertTrue(recorder.await("mission finished", 2000));
        assertTrue(recorder.await("heartbeat 500 PREFLIGHT false", 2000));
        assertFalse(SystemManager.getInstance().isMotorsArmed);
        assertFalse(SystemManager.getInstance().isTakeoff);
        assertTrue(SystemManager.getInstance().isHeadfreeEnabled());

        // Nothing more is sent, so the link goes silent, and disconnection must be reported within
        // 4 s.
        assertTrue(recorder.await("disconnected", 4000));
    }

    @Test
    void sensorStatusFollowsPresentEnabledAndHealthMasks() throws Exception {
        Recorder recorder = connect();
        msg_sys_status status = new msg_sys_status();
        // gyro healthy, accel unhealthy, baro present but not enabled, range absent, flow and EEPROM healthy
        status.onboard_control_sensors_present = 0x0100004BL;
        status.onboard_control_sensors_enabled = 0x01000043L;
        status.onboard_control_sensors_health = 0x01000041L;
        LoopbackPeer.drone().send(status, 1, 1);
        // Present, enabled and healthy gives WORKS_PROPERLY; present and enabled but unhealthy
        // gives WRONG_MEASUREMENTS; present but not enabled gives NOT_AVAILABLE; absent gives
        // NOT_PRESENT.
        assertTrue(recorder.await("ACCEL_SENSOR WRONG_MEASUREMENTS", 2000));
        assertTrue(recorder.await("GYRO_SENSOR WORKS_PROPERLY", 2000));
        assertTrue(recorder.await("BARO_SENSOR NOT_AVAILABLE", 2000));
        assertTrue(recorder.await("RANGE_SENSOR NOT_PRESENT", 2000));
        assertTrue(recorder.await("FLOW_SENSOR WORKS_PROPERLY", 2000));
        assertTrue(recorder.await("EEPROM WORKS_PROPERLY", 2000));
    }

    @Test
    void jigCheckIsSentAndItsAnswerDecoded() throws Exception {
        Recorder recorder = connect();
        LoopbackPeer drone = LoopbackPeer.drone();
        // Cleared so the await below can't pick up a COMMAND_INT left from earlier.
        drone.clear();
        SystemManager.getInstance().sendCommandToJIG(4);
        msg_command_int sent = new msg_command_int();
        sent.unpack(drone.await(p -> p.msgid == msg_command_int.MAVLINK_MSG_ID_COMMAND_INT, 2000).payload);
        // The jig check goes out as command 31010, with the requested check number 4 as param1.
        assertEquals(31010, sent.command);
        assertEquals(4f, sent.param1);

        msg_command_int answer = new msg_command_int();
        answer.command = 1;
        // Both results come back in x of a COMMAND_INT with command 1; Recorder prints each
        // device's health array as one digit per entry, 1 for true.
        answer.x = 0x000300FD;
        drone.send(answer, 1, 1);
        assertTrue(recorder.await("MOTORS 10111111", 2000));
        assertTrue(recorder.await("LEDS 110000", 2000));
    }
}
