/*
 * The firmware side of the drone stand-in: takes a firmware file as the drone's flight controller
 * (main link) or ESP module (its own channel) does. DATA_TRANSMISSION_HANDSHAKE starts a transfer
 * (type 1 ESP, 2 STM, size, part count) and is answered with its result in jpg_quality (0 accepted,
 * 1 invalid size, 2 need restart); each ENCAPSULATED_DATA part is answered with its seqnr; the last
 * part is answered with the handshake again (jpg_quality 0: every part arrived, 4: some missing),
 * and a STATUSTEXT tells what was received (size and CRC-32).
 * Modes (--firmware=): accept, silent (no answer at all), restart (refuses: needs a restart).
 */
package standin;

import com.MAVLink.MAVLinkMessage;
import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_data_transmission_handshake;
import com.MAVLink.common.msg_encapsulated_data;

import java.util.function.Consumer;
import java.util.zip.CRC32;

final class FirmwareReceiver {
    static final String[] MODES = {"accept", "silent", "restart"};
    private static final int PART = 253;
    private static final long[] CAPACITY = {0, 2 * 1024 * 1024, 512 * 1024};   // by type: ESP 2 MB, STM 512 KB
    private static final String[] NAMES = {"", "ESP", "STM"};

    private final String mode;
    private final Consumer<MAVLinkMessage> send;
    private final Consumer<String> statusText;
    private msg_data_transmission_handshake transfer;
    private byte[] image;
    private boolean[] received;
    private int receivedCount;

    FirmwareReceiver(String mode, Consumer<MAVLinkMessage> send, Consumer<String> statusText) {
        this.mode = mode == null ? "accept" : mode;
        this.send = send;
        this.statusText = statusText;
    }

    synchronized void handle(MAVLinkPacket packet) {
        if (mode.equals("silent")) return;
        if (packet.msgid == msg_data_transmission_handshake.MAVLINK_MSG_ID_DATA_TRANSMISSION_HANDSHAKE) {
            msg_data_transmission_handshake start = new msg_data_transmission_handshake();
            start.unpack(packet.payload);
            int type = start.type == 1 || start.type == 2 ? start.type : 0;
            boolean sizeOk = type != 0 && start.size > 0 && start.size <= CAPACITY[type]
                    && start.packets == (start.size + PART - 1) / PART;
            start.jpg_quality = (short) (mode.equals("restart") ? 2 : sizeOk ? 0 : 1);
            send.accept(start);
            if (start.jpg_quality != 0) {
                statusText.accept(String.format("Firmware of %d bytes refused: %s", start.size,
                        start.jpg_quality == 2 ? "restart needed" : "invalid size"));
                transfer = null;
                return;
            }
            if (transfer == null || transfer.size != start.size || transfer.type != start.type) {
                transfer = start;
                image = new byte[(int) start.size];
                received = new boolean[start.packets];
                receivedCount = 0;
                statusText.accept(String.format("%s firmware: receiving %d bytes", NAMES[type], start.size));
            }
        } else if (packet.msgid == msg_encapsulated_data.MAVLINK_MSG_ID_ENCAPSULATED_DATA && transfer != null) {
            msg_encapsulated_data part = new msg_encapsulated_data();
            part.unpack(packet.payload);
            if (part.seqnr >= received.length) return;
            if (!received[part.seqnr]) {
                received[part.seqnr] = true;
                receivedCount++;
                System.arraycopy(part.data, 0, image, part.seqnr * PART, Math.min(PART, image.length - part.seqnr * PART));
            }
            msg_encapsulated_data answer = new msg_encapsulated_data();
            answer.seqnr = part.seqnr;
            send.accept(answer);
            if (part.seqnr == received.length - 1) finish();
        }
    }

    private void finish() {
        boolean complete = receivedCount == received.length;
        transfer.jpg_quality = (short) (complete ? 0 : 4);
        transfer.packets = receivedCount;
        send.accept(transfer);
        CRC32 crc = new CRC32();
        crc.update(image);
        statusText.accept(complete
                ? String.format("%s firmware received: %d bytes, crc32 %08x", NAMES[transfer.type], image.length, crc.getValue())
                : String.format("%s firmware incomplete: %d of %d parts", NAMES[transfer.type], receivedCount, received.length));
        transfer = null;
    }
}
