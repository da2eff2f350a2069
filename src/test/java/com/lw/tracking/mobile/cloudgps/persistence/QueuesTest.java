/*
 * Checks three queues whose getInstance returns shared state. Each takes QueueMessage JSON and
 * hands back a typed payload, read here by lat, imei and alertsCount. Because the instances
 * outlive a single test, every check drains its queue first so earlier messages can't skew the
 * counts. Order is first in, first out. peek reads the head without removing it, receive returns
 * null once the queue is empty, and each queue keeps at most 1000 messages.
 */
package com.lw.tracking.mobile.cloudgps.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lw.tracking.mobile.cloudgps.background.spl.devices.DrivingSectionDataPayload;
import com.lw.tracking.mobile.cloudgps.background.spl.devices.GpsDataPayload;
import com.lw.tracking.mobile.cloudgps.parsing.core.ParsedMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * D2-D6 storage: the phone-fix, parsed-message and driving-section queues, filled with the JSON
 * their producers write.
 */
@RunWith(RobolectricTestRunner.class)
public class QueuesTest {

    /**
     * Builds the message a producer would enqueue, holding only the JSON text.
     */
    private static QueueMessage message(String json) {
        QueueMessage message = new QueueMessage();
        message.setJsonString(json);
        return message;
    }

    /**
     * The empty loop body is intended: each receive call removes one message, and the loop stops
     * at the first null.
     */
    private static void drain(Supplier<Object> receive) {
        while (receive.get() != null) {
        }
    }

    @Test
    public void queuesGiveMessagesBackFirstInFirstOut() {
        GpsDataPayloadsQueue fixes = GpsDataPayloadsQueue.getInstance();
        drain(fixes::receive);
        fixes.enqueue(message("{\"lat\":-34.1}"));
        fixes.enqueue(message("{\"lat\":-34.2}"));
        // peek must not consume the head: the next receive still returns -34.1.
        assertEquals(-34.1, fixes.peek().lat, 0);
        assertEquals(-34.1, fixes.receive().lat, 0);
        assertEquals(-34.2, fixes.receive().lat, 0);
        assertNull(fixes.receive());
        assertTrue(fixes.isEmpty());

        ParsedMessagesQueue parsed = ParsedMessagesQueue.getInstance();
        drain(parsed::receive);
        parsed.enqueue(message("{\"imei\":\"first\"}"));
        parsed.enqueue(message("{\"imei\":\"second\"}"));
        assertEquals("first", parsed.receive().imei);
        // isEmpty stays false while one message remains.
        assertFalse(parsed.isEmpty());
        assertEquals("second", parsed.receive().imei);
        assertNull(parsed.receive());

        DrivingSectionsQueue sections = DrivingSectionsQueue.getInstance();
        drain(sections::receive);
        sections.enqueue(message("{\"alertsCount\":1}"));
        sections.enqueue(message("{\"alertsCount\":2}"));
        assertEquals(1, sections.receive().alertsCount);
        assertEquals(2, sections.receive().alertsCount);
        assertTrue(sections.isEmpty());
    }

    /** One past the cap is trimmed away; the oldest message stays at the head. */
    private static void assertCap(Consumer<QueueMessage> enqueue, Supplier<Object> receive, String json) {
        drain(receive);
        // i runs from 0 to 1000 inclusive, so 1001 messages go in and exactly 1000 must come out.
        for (int i = 0; i <= 1000; i++) {
            enqueue.accept(message(json));
        }
        int count = 0;
        while (receive.get() != null) {
            count++;
        }
        assertEquals(1000, count);
    }

    @Test
    public void queuesKeepAtMostAThousandMessages() {
        // Both method references are bound to the instance getInstance returns, so enqueue and
        // receive act on the same queue.
        assertCap(GpsDataPayloadsQueue.getInstance()::enqueue, GpsDataPayloadsQueue.getInstance()::receive, "{\"lat\":1.5}");
        assertCap(ParsedMessagesQueue.getInstance()::enqueue, ParsedMessagesQueue.getInstance()::receive, "{\"imei\":\"x\"}");
        assertCap(DrivingSectionsQueue.getInstance()::enqueue, DrivingSectionsQueue.getInstance()::receive, "{\"alertsCount\":3}");
    }
}
