/*
 * Tests the Broker's ResponseConsumer on the game1Response topic. Records must reach handlers
 * registered by addProcessor or by the otherProcessor config, and malformed records must be
 * skipped. monitorConsumer must replace a closed consumer, and setIndex must move reading to
 * another partition. The private consumer field is read by reflection, so tests can close, join or
 * compare the live instance.
 */
package com.zaltatia.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import broker.MessageHandler;
import broker.ResponseConsumer;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

/** Processors, odd records, the partition switch and the dead consumer's replacement. */
public class ResponseConsumerTest {
    /**
     * Static, since handlers are registered by class, so every handler instance feeds this one
     * queue across tests.
     */
    static final BlockingQueue<String> scores = new LinkedBlockingQueue<>();

    public static class ScoreHandler implements MessageHandler {
        @Override
        public void handleMessage(String message) {
            scores.add(message);
        }
    }

    @Test
    public void processorsGetTheirRecordsAndOutliveTheConsumer() throws Exception {
        Broker broker = GameServer.broker();
        broker.addProcessor("score", ScoreHandler.class);
        broker.send("game1Response", "score", "s1");
        assertEquals("s1", scores.poll(30, TimeUnit.SECONDS));

        // Closing and joining stops the live consumer; monitorConsumer must then install a new
        // instance, and the processor registered earlier still gets s2.
        ResponseConsumer dead = consumer(broker);
        dead.close();
        dead.join(10000);
        broker.monitorConsumer();
        assertTrue(consumer(broker) != dead);
        broker.send("game1Response", "score", "s2");
        assertEquals("s2", scores.poll(30, TimeUnit.SECONDS));

        setIndex(broker, 0);
        broker.send("game1Response", "score", "s3");
        assertEquals("s3", scores.poll(30, TimeUnit.SECONDS));
    }

    @Test
    public void otherProcessorSettingsRegisterTheirHandlers() throws Exception {
        Broker broker = GameServer.broker();
        JSONObject config = broker.getConfig();
        // The otherProcessor entry maps a name to a handler class and the record key it handles;
        // finally removes it, so it reaches only this constructor.
        config.put("otherProcessor", new JSONObject().put("bonus",
                new JSONObject().put("classpath", ScoreHandler.class.getName()).put("key", "bonus")));
        ResponseConsumer consumer;
        try {
            consumer = new ResponseConsumer();
        } finally {
            config.remove("otherProcessor");
        }
        consumer.start();
        try {
            awaitVersionAnswer(consumer);
            broker.send("game1Response", "bonus", "b1");
            assertEquals("b1", scores.poll(30, TimeUnit.SECONDS));
        } finally {
            consumer.close();
            consumer.join(10000);
        }
    }

    @Test
    public void recordsWithoutKeyOrTimestampDoNotStopTheConsumer() throws Exception {
        Broker broker = GameServer.broker();
        // One record has no key and one has nothing after its #; the later payment check must
        // still be answered, so both are skipped.
        broker.send("game1Response", null, "no key");
        broker.send("game1Response", "game1", "x#");
        broker.sendCheckPayment("8", "check");
        assertTrue(GameServer.awaitAnswer("8|false"));
    }

    @Test
    public void setIndexMovesTheConsumerToAnotherPartition() throws Exception {
        Broker broker = GameServer.broker();
        try {
            setIndex(broker, 1);
            awaitVersionAnswer(consumer(broker));
            broker.sendCheckPayment("9", "check");
            assertTrue(GameServer.awaitAnswer("9|false"));
            // The broker server answers on the partition the request came on, so user 9's answer
            // must be on partition 1.
            SendTest.awaitRecord("game1Response", 1, r -> r.value().contains("|9|false|"));
        } finally {
            setIndex(broker, 0);
        }
    }

    /** The replaced consumer reads on until its poll ends; it is waited for, not to take our records. */
    private static void setIndex(Broker broker, int index) throws Exception {
        ResponseConsumer replaced = consumer(broker);
        broker.setIndex(index);
        replaced.join(10000);
    }

    /** Until the consumer has read the answer to its version update, so that it has a position. */
    private static void awaitVersionAnswer(ResponseConsumer consumer) throws InterruptedException {
        // Polls every 100 ms, for at most 30 seconds, until the message count rises above 0.
        for (int i = 0; i < 300 && consumer.getMessageCount() == 0; i++) {
            Thread.sleep(100);
        }
    }

    private static ResponseConsumer consumer(Broker broker) throws Exception {
        Field field = Broker.class.getDeclaredField("consumer");
        field.setAccessible(true);
        return (ResponseConsumer) field.get(broker);
    }
}
