package com.zaltatia.broker;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The game server's part in the tests: Broker hands it the payment answers, as setProcess asks.
 */
public class GameServer {
    private static final GameServer instance = new GameServer();
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    public static GameServer getInstance() {
        return instance;
    }

    public void onCheckPayment(String response) {
        answers.add(response);
    }

    /** Starts the Broker as a game server does, once its version update is answered. */
    static Broker broker() throws InterruptedException {
        Broker broker = Broker.getInstance();
        broker.setProcess(GameServer.class, "onCheckPayment");
        for (int i = 0; i < 300 && broker.getVersion() == -1; i++) {
            Thread.sleep(100);
        }
        return broker;
    }

    /** Waits up to 30 seconds for this answer, passing over the others. */
    static boolean awaitAnswer(String expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        String answer;
        while ((answer = instance.answers.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (answer.equals(expected)) {
                return true;
            }
        }
        return false;
    }
}
