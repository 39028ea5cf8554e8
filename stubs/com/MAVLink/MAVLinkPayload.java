/*
 * Stand-in for the MAVLink Java library's payload buffer: the message fields, little-endian, in
 * the wire order of the message definition.
 */
package com.MAVLink;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MAVLinkPayload {
    private final ByteBuffer buffer;

    public MAVLinkPayload(int size) {
        buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    ByteBuffer buffer() {
        return buffer;
    }

    byte[] array() {
        return buffer.array();
    }
}
