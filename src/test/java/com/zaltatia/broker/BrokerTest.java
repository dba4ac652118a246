/*
 * Drives the shared Broker end to end against the running services. It covers payment checks
 * answered through the broker server, an answer fed straight to processResponse and then served
 * from the cache, the rejection of invalid game ids, and logTest output. Each test first calls
 * GameServer.broker, so the Broker is registered and has a version.
 */
package com.zaltatia.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import broker.BrokerConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Test;

/** Start, check payment, cached answer, invalid game and the payment test log, through Broker. */
public class BrokerTest {

    @Test
    public void checkPaymentIsAnsweredThroughTheBrokerServer() throws Exception {
        Broker broker = GameServer.broker();
        // The broker server answers UPDATEVERSION with its version argument, 1 by default; -1 here
        // means no answer came within GameServer.broker's wait.
        assertEquals("the UPDATEVERSION answer sets the version", 1, broker.getVersion());

        broker.sendCheckPayment("42", "check");
        broker.sendCheckPayment("7", "check");
        assertTrue(GameServer.awaitAnswer("42|false"));
        assertTrue(GameServer.awaitAnswer("7|false"));
        assertEquals("the answer is cached", Boolean.FALSE, broker.getEnablePayment("42"));
    }

    @Test
    public void enabledCurrentUserIsAnsweredFromTheCache() throws Exception {
        Broker broker = GameServer.broker();
        // This response enables user 5 with detail vip, carrying the current time and the broker's
        // own version; the broker server never enables payment, so only this entry can give true.
        broker.processResponse(System.currentTimeMillis() + "|5|true|" + broker.getVersion() + "|1|vip");

        assertEquals(Boolean.TRUE, broker.getEnablePayment("5"));
        assertEquals("vip", broker.getDetailPayment("5"));
        broker.sendCheckPayment("5", "check");
        // This true answer can come only from the entry set above, since every broker server
        // answer carries false.
        assertTrue(GameServer.awaitAnswer("5|true|vip"));

        // A time-derived id that is not cached gives a null enable state and an empty detail.
        String unknown = String.valueOf(System.nanoTime() % 1000000000);
        assertNull(broker.getEnablePayment(unknown));
        assertEquals("", broker.getDetailPayment(unknown));
    }

    @Test
    public void checkPaymentRejectsAnInvalidGameId() throws Exception {
        Broker broker = GameServer.broker();
        // gameId is private, so reflection swaps in each invalid value, and finally restores the
        // configured one for the later tests.
        Field gameId = BrokerConfig.class.getDeclaredField("gameId");
        gameId.setAccessible(true);
        Object configured = gameId.get(BrokerConfig.getInstance());
        try {
            for (String invalid : new String[] { null, "", "Unknown" }) {
                gameId.set(BrokerConfig.getInstance(), invalid);
                try {
                    broker.sendCheckPayment("42", "check");
                    fail("accepted gameId " + invalid);
                } catch (Exception e) {
                    assertEquals("invalid gameID", e.getMessage());
                }
            }
        } finally {
            gameId.set(BrokerConfig.getInstance(), configured);
        }
    }

    @Test
    public void logTestWritesToThePaymentLogger() throws Exception {
        Broker broker = GameServer.broker();
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            broker.logTest(42, true, "vip");
        } finally {
            System.setErr(err);
        }
        // The payment logger's line is expected on System.err, in the form userId|enable|detail.
        assertTrue(captured.toString(), captured.toString().contains("TestEnablePayment - 42|true|vip"));
    }
}
