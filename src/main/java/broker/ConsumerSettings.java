/*
 * Gathers the Kafka consumer settings that ResponseConsumer turns into client properties. It reads
 * brokers, group and processor definitions from BrokerConfig and keeps fixed defaults for the
 * rest.
 */
package broker;

import com.zaltatia.broker.Broker;

import java.util.Arrays;

import org.apache.kafka.common.serialization.StringDeserializer;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConsumerSettings {
    String bootstrapServers = "kafka1.broker.example:9092";
    String groupId = "unknown";
    String keyDeserializer = StringDeserializer.class.getName();
    String valueDeserializer = StringDeserializer.class.getName();
    Integer maxPollRecords = 1000;
    String enableAutoCommit = "false";
    String autoOffsetReset = "latest";
    int pollTimeout = 1000;
    String responseTopic = "";
    JSONObject otherProcessor;
    private Logger logger = LoggerFactory.getLogger("Broker");

    ConsumerSettings(){
        try{
            try{
                // getBrokers returns an empty string when the file lacks brokers, so this default
                // survives only if BrokerConfig itself throws.
                bootstrapServers = BrokerConfig.getInstance().getBrokers();
            } catch (Exception e){

            }
            try {
                groupId = BrokerConfig.getInstance().getConfig().getString("groupID");
            } catch (Exception e) {
                Broker.getInstance().getLogger().warn("groupID is not config, default is used!!");
                // Example: gameId abc gives group abc, which becomes abcConsumer once
                // ResponseConsumer appends its suffix.
                groupId = BrokerConfig.getInstance().getGameId();
            }
            if (groupId == null){
                groupId = "unknown";
            }
            // Example: gameId abc gives topic abcResponse.
            responseTopic =  BrokerConfig.getInstance().getGameId() + "Response";
            try {
                otherProcessor = BrokerConfig.getInstance().getConfig().getJSONObject("otherProcessor");
            } catch (Exception e) {
                // null tells ResponseConsumer to skip loading listeners.
                otherProcessor = null;
            }
        } catch (Exception e){
            logger.error("Exception: " + e.getMessage() + "\nStackTrace: " + Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
        }

    }
}
