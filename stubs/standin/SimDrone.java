/*
 * One simulated drone (flight controller behind its ESP radio module), used by both modes of
 * DroneStandIn. Everything it sends comes from its own state: a flight state machine driven by
 * the commands it is sent, a simple attitude / altitude / position model driven by the sticks,
 * a parameter table, a battery, and the telemetry streams it was asked for.
 * handle() runs on a link reader thread and tick() on the scheduler; both are synchronized.
 */
package standin;

import com.MAVLink.MAVLinkMessage;
import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.Consumer;

class SimDrone {
    // Flight states (low nibble of HEARTBEAT system_status), as SystemManager decodes them
    private static final int PREFLIGHT = 0, STABILIZE = 2, TAKEOFF1 = 3, TAKEOFF2 = 4, ALTHOLD = 5, LAND = 6, AUTO = 10;
    private static final String[] STATE_NAMES = {"PREFLIGHT", "ARMING_RAMPUP", "STABILIZE", "ALTHOLD_TAKEOFF1",
            "ALTHOLD_TAKEOFF2", "ALTHOLD_MAIN", "ALTHOLD_LAND", "FAILSAFE", "IMU_SENSOR_FAILURE", "ARMED_COMMAND",
            "AUTO_MODE", "GUIDED_MODE"};
    // SYS_STATUS sensor bits, in the order of the --faulty names
    static final String[] SENSORS = {"gyro", "accel", "baro", "flow", "range", "eeprom"};
    private static final int[] SENSOR_BITS = {0, 1, 3, 6, 13, 24};
    private static final int GYRO = 0, ACCEL = 1, BARO = 3, FLOW = 6, RANGE = 13;
    private static final int LOOP_INTERVAL_US = 2000;
    private static final int JIG_ALL_OK = 0x003F00FF;  // motors: bits 0..7, LEDs: bits 16..21
    private static final int JIG_CHECK_MS = 2000;
    private static final int FIRST_DEBUG_KEY = 31;     // stream keys 1..30 are the fixed streams
    private static final float G = 9.81f;

    /** Name: at most 11 chars, 12 only when the min bound's high byte is 0. Bounds are int16. */
    private record Param(String name, float def, int min, int max) { }

    private static final Param[] PARAMS = {
        new Param("Headfree", 0, 0, 1),
        new Param("IsSaveParms", 1, 0, 1),        // 1: PARAM_SET values survive a reboot
        new Param("_dbgStreams", 2, 0, 10),
        new Param("RateRoll_P", 0.6f, 0, 10), new Param("RateRoll_I", 0.3f, 0, 10), new Param("RateRoll_D", 0.012f, 0, 1),
        new Param("RatePitch_P", 0.6f, 0, 10), new Param("RatePitch_I", 0.3f, 0, 10), new Param("RatePitch_D", 0.012f, 0, 1),
        new Param("Yaw_PID_P", 2.0f, 0, 10), new Param("Yaw_PID_I", 0.4f, 0, 10), new Param("Yaw_PID_D", 0, 0, 1),
        new Param("Stop tilt", 60, 10, 90),        // degrees of tilt that stop the motors...
        new Param("Stop tilt ms", 300, 0, 5000),   // ...when it lasts this long
        new Param("failsafeSec", 2, 0, 60),        // stored only: seconds without link before landing
        new Param("failsafeSecB", 10, 0, 120),     // stored only: seconds of low battery before landing
    };
    private static final int HEADFREE = 0, SAVE = 1, DBG_STREAMS = 2, RATE_ROLL = 3, RATE_PITCH = 6, YAW_PID = 9,
            STOP_TILT = 12, STOP_TILT_MS = 13;

    final int id;
    private final int faultyBit;   // SYS_STATUS bit of the faulty sensor, -1 for none
    private final int jigFail;
    private final Consumer<byte[]> link;
    private final FirmwareReceiver firmware;
    private final Random rnd = new Random();
    private int seq;

    // Kept across a flight controller reboot
    private final float[] saved = new float[PARAMS.length];
    private boolean calibrated = true;
    private int savedLed1, savedLed2;
    private double batteryMv = 4150;
    private boolean sticksLocked;

    // Fresh at each boot
    private final float[] values = new float[PARAMS.length];
    private final Map<Integer, long[]> streams = new TreeMap<>();   // key -> {period ms, next due ms}
    private long bootMs, bootNanos, lastTickMs, lastReportMs, stateSinceMs, missionSinceMs, tiltSinceMs;
    private long fcOfflineUntil, espOfflineUntil, calibrationUntil, jigCheckUntil;
    private int jigCommand;
    private int state, led1, led2;
    private boolean inAir, mission;
    private final int[] sticks = {1500, 1500, 1500, 1500};   // roll, pitch, throttle, yaw; held until changed
    private float roll, pitch, yaw, rollRate, pitchRate, yawRate, rollT, pitchT, yawT, yawRateT;
    private float alt, vz, altT, x, y, vx, vy, xT, yT, vxT, vyT, originX, originY;
    private final float[][] pid = new float[17][3];   // P, I, D parts by stream key 5..16
    private final float[] integral = new float[17], lastError = new float[17];

    SimDrone(int id, String faulty, int jigFail, String firmwareMode, Consumer<byte[]> link) {
        this.id = id;
        this.firmware = new FirmwareReceiver(firmwareMode, this::send, this::statusText);
        this.jigFail = jigFail;
        this.link = link;
        int index = Arrays.asList(SENSORS).indexOf(faulty);
        faultyBit = index < 0 ? -1 : SENSOR_BITS[index];
        for (int i = 0; i < PARAMS.length; i++) saved[i] = PARAMS[i].def();
        boot(System.currentTimeMillis());
    }

    static void log(String format, Object... args) {
        System.out.printf("%tT.%<tL %s%n", System.currentTimeMillis(), String.format(format, args));
    }

    private void log(String what) {
        log("drone %d: %s", id, what);
    }

    /** The radio link is up unless the ESP module is rebooting (the controller's alive mask). */
    synchronized boolean isLinkUp() {
        return System.currentTimeMillis() >= espOfflineUntil;
    }

    /** While locked, the handheld controller's own (centred) sticks fly the drone. */
    synchronized void setSticksLocked(boolean locked) {
        sticksLocked = locked;
        if (locked) Arrays.fill(sticks, 1500);
    }

    private void boot(long now) {
        bootMs = lastTickMs = stateSinceMs = now;
        bootNanos = System.nanoTime();
        lastReportMs = now - 1000;   // report at once
        System.arraycopy(saved, 0, values, 0, values.length);
        streams.clear();
        state = PREFLIGHT;
        inAir = mission = false;
        led1 = savedLed1;
        led2 = savedLed2;
        roll = pitch = yaw = rollRate = pitchRate = yawRate = rollT = pitchT = yawT = yawRateT = 0;
        alt = vz = altT = x = y = vx = vy = 0;
        for (float[] p : pid) Arrays.fill(p, 0);
        Arrays.fill(integral, 0);
        Arrays.fill(lastError, 0);
        Arrays.fill(sticks, 1500);
        log("flight controller up, " + PARAMS.length + " parameters");
    }

    private boolean armed() {
        return state != PREFLIGHT;
    }

    private void setState(int next, long now) {
        if (next == state) return;
        log(STATE_NAMES[state] + " -> " + STATE_NAMES[next]);
        state = next;
        stateSinceMs = now;
    }

    // ---------------------------------------------------------------- incoming

    synchronized void handle(MAVLinkPacket packet) {
        long now = System.currentTimeMillis();
        if (now < fcOfflineUntil || now < espOfflineUntil) return;   // nobody listening
        switch (packet.msgid) {
            case msg_param_request_read.MAVLINK_MSG_ID_PARAM_REQUEST_READ:
                msg_param_request_read read = unpack(new msg_param_request_read(), packet);
                int index = read.param_index >= 0 ? read.param_index : paramIndex(text(read.param_id));
                if (index >= 0 && index < PARAMS.length) sendParam(index);
                else log("no parameter " + read.param_index + " " + text(read.param_id));
                break;
            case msg_data_transmission_handshake.MAVLINK_MSG_ID_DATA_TRANSMISSION_HANDSHAKE:
            case msg_encapsulated_data.MAVLINK_MSG_ID_ENCAPSULATED_DATA:
                firmware.handle(packet);
                break;
            case msg_param_set.MAVLINK_MSG_ID_PARAM_SET:
                msg_param_set set = unpack(new msg_param_set(), packet);
                setParam(text(set.param_id), set.param_value);
                break;
            case msg_request_data_stream.MAVLINK_MSG_ID_REQUEST_DATA_STREAM:
                msg_request_data_stream request = unpack(new msg_request_data_stream(), packet);
                requestStream(request.req_stream_id - 1, request.req_message_rate, request.start_stop != 0, now);
                break;
            case msg_rc_channels_override.MAVLINK_MSG_ID_RC_CHANNELS_OVERRIDE:
                msg_rc_channels_override rc = unpack(new msg_rc_channels_override(), packet);
                int[] raw = {rc.chan1_raw, rc.chan2_raw, rc.chan3_raw, rc.chan4_raw};
                for (int i = 0; i < 4 && !sticksLocked; i++) {
                    if (raw[i] >= 800 && raw[i] <= 2200) sticks[i] = raw[i];   // 0 / 65535: keep the last value
                }
                break;
            case msg_command_int.MAVLINK_MSG_ID_COMMAND_INT:
                commandInt(unpack(new msg_command_int(), packet), now);
                break;
            case msg_command_long.MAVLINK_MSG_ID_COMMAND_LONG:
                msg_command_long command = unpack(new msg_command_long(), packet);
                if (command.target_system != 255) commandLong(command, now);   // 255: the controller's own
                break;
            default:
                break;
        }
    }

    private static <T extends MAVLinkMessage> T unpack(T message, MAVLinkPacket packet) {
        message.unpack(packet.payload);
        return message;
    }

    private void commandLong(msg_command_long m, long now) {
        switch (m.command) {
            case 400:
                if (m.param1 >= 0.5f && !armed()) {
                    setState(STABILIZE, now);
                    statusText("Motors armed");
                } else if (m.param1 < 0.5f && armed()) {
                    touchDown(now);
                    statusText("Motors disarmed");
                }
                break;
            case 22:
                if (armed() && !inAir && state != TAKEOFF1 && state != AUTO) {
                    setState(TAKEOFF1, now);
                    statusText("Takeoff");
                }
                break;
            case 21:
                if (armed() && state != LAND) {
                    mission = false;
                    setState(LAND, now);
                    statusText("Land");
                }
                break;
            case 300:
                if (!mission && state != LAND) {
                    mission = true;
                    missionSinceMs = now;
                    originX = x;
                    originY = y;
                    altT = Math.max(altT, 1.0f);
                    setState(AUTO, now);
                    statusText("Mission started");
                }
                break;
            case 246:
                statusText(Math.round(m.param2) == 3 ? "ESP reboot to boot mode" : "ESP reboot");
                espOfflineUntil = now + 1000;
                break;
            case 31011:
                led1 = (int) m.param1 & 0xFFFFFF;
                led2 = (int) m.param2 & 0xFFFFFF;
                boolean keep = m.param3 >= 0.5f;
                if (keep) {
                    savedLed1 = led1;
                    savedLed2 = led2;
                }
                statusText(String.format("LEDs #%06X #%06X%s", led1, led2, keep ? " kept" : ""));
                break;
            default:
                log("COMMAND_LONG " + m.command + " not known");
        }
    }

    private void commandInt(msg_command_int m, long now) {
        switch (m.command) {
            case 246:
                if (Math.round(m.param1) == 1) {
                    statusText("Rebooting");
                    fcOfflineUntil = now + 2000;
                } else if (Math.round(m.param1) == 2) {
                    for (int i = 0; i < PARAMS.length; i++) values[i] = saved[i] = PARAMS[i].def();
                    streams.keySet().removeIf(key -> key > lastStreamKey());
                    statusText("Parameters reset to defaults");
                }
                break;
            case 241:
                if (!armed() && now >= calibrationUntil) {   // the program sends it 3 times
                    calibrationUntil = now + 1500;
                    calibrated = false;
                    statusText(Math.round(m.param1) == 3 ? "Temperature calibration" : "Calibration");
                }
                break;
            case 31010:
                // The JIG spins each motor and lights each LED: the answer comes when that is done
                if (jigCheckUntil == 0) {
                    jigCheckUntil = now + JIG_CHECK_MS;
                    jigCommand = Math.round(m.param1);
                }
                break;
            default:
                log("COMMAND_INT " + m.command + " not known");
        }
    }

    private int paramIndex(String name) {
        for (int i = 0; i < PARAMS.length; i++) {
            if (PARAMS[i].name().equals(name)) return i;
        }
        return -1;
    }

    private void setParam(String name, float value) {
        int i = paramIndex(name);
        if (i < 0) {
            log("PARAM_SET for unknown parameter " + name);
            return;
        }
        float clamped = Math.max(PARAMS[i].min(), Math.min(PARAMS[i].max(), value));
        boolean changed = clamped != values[i];
        values[i] = clamped;
        if (values[SAVE] >= 0.5f) saved[i] = clamped;
        sendParam(i);
        if (changed) statusText("Parameter " + name + " = " + clamped);
        if (i == DBG_STREAMS) streams.keySet().removeIf(key -> key > lastStreamKey());
    }

    private int lastStreamKey() {
        return FIRST_DEBUG_KEY - 1 + Math.round(values[DBG_STREAMS]);
    }

    /** The program repeats its requests every 100 ms, so only a change is reported. */
    private void requestStream(int key, int rateHz, boolean start, long now) {
        if (key < 1 || key > lastStreamKey()) {
            log("no stream with key " + key);
        } else if (!start) {
            if (streams.remove(key) != null) statusText("Stream " + key + " stopped");
        } else {
            long period = 1000 / Math.max(1, Math.min(100, rateHz));
            long[] known = streams.get(key);
            if (known == null || known[0] != period) {
                streams.put(key, new long[] {period, now});
                statusText("Stream " + key + " at " + (1000 / period) + " Hz");
            }
        }
    }

    // ---------------------------------------------------------------- simulation

    synchronized void tick(long now) {
        if (fcOfflineUntil != 0) {
            if (now < fcOfflineUntil) return;
            fcOfflineUntil = 0;
            boot(now);
        }
        float dt = Math.max(0.001f, Math.min(0.1f, (now - lastTickMs) / 1000f));
        lastTickMs = now;
        batteryMv = Math.max(3300, batteryMv - dt * (!armed() ? 1.5 : inAir ? 8 : 4));
        if (jigCheckUntil != 0 && now >= jigCheckUntil) {
            jigCheckUntil = 0;
            int mask = JIG_ALL_OK & ~jigFail;
            msg_command_int answer = new msg_command_int();
            answer.command = 1;
            answer.x = mask;
            send(answer);
            statusText(String.format("JIG check %d: motors 0x%02X LEDs 0x%02X", jigCommand, mask & 0xFF, mask >> 16));
        }
        if (!calibrated && now >= calibrationUntil) {
            calibrated = true;
            statusText("Calibration done");
        }
        flightLogic(now, dt);
        physics(now, dt);
        pids(dt);
        if (now - lastReportMs >= 1000) {
            lastReportMs = now;
            sendHeartbeat();
            sendSysStatus();
        }
        for (Map.Entry<Integer, long[]> stream : streams.entrySet()) {
            long[] s = stream.getValue();
            if (now < s[1]) continue;
            s[1] = Math.max(s[1] + s[0], now - s[0]);   // catch up at most one period
            sendStream(stream.getKey(), now);
        }
    }

    private void flightLogic(long now, float dt) {
        long inState = now - stateSinceMs;
        if (state == TAKEOFF1 && inState >= 600) {
            inAir = true;
            altT = 1.0f;
            setState(TAKEOFF2, now);
        } else if (state == TAKEOFF2 && inState >= 1400) {
            setState(ALTHOLD, now);
        } else if (state == ALTHOLD) {
            altT = clamp(altT + stick(2) * 0.5f * dt, 0.3f, 2.5f);   // the throttle stick climbs / sinks
        } else if (state == AUTO) {
            if (alt > 0.05f) inAir = true;
            if (now - missionSinceMs >= 10000) {
                mission = false;
                statusText("Mission finished, landing");
                setState(LAND, now);
            }
        } else if (state == LAND && inState >= 2000) {
            touchDown(now);
        }
        // Too much tilt for too long stops the motors
        boolean tilted = armed() && Math.toDegrees(Math.max(Math.abs(roll), Math.abs(pitch))) > values[STOP_TILT];
        if (!tilted) {
            tiltSinceMs = 0;
        } else if (tiltSinceMs == 0) {
            tiltSinceMs = now;
        } else if (now - tiltSinceMs >= values[STOP_TILT_MS]) {
            touchDown(now);
            statusText("Tilt limit: motors stopped");
        }
    }

    private void touchDown(long now) {
        setState(PREFLIGHT, now);
        inAir = mission = false;
        alt = vz = altT = vx = vy = 0;
        tiltSinceMs = 0;
    }

    private float stick(int channel) {
        return clamp((sticks[channel] - 1500) / 500f, -1, 1);
    }

    private void physics(long now, float dt) {
        if (state == AUTO) {
            // A 0.5 m circle (8 s a turn) from where the mission began, flown by a position loop
            double w = 2 * Math.PI / 8, a = w * (now - missionSinceMs) / 1000.0;
            xT = originX + 0.5f * (float) (Math.cos(a) - 1);
            yT = originY + 0.5f * (float) Math.sin(a);
            vxT = (float) (-0.5 * w * Math.sin(a)) + (xT - x);
            vyT = (float) (0.5 * w * Math.cos(a)) + (yT - y);
            float aN = 2 * (vxT - vx), aE = 2 * (vyT - vy);
            float cos = (float) Math.cos(yaw), sin = (float) Math.sin(yaw);
            pitchT = clamp(-(aN * cos + aE * sin) / G, -0.3f, 0.3f);
            rollT = clamp((-aN * sin + aE * cos) / G, -0.3f, 0.3f);
            yawRateT = 0;
        } else {
            // Sticks: roll / pitch up to 0.5 rad, yaw rate up to 1.5 rad/s; level when disarmed
            rollT = armed() ? stick(0) * 0.5f : 0;
            pitchT = armed() ? stick(1) * 0.5f : 0;
            yawRateT = armed() ? stick(3) * 1.5f : 0;
            if (!armed()) yawT = yaw;
            xT = x;
            yT = y;
            vxT = vx;
            vyT = vy;
        }
        float k = Math.min(1, dt / 0.15f);   // the attitude follows its target with ~150 ms lag
        rollRate = (rollT - roll) * k / dt;
        pitchRate = (pitchT - pitch) * k / dt;
        roll += rollRate * dt;
        pitch += pitchRate * dt;
        yawRate += (yawRateT - yawRate) * k;
        yaw = wrap(yaw + yawRate * dt);
        yawT = wrap(yawT + yawRateT * dt);

        if (inAir) {
            vz = state == LAND ? -0.5f : clamp(1.5f * (altT - alt), -0.6f, 0.6f);
            alt = Math.max(0, alt + vz * dt);
            // Tilt accelerates the drone (nose down = forward), drag slows it
            float forward = -pitch * G, right = roll * G;
            float cos = (float) Math.cos(yaw), sin = (float) Math.sin(yaw);
            vx += (forward * cos - right * sin - 0.8f * vx) * dt;
            vy += (forward * sin + right * cos - 0.8f * vy) * dt;
            x += vx * dt;
            y += vy * dt;
        } else if (state == AUTO) {
            vz = clamp(1.5f * (altT - alt), 0, 0.6f);   // a mission begun on the ground climbs first
            alt += vz * dt;
        } else {
            vz = vx = vy = 0;
        }
    }

    private void pids(float dt) {
        // By stream key: 5 altitude velocity, 6 altitude, 7/8 roll rate/angle, 9/10 pitch, 11/12 yaw,
        // 13/14 x velocity/position, 15/16 y. The rate loops take 4.5 x the angle error as their target.
        float[] error = {0, 0, 0, 0, 0, (inAir ? clamp(1.5f * (altT - alt), -0.6f, 0.6f) : 0) - vz, altT - alt,
            4.5f * (rollT - roll) - rollRate, rollT - roll, 4.5f * (pitchT - pitch) - pitchRate, pitchT - pitch,
            yawRateT - yawRate, wrap(yawT - yaw), vxT - vx, xT - x, vyT - vy, yT - y};
        for (int key = 5; key <= 16; key++) {
            float[] gain = gains(key);
            integral[key] = armed() ? clamp(integral[key] + error[key] * dt, -2, 2) : 0;
            pid[key][0] = gain[0] * error[key];
            pid[key][1] = gain[1] * integral[key];
            pid[key][2] = gain[2] * (error[key] - lastError[key]) / dt;
            lastError[key] = error[key];
        }
    }

    private float[] gains(int key) {
        switch (key) {
            case 7: return Arrays.copyOfRange(values, RATE_ROLL, RATE_ROLL + 3);
            case 9: return Arrays.copyOfRange(values, RATE_PITCH, RATE_PITCH + 3);
            case 11: return Arrays.copyOfRange(values, YAW_PID, YAW_PID + 3);
            case 5: return new float[] {0.3f, 0.05f, 0.01f};
            case 13: case 15: return new float[] {2.0f, 0.1f, 0};
            default: return new float[] {key == 6 ? 1.5f : key >= 14 ? 1.0f : 4.5f, 0, 0};   // outer loops: P only
        }
    }

    // ---------------------------------------------------------------- outgoing

    private void send(MAVLinkMessage message) {
        send(message, link);
    }

    /** Also used by the ESP module's own channel. */
    synchronized void send(MAVLinkMessage message, Consumer<byte[]> link) {
        if (System.currentTimeMillis() < espOfflineUntil) return;
        MAVLinkPacket packet = message.pack();
        packet.sysid = id;
        packet.compid = 1;
        packet.seq = seq++ & 0xFF;
        link.accept(packet.encodePacket());
    }

    synchronized void statusText(String text) {
        log("STATUSTEXT " + text);
        send(statusTextMessage(text));
    }

    static msg_statustext statusTextMessage(String text) {
        msg_statustext m = new msg_statustext();
        m.severity = 6;   // info
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, m.text, 0, Math.min(bytes.length, m.text.length));
        return m;
    }

    private void sendHeartbeat() {
        msg_heartbeat m = new msg_heartbeat();
        int flags = (values[HEADFREE] > 0.5f ? 0x80 : 0) | (calibrated ? 0x40 : 0)
                | (faultyBit != RANGE ? 0x20 : 0) | (!armed() ? 0x10 : 0);
        m.system_status = (short) (state | flags);
        m.custom_mode = LOOP_INTERVAL_US | (inAir ? 1L << 16 : 0) | (mission ? 1L << 28 : 0);
        m.type = 2;   // quadrotor
        m.base_mode = (short) (armed() ? 128 | 1 : 1);
        m.mavlink_version = 3;
        send(m);
    }

    private void sendSysStatus() {
        long all = 0;
        for (int bit : SENSOR_BITS) all |= 1L << bit;
        msg_sys_status m = new msg_sys_status();
        m.onboard_control_sensors_present = all;
        m.onboard_control_sensors_enabled = all;
        m.onboard_control_sensors_health = faultyBit < 0 ? all : all & ~(1L << faultyBit);
        m.voltage_battery = (int) batteryMv;
        m.current_battery = (short) (!armed() ? 15 : inAir ? 350 + 200 * (Math.abs(roll) + Math.abs(pitch)) : 150);   // cA
        m.battery_remaining = (byte) clamp((float) (batteryMv - 3300) / 9, 0, 100);
        m.load = armed() ? 620 : 450;
        send(m);
    }

    private void sendParam(int i) {
        msg_param_value m = new msg_param_value();
        Param p = PARAMS[i];
        byte[] name = p.name().getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, m.param_id, 0, Math.min(name.length, 12));
        // Bytes 12..15: min and max, int16 big-endian
        m.param_id[12] = (byte) (p.min() >> 8); m.param_id[13] = (byte) p.min();
        m.param_id[14] = (byte) (p.max() >> 8); m.param_id[15] = (byte) p.max();
        m.param_value = values[i];
        m.param_count = PARAMS.length;
        m.param_index = i;
        m.param_type = 9;   // float
        send(m);
    }

    private void sendStream(int key, long now) {
        float r = roll + noise(0.003f), p = pitch + noise(0.003f);
        if (key == 1) {
            msg_raw_imu m = new msg_raw_imu();
            m.time_usec = (System.nanoTime() - bootNanos) / 1000;
            float accNoise = faultyBit == ACCEL ? 400 : 8, gyroNoise = faultyBit == GYRO ? 300 : 3;
            // acceleration in mg (gravity seen from the tilted body), rates in mrad/s, the field turns with yaw
            m.xacc = (short) (1000 * Math.sin(p) + noise(accNoise));
            m.yacc = (short) (-1000 * Math.sin(r) * Math.cos(p) + noise(accNoise));
            m.zacc = (short) (-1000 * Math.cos(r) * Math.cos(p) + noise(accNoise));
            m.xgyro = (short) (1000 * rollRate + noise(gyroNoise));
            m.ygyro = (short) (1000 * pitchRate + noise(gyroNoise));
            m.zgyro = (short) (1000 * yawRate + noise(gyroNoise));
            m.xmag = (short) (250 * Math.cos(yaw));
            m.ymag = (short) (-250 * Math.sin(yaw));
            m.zmag = 400;
            send(m);
        } else if (key == 2) {
            msg_attitude m = new msg_attitude();
            m.time_boot_ms = now - bootMs;
            m.roll = r; m.pitch = p; m.yaw = yaw + noise(0.002f);
            m.rollspeed = rollRate; m.pitchspeed = pitchRate; m.yawspeed = yawRate;
            send(m);
        } else if (key == 3) {
            msg_distance_sensor m = new msg_distance_sensor();
            m.time_boot_ms = now - bootMs;
            m.min_distance = 2;
            m.max_distance = 400;
            float cm = 2 + 100 * alt / (float) (Math.cos(roll) * Math.cos(pitch)) + noise(0.5f);
            m.current_distance = faultyBit == RANGE ? 0 : (int) clamp(cm, 2, 400);
            m.orientation = 25;   // downward
            send(m);
        } else if (key == 4) {
            msg_local_position_ned m = new msg_local_position_ned();
            m.time_boot_ms = now - bootMs;
            m.x = x; m.y = y; m.z = -alt;
            m.vx = vx; m.vy = vy; m.vz = -vz;
            send(m);
        } else {
            // PID streams 5..16, develop streams 17..30, debug streams 31..: name 's' + key
            float[] v = key <= 16 ? pid[key] : develop(key, now);
            msg_debug_vect m = new msg_debug_vect();
            m.time_usec = (System.nanoTime() - bootNanos) / 1000;
            m.name[0] = 's';
            m.name[1] = (byte) key;
            m.x = v[0]; m.y = v[1]; m.z = v[2];
            send(m);
        }
    }

    private float[] develop(int key, long now) {
        float volts = (float) batteryMv / 1000;
        float throttle = armed() ? clamp(0.45f + 0.3f * vz - (inAir ? 0 : 0.3f), 0.1f, 1) : 0;
        boolean flowOk = faultyBit != FLOW;
        float vzT = inAir ? clamp(1.5f * (altT - alt), -0.6f, 0.6f) : 0;
        switch (key) {
            case 17: return new float[] {throttle, volts, throttle * 4.2f / volts};
            case 18: return new float[] {rollT, pitchT, yawT};
            case 19: return new float[] {4.5f * (rollT - roll), 4.5f * (pitchT - pitch), yawRateT};
            case 20: case 29: return new float[] {xT, yT, altT};
            case 21: case 30: return new float[] {vxT, vyT, vzT};
            case 22: return new float[] {flowOk ? vx / Math.max(alt, 0.1f) + noise(0.02f) : 0,
                    flowOk ? vy / Math.max(alt, 0.1f) + noise(0.02f) : 0, flowOk && alt > 0.05f ? 200 : 0};
            case 23: return new float[] {101325 - 12 * alt + noise(faultyBit == BARO ? 300 : 3), 25 + (now - bootMs) / 600000f, alt};
            case 24: return new float[] {yaw, yawRate, 0};
            case 25: case 28: return new float[] {alt, vz, faultyBit == RANGE ? 0 : 255};
            case 26: return new float[] {x, y, 0};
            case 27: return new float[] {vx, vy, 0};
            default:   // debug streams: odd ones the attitude errors, even ones the rates
                return (key - FIRST_DEBUG_KEY) % 2 == 0 ? new float[] {rollT - roll, pitchT - pitch, wrap(yawT - yaw)}
                        : new float[] {rollRate, pitchRate, yawRate};
        }
    }

    // ---------------------------------------------------------------- helpers

    private float noise(float sigma) {
        return (float) rnd.nextGaussian() * sigma;
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private static float wrap(float angle) {
        return (float) Math.atan2(Math.sin(angle), Math.cos(angle));
    }

    /** ASCII text up to the first zero byte. */
    private static String text(byte[] bytes) {
        int n = 0;
        while (n < bytes.length && bytes[n] != 0) n++;
        return new String(bytes, 0, n, StandardCharsets.US_ASCII);
    }
}
