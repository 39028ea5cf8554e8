/*
 * Tracks the state of a connected flight controller from incoming MAVLink packets and sends it
 * commands. After initialize stores the transmitter and registers for packet ids,
 * onReceiveMavPacket unpacks heartbeat, system-status and command packets, decodes their bit
 * fields into fields, and pushes the results to four listener lists. A background
 * ConnectionChecker thread and the heartbeat handler share the connected flag and the last
 * heartbeat timestamp. The checker drops the connection after 2000 ms without a heartbeat, and the
 * next heartbeat restores it. Command methods build packets and send them once or several times 50
 * ms apart, so initialize must run before any of them.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_command_int;
import com.MAVLink.common.msg_command_long;
import com.MAVLink.common.msg_heartbeat;
import com.MAVLink.common.msg_sys_status;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * One shared instance comes from getInstance. Every listener list is a plain ArrayList notified in
 * the order listeners were added, so a listener added twice is called twice.
 */
public class SystemManager implements PacketsSubscriber {

    public interface JIGHardwareHealthSubscriber {
        /**
         * health holds one flag per channel, true meaning the channel passed; an empty array is
         * sent to clear the display after a reset or disconnect.
         */
        void jigHardwareHealthUpdated(HardwareDevice device, boolean[] health);
    }
    // TODO: refactor listeners get and set methods to be at header of list lines
    private List<JIGHardwareHealthSubscriber> jigHwListeners = new ArrayList<>();
    public void addJigHwListener(JIGHardwareHealthSubscriber toAdd) {
        jigHwListeners.add(toAdd);
    }
    public void removeJigHwListener(JIGHardwareHealthSubscriber toRemove) {
        jigHwListeners.remove(toRemove);
    }

    public interface HardwareStatusSubscriber {
        /**
         * Called once per device on every system-status packet, six calls in all, and with
         * UNDEFINED for each device on reset or disconnect.
         */
        void hardwareDeviceStatusUpdated(HardwareDevice device, HardwareStatus status);
    }
    private List<HardwareStatusSubscriber> hwListeners = new ArrayList<>();
    public void addHwListener(HardwareStatusSubscriber toAdd) {
        hwListeners.add(toAdd);
    }
    public void removeHwListener(HardwareStatusSubscriber toRemove) {
        hwListeners.remove(toRemove);
    }

    /**
     * Receives connection changes, decoded heartbeat state and battery readings.
     */
    private List<SystemStateSubscriber> listeners = new ArrayList<>();
    public void addListener(SystemStateSubscriber toAdd) {
        listeners.add(toAdd);
    }
    public void removeListener(SystemStateSubscriber toRemove) {
        listeners.remove(toRemove);
    }

    /**
     * Notified only on transitions of the mission-running bit in the heartbeat custom mode, not on
     * every heartbeat.
     */
    private List<MissionStateSubscriber> missionStateListeners = new ArrayList<>();
    public void addMissionStateListener(MissionStateSubscriber toAdd) {
        missionStateListeners.add(toAdd);
    }
    public void removeMissionStateListener(MissionStateSubscriber toRemove) {
        missionStateListeners.remove(toRemove);
    }

    /**
     * RANGE_SENSOR is reported from elevationSensorStatus; MOTORS and LEDS only go to the jig
     * listeners.
     */
    public enum HardwareDevice {
        ACCEL_SENSOR,
        GYRO_SENSOR,
        BARO_SENSOR,
        RANGE_SENSOR,
        FLOW_SENSOR,
        EEPROM,
        MOTORS,
        LEDS
    }

    /**
     * UNDEFINED is only sent when resetting; decodeHardwareStatus always yields one of the other
     * four.
     */
    public enum HardwareStatus {
        UNDEFINED,
        NOT_PRESENT,
        WORKS_PROPERLY,
        NOT_AVAILABLE,
        WRONG_MEASUREMENTS
    }

    /**
     * Per-sensor statuses are rebuilt from scratch on each system-status packet, and initialize
     * sets them to NOT_PRESENT.
     */
    private HardwareStatus accelStatus;
    private HardwareStatus gyroStatus;
    private HardwareStatus baroStatus;
    private HardwareStatus elevationSensorStatus;
    private HardwareStatus flowSensorStatus;
    private HardwareStatus eepromStatus;

    /**
     * Time of the last resetJigHwHealth. Jig results arriving within JIG_RESET_STATUS_TIMEOUT_MS
     * of it are decoded and logged but not forwarded; starting at 0 lets the first reports
     * through.
     */
    private long lastJigHWStatusResetTs = 0;
    private static final int JIG_RESET_STATUS_TIMEOUT_MS = 1500;
    /**
     * The channel counts fix the array sizes and which bits of the jig mask are read: bits 0 to 7
     * for motors, bits 16 to 21 for LEDs.
     */
    private static final int MOTOR_CHANNELS_COUNT = 8;
    private static final int LED_CHANNELS_COUNT = 6;

    /**
     * isConnected uses the wider 3000 ms window while the checker thread drops the connection
     * after 2000 ms, so between those two ages of the last heartbeat isConnected can still return
     * true after listeners were told of a disconnect.
     */
    private static final int CONNECTED_TIMEOUT_MS = 3000;
    private static final int DISCONNECT_HEARTBEAT_TIMEOUT_MS = 2000;

    // Modes we support => masks on status variable ( tbd: use bit constants from FC )
    public static final int
            PREFLIGHT = 0 ,
            ARMING_RAMPUP = 1,
            STABILIZE = 2 ,
            ALTHOLD_TAKEOFF1 = 3,
            ALTHOLD_TAKEOFF2 = 4,
            ALTHOLD_MAIN = 5,
            ALTHOLD_LAND = 6,
            FAILSAFE = 7,
            IMU_SENSOR_FAILURE = 8,
            ARMED_COMMAND = 9,
            AUTO_MODE = 10,
            GUIDED_MODE = 11;

    /**
     * Indexed by the mode constants above, so its order must match them; modeName handles indexes
     * outside 0 to 11.
     */
    public final static String[] modeNames = new String[] {"PREFLIGHT" , "ARMING_RAMPUP" , "STABILIZE" , "ALTHOLD_TAKEOFF1" ,
            "ALTHOLD_TAKEOFF2" , "ALTHOLD_MAIN" ,  "ALTHOLD_LAND" , "FAILSAFE", "IMU_SENSOR_FAILURE" ,
            "ARMED_COMMAND", "AUTO_MODE", "GUIDED_MODE"};

    // system state
    private int flightState = PREFLIGHT;
    /**
     * Flags from the upper nibble of the heartbeat system_status byte, overwritten on each
     * heartbeat.
     */
    private boolean isHeadfreeEnable;
    private boolean isImuCalibrated;
    private boolean isMotionless;
    // TODO: refactor to take into the account another state variables
    private boolean isAltSensorOk;

    /**
     * Set by every decoded heartbeat and cleared when switchArmDisarmMotors toggles isMotorsArmed,
     * so only the first toggle after a heartbeat flips the flag.
     */
    private boolean flightStateUpdated = false;

    // has connection with main device
    private volatile boolean deviceConnected = false;
    /**
     * Low 16 bits of the heartbeat custom mode, passed to listeners unchanged.
     */
    private long _loopIntervalMicros = 1000;
    /**
     * Previous mission-running bit, kept to detect start and finish edges.
     */
    private boolean _isMissionRunning = false;

    /**
     * Written by the packet handler and read by the checker thread, hence volatile.
     */
    private volatile long lastHeartbeatTimestampMs = 0;

    private PacketsTransmitter transmitter;
    private ParamService paramsService;

    /**
     * Written by each heartbeat from the flight state and by switchArmDisarmMotors, so a toggle is
     * overridden by the next heartbeat.
     */
    public boolean isMotorsArmed = false;
    /**
     * Set by the custom-mode takeoff bit or by ALTHOLD_TAKEOFF2, and cleared only when the flight
     * state is PREFLIGHT; switchTakeoffLand chooses land or takeoff from it.
     */
    public boolean isTakeoff = false;
    /**
     * These same arrays are handed to jig listeners, so a listener that keeps one sees it
     * overwritten by the next report.
     */
    private boolean[] motorsHealth;
    private boolean[] ledsHealth;

    private Thread connectionCheckerThread;

    private static SystemManager instance;

    private Logger logger = Logger.getLogger("CoreLogger");

    /**
     * Only the health arrays are built here; everything tied to the transmitter waits for
     * initialize.
     */
    private SystemManager() {
        motorsHealth = new boolean[MOTOR_CHANNELS_COUNT];
        ledsHealth = new boolean[LED_CHANNELS_COUNT];
    }

    /**
     * Must be called before any command method or packet arrives, because the send methods use
     * transmitter and setHeadfree uses paramsService. It also starts the checker thread, which
     * runs until interrupted.
     */
    public void initialize(PacketsTransmitter transmitter) {
        this.transmitter = transmitter;

        paramsService = ParamService.getInstance();

        // subscribe to packets:
        PacketsCommutator.addSubscriber(this , 77);
        PacketsCommutator.addSubscriber(this , 245);
        PacketsCommutator.addSubscriber(this , msg_sys_status.MAVLINK_MSG_ID_SYS_STATUS);
        PacketsCommutator.addSubscriber(this , msg_heartbeat.MAVLINK_MSG_ID_HEARTBEAT);
        PacketsCommutator.addSubscriber(this , msg_command_int.MAVLINK_MSG_ID_COMMAND_INT);

        // Clears the calibration and motion flags and marks every sensor NOT_PRESENT until the
        // first system-status packet replaces them.
        isMotionless = false;
        isImuCalibrated = false;

        accelStatus = HardwareStatus.NOT_PRESENT;
        gyroStatus = HardwareStatus.NOT_PRESENT;
        baroStatus = HardwareStatus.NOT_PRESENT;
        elevationSensorStatus = HardwareStatus.NOT_PRESENT;
        flowSensorStatus = HardwareStatus.NOT_PRESENT;
        eepromStatus = HardwareStatus.NOT_PRESENT;

        connectionCheckerThread = new Thread( new ConnectionChecker() );
        connectionCheckerThread.start();
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards; it still needs
     * initialize before use.
     */
    public static SystemManager getInstance() {
        if (instance == null) {
            instance = new SystemManager();
        }

        return instance;
    }

    /**
     * The reboot and reset methods send a single packet and then mark the link down at once.
     * Listeners see the disconnect and cleared health without waiting for the heartbeat timeout,
     * and the next heartbeat marks the link connected again.
     */
    public void rebootFlightController() {
        msg_command_int msg = new msg_command_int();
        msg.command  = 246; // reboot / shutdown
        msg.param1 = 1.0f;
        transmitter.sendMavlinkPacket(msg.pack() , 0);
        setDeviceConnectionStatus(false);
    }

    /**
     * toBootMode selects param2 3 rather than 1, with param1 0, on a command_long rather than a
     * command_int.
     */
    public void rebootOnboardESP(boolean toBootMode) {
        msg_command_long msg = new msg_command_long();
        msg.command  = 246; // reboot / shutdown
        msg.param1 = 0.0f; msg.param2 = toBootMode ? 3.0f : 1.0f;
        transmitter.sendMavlinkPacket(msg.pack() , 0);
        setDeviceConnectionStatus(false);
    }

    // Commands JIG
    public void sendCommandToJIG(int command) {
        // Sends one packet with command 31010 and the caller's code in param1, converted to float;
        // results come back as command_int packets handled in onReceiveMavPacket.
        msg_command_int msg = new msg_command_int();
        msg.command  = 31010;
        msg.param1 = command;
        transmitter.sendMavlinkPacket(msg.pack() , 0);
    }

    public void resetToDefaultSettings() {
        msg_command_int msg = new msg_command_int();
        msg.command  = 246; // reboot / shutdown
        msg.param1 = 2.0f;
        transmitter.sendMavlinkPacket(msg.pack() , 0);
        setDeviceConnectionStatus(false);
    }

    /**
     * Runs on the packet thread when connecting, and on the checker thread or the caller's thread
     * when disconnecting, so listeners can be called from any of them. On disconnect it also
     * clears the sensor and jig displays.
     */
    private void setDeviceConnectionStatus(boolean isConnected) {
        this.deviceConnected = isConnected;

        for (SystemStateSubscriber subs : listeners) {
            if (deviceConnected) subs.deviceConnected();
            else subs.deviceDisconnected();
        }

        if (!deviceConnected) {
            resetMainHwHealth();

            for (JIGHardwareHealthSubscriber subs : jigHwListeners) {
                subs.jigHardwareHealthUpdated(HardwareDevice.MOTORS, new boolean[0]);
                subs.jigHardwareHealthUpdated(HardwareDevice.LEDS, new boolean[0]);
            }
        }
    }

    public void requestCalibration() {
        msg_command_int msg = new msg_command_int();
        msg.command = 241; // preflight calibration
        msg.param1 = 0; // full calibration
        // Three copies go out, at 0, 50 and 100 ms.
        sendPacketRepeats(msg.pack() , 3 , false);
    }

    public void requestTemperatureCalibration() {
        msg_command_int msg = new msg_command_int();
        msg.command = 241; // preflight calibration
        msg.param1 = 3; // temperature calibration
        sendPacketRepeats(msg.pack() , 3 , false);
    }

    public void setHeadfree(boolean isEnable) {
        paramsService.modifyParameterValue("Headfree" , isEnable ? 1.0f : 0.0f);
    }

    /**
     * If a heartbeat was decoded since the last toggle, flips isMotorsArmed and sends the new
     * value; otherwise it resends the current one. Example: a heartbeat reports PREFLIGHT so the
     * flag is false; a call flips it to true and sends param1 1 ten times, and a second call
     * before the next heartbeat sends 1 again.
     */
    public void switchArmDisarmMotors() {
        if (flightStateUpdated) {
            isMotorsArmed = !(isMotorsArmed);
            flightStateUpdated = false;
        }

        msg_command_long msg = new msg_command_long();
        msg.command = 400; // arm / disarm
        msg.param1 = isMotorsArmed ? 1 : 0; // 1: Arm ; 0: Disarm.
        logger.info("SystemManager: send motors " + (isMotorsArmed ? "ARM" : "DISARM"));
        sendPacketRepeats(msg.pack() , 10 , false);
    }

    /**
     * Unlike switchArmDisarmMotors, arm and disarm send a fixed value five times and leave
     * isMotorsArmed to the next heartbeat.
     */
    public void armMotors() {
        msg_command_long msg = new msg_command_long();
        msg.command = 400;
        msg.param1 = 1;
        sendPacketRepeats(msg.pack() , 5 , false);
    }

    public void disarmMotors() {
        msg_command_long msg = new msg_command_long();
        msg.command = 400;
        msg.param1 = 0;
        sendPacketRepeats(msg.pack() , 5 , false);
    }

    /**
     * The broadcast versions go to target -1 through sendPacketRepeats; disarm sends ten copies.
     */
    public void sendBroadcastDisarm() {
        msg_command_long msg = new msg_command_long();
        msg.command = 400;
        msg.param1 = 0;
        sendPacketRepeats(msg.pack() , 10 , true);
    }

    public void sendBroadcastLand() {
        msg_command_long msg = new msg_command_long();
        msg.command = 21; // land
        sendPacketRepeats(msg.pack() , 5 , true);
    }

    public void sendBroadcastMissionStart() {
        _startMission(true);
    }

    /**
     * Uses isTakeoff as last decoded, so if a heartbeat has not yet confirmed a takeoff, a second
     * call sends takeoff again.
     */
    public void switchTakeoffLand() {
        if (isTakeoff) sendLandCommand();
        else sendTakeoffCommand();
    }

    public void sendTakeoffCommand() {
        msg_command_long msg = new msg_command_long();
        msg.command = 22; // takeoff
        sendPacketRepeats(msg.pack(), 5, false);
    }

    public void sendLandCommand() {
        msg_command_long msg = new msg_command_long();
        msg.command = 21; // land
        sendPacketRepeats(msg.pack(), 5, false);
    }

    /**
     * takeoff and land send the same packets as sendTakeoffCommand and sendLandCommand.
     */
    public void takeoff() {
        msg_command_long msg = new msg_command_long();
        msg.command = 22; // takeoff
        sendPacketRepeats(msg.pack(), 5, false);
    }

    public void land() {
        msg_command_long msg = new msg_command_long();
        msg.command = 21; // land
        sendPacketRepeats(msg.pack(), 5, false);
    }

    /**
     * broadcast chooses target -1 instead of 0; startMission and sendBroadcastMissionStart differ
     * only in that.
     */
    private void _startMission(boolean broadcast) {
        msg_command_long msg = new msg_command_long();
        msg.command = 300; // mission start
        sendPacketRepeats(msg.pack(), 5, broadcast);
    }

    public void startMission() {
        _startMission(false);
    }

    // sends the packet several times, 50 ms apart; target -1 means broadcast
    private void sendPacketRepeats(final MAVLinkPacket packet , int repeats , final boolean broadcast) {
        // Each copy gets its own Timer, so the sends run on separate timer threads and the call
        // returns at once. Example: repeats 5 gives sends at 0, 50, 100, 150 and 200 ms. All
        // copies share one packet object, which must not be changed after the call.
        for (int i = 0; i < repeats; i++) {
            new Timer().schedule(new TimerTask() { @Override public void run() {
                transmitter.sendMavlinkPacket(packet, broadcast ? -1 : 0);
            }}, i * 50);
        }
    }

    /**
     * Splits the status byte: the low nibble is the flight state, and bits 7, 6, 5 and 4 are
     * headfree, IMU calibrated, altitude sensor OK and motionless. Armed means any state past
     * PREFLIGHT except IMU_SENSOR_FAILURE. Example: 0x95 gives state 5 ALTHOLD_MAIN with headfree
     * and motionless set, the other two clear, and armed true.
     */
    private void decodeFlightStatus(short status) {
        flightState = status & 0x0F;
        isHeadfreeEnable = (status & 0x80) > 0;
        isImuCalibrated = (status & 0x40) > 0;
        isAltSensorOk = (status & 0x20) > 0;
        isMotionless = (status & 0x10) > 0;

        // move to decodeCommand method... (but drone sends here...)
        isMotorsArmed = flightState > PREFLIGHT && flightState != IMU_SENSOR_FAILURE;

        // TODO: move isTakeoff to decodeCustomMode method
        if (flightState == ALTHOLD_TAKEOFF2) isTakeoff = true;
        // Runs after decodeCustomMode in the heartbeat handler, so PREFLIGHT clears isTakeoff even
        // when the custom-mode takeoff bit is set.
        if (flightState == PREFLIGHT) isTakeoff = false;
        flightStateUpdated = true;
    }

    /**
     * Bit 16 can set isTakeoff but never clears it, the low 16 bits become the loop interval, and
     * bit 28 is the mission-running flag whose edges notify listeners. Example: 0x10010FA0 sets
     * isTakeoff, gives an interval of 4000 and, if no mission was running, calls missionStarted.
     */
    private void decodeCustomMode(long customModeValue) {
        isTakeoff = isTakeoff || ((customModeValue & 0x00010000) > 0);
        _loopIntervalMicros = customModeValue & 0x0000FFFF;
        boolean isMissionRunning = (customModeValue & 0x10000000) > 0;
        if (!_isMissionRunning && isMissionRunning)
            for (MissionStateSubscriber subs : missionStateListeners) subs.missionStarted();
        if (_isMissionRunning && !isMissionRunning)
            for (MissionStateSubscriber subs : missionStateListeners) subs.missionFinished();
        // Stored after both checks so each edge fires once.
        _isMissionRunning = isMissionRunning;
    }

    /**
     * Reads motor health from bits 0 to 7 and LED health from bits 16 to 21, logs a one-line
     * report, and forwards both arrays unless a reset happened within the last 1500 ms. Example:
     * 0x00030005 marks motors 0 and 2 and LEDs 0 and 1 OK and the rest FAIL.
     */
    private void decodeHardwareJigChecks(int status_mask) {
        String report = "HW Status: ";
        for (int i = 0; i < MOTOR_CHANNELS_COUNT; i++) {
            motorsHealth[i] = (status_mask & (1 << i)) > 0;
            report += String.format("mot %d: %s | ", i, motorsHealth[i] ? "OK" : "FAIL");
        }
        for (int i = 0; i < LED_CHANNELS_COUNT; i++) {
            ledsHealth[i] = (status_mask & (1 << (16 + i))) > 0;
            report += String.format("led %d: %s | ", i, ledsHealth[i] ? "OK" : "FAIL");
        }

        logger.info(report);

        // During the hold-off the fields are still overwritten, but listeners keep showing the
        // empty arrays from resetJigHwHealth.
        boolean isTimeToReset = System.currentTimeMillis() - lastJigHWStatusResetTs > JIG_RESET_STATUS_TIMEOUT_MS;
        if (isTimeToReset) {
            for (JIGHardwareHealthSubscriber subs : jigHwListeners) {
                subs.jigHardwareHealthUpdated(HardwareDevice.MOTORS, motorsHealth);
                subs.jigHardwareHealthUpdated(HardwareDevice.LEDS, ledsHealth);
            }
        }
    }

    /**
     * Starts the hold-off window and clears the jig display with empty arrays.
     */
    public void resetJigHwHealth() {
        lastJigHWStatusResetTs = System.currentTimeMillis();
        for (JIGHardwareHealthSubscriber subs : jigHwListeners) {
            subs.jigHardwareHealthUpdated(HardwareDevice.MOTORS, new boolean[0]);
            subs.jigHardwareHealthUpdated(HardwareDevice.LEDS, new boolean[0]);
        }
    }

    /**
     * Sends UNDEFINED for the six sensor devices. The stored status fields are left as they are
     * until the next system-status packet replaces them.
     */
    public void resetMainHwHealth() {
        for (HardwareStatusSubscriber subs : hwListeners) {
            subs.hardwareDeviceStatusUpdated(HardwareDevice.ACCEL_SENSOR, HardwareStatus.UNDEFINED);
            subs.hardwareDeviceStatusUpdated(HardwareDevice.GYRO_SENSOR, HardwareStatus.UNDEFINED);
            subs.hardwareDeviceStatusUpdated(HardwareDevice.BARO_SENSOR, HardwareStatus.UNDEFINED);
            subs.hardwareDeviceStatusUpdated(HardwareDevice.RANGE_SENSOR, HardwareStatus.UNDEFINED);
            subs.hardwareDeviceStatusUpdated(HardwareDevice.FLOW_SENSOR, HardwareStatus.UNDEFINED);
            subs.hardwareDeviceStatusUpdated(HardwareDevice.EEPROM, HardwareStatus.UNDEFINED);
        }
    }

    /**
     * Each sensor uses one bit in all three masks: gyro 0, accel 1, baro 3, flow 6, range 13,
     * EEPROM 24. A clear present bit gives NOT_PRESENT, present without the available bit gives
     * NOT_AVAILABLE, and otherwise the health bit picks WORKS_PROPERLY or WRONG_MEASUREMENTS.
     * Example: present and available 0x2 with health 0 makes the accelerometer WRONG_MEASUREMENTS.
     */
    private void decodeHardwareStatus(long present , long available , long health , int error1, int error2) {
        if ((present & (1 << 1)) == 0) accelStatus = HardwareStatus.NOT_PRESENT;
        else if ((available & (1 << 1)) > 0) accelStatus = (health & (1 << 1)) > 0 ? HardwareStatus.WORKS_PROPERLY : HardwareStatus.WRONG_MEASUREMENTS;
        else accelStatus = HardwareStatus.NOT_AVAILABLE;

        if ((present & 1) == 0) gyroStatus = HardwareStatus.NOT_PRESENT;
        else if ((available & 1) > 0) gyroStatus = (health & 1) > 0 ? HardwareStatus.WORKS_PROPERLY : HardwareStatus.WRONG_MEASUREMENTS;
        else gyroStatus = HardwareStatus.NOT_AVAILABLE;

        if ((present & (1 << 3)) == 0) baroStatus = HardwareStatus.NOT_PRESENT;
        else if ((available & (1 << 3)) > 0) baroStatus = (health & (1 << 3)) > 0 ? HardwareStatus.WORKS_PROPERLY : HardwareStatus.WRONG_MEASUREMENTS;
        else baroStatus = HardwareStatus.NOT_AVAILABLE;

        if ((present & (1 << 13)) == 0) elevationSensorStatus = HardwareStatus.NOT_PRESENT;
        else if ((available & (1 << 13)) > 0) elevationSensorStatus = (health & (1 << 13)) > 0 ? HardwareStatus.WORKS_PROPERLY : HardwareStatus.WRONG_MEASUREMENTS;
        else elevationSensorStatus = HardwareStatus.NOT_AVAILABLE;

        // TODO: add device reports about EEPROM now we don't have this
        if ((present & (1 << 24)) == 0) eepromStatus = HardwareStatus.NOT_PRESENT;
        else if ((available & (1 << 24)) > 0) eepromStatus = (health & (1 << 24)) > 0 ? HardwareStatus.WORKS_PROPERLY : HardwareStatus.WRONG_MEASUREMENTS;
        else eepromStatus = HardwareStatus.NOT_AVAILABLE;

        if ((present & (1 << 6)) == 0) flowSensorStatus = HardwareStatus.NOT_PRESENT;
        else if ((available & (1 << 6)) > 0) flowSensorStatus = (health & (1 << 6)) > 0 ? HardwareStatus.WORKS_PROPERLY : HardwareStatus.WRONG_MEASUREMENTS;
        else flowSensorStatus = HardwareStatus.NOT_AVAILABLE;

        // Every listener gets all six statuses on each packet, changed or not.
        for (HardwareStatusSubscriber subs : hwListeners) {
            subs.hardwareDeviceStatusUpdated(HardwareDevice.ACCEL_SENSOR, accelStatus);
            subs.hardwareDeviceStatusUpdated(HardwareDevice.GYRO_SENSOR, gyroStatus);
            subs.hardwareDeviceStatusUpdated(HardwareDevice.BARO_SENSOR, baroStatus);
            subs.hardwareDeviceStatusUpdated(HardwareDevice.RANGE_SENSOR, elevationSensorStatus);
            subs.hardwareDeviceStatusUpdated(HardwareDevice.FLOW_SENSOR, flowSensorStatus);
            subs.hardwareDeviceStatusUpdated(HardwareDevice.EEPROM, eepromStatus);
        }
    }

    public boolean isMissionRunning() { return _isMissionRunning; }

    /**
     * True while the last heartbeat is under 3000 ms old; before any heartbeat the timestamp is 0,
     * so it returns false.
     */
    public boolean isConnected() {
        long currentTime = System.currentTimeMillis();
        return currentTime - lastHeartbeatTimestampMs < CONNECTED_TIMEOUT_MS;
    }

    /**
     * Only the three message ids in the switch are handled; any other id that arrives here passes
     * through without effect.
     */
    @Override
    public void onReceiveMavPacket(MAVLinkPacket packet, int connectionID) {
        switch (packet.msgid)
        {
            // Heartbeat message - for new mission start/server fails detection
            case msg_heartbeat.MAVLINK_MSG_ID_HEARTBEAT:
                msg_heartbeat hbmsg = new msg_heartbeat();
                hbmsg.unpack(packet.payload);

                short flightStatus = hbmsg.system_status;
                // Custom mode is decoded first so that decodeFlightStatus can clear the takeoff
                // flag it may have set.
                decodeCustomMode(hbmsg.custom_mode);
                decodeFlightStatus(flightStatus);

                // The flags are decoded before connection listeners run, so they see the new
                // state. The timestamp is stored before the connected flag, so the checker thread
                // never pairs that flag with the stale timestamp of the lost link.
                lastHeartbeatTimestampMs = System.currentTimeMillis();
                // Only the first heartbeat after a disconnect notifies connection listeners; later
                // ones just refresh the timestamp.
                if (!deviceConnected) setDeviceConnectionStatus(true);

                // Every heartbeat sends both callbacks to every state listener, with the name
                // taken from modeName.
                for (SystemStateSubscriber subs : listeners) {
                    subs.systemStateReceived(flightState, isHeadfreeEnable, isImuCalibrated, isMotionless);
                    subs.heartbeatReceived(_loopIntervalMicros, modeName(flightState), isImuCalibrated);
                }
                break;

            // System status: sensor health and battery
            case msg_sys_status.MAVLINK_MSG_ID_SYS_STATUS:
                msg_sys_status sysmsg = new msg_sys_status();
                sysmsg.unpack(packet.payload);

                // Packets whose system and component ids are both 0xFF are skipped after
                // unpacking, so neither the sensor statuses nor the battery readings are updated
                // from them.
                if (packet.sysid == 0xFF && packet.compid == 0xFF) break;

                // The enabled mask is passed in as the available mask.
                decodeHardwareStatus(
                        sysmsg.onboard_control_sensors_present,
                        sysmsg.onboard_control_sensors_enabled,
                        sysmsg.onboard_control_sensors_health,
                        sysmsg.errors_count1, sysmsg.errors_count2
                );

                for (SystemStateSubscriber subs : listeners) {
                    subs.updateBatteryStatus(sysmsg.voltage_battery, sysmsg.current_battery);
                }
                break;

            // JIG self-check response
            case msg_command_int.MAVLINK_MSG_ID_COMMAND_INT:
                msg_command_int cmd = new msg_command_int();
                cmd.unpack(packet.payload);

                // Only command 1 is treated as a jig result, with the health mask carried in x.
                if (cmd.command == 1) {
                    logger.info(String.format("JIG Checks: state %d", cmd.x));
                    decodeHardwareJigChecks(cmd.x);
                }
                break;
        }
    }

    class ConnectionChecker implements Runnable {

        @Override
        public void run() {

            try {
                // TODO: Heartbeat missing counter
                while (true) {
                    // Polled every 200 ms, so a disconnect is reported 2000 to about 2200 ms after
                    // the last heartbeat. It only fires while connected, so each lost link is
                    // reported once.
                    if (deviceConnected && (lastHeartbeatTimestampMs < System.currentTimeMillis() - DISCONNECT_HEARTBEAT_TIMEOUT_MS)) {
                        setDeviceConnectionStatus(false);
                    }
                    Thread.sleep(200);
                }
            } catch (InterruptedException e) {
                // An interrupt ends the loop and the thread, and nothing here restarts it.
                e.printStackTrace();
            }
        }
    }

    public boolean isHeadfreeEnabled() { return isHeadfreeEnable; }

    public boolean isAltSensorOK() {
        return isAltSensorOk;
    }

    /**
     * Derived only from the flight state, not from the sensor status fields.
     */
    public boolean isIMUSensorOK() {
        return flightState != IMU_SENSOR_FAILURE;
    }

    public boolean isImuCalibrated() { return isImuCalibrated; }

    public boolean isMotionless() {
        return isMotionless;
    }

    public String getCurrentModeName() {
        return modeName(flightState);
    }

    /**
     * flightState is a 4-bit value, so states 12 to 15 come out as UNKNOWN_12 to UNKNOWN_15.
     */
    private static String modeName(int state) {
        return (state >= 0 && state < modeNames.length) ? modeNames[state] : "UNKNOWN_" + state;
    }

}
