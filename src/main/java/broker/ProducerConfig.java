/*
 * Collects Kafka producer and send-pool settings from the shared BrokerConfig JSON, falling back
 * to built-in values one key at a time. Every key is read in its own try, so one missing or
 * mistyped entry leaves the others unaffected. The client id is the game id with Producer
 * appended.
 */
package broker;

import java.util.Arrays;

import org.apache.kafka.common.serialization.StringSerializer;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProducerConfig {
    public String bootstrapServers = "kafka1.broker.example:9092";
    public String clientId = "unknown";
    public String keySerializer = StringSerializer.class.getName();
    public String valueSerializer = StringSerializer.class.getName();
    public String requestTopic = "";
    public String logTopic = "";
    public String acks = "1";
    /**
     * Fields without an initializer get their fallback only inside the constructor; if
     * BrokerConfig.getInstance throws first, they stay 0 or false.
     */
    public int maxLogInQueue;
    public int maxFail;
    public int maxAll;
    public int requestTimeout = 15000;
    public int minSendThreads;
    public int maxSendThreads;
    public int keepAliveTime;
    public int workerNum;
    private Logger logger = LoggerFactory.getLogger("Broker");

    public int lingerMs;
    public boolean queueOnlyDisableUser;

    public ProducerConfig(){
        try{

            // config is null when the file was unreadable; each getter then throws
            // NullPointerException into its own catch, and the fallback applies.
            JSONObject config = BrokerConfig.getInstance().getConfig();
            try{
                // An absent brokers key yields an empty string here rather than the default above.
                bootstrapServers = BrokerConfig.getInstance().getBrokers();
            } catch (Exception e){

            }
            // Example: gameId abc gives client id abcProducer.
            clientId =  BrokerConfig.getInstance().getGameId() +"Producer";

            try{
                this.requestTopic = config.getString("requestTopic");
            } catch(Exception e){
                this.requestTopic = "request";
            }

            try{
                this.logTopic = config.getString("logTopic");
            } catch(Exception e){
                this.logTopic = "logGame";
            }

            try{
                // requestTimeout and acks have no fallback in their catch blocks and keep 15000
                // and 1 when missing.
                this.requestTimeout = config.getInt("requestTimeout");
            } catch(Exception e){

            }
            try{
                this.minSendThreads = config.getInt("minSendThreadSize");
            } catch(Exception e){
                this.minSendThreads = 1;
            }
            try{
                this.maxSendThreads = config.getInt("maxSendThreadSize");
            } catch(Exception e){
                this.maxSendThreads = 2;
            }
            try{
                this.keepAliveTime = config.getInt("keepAliveTime");
            } catch(Exception e){
                this.keepAliveTime = 60;
            }

            try{
                this.workerNum = config.getInt("workerNum");
            } catch(Exception e){
                this.workerNum = 10;
            }

            try{
                // The key includes the dot, matching Kafka's own linger.ms property name.
                this.lingerMs = config.getInt("linger.ms");
            } catch(Exception e){
                this.lingerMs = 0;
            }

            try{
                this.maxLogInQueue = config.getInt("maxLogInQueue");
            } catch(Exception e){
                this.maxLogInQueue = 200000;
            }

            try{
                this.maxFail = config.getInt("maxFail");
            } catch(Exception e){
                this.maxFail = 6000000;
            }

            try{
                this.maxAll = config.getInt("maxAll");
            } catch(Exception e){
                this.maxAll = 8000000;
            }

            try{
                this.queueOnlyDisableUser = config.getBoolean("queueOnlyDisableUser");
            } catch(Exception e){
                this.queueOnlyDisableUser = false;
            }
            try{
                this.acks = config.getString("acks");
            } catch(Exception e){

            }

        } catch (Exception e){
            logger.error("Exception: " + e.getMessage() + "\nStackTrace: " + Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
        }

    }
}
