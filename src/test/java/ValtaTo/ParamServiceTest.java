/*
 * Drives ParamService against the loopback drone, and checks OnboardParameter's rules on their
 * own. The first test answers the service's PARAM_REQUEST_READ messages with PARAM_VALUE replies
 * built by value(), and leaves one request unanswered to see it asked for again. It then changes a
 * value and echoes it back only after two PARAM_SET repeats, while listener latches record the
 * whole list, the ack and allAcked. The service is stopped in a finally block so it stops sending
 * requests.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_param_request_read;
import com.MAVLink.common.msg_param_set;
import com.MAVLink.common.msg_param_value;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import tech.lanvatec.Utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ParamServiceTest {

    /**
     * Array positions are the param_index values; each name must fit in the first 12 bytes of
     * param_id, since bytes 12 to 15 hold the bounds.
     */
    static final String[] NAMES = {"Headfree", "RateRoll_P", "_dbgStreams"};

    static msg_param_value value(int index, float value) {
        msg_param_value msg = new msg_param_value();
        byte[] name = NAMES[index].getBytes();
        // The names are ASCII, so getBytes gives one byte per character, and the rest of the first
        // 12 bytes keep their zero defaults.
        System.arraycopy(name, 0, msg.param_id, 0, name.length);
        // bounds -200..1000 in the last four bytes
        msg.param_id[12] = (byte) 0xFF;
        msg.param_id[13] = (byte) 0x38;
        msg.param_id[14] = (byte) 0x03;
        msg.param_id[15] = (byte) 0xE8;
        msg.param_value = value;
        // Every reply carries the count of 3, matching NAMES.
        msg.param_count = NAMES.length;
        msg.param_index = index;
        return msg;
    }

    @Test
    void fetchesWholeListAndResendsChangeUntilEchoed() throws Exception {
        LoopbackPeer drone = LoopbackPeer.drone();
        ParamService service = ParamService.getInstance();
        service.initialize(ConnectionsManager.getInstance());
        service.eraseAllParameters();
        CountDownLatch wholeList = new CountDownLatch(1);
        CountDownLatch acked = new CountDownLatch(1);
        CountDownLatch allAcked = new CountDownLatch(1);
        service.addListener(new ParamService.ParamServiceListener() {
            public void wholeParamsListReceived(Map<String, OnboardParameter> params) { wholeList.countDown(); }
            public void paramAcked(OnboardParameter param, boolean isRestoringDefault) { acked.countDown(); }
            public void paramUpdated(OnboardParameter param) { }
            public void allAcked() { allAcked.countDown(); }
        });
        // Cleared before start, so a request left from an earlier test isn't taken as the first
        // one.
        drone.clear();
        service.start();
        try {
            // The first request is index 0; its answer seeds the list of 3
            msg_param_request_read request = new msg_param_request_read();
            request.unpack(drone.await(msg_param_request_read.MAVLINK_MSG_ID_PARAM_REQUEST_READ, 2000).payload);
            assertEquals(0, request.param_index);
            drone.send(value(0, 0f), 1, 1);
            // Index 1 is asked for and left unanswered; index 2 is answered; 1 must be asked again
            int asksForOne = 0;
            long end = System.currentTimeMillis() + 5000;
            while (!service.isAllSynchronized() && System.currentTimeMillis() < end) {
                MAVLinkPacket packet = drone.await(msg_param_request_read.MAVLINK_MSG_ID_PARAM_REQUEST_READ, 100);
                if (packet == null) continue;
                request.unpack(packet.payload);
                if (request.param_index == 2) drone.send(value(2, 2f), 1, 1);
                if (request.param_index == 1 && ++asksForOne == 2) drone.send(value(1, 0.5f), 1, 1);
            }
            assertTrue(wholeList.await(2, TimeUnit.SECONDS));
            assertEquals(3, service.getAllParams().size());
            assertEquals(-200f, service.getParameterByName("RateRoll_P").getMinValue());
            assertEquals(1000f, service.getParameterByName("RateRoll_P").getMaxValue());

            // 1200 is above the 1000 bound carried in the last four name bytes.
            assertFalse(service.modifyParameterValue("RateRoll_P", 1200f), "a value above the bound is refused");
            assertTrue(service.modifyParameterValue("RateRoll_P", 0.75f));
            msg_param_set set = new msg_param_set();
            // Two identical PARAM_SET messages must arrive before any echo, showing the change is
            // resent while unacknowledged.
            for (int i = 0; i < 2; i++) {
                set.unpack(drone.await(msg_param_set.MAVLINK_MSG_ID_PARAM_SET, 2000).payload);
                assertEquals("RateRoll_P", Utils.getTextFromBytes(set.param_id));
                assertEquals(0.75f, set.param_value);
            }
            assertFalse(service.getParameterByName("RateRoll_P").isAcked());
            // Echoing the new value at index 1 is the ack, which fires paramAcked and then
            // allAcked.
            drone.send(value(1, 0.75f), 1, 1);
            assertTrue(acked.await(2, TimeUnit.SECONDS));
            assertTrue(allAcked.await(2, TimeUnit.SECONDS));
            assertEquals(0.75f, service.getParameterByName("RateRoll_P").getNewValue());
        } finally {
            service.stop();
        }
    }

    @Test
    void parameterAckRestoreAndUpdateRules() {
        // Built with index 1 and value 0.5, which is the value restoreDefaultValue returns to
        // later.
        OnboardParameter param = new OnboardParameter("RateRoll_P", 1, 0.5f);
        param.setMinMaxBounds(0, 10);
        assertTrue(param.isAcked());
        assertFalse(param.modifyValue(-1));

        assertTrue(param.modifyValue(2));
        // While a change to 2 is pending, an incoming 1 neither updates nor acks; only 2 acks.
        assertFalse(param.isValueUpdated(1), "no update while a change is pending");
        assertFalse(param.tryAckNewValue(1), "another value is no ack");
        assertTrue(param.tryAckNewValue(2));

        assertTrue(param.restoreDefaultValue());
        assertTrue(param.isRestoringDefault());
        assertEquals(0.5f, param.getNewValue());
        assertTrue(param.tryAckNewValue(0.5f));
        assertFalse(param.isRestoringDefault());

        // Once acked, a reported value equal to the current one is no update, while 3 is one and
        // becomes the new value.
        assertFalse(param.isValueUpdated(0.5f));
        assertTrue(param.isValueUpdated(3));
        assertEquals(3f, param.getNewValue());
    }
}
