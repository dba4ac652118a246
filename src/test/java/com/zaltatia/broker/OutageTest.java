/*
 * Checks that a record sent while Kafka is stopped reaches its topic once Kafka is back, and that
 * payment checks are still answered afterwards.
 */
package com.zaltatia.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Records sent while Kafka is down are delivered once it is back. */
public class OutageTest {

    @Test
    public void recordsSentWhileKafkaIsDownArriveAfterItIsBack() throws Exception {
        Broker broker = GameServer.broker();
        String topic = "outageTest" + System.currentTimeMillis();
        broker.send(topic, "k", "before");
        // Seeing the first record shows the topic exists and the producer works before the outage
        // begins.
        SendTest.awaitRecord(topic, 0, r -> r.value().equals("before"));

        services("stop", "kafka");
        broker.send(topic, "k", "during");
        Thread.sleep(3000);
        services("kafka");

        assertEquals("k", SendTest.awaitRecord(topic, 0, r -> r.value().equals("during")).key());
        broker.sendCheckPayment("11", "check");
        assertTrue(GameServer.awaitAnswer("11|false"));
    }

    /**
     * Runs the project's services script with these arguments and fails unless it exits with 0;
     * the test relies on "kafka" alone to start Kafka again.
     */
    private static void services(String... args) throws Exception {
        String[] command = new String[args.length + 2];
        command[0] = "bash";
        command[1] = "stubs/services";
        System.arraycopy(args, 0, command, 2, args.length);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
