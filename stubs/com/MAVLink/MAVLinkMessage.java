/*
 * Stand-in for the MAVLink Java library's message base class. Each message of the common dialect
 * that the program uses is defined here once, with its fields in wire order (the spec's order
 * sorted by type size, extensions left out); pack() and unpack() and the message's CRC_EXTRA all
 * follow from that definition.
 */
package com.MAVLink;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public abstract class MAVLinkMessage {

    /**
     * Only these message ids are known; for any other id pack, unpack and crcExtra hit a missing
     * map entry and throw, while the MAVLink library has a class for each message of the dialect.
     */
    private static final Map<Integer, String> DEFINITIONS = new HashMap<>();
    static {
        DEFINITIONS.put(0, "HEARTBEAT uint32_t custom_mode, uint8_t type, uint8_t autopilot, uint8_t base_mode, uint8_t system_status, uint8_t mavlink_version");
        DEFINITIONS.put(1, "SYS_STATUS uint32_t onboard_control_sensors_present, uint32_t onboard_control_sensors_enabled, uint32_t onboard_control_sensors_health, uint16_t load, uint16_t voltage_battery, int16_t current_battery, uint16_t drop_rate_comm, uint16_t errors_comm, uint16_t errors_count1, uint16_t errors_count2, uint16_t errors_count3, uint16_t errors_count4, int8_t battery_remaining");
        DEFINITIONS.put(20, "PARAM_REQUEST_READ int16_t param_index, uint8_t target_system, uint8_t target_component, char[16] param_id");
        DEFINITIONS.put(22, "PARAM_VALUE float param_value, uint16_t param_count, uint16_t param_index, char[16] param_id, uint8_t param_type");
        DEFINITIONS.put(23, "PARAM_SET float param_value, uint8_t target_system, uint8_t target_component, char[16] param_id, uint8_t param_type");
        DEFINITIONS.put(27, "RAW_IMU uint64_t time_usec, int16_t xacc, int16_t yacc, int16_t zacc, int16_t xgyro, int16_t ygyro, int16_t zgyro, int16_t xmag, int16_t ymag, int16_t zmag");
        DEFINITIONS.put(30, "ATTITUDE uint32_t time_boot_ms, float roll, float pitch, float yaw, float rollspeed, float pitchspeed, float yawspeed");
        DEFINITIONS.put(32, "LOCAL_POSITION_NED uint32_t time_boot_ms, float x, float y, float z, float vx, float vy, float vz");
        DEFINITIONS.put(66, "REQUEST_DATA_STREAM uint16_t req_message_rate, uint8_t target_system, uint8_t target_component, uint8_t req_stream_id, uint8_t start_stop");
        DEFINITIONS.put(70, "RC_CHANNELS_OVERRIDE uint16_t chan1_raw, uint16_t chan2_raw, uint16_t chan3_raw, uint16_t chan4_raw, uint16_t chan5_raw, uint16_t chan6_raw, uint16_t chan7_raw, uint16_t chan8_raw, uint8_t target_system, uint8_t target_component");
        DEFINITIONS.put(75, "COMMAND_INT float param1, float param2, float param3, float param4, int32_t x, int32_t y, float z, uint16_t command, uint8_t target_system, uint8_t target_component, uint8_t frame, uint8_t current, uint8_t autocontinue");
        DEFINITIONS.put(76, "COMMAND_LONG float param1, float param2, float param3, float param4, float param5, float param6, float param7, uint16_t command, uint8_t target_system, uint8_t target_component, uint8_t confirmation");
        DEFINITIONS.put(130, "DATA_TRANSMISSION_HANDSHAKE uint32_t size, uint16_t width, uint16_t height, uint16_t packets, uint8_t type, uint8_t payload, uint8_t jpg_quality");
        DEFINITIONS.put(131, "ENCAPSULATED_DATA uint16_t seqnr, uint8_t[253] data");
        DEFINITIONS.put(132, "DISTANCE_SENSOR uint32_t time_boot_ms, uint16_t min_distance, uint16_t max_distance, uint16_t current_distance, uint8_t type, uint8_t id, uint8_t orientation, uint8_t covariance");
        DEFINITIONS.put(250, "DEBUG_VECT uint64_t time_usec, float x, float y, float z, char[10] name");
        DEFINITIONS.put(253, "STATUSTEXT uint8_t severity, char[50] text");
    }

    private static final Map<Integer, Integer> CRC_EXTRAS = new HashMap<>();
    private static final Map<Integer, Integer> LENGTHS = new HashMap<>();
    // Each message's fields in wire order, as {type, name}
    private static final Map<Integer, String[][]> FIELDS = new HashMap<>();
    static {
        for (Map.Entry<Integer, String> def : DEFINITIONS.entrySet()) {
            String[] nameAndFields = def.getValue().split(" ", 2);
            int crc = 0xFFFF;
            crc = accumulate(nameAndFields[0] + " ", crc);
            int length = 0;
            String[] fieldDefinitions = nameAndFields[1].split(", ");
            String[][] fields = new String[fieldDefinitions.length][];
            for (int i = 0; i < fields.length; i++) {
                String[] typeAndName = fields[i] = fieldDefinitions[i].split(" ");
                String type = baseType(typeAndName[0]);
                int count = arrayLength(typeAndName[0]);
                crc = accumulate(type + " ", crc);
                crc = accumulate(typeAndName[1] + " ", crc);
                if (count > 0) {
                    crc = MAVLinkPacket.accumulate((byte) count, crc);
                }
                // Lengths and CRC_EXTRA are derived from these strings at class load rather than
                // held as constants in each message class; COMMAND_LONG, for example, gives seven
                // floats of 4 bytes, one uint16_t of 2 and three uint8_t of 1, so 33.
                length += typeSize(type) * Math.max(count, 1);
            }
            CRC_EXTRAS.put(def.getKey(), (crc & 0xFF) ^ (crc >> 8));
            LENGTHS.put(def.getKey(), length);
            FIELDS.put(def.getKey(), fields);
        }
    }

    public int msgid;

    protected MAVLinkMessage(int msgid) {
        this.msgid = msgid;
    }

    static boolean isKnown(int msgid) {
        return DEFINITIONS.containsKey(msgid);
    }

    static int crcExtra(int msgid) {
        return CRC_EXTRAS.get(msgid);
    }

    public MAVLinkPacket pack() {
        MAVLinkPacket packet = new MAVLinkPacket(LENGTHS.get(msgid));
        packet.msgid = msgid;
        ByteBuffer buf = packet.payload.buffer();
        buf.clear();
        try {
            for (String[] typeAndName : fields()) {
                // Fields are found by reflection, so a subclass needs a public field named exactly
                // as in its definition, or pack and unpack throw IllegalStateException; the
                // library's message classes write their own fields instead.
                Field f = getClass().getField(typeAndName[1]);
                int count = arrayLength(typeAndName[0]);
                if (count > 0) {
                    byte[] value = (byte[]) f.get(this);
                    for (int i = 0; i < count; i++) {
                        buf.put(value != null && i < value.length ? value[i] : 0);
                    }
                    continue;
                }
                switch (typeAndName[0]) {
                    case "int8_t": case "char": buf.put(f.getByte(this)); break;
                    case "uint8_t": buf.put((byte) f.getShort(this)); break;
                    case "int16_t": buf.putShort(f.getShort(this)); break;
                    case "uint16_t": buf.putShort((short) f.getInt(this)); break;
                    case "int32_t": buf.putInt(f.getInt(this)); break;
                    case "uint32_t": buf.putInt((int) f.getLong(this)); break;
                    case "uint64_t": case "int64_t": buf.putLong(f.getLong(this)); break;
                    case "float": buf.putFloat(f.getFloat(this)); break;
                    default: throw new IllegalStateException("type " + typeAndName[0]);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return packet;
    }

    /**
     * A payload shorter than the definition reads as zeros past its end.
     */
    public void unpack(MAVLinkPayload payload) {
        byte[] bytes = new byte[LENGTHS.get(msgid)];
        byte[] received = payload.array();
        System.arraycopy(received, 0, bytes, 0, Math.min(received.length, bytes.length));
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(payload.buffer().order());
        try {
            for (String[] typeAndName : fields()) {
                Field f = getClass().getField(typeAndName[1]);
                int count = arrayLength(typeAndName[0]);
                if (count > 0) {
                    byte[] value = new byte[count];
                    buf.get(value);
                    f.set(this, value);
                    continue;
                }
                switch (typeAndName[0]) {
                    case "int8_t": case "char": f.setByte(this, buf.get()); break;
                    case "uint8_t": f.setShort(this, (short) (buf.get() & 0xFF)); break;
                    case "int16_t": f.setShort(this, buf.getShort()); break;
                    case "uint16_t": f.setInt(this, buf.getShort() & 0xFFFF); break;
                    case "int32_t": f.setInt(this, buf.getInt()); break;
                    case "uint32_t": f.setLong(this, buf.getInt() & 0xFFFFFFFFL); break;
                    case "uint64_t": case "int64_t": f.setLong(this, buf.getLong()); break;
                    case "float": f.setFloat(this, buf.getFloat()); break;
                    default: throw new IllegalStateException("type " + typeAndName[0]);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private String[][] fields() {
        return FIELDS.get(msgid);
    }

    private static String baseType(String type) {
        int bracket = type.indexOf('[');
        return bracket < 0 ? type : type.substring(0, bracket);
    }

    private static int arrayLength(String type) {
        int bracket = type.indexOf('[');
        return bracket < 0 ? 0 : Integer.parseInt(type.substring(bracket + 1, type.length() - 1));
    }

    private static int typeSize(String type) {
        switch (type) {
            case "uint64_t": case "int64_t": return 8;
            case "uint32_t": case "int32_t": case "float": return 4;
            case "uint16_t": case "int16_t": return 2;
            default: return 1;
        }
    }

    private static int accumulate(String text, int crc) {
        for (byte b : text.getBytes(java.nio.charset.StandardCharsets.US_ASCII)) {
            crc = MAVLinkPacket.accumulate(b, crc);
        }
        return crc;
    }
}
