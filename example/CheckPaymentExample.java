// The library's example, doing a game server's part: it registers itself with Broker.setProcess,
// sends a payment check for each user id on its command line, prints each answer as it arrives,
// then prints the version and the cached payment state of each id, and exits.
// Run from the project's root, with the services up (bash stubs/services start) and after mvn compile:
//   java -cp target/classes:$(cat target/services/classpath.txt) example/CheckPaymentExample.java 42 7
import com.zaltatia.broker.Broker;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CheckPaymentExample {
    private static final CheckPaymentExample instance = new CheckPaymentExample();
    private final Semaphore answers = new Semaphore(0);

    public static CheckPaymentExample getInstance() {
        return instance;
    }

    public void onCheckPayment(String response) {
        System.out.println("answer: " + response);
        answers.release();
    }

    public static void main(String[] args) throws Exception {
        Broker broker = Broker.getInstance();
        broker.setProcess(CheckPaymentExample.class, "onCheckPayment");
        int sent = 0;
        for (String userId : args) {
            try {
                broker.sendCheckPayment(userId, "check");
                sent++;
            } catch (Exception e) {
                System.out.println(userId + ": " + e.getMessage());
            }
        }
        instance.answers.tryAcquire(sent, 30, TimeUnit.SECONDS);
        System.out.println("version: " + broker.getVersion());
        for (String userId : args) {
            try {
                System.out.println(userId + ": enable " + broker.getEnablePayment(userId) + ", detail \""
                        + broker.getDetailPayment(userId) + "\"");
            } catch (Exception e) {
                System.out.println(userId + ": " + e.getMessage());
            }
        }
        System.exit(0);
    }
}
