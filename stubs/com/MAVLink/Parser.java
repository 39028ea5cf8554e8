/*
 * Stand-in for the MAVLink Java library's frame parser: takes the link's bytes one by one and
 * returns each whole MAVLink v1 frame whose checksum holds. Frames of unknown messages and frames
 * with a bad checksum are dropped.
 */
package com.MAVLink;

public class Parser {
    private final byte[] frame = new byte[MAVLinkPacket.HEADER_LEN + 255 + 2];
    private int received = 0;

    public MAVLinkPacket mavlink_parse_char(int c) {
        byte b = (byte) c;
        if (received == 0 && (b & 0xFF) != MAVLinkPacket.MAVLINK_STX) {
            return null;
        }
        frame[received++] = b;
        if (received < MAVLinkPacket.HEADER_LEN) {
            return null;
        }
        int len = frame[1] & 0xFF;
        if (received < MAVLinkPacket.HEADER_LEN + len + 2) {
            return null;
        }
        received = 0;
        int msgid = frame[5] & 0xFF;
        if (!MAVLinkMessage.isKnown(msgid)) {
            return null;
        }
        int crc = MAVLinkPacket.checksum(frame, 1, MAVLinkPacket.HEADER_LEN - 1 + len, MAVLinkMessage.crcExtra(msgid));
        int frameCrc = (frame[MAVLinkPacket.HEADER_LEN + len] & 0xFF) | (frame[MAVLinkPacket.HEADER_LEN + len + 1] & 0xFF) << 8;
        if (crc != frameCrc) {
            return null;
        }
        MAVLinkPacket packet = new MAVLinkPacket(len);
        packet.seq = frame[2] & 0xFF;
        packet.sysid = frame[3] & 0xFF;
        packet.compid = frame[4] & 0xFF;
        packet.msgid = msgid;
        System.arraycopy(frame, MAVLinkPacket.HEADER_LEN, packet.payload.array(), 0, len);
        return packet;
    }
}
