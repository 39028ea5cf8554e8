package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_attitude;
import com.MAVLink.common.msg_debug_vect;
import com.MAVLink.common.msg_distance_sensor;
import com.MAVLink.common.msg_local_position_ned;
import com.MAVLink.common.msg_raw_imu;
import com.MAVLink.common.msg_request_data_stream;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javafx.application.Platform;

import tech.lanvatec.Configs;

/**
 * TelemetryManager singleton class is used for telemetry streams processing. <br>
 * Each stream represented with object of class which inherits abstract class TelemetryStream. <br>
 * Incoming telemetry packets sends to corresponding telemetry stream for processing. <br>
 * Currently implemented such telemetry streams: <br>
 * <ul>
 * <li> IMU data raw
 * <li> Attitude data packet
 * <li> Distance sensor data packet
 * <li> Local position or velocity data packet
 * <li> PID controllers debug messages (altitude_velocity, altitude_position, ...)
 * </ul>
 */
public class TelemetryManager implements PacketsSubscriber, ParamService.ParamServiceListener {

    private Logger logger = Logger.getLogger("MainLogger");

    /**
     * Creates the debug streams according to the "_dbgStreams" onboard parameter <br>
     * and informs listeners about them
     * @see ParamService.ParamServiceListener
     */
    @Override
    public void wholeParamsListReceived(Map<String, OnboardParameter> params) {
        final String _dbgStreams = "_dbgStreams";
        //  support for dynamic debug streams count
        if (params.containsKey(_dbgStreams)) {
            // Math.round turns the float parameter value into the count. A count of zero or below
            // creates no streams, yet the flag below is still set and listeners still get an empty
            // Debug list.
            int debugStreamsCount = Math.round(params.get(_dbgStreams).getNewValue());
            if (!debugStreamsInitialized) {
                // Collections.max throws on an empty key set. The constructor always fills keys 1
                // to 30, and deviceDisconnectedClear removes only Debug streams, so maxId is 30
                // here and debug streams start at key 31. Example: a _dbgStreams value of 2.6
                // rounds to 3 and gives keys 31, 32 and 33, named DEBUG1, DEBUG2 and DEBUG3.
                int i, maxId = Collections.max(streams.keySet());
                for (i = 0; i < debugStreamsCount; ++i) {
                    streams.put(maxId + 1 + i, new TelemetryStreamDebug("DEBUG" + String.valueOf(i + 1), DebugTelemNames, StreamType.Debug));
                }
                // With this flag set, later whole parameter lists leave the debug streams
                // unchanged. Only deviceDisconnectedClear resets it, so a new count takes effect
                // after a disconnect and a fresh list.
                debugStreamsInitialized = true;
                // Inform UI listeners that debug streams list is available
                //  they can request regular and debug telemetry streams now
                for (TelemetryReceiveListener listener : listeners) {
                    listener.debugStreamsListReceived(getStreamsSublistByType(StreamType.Debug));
                }
            }
        }
    }

    /**
     * Only a whole parameter list creates debug streams. Single parameter events are ignored, so
     * an updated _dbgStreams alone adds or removes no streams.
     */
    @Override
    public void paramAcked(OnboardParameter updatedParam, boolean isDefaultRestored) {

    }

    @Override
    public void paramUpdated(OnboardParameter updatedParam) {

    }

    @Override
    public void allAcked() {

    }

    /**
     * Kind of a telemetry stream: base, develop or debug.
     */
    public enum StreamType {
        Base,
        Develop,
        Debug
    }

    /**
     * Abstract class <b>TelemetryStream</b>. <br>
     * Incapsulates metadata and data of <b>one telemetry stream</b>. <br>
     * Onboard FC sends telemetry data packets with some rate for requested telemetry streams.
     *
     * @see TelemetryManager
     */
   public abstract class TelemetryStream {

        protected static final int RATE_HZ_PERIOD_MS = 1000;

        /**
         * Input rate in Hertz of current telemetry stream
         */
        protected int rateHz;

        /**
         * Name of current telemetry stream
         */
        private String name;

        /**
         * Names of each value for current telemetry stream
         */
        private String[] valuesNames;

        /**
         * Type of telemetry stream described in StreamType
         * @see StreamType
         */
        private StreamType type;

        /**
         * Current states/values of this telemetry stream
         * @see TelemetryManager
         */
        protected float[] values;

        /**
         * Current on-board timestamp of this telemetry stream
         */
        protected long microsTs;

        /**
         * Counter of packets received of this telemetry stream
         */
        protected int packetsCounter;

        /**
         * Timer, incremented every per "RATE_HZ_PERIOD_MS" relates to packetsCounter
         */
        protected long lastRateCheckoutMs;

        private long turnedOnTimestampMs;
        private long lastReceivedPacketMs;
        private int streamRate;
        private long timeLastSendingMs;
        private boolean isTriggered;
        private long turnedOffTimestampMs;
        private boolean isPacketReceived;

        /**
         * Creates an instance of <b>TelemetryStream</b>.
         * @param name name of the stream
         * @param valuesNames list names of measured values in stream
         * @param type stream type
         * @see TelemetryManager
         * @see StreamType
         */
        public TelemetryStream(String name, String[] valuesNames, StreamType type) {
            this.name = name;
            this.valuesNames = valuesNames;
            this.type = type;
            rateHz = 0;
            values = null;
            microsTs = 0;
            packetsCounter = 0;
            lastRateCheckoutMs = System.currentTimeMillis();
            turnedOnTimestampMs = 0;
            lastReceivedPacketMs = 0;
            streamRate = 0;
            timeLastSendingMs = 0;
            isTriggered = false;
            turnedOffTimestampMs = 0;
            isPacketReceived = false;
        }

        /**
         * Gets telemetry stream input rate in Hertz
         * @return telemetry stream rate in Hertz
         */
        public int getRateHz() {
            // Once the boundary has expired, rateHz takes the packets counted so far, the counter
            // restarts and the boundary moves on as in addData, so after packets stop, the next
            // recount reads a count of 0 and isEnabled turns false.
            if (System.currentTimeMillis() > lastRateCheckoutMs + RATE_HZ_PERIOD_MS) {
                rateHz = packetsCounter;
                packetsCounter = 0;
                while (lastRateCheckoutMs + RATE_HZ_PERIOD_MS < System.currentTimeMillis()) {
                    lastRateCheckoutMs += RATE_HZ_PERIOD_MS;
                }
            }

            return rateHz;
        }

        /**
         * Defines telemetry stream status: enabled or not
         * @return true if enabled, false - not
         */
        public boolean isEnabled() {
            return getRateHz() > 0;
        }

        /**
         * Add raw data received from onboard as MAVLinkPacket to current stream:
         * @param packet data packet provided by FC
         */
        public void addData(MAVLinkPacket packet) {
            // Counting comes before the boundary check, so the packet that crosses a boundary is
            // counted in the window it closes.
            packetsCounter++;
            if (System.currentTimeMillis() > lastRateCheckoutMs + RATE_HZ_PERIOD_MS) {
                rateHz = packetsCounter;
                packetsCounter = 0;
                // Moves the boundary to the start of the window holding the current time, in whole
                // RATE_HZ_PERIOD_MS steps. Windows with no packets are skipped. Example: a boundary
                // at 1000 and a packet at 3500 give a boundary of 3000, so the next recount happens
                // after 4000.
                while (lastRateCheckoutMs + RATE_HZ_PERIOD_MS < System.currentTimeMillis()) {
                    lastRateCheckoutMs += RATE_HZ_PERIOD_MS;
                }

            }
            // Parsing runs after counting, so a packet whose parseDataPacket throws has already
            // been counted.
            parseDataPacket(packet);
        }

        protected abstract void parseDataPacket(MAVLinkPacket packet);

        /**
         * Gets the name of this telemetry stream
         * @return telemetry stream name
         */
        public String getName() {
            return name;
        }

        /**
         * Gets the names of values of this telemetry stream (e.g. x, y, z)
         * @return the names of values of this telemetry stream
         */
        public String[] getValuesNames() {
            // Returns the shared static names array. All twelve PID streams share PIDTelemNames,
            // so changing it changes them all.
            return valuesNames;
        }

        /**
         * Gets last states/values of telemetry stream
         * @return last telemetry stream values
         */
        public float[] getValues() {
            // Returns the array that the next packet overwrites in place, so a caller must copy it
            // to keep a sample.
            return values;
        }

        /**
         * Gets on-board timestamp of the stream
         * @return time stamp in microseconds
         */
        public long getMicrosTs() {
            return microsTs;
        }

        /**
         * Gets the type of the stream (e.g. Base or Develop)
         * @return the type of the stream
         */
        public StreamType getType() {
            return type;
        }
   }

    /**
     * Class <b>TelemetryStreamIMU</b> extends abstract class TelemetryStream. <br>
     * Incapsulates one telemetry stream, which has __IMU data__ (raw): accelerations and angle rates. <br>
     * @see TelemetryManager
     * @see TelemetryStream
     */
    class TelemetryStreamIMU extends TelemetryStream {

       /**
        * Create an instance of <b>TelemetryStreamIMU</b>
        * @param name name of the IMU stream
        * @param valuesNames list names of measured values in IMU stream
        * @param type stream type
        * @see TelemetryStream
        * @see TelemetryStreamAttitude
        * @see TelemetryManager
        */
        public TelemetryStreamIMU(String name, String[] valuesNames, StreamType type) {
            super(name, valuesNames, type);
            values = new float[6];
        }

        @Override
        protected void parseDataPacket(MAVLinkPacket packet) {
            msg_raw_imu msg = new msg_raw_imu();
            msg.unpack(packet.payload);
            values[0] = msg.xacc;
            values[1] = msg.yacc;
            values[2] = msg.zacc;
            values[3] = msg.xgyro;
            values[4] = msg.ygyro;
            values[5] = msg.zgyro;
            microsTs = msg.time_usec;
        }
   }

    /**
     * Class <b>TelemetryStreamAttitude</b> extends abstract class TelemetryStream. <br>
     * Incapsulates one telemetry stream, which has __attitude data__ (rotations and rotation rates). <br>
     * @see TelemetryManager
     * @see TelemetryStream
     */
    class TelemetryStreamAttitude extends TelemetryStream {

       /**
        * Create an instance of <b>TelemetryStreamAttitude</b>
        * @param name name of Attitude stream
        * @param valuesNames list names of measured values in Attitude stream
        * @param type stream type
        * @see TelemetryStream
        * @see TelemetryStreamAttitude
        * @see TelemetryManager
        */
        public TelemetryStreamAttitude(String name, String[] valuesNames, StreamType type) {
            super(name, valuesNames, type);
            values = new float[6];
            attitudeDataStartTs = 0;
            nextAttitudeDataSaving = 0;
            lastPacketTs = 0;
        }

        long attitudeDataStartTs;
        long nextAttitudeDataSaving;
        long lastPacketTs;

        private class AttitudeData {
            long timestamp_ms;
            float roll;
            float pitch;
            float yaw;
        }
        private ArrayList attitudeDataList = new ArrayList();
        /**
         * Writes to the app folder as attitude_log_<fileTs>.json, where fileTs is the session
         * start in wall-clock milliseconds. Gson writes each entry with the fields timestamp_ms,
         * roll, pitch and yaw. On an IOException the error is logged and the list keeps its data.
         */
        private void saveAttitudeData(long fileTs) {
            try {
                // Save attitude data to file
                Path appDir = Configs.getAppFolder();
                Path attitudeFilePath = Paths.get(appDir.toString(), "attitude_log_" + fileTs + ".json");
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                try (Writer writer = new FileWriter(attitudeFilePath.toString())) {
                    gson.toJson(attitudeDataList, writer);
                    writer.flush();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                logger.warning("Some problem with saving attitude data: " + e.getMessage());
            }
        }

        @Override
        protected void parseDataPacket(MAVLinkPacket packet) {
            msg_attitude msg = new msg_attitude();
            msg.unpack(packet.payload);
            values[0] = msg.roll;
            values[1] = msg.pitch;
            values[2] = msg.yaw;
            values[3] = msg.rollspeed;
            values[4] = msg.pitchspeed;
            values[5] = msg.yawspeed;
            // time_boot_ms is a millisecond count; microsTs is in microseconds as for the other
            // streams, which the charts read as such.
            microsTs = msg.time_boot_ms * 1000;

            // Save attitude data to file
            long ts_ms = System.currentTimeMillis();
            AttitudeData attitude = new AttitudeData();
            attitude.timestamp_ms = ts_ms;
            attitude.roll = msg.roll;
            attitude.pitch = msg.pitch;
            attitude.yaw = msg.yaw;
            // On the first packet lastPacketTs is 0, so this branch runs at once and writes an
            // empty attitude_log_0.json. A gap of more than 1000 ms between packets closes a
            // session: its list is written under the old start time and cleared before the new
            // packet is added, so that packet opens the new session's file.
            if (ts_ms - lastPacketTs > 1000) {
                // Gap in packets -> write down data collected before it
                saveAttitudeData(attitudeDataStartTs);
                attitudeDataStartTs = ts_ms;
                attitudeDataList.clear();
            }
            attitudeDataList.add(attitude);
            lastPacketTs = ts_ms;
            // Every 5000 ms the whole session list is rewritten to attitude_log_<start>.json.
            // FileWriter truncates, so the file always holds the session so far. The list is
            // cleared only on a gap, so during continuous streaming it keeps growing and every
            // save writes all of it. Packets after the last periodic save reach disk only when the
            // next gap is detected.
            if (ts_ms > nextAttitudeDataSaving) {
                saveAttitudeData(attitudeDataStartTs);
                nextAttitudeDataSaving = ts_ms + 5000;
            }
        }
   }

    /**
     * Class <b>TelemetryStreamDistSensor</b> extends abstract class TelemetryStream. <br>
     * Incapsulates one telemetry stream, which has __Distance sensor data__. <br>
     * @see TelemetryManager
     * @see TelemetryStream
     */
    class TelemetryStreamDistSensor extends TelemetryStream {

       /**
        * Create an instance of <b>TelemetryStreamDistSensor</b>
        * @param name name of the DistSensor stream
        * @param valuesNames list names of measured values in DistSensor stream
        * @param type stream type
        * @see TelemetryStream
        * @see TelemetryStreamAttitude
        * @see TelemetryManager
        */
        public TelemetryStreamDistSensor(String name, String[] valuesNames, StreamType type) {
            super(name, valuesNames, type);
            values = new float[1];
        }

        @Override
        protected void parseDataPacket(MAVLinkPacket packet) {
            msg_distance_sensor msg = new msg_distance_sensor();
            msg.unpack(packet.payload);
            values[0] = msg.current_distance;
            microsTs = msg.time_boot_ms * 1000;
        }
   }

    /**
     * Class <b>TelemetryStreamLocalPos</b> extends abstract class TelemetryStream. <br>
     * Incapsulates one telemetry stream, which has __Local position and velocity data__. <br>
     * @see TelemetryManager
     * @see TelemetryStream
     */
    class TelemetryStreamLocalPos extends TelemetryStream {

       /**
        * Create an instance of <b>TelemetryStreamLocalPos</b>
        * @param name name of the LocalPos stream
        * @param valuesNames list names of measured values in LocalPos stream
        * @param type stream type
        * @see TelemetryStream
        * @see TelemetryStreamAttitude
        * @see TelemetryManager
        */
        public TelemetryStreamLocalPos(String name, String[] valuesNames, StreamType type) {
            super(name, valuesNames, type);
            values = new float[6];
        }

        @Override
        protected void parseDataPacket(MAVLinkPacket packet) {
            msg_local_position_ned msg = new msg_local_position_ned();
            msg.unpack(packet.payload);
            values[0] = msg.x;
            values[1] = msg.y;
            values[2] = msg.z;
            values[3] = msg.vx;
            values[4] = msg.vy;
            values[5] = msg.vz;
            microsTs = msg.time_boot_ms * 1000;
        }
   }

    /**
     * Class <b>TelemetryStreamPID</b> extends abstract class TelemetryStream. <br>
     * Incapsulates one telemetry stream, which has __PID__ debug messages. <br>
     * @see TelemetryManager
     * @see TelemetryStream
     */
    class TelemetryStreamPID extends TelemetryStream {

       /**
        * Create an instance of <b>TelemetryStreamPID</b>
        * @param name name of the PID stream
        * @param valuesNames list names of measured values in PID stream
        * @param type stream type
        * @see TelemetryStream
        * @see TelemetryStreamAttitude
        * @see TelemetryManager
        */
        public TelemetryStreamPID(String name, String[] valuesNames, StreamType type) {
            super(name, valuesNames, type);
            values = new float[4];
        }

        @Override
        protected void parseDataPacket(MAVLinkPacket packet) {
            msg_debug_vect dbg_msg = new msg_debug_vect();
            dbg_msg.unpack(packet.payload);
            values[0] = dbg_msg.x;
            values[1] = dbg_msg.y;
            values[2] = dbg_msg.z;
            // pid_summ is the sum of the three parts. Example: 0.5, 0.1 and -0.2 give 0.4.
            values[3] = dbg_msg.x + dbg_msg.y + dbg_msg.z;
            microsTs = dbg_msg.time_usec;
        }
   }

    /**
     * Class <b>TelemetryStreamDebug</b> extends abstract class TelemetryStream. <br>
     * Incapsulates one telemetry stream, which has __debug__ data. <br>
     * @see TelemetryManager
     * @see TelemetryStream
     */
    class TelemetryStreamDebug extends TelemetryStream {

       /**
        * Create an instance of <b>TelemetryStreamDebug</b>
        * @param name name of the Debug stream
        * @param valuesNames list names of measured values in Debug stream
        * @param type stream type
        * @see TelemetryStream
        * @see TelemetryStreamAttitude
        * @see TelemetryManager
        */
        public TelemetryStreamDebug(String name, String[] valuesNames, StreamType type) {
            super(name, valuesNames, type);
            values = new float[3];  // x, y, z
        }

        @Override
        protected void parseDataPacket(MAVLinkPacket packet) {
            msg_debug_vect dbg_msg = new msg_debug_vect();
            dbg_msg.unpack(packet.payload);
            values[0] = dbg_msg.x;
            values[1] = dbg_msg.y;
            values[2] = dbg_msg.z;
            microsTs = dbg_msg.time_usec;
        }
   }

    /**
     * Added telemetry listener class which derived from <b>TelemetryReceiveListener</b> class
     * @see TelemetryReceiveListener
     */
    private List<TelemetryReceiveListener> listeners = new ArrayList<TelemetryReceiveListener>();
    /**
     * service function for setting additional classes, in events -> <br>
     * need update UI, e.g.: controller objects, chart wheel, etc...
     * @see TelemetryReceiveListener
     * @param toAdd
     */
    public void addListener(TelemetryReceiveListener toAdd) {
        if (toAdd == null)
            throw new IllegalArgumentException("TelemetryReceiveListener arg is null");
        listeners.add(toAdd);
        //  notify new listener about already available streams
        if (isRegularStreamsListAvailable) {
            // A late listener gets the current lists at once. streams.values() is the live map
            // view and holds Base, Develop and any Debug streams.
            toAdd.regularStreamsListReceived(streams.values());
        }
        if (debugStreamsInitialized) {
            toAdd.debugStreamsListReceived(getStreamsSublistByType(StreamType.Debug));
        }
    }

   /**
    * Method for accessing telemetry streams of one type
    * @param type type of stream
    * @return list of streams of the given type
    */
   public Collection<TelemetryStream> getStreamsSublistByType(StreamType type) {
       // Returns a new list on each call, in HashMap iteration order, and an empty list when no
       // stream has the type.
       ArrayList<TelemetryStream> typeStreams = new ArrayList<TelemetryStream>();
       for (TelemetryStream stream: streams.values()) {
           if (stream.getType() == type) {
               typeStreams.add(stream);
           }
       }
       return typeStreams;
   }

    /**
     * Value names for accelerometer and gyroscope. <br>
     * Accepted as stream values in TelemetryStreamIMU stream.
     * @see TelemetryManager
     * @see TelemetryStreamIMU
     */
    public static String[] Standart9AxisIMU_Names = new String[] {"accel_x", "accel_y", "accel_z", "gyro_x", "gyro_y", "gyro_z"};

    /**
     * Value names for attitude packet, which are including __packet rotations, velocities__. <br>
     * Accepted as stream values for TelemetryStreamAttitude stream.
     * @see TelemetryManager
     * @see TelemetryStreamAttitude
     */
    public static String[] AttitudePacket_Names = new String[] {"roll", "pitch", "yaw", "roll_rate", "pitch_rate", "yaw_rate"};

    /**
     * Value names for distance sensor packet. <br>
     * Accepted as stream values for TelemetryStreamDistSensor stream.
     * @see TelemetryManager
     * @see TelemetryStreamDistSensor
     */
    public static String[] DistanceSensor_Names = new String[] {"dist_sensor"};

    /**
     * Value names for local position packet, which are including __receiving position, velocities__. <br>
     * Accepted as stream values for TelemetryStreamLocalPos stream.
     * @see TelemetryManager
     * @see TelemetryStreamLocalPos
     */
    public static String[] LocalPosition_Names = new String[] {"pos_x", "pos_y", "pos_z", "pos_vel_x", "pos_vel_y", "pos_vel_z"};

    /**
     * Value names for PID, which are including __summary components of PID output__. <br>
     * Accepted as stream values for TelemetryStreamPID stream.
     * @see TelemetryManager
     * @see TelemetryStreamPID
     */
    public static String[] PIDTelemNames = new String[] {"p_part", "i_part", "d_part", "pid_summ"};

    /**
     * Value names for debug packet, which are including __receiving x, y, z values__. <br>
     * Accepted as stream values for TelemetryStreamDebug stream.
     * @see TelemetryManager
     * @see TelemetryStreamDebug
     */
    public static String[] DebugTelemNames = new String[] {"x", "y", "z"};

    /**
     * Value names for throttle packet, which are including __3 raw values__. <br>
     * Accepted as stream values for TelemetryStreamDebug stream.
     * @see TelemetryManager
     * @see TelemetryStreamDebug
     */

    public static String[] ThrTelemNames = new String[] {"full_throttle", "bat_voltage", "bat_compensated"};

    /**
     * Value names for setpoint attitude packet, which are including __3 raw values__. <br>
     * Accepted as stream values for TelemetryStreamDebug stream.
     * @see TelemetryManager
     * @see TelemetryStreamDebug
     */
    public static String[] SetpointAttitudeTelemNames = new String[] {"roll", "pitch", "yaw"};

    /**
     * Value names for setpoint position packet, which are including __receiving position__. <br>
     * Accepted as stream values for TelemetryStreamDebug stream.
     * @see TelemetryManager
     * @see TelemetryStreamDebug
     */
    public static String[] SetpointPosTelemNames = new String[] {"x", "y", "z"};

    /**
     * Value names for setpoint position velocity packet, which are including __receiving velocities__. <br>
     * Accepted as stream values for TelemetryStreamDebug stream.
     * @see TelemetryManager
     * @see TelemetryStreamDebug
     */
    public static String[] SetpointPosVelTelemNames = new String[] {"vx", "vy", "vz"};

    /**
     * Value names for flow sensor data, which are including __receiving positions, quality__. <br>
     * Accepted as stream values for TelemetryStreamDebug stream.
     * @see TelemetryManager
     * @see TelemetryStreamDebug
     */
    public static String[] FlowSensorTelemNames = new String[] {"flow_x", "flow_y", "surface_quality"};

    /**
     * Value names for barometer sensor data, which are including __receiving pressure, temperature and altitude values__. <br>
     * Accepted as stream values for TelemetryStreamDebug stream.
     * @see TelemetryManager
     * @see TelemetryStreamDebug
     */
    public static String[] BaroSensorTelemNames = new String[] {"baro_pressure", "baro_temperature", "baro_altitude"};

    /**
     * Value names for external yaw data packet, which are including __receiving yaw value and yaw rate value and confidence of values__. <br>
     * Accepted as stream values for TelemetryStreamDebug stream.
     * @see TelemetryManager
     * @see TelemetryStreamDebug
     */
    public static String[] ExternalYawTelemNames = new String[] {"external_yaw_est", "external_yaw_rate_est", "confidence"};

    /**
     * Value names for external elevation data packet, which are including __receiving elevation value and elevation velocity value and confidence of values__. <br>
     * Accepted as stream values for TelemetryStreamDebug stream.
     * @see TelemetryManager
     * @see TelemetryStreamDebug
     */
    public static String[] ExternalElevationTelemNames = new String[] {"external_elevation", "external_elevation_vel", "confidence"};

    /**
     * Value names for external position data packet, which are including __receiving x and y values and confidence of values__. <br>
     * Accepted as stream values for TelemetryStreamDebug stream.
     * @see TelemetryManager
     * @see TelemetryStreamDebug
     */
    public static String[] ExternalPosTelemNames = new String[] {"x", "y", "confidence"};

    /**
     * Value names for external position velocity data packet, which are including __receiving velocity x and velocity y values and confidence of values__. <br>
     * Accepted as stream values for TelemetryStreamDebug stream.
     * @see TelemetryManager
     * @see TelemetryStreamDebug
     */
    public static String[] ExternalPosVelTelemNames = new String[] {"vx", "vy", "confidence"};

    /**
     * Value names for elevation sensor data, which are including __receiving elevation value, elevation velocity value and surface quality of values__. <br>
     * Accepted as stream values for TelemetryStreamDebug stream.
     * @see TelemetryManager
     * @see TelemetryStreamDebug
     */
    public static String[] ElevationTelemNames = new String[] {"elevation", "elevation_velocity", "surface_quality"};

    /**
     * Value names for external set position data packet, which are including __receiving position x, y, z values__. <br>
     * Accepted as stream values for TelemetryStreamDebug stream.
     * @see TelemetryManager
     * @see TelemetryStreamDebug
     */
    public static String[] ExternalSetPosTelemNames = new String[] {"x", "y", "z"};

    /**
     * Value names for external set position velocity data packet, which are including __receiving velocity x, y, z values__. <br>
     * Accepted as stream values for TelemetryStreamDebug stream.
     * @see TelemetryManager
     * @see TelemetryStreamDebug
     */
    public static String[] ExternalSetPosVelTelemNames = new String[] {"vx", "vy", "vz"};

    /**
     * Available telemetry streams by id:
     * <ul>
     * <li> 1 - 4: base streams (IMU, attitude, distance sensor, local position)
     * <li> 5 - 16: PID develop streams
     * <li> 17 - 30: develop streams of TelemetryStreamDebug class
     * <li> after the highest id: debug streams created from onboard parameters
     * </ul>
     */

    private HashMap<Integer, TelemetryStream> streams;
    private boolean isRegularStreamsListAvailable = false;
    private boolean debugStreamsInitialized = false;
    private Timer timerCheckRecieved;

    private static long PERIOD_SEND_REQUEST_MS = 100;
    private static int PERIOD_TIMER_MS = 11;
    private static long PERIOD_WAITING_PACKET = 3000;

    public HashMap<String, ArrayList<SwitchStatusStreamListener>> streamSwitchingListenerMap = null;

    private static TelemetryManager instance = null;

    /**
     * Stream keys are fixed. onReceiveMavPacket maps message ids to keys 1 to 4, debug vectors
     * select keys by their second name byte, and requests use the key plus one. Renumbering breaks
     * routing in both directions. The constructor also registers with ParamService and
     * PacketsCommutator, so the first getInstance call starts packet delivery.
     */
    private TelemetryManager() {
        ParamService.getInstance().addListener(this);
        streams = new HashMap<>();
        streamSwitchingListenerMap = new HashMap<>();
        streams.put(1, new TelemetryStreamIMU("IMU_9AXIS_TELEM", Standart9AxisIMU_Names, StreamType.Base));
        streams.put(2, new TelemetryStreamAttitude("ATTITUDE_TELEM", AttitudePacket_Names, StreamType.Base));
        streams.put(3, new TelemetryStreamDistSensor("DIST_SENSOR_TELEM", DistanceSensor_Names, StreamType.Base));
        streams.put(4, new TelemetryStreamLocalPos("LOCAL_POS_TELEM", LocalPosition_Names, StreamType.Base));
        // Develop streams:
        streams.put(5, new TelemetryStreamPID("ALT_VEL_PID_TELEM", PIDTelemNames, StreamType.Develop));
        streams.put(6, new TelemetryStreamPID("ALT_PID_TELEM", PIDTelemNames, StreamType.Develop));
        streams.put(7, new TelemetryStreamPID("ROLL_RATE_PID_TELEM", PIDTelemNames, StreamType.Develop));
        streams.put(8, new TelemetryStreamPID("ROLL_PID_TELEM", PIDTelemNames, StreamType.Develop));
        streams.put(9, new TelemetryStreamPID("PITCH_RATE_PID_TELEM", PIDTelemNames, StreamType.Develop));
        streams.put(10, new TelemetryStreamPID("PITCH_PID_TELEM", PIDTelemNames, StreamType.Develop));
        streams.put(11, new TelemetryStreamPID("YAW_RATE_PID_TELEM", PIDTelemNames, StreamType.Develop));
        streams.put(12, new TelemetryStreamPID("YAW_PID_TELEM", PIDTelemNames, StreamType.Develop));
        streams.put(13, new TelemetryStreamPID("POSX_VEL_PID_TELEM", PIDTelemNames, StreamType.Develop));
        streams.put(14, new TelemetryStreamPID("POSX_PID_TELEM", PIDTelemNames, StreamType.Develop));
        streams.put(15, new TelemetryStreamPID("POSY_VEL_PID_TELEM", PIDTelemNames, StreamType.Develop));
        streams.put(16, new TelemetryStreamPID("POSY_PID_TELEM", PIDTelemNames, StreamType.Develop));
        streams.put(17, new TelemetryStreamDebug("THROTTLE_TELEM", ThrTelemNames, StreamType.Develop));
        streams.put(18, new TelemetryStreamDebug("SETPOINT_ATTITUDE_TELEM", SetpointAttitudeTelemNames, StreamType.Develop));
        streams.put(19, new TelemetryStreamDebug("SETPOINT_ATTITUDE_RATE_TELEM", SetpointAttitudeTelemNames, StreamType.Develop));
        streams.put(20, new TelemetryStreamDebug("SETPOINT_POS_TELEM", SetpointPosTelemNames, StreamType.Develop));
        streams.put(21, new TelemetryStreamDebug("SETPOINT_POS_VEL_TELEM", SetpointPosVelTelemNames, StreamType.Develop));
        streams.put(22, new TelemetryStreamDebug("FLOW_SENSOR_TELEM", FlowSensorTelemNames, StreamType.Develop));
        streams.put(23, new TelemetryStreamDebug("BARO_SENSOR_TELEM", BaroSensorTelemNames, StreamType.Develop));
        streams.put(24, new TelemetryStreamDebug("EXTERNAL_YAW_TELEM", ExternalYawTelemNames, StreamType.Develop));
        streams.put(25, new TelemetryStreamDebug("EXTERNAL_ELEVATION_TELEM", ExternalElevationTelemNames, StreamType.Develop));
        streams.put(26, new TelemetryStreamDebug("EXTERNAL_POS_TELEM", ExternalPosTelemNames, StreamType.Develop));
        streams.put(27, new TelemetryStreamDebug("EXTERNAL_POS_VEL_TELEM", ExternalPosVelTelemNames, StreamType.Develop));
        streams.put(28, new TelemetryStreamDebug("ELEVATION_TELEM", ElevationTelemNames, StreamType.Develop));
        streams.put(29, new TelemetryStreamDebug("EXTERNAL_SET_POS_TELEM", ExternalSetPosTelemNames, StreamType.Develop));
        streams.put(30, new TelemetryStreamDebug("EXTERNAL_SET_POS_VEL_TELEM", ExternalSetPosVelTelemNames, StreamType.Develop));
        // Base streams is already available after creation
        isRegularStreamsListAvailable = true;

        PacketsCommutator.addSubscriber(this, msg_raw_imu.MAVLINK_MSG_ID_RAW_IMU);
        PacketsCommutator.addSubscriber(this, msg_attitude.MAVLINK_MSG_ID_ATTITUDE);
        PacketsCommutator.addSubscriber(this, msg_distance_sensor.MAVLINK_MSG_ID_DISTANCE_SENSOR);
        PacketsCommutator.addSubscriber(this, msg_local_position_ned.MAVLINK_MSG_ID_LOCAL_POSITION_NED);
        PacketsCommutator.addSubscriber(this, msg_debug_vect.MAVLINK_MSG_ID_DEBUG_VECT);
    }

    public static TelemetryManager getInstance() {

        // The instance is created lazily, so the constructor's registrations happen on the first
        // call.
        if (instance == null) {
            instance = new TelemetryManager();
        }
        return instance;
    }

    private void limitedSendingRequest(Integer key, boolean startStop, long currentTime) {
        // Limits requests to one per stream per PERIOD_SEND_REQUEST_MS. isTriggered records that a
        // request went out, which is what lets the turned-off branch send stop requests. A stream
        // never turned on never gets one.
        if ((currentTime > streams.get(key).timeLastSendingMs + PERIOD_SEND_REQUEST_MS)) {
            streams.get(key).timeLastSendingMs = System.currentTimeMillis();
            sendRequest(streams.get(key).name, startStop, streams.get(key).streamRate);
            streams.get(key).isTriggered = true;
        }
    }

    /**
     * Interface definition for telemetry switch status listener
     */
    public interface SwitchStatusStreamListener {
        /**
         * Called when telemetry stream switched
         */
        void streamSwitched(String name, boolean value);
    }

    /**
     * Register a callback to be invoked when drone event occured related to the Telemetry stream has switched status
     * @param listener The callback that will be run
     */
    public void addStreamSwitchingListener(String name, SwitchStatusStreamListener listener) {
        // The name is not checked against stream names. Callbacks fire only for a name equal to a
        // stream's getName(). Adding the same listener twice makes it called twice.
        if (listener == null)
            throw new IllegalArgumentException("SwitchStatusStreamListener arg is null");
        if ((name == null) || (name.isEmpty()))
            throw new IllegalArgumentException("name arg is null or empty");
        if (streamSwitchingListenerMap.containsKey(name))  {
            streamSwitchingListenerMap.get(name).add(listener);
        }
        else {
            ArrayList<SwitchStatusStreamListener> tmp = new ArrayList<SwitchStatusStreamListener>();
            tmp.add(listener);
            streamSwitchingListenerMap.put(name, tmp);
        }
    }

    public void stop() {
        if(timerCheckRecieved != null) {
            try {
                timerCheckRecieved.cancel();
                timerCheckRecieved = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void scheduleTelemetryTimer() {
        timerCheckRecieved = new Timer();
        timerCheckRecieved.schedule(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the JavaFX thread once per PERIOD_TIMER_MS tick. isStopTimer
                        // stays true unless some stream is still waiting for its first packet or
                        // still needs stop requests. In that case the timer cancels itself, and
                        // switchStatusTelemetry starts a new one.
                        boolean isStopTimer = true;
                        long currentTime;
                        for (Integer key : streams.keySet()) {
                            if (streams.get(key).turnedOnTimestampMs != 0) { //                           turned ON stream
                                // The stream is on but silent since turn-on. The start request is
                                // resent at most once per PERIOD_SEND_REQUEST_MS for
                                // PERIOD_WAITING_PACKET, then the stream is marked off and its
                                // switch listeners get false. Example: turned on at t with no
                                // packet, requests go out near t, t+100, and so on until t+3000.
                                if (streams.get(key).turnedOnTimestampMs > streams.get(key).lastReceivedPacketMs) {// not received packets since last request
                                    currentTime = System.currentTimeMillis();
                                    if (currentTime - streams.get(key).turnedOnTimestampMs < PERIOD_WAITING_PACKET) {   //limit by 3 seconds for receiving packet
                                        limitedSendingRequest(key, true, currentTime);
                                    } else {
                                        streams.get(key).turnedOnTimestampMs = 0;
                                        String name = streams.get(key).name;
                                            // streamSwitchingListenerMap must hold a list under
                                            // this stream name, since get(name) gives null
                                            // otherwise.
                                            for (int i = 0; i < streamSwitchingListenerMap.get(name).size(); i++) {
                                                streamSwitchingListenerMap.get(name).get(i).streamSwitched(name, false);
                                            }

                                    }
                                    isStopTimer = false;
                                } else {//                                           if stream received since last sending then bradcasting
                                    currentTime = System.currentTimeMillis();
                                    limitedSendingRequest(key, true, currentTime);
                                }
                            } else { //                   turned OFF stream
                                // The stream is off. While its packets keep arriving within
                                // PERIOD_WAITING_PACKET, stop requests are resent, but only if a
                                // request was already sent for it. Once it has been quiet for that
                                // long, isTriggered is cleared and no more stop requests go out.
                                currentTime = System.currentTimeMillis();
                                if (currentTime - streams.get(key).lastReceivedPacketMs < PERIOD_WAITING_PACKET) {
                                    if (streams.get(key).isTriggered) {
                                        limitedSendingRequest(key, false, currentTime);
                                        isStopTimer = false;
                                    }
                                } else {
                                    streams.get(key).isTriggered = false;
                                }
                            }

                        }
                        // The null check covers a tick already queued by runLater after stop() or
                        // an earlier tick cancelled the timer.
                        if ((isStopTimer) && (timerCheckRecieved != null)) {
                            timerCheckRecieved.cancel();
                            timerCheckRecieved = null;
                        }
                    }

                });
            }
        }, 0, PERIOD_TIMER_MS);
    }

    /**
     * Turn on streaming and defining its configuration.
     * @param streamName name of the stream (must be from available streams)
     * @param startStopFlag true to begin, false - to stop stream
     * @param streamRate the selected rate in Hertz
     */
    public void switchStatusTelemetry(final String streamName, final boolean startStopFlag, final int streamRate) {
        // Streams are matched by name, so an unknown name changes nothing but still starts the
        // timer. Start records the turn-on time and clears the turn-off time; stop does the
        // reverse. The rate is stored and used for every later request of this stream, stop
        // requests included.
        for (Integer key : streams.keySet()) {
            String sName = streams.get(key).getName();
            if (sName.equals(streamName)) {
                streams.get(key).streamRate = streamRate;
                streams.get(key).isPacketReceived = false;
                if (startStopFlag) {
                    streams.get(key).turnedOnTimestampMs = System.currentTimeMillis();
                    streams.get(key).turnedOffTimestampMs = 0;
                } else {
                    streams.get(key).turnedOnTimestampMs = 0;
                    streams.get(key).turnedOffTimestampMs = System.currentTimeMillis();
                }
            }
        }
        // RUN TIMER of control sending requests flow
        if (timerCheckRecieved == null) {
            scheduleTelemetryTimer();
        }
    }

    //  Sends msg_request_data_stream; "req_stream_id" is the stream key plus one
    private void sendRequest(String streamName, boolean startStopFlag, int streamRate) {
        msg_request_data_stream msg = new msg_request_data_stream();

        msg.target_component = 0;
        msg.target_system = 0;
        msg.req_message_rate = streamRate;

        boolean found = false;
        for (Integer key : streams.keySet()) {
            String sName = streams.get(key).getName();
            if (sName.equals(streamName)) {
                // Example: LOCAL_POS_TELEM has key 4, so it is requested as stream id 5.
                msg.req_stream_id = (short) (key + 1);
                found = true;
                break;
            }
        }
        // With no match, a warning is logged, req_stream_id is not set here, and the packet is
        // still sent.
        if (!found) {
            logger.warning("No stream found for stream name: " + streamName);
        }

        msg.start_stop = (short) (startStopFlag ? 1 : 0);

        MAVLinkPacket pack = msg.pack();
        ConnectionsManager.getInstance().sendMavlinkPacket(pack, 0);
    }

    /**
     * Remove all debug streams which will be registered again while after reloading parameters
     * @see ParamService.ParamServiceListener
     */
    public void deviceDisconnectedClear() {
        ArrayList<Integer> toRemove = new ArrayList<>();
        // Keys are collected first and removed after the loop, because removing from a HashMap
        // while iterating its keySet throws ConcurrentModificationException.
        for (Integer key : streams.keySet()) {
            if (streams.get(key).getType() == StreamType.Debug) {
                toRemove.add(key);
            }
        }
        for (Integer key : toRemove) {
            streams.remove(key);
        }
        // Cleared so the next whole parameter list creates the debug streams again from key 31.
        debugStreamsInitialized = false;
    }

    /**
     * Implementation of telemetry receiving subscriber:
     * <ul>
     * <li> (27 - IMU data)
     * <li> (30 - Attitude)
     * <li> (32 - Local position)
     * <li> (132 - Distance sensor)
     * <li> (250 - Debug vector/value)
     * </ul>
     * interface from PacketsCommutator
     * @see PacketsCommutator
     * @see PacketsSubscriber
     */
    @Override
    public synchronized void onReceiveMavPacket(MAVLinkPacket packet, int connectionID) {

        TelemetryStream stream = null;
        switch (packet.msgid) {
            case msg_raw_imu.MAVLINK_MSG_ID_RAW_IMU:
                stream = streams.get(1);
                break;
            case msg_attitude.MAVLINK_MSG_ID_ATTITUDE:
                stream = streams.get(2);
                break;
            case msg_local_position_ned.MAVLINK_MSG_ID_LOCAL_POSITION_NED:
                stream = streams.get(4);
                break;
            case msg_distance_sensor.MAVLINK_MSG_ID_DISTANCE_SENSOR:
                stream = streams.get(3);
                break;
            case msg_debug_vect.MAVLINK_MSG_ID_DEBUG_VECT:
                msg_debug_vect dbg_msg = new msg_debug_vect();
                dbg_msg.unpack(packet.payload);
                // Debug vectors are routed by their name bytes. The first byte must be 's', and
                // the second byte is used directly as the stream key, so a second byte of 7 feeds
                // ROLL_RATE_PID_TELEM. Java bytes are signed, so byte values above 127 become
                // negative keys and never match. Any other debug vector leaves stream null.
                if (dbg_msg.name[0] == (byte)'s') {
                    int id = dbg_msg.name[1];
                    if (streams.containsKey(id))
                        stream = streams.get(id);
                    else
                        logger.info(String.format("No telemetry stream with id: %d", id));
                }
                break;
        }

        long currentTime = System.currentTimeMillis();
        if (stream != null) {
            // Set before addData. The timer compares it with turnedOnTimestampMs to tell whether
            // any packet arrived since turn-on. It also compares it with the current time to
            // decide when a turned-off stream has gone quiet.
            stream.lastReceivedPacketMs = System.currentTimeMillis();
            stream.isPacketReceived = true;
            stream.addData(packet);

            // A turned-off stream that still delivers packets more than PERIOD_WAITING_PACKET
            // after the switch is reported to its switch listeners as on again. Clearing
            // turnedOffTimestampMs makes this report happen once. A listener list must be
            // registered under the stream name.
            if (stream.turnedOffTimestampMs != 0) {
                if (((currentTime - stream.turnedOffTimestampMs) > PERIOD_WAITING_PACKET)) {
                    if (stream.isPacketReceived) {
                        for (int i = 0; i < streamSwitchingListenerMap.get(stream.name).size(); i++) {
                            streamSwitchingListenerMap.get(stream.name).get(i).streamSwitched(stream.name, true);
                        }
                        stream.turnedOffTimestampMs = 0;
                    }
                }
            }
        }

        // Every subscribed packet reaches the listeners, with null when no stream matched, so
        // telemetryStreamUpdated must accept a null stream.
        for (TelemetryReceiveListener listener : listeners) {
            listener.telemetryStreamUpdated(stream);
        }
    }
}
