/*
 * Callback that receives the raw string value of a matching record.
 */
package broker;

public interface MessageHandler {
    void handleMessage(String message);
}
