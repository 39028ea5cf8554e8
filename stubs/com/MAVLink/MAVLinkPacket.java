/*
 * Stand-in for the MAVLink Java library's packet class (com.MAVLink.MAVLinkPacket), which no
 * registry serves. MAVLink v1 framing: start byte 0xFE, length, sequence, system id, component id,
 * message id, little-endian payload, then the X.25 checksum over everything after the start byte
 * and the message's CRC_EXTRA.
 */
package com.MAVLink;

public class MAVLinkPacket {
    public static final int MAVLINK_STX = 0xFE;
    public static final int HEADER_LEN = 6;

    public int len;
    public int seq;
    public int sysid = 255;
    public int compid = 190;
    public int msgid;
    public MAVLinkPayload payload;

    public MAVLinkPacket(int payloadLength) {
        len = payloadLength;
        payload = new MAVLinkPayload(payloadLength);
    }

    /**
     * Whole frame, ready for the link.
     */
    public byte[] encodePacket() {
        byte[] frame = new byte[HEADER_LEN + len + 2];
        frame[0] = (byte) MAVLINK_STX;
        frame[1] = (byte) len;
        frame[2] = (byte) seq;
        frame[3] = (byte) sysid;
        frame[4] = (byte) compid;
        frame[5] = (byte) msgid;
        System.arraycopy(payload.array(), 0, frame, HEADER_LEN, len);
        int crc = checksum(frame, 1, HEADER_LEN - 1 + len, MAVLinkMessage.crcExtra(msgid));
        frame[HEADER_LEN + len] = (byte) crc;
        frame[HEADER_LEN + len + 1] = (byte) (crc >> 8);
        return frame;
    }

    static int checksum(byte[] data, int offset, int count, int crcExtra) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + count; i++) {
            crc = accumulate(data[i], crc);
        }
        return accumulate((byte) crcExtra, crc);
    }

    /**
     * One step of the X.25 (CRC-16/MCRF4XX) checksum that MAVLink uses.
     */
    static int accumulate(byte b, int crc) {
        int tmp = (b & 0xFF) ^ (crc & 0xFF);
        tmp = (tmp ^ (tmp << 4)) & 0xFF;
        return ((crc >> 8) ^ (tmp << 8) ^ (tmp << 3) ^ (tmp >> 4)) & 0xFFFF;
    }
}
