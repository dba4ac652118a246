/*
 * Pairs a message key with a handler built through the class's no-argument constructor, and passes
 * on only the messages whose key equals it exactly.
 */
package broker;

public class ListenerEntry {
    private MessageHandler handler;
    private String key;

    ListenerEntry(String key, Class handlerClass) {
        this.key = key;
        try {
            this.handler = (MessageHandler) handlerClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void dispatch(String key, String message) {
        if (this.key.equals(key)) {
            handler.handleMessage(message);
        }
    }
}
