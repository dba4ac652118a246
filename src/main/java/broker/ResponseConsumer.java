/*
 * Runs a Kafka consumer on its own thread that reads one partition of the game's response topic
 * and routes each record by its key. Records keyed with the game id go to Broker.processResponse,
 * with optional latency accounting. Records with any other key are offered to every registered
 * ListenerEntry. The constructor builds client properties from ConsumerSettings and BrokerConfig
 * and loads listeners from otherProcessor. start() then assigns the partition, asks Producer for a
 * version update, and polls until close() is called.
 */
package broker;

import com.zaltatia.broker.Broker;
import com.zaltatia.broker.producer.Producer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseConsumer extends Thread implements AutoCloseable {
    private Properties consumerProps;
    private ConsumerSettings settings;
    private KafkaConsumer<String, String> consumer;
    /**
     * volatile lets close() on another thread stop the poll loop; the loop sees the change after
     * the current poll returns, within pollTimeout.
     */
    private volatile boolean closed = false;
    private long messageCount = 0;
    /**
     * Both counters are updated only from handleRecord on the consumer thread.
     */
    private double totalLatency = 0;
    private ArrayList<ListenerEntry> listeners = new ArrayList<>();
    private Logger logger = LoggerFactory.getLogger("Broker");

    public ResponseConsumer() {
        this.settings = new ConsumerSettings();
        consumerProps = new Properties();
        consumerProps.put("bootstrap.servers", settings.bootstrapServers);
        // Example: group abc becomes abcConsumer. The group is used for offset commits, because
        // run assigns a partition directly instead of subscribing.
        consumerProps.put("group.id", settings.groupId + "Consumer");
        consumerProps.put("key.deserializer", settings.keyDeserializer);
        consumerProps.put("value.deserializer", settings.valueDeserializer);
        consumerProps.put("max.poll.records", settings.maxPollRecords);
        consumerProps.put("enable.auto.commit", settings.enableAutoCommit);
        consumerProps.put("auto.offset.reset", settings.autoOffsetReset);
        consumerProps.put("request.timeout.ms", BrokerConfig.getInstance().getRequestTimeout());
        // Added only when BrokerConfig reports secured, which is also the case when the file has
        // no security block.
        if (BrokerConfig.getInstance().isSecured()){
            consumerProps.put("security.protocol", BrokerConfig.getInstance().getProtocol());
            consumerProps.put("ssl.truststore.location", BrokerConfig.getInstance().getTruststoreLocation());
            consumerProps.put("ssl.truststore.password", BrokerConfig.getInstance().getTruststorePassword());
            consumerProps.put("ssl.keystore.location", BrokerConfig.getInstance().getKeystoreLocation());
            consumerProps.put("ssl.keystore.password", BrokerConfig.getInstance().getKeystorePassword());
            consumerProps.put("ssl.key.password", BrokerConfig.getInstance().getKeyPassword());
            consumerProps.put("ssl.endpoint.identification.algorithm", BrokerConfig.getInstance().getEndpointIdentificationAlgorithm());
        }
        try {
            // If construction fails, the error is logged and consumer stays null.
            this.consumer = new KafkaConsumer<>(consumerProps);
        } catch (Exception e) {
            logger.error("Exception: " + e.getMessage() + "\nStackTrace: " + Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
        }

        // Without "otherProcessor", listeners stays empty until registerListener adds one.
        if (settings.otherProcessor != null) {
            loadListeners();
        }
    }

    /**
     * Appends to the current list, so calling it after the constructor adds to the entries loaded
     * from the file.
     */
    public void registerListener(String name, Class handlerClass) {
        ListenerEntry listener = new ListenerEntry(name, handlerClass);
        listeners.add(listener);
    }

    private void loadListeners()  {
        listeners = new ArrayList<>();
        try {
            // Each otherProcessor value needs classpath and key strings, and the outer JSON key is
            // used only to iterate. One bad entry ends the loop, keeping the listeners already
            // added.
            Iterator<String> keys = settings.otherProcessor.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject listener = settings.otherProcessor.getJSONObject(key);
                Class processorClass = Class.forName(listener.getString("classpath"));
                registerListener(listener.getString("key"), processorClass);
            }
        } catch (Exception e) {
            logger.error("Exception: " + e.getMessage() + "\nStackTrace: " + Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
        }
    }

    @Override
    public void run() {
        try {
            // Manual assignment to partition serverIndex, read at this point, so setServerIndex
            // has to run before start().
            TopicPartition topicPartition = new TopicPartition(settings.responseTopic, BrokerConfig.getInstance().getServerIndex());
            consumer.assign(Collections.singletonList(topicPartition));
            logger.info("subcribe topic: " + settings.responseTopic);
            Set<TopicPartition> assignments = consumer.assignment();
            for(TopicPartition x : assignments) {
                logger.info("assigned to: " + x.toString());
            }
            // The start offset is fixed before the version update is asked for, so that with
            // "latest" its answer is not skipped.
            consumer.position(topicPartition);
            Producer.getInstance().sendUpdateVersion();

            while (!closed) {
                logger.debug("consuming...");
                ConsumerRecords<String, String> records = consumer.poll(Duration.ofMillis(settings.pollTimeout));
                for (ConsumerRecord<String, String> record : records) {
                    logger.debug("message: " + record.value());
                    handleRecord(record);
                }
                // Offsets are committed after each batch because enable.auto.commit is false.
                // commitAsync does not wait, so a crash can redeliver the last batch.
                consumer.commitAsync();
            }
        } catch (Exception e) {
            logger.error("Exception: " + e.getMessage() + "\nStackTrace: " + Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
        }
        // Reached after close() ends the loop or after an exception, and releases the client.
        consumer.close();
    }

    private void handleRecord(ConsumerRecord<String, String> record) {

        // A record with no key goes to the listeners, none of which matches it.
        if (BrokerConfig.getInstance().getGameId().equals(record.key())) {
            String data = record.value();

            // Values may carry a send timestamp after '#', used for latency stats
            if (record.value().contains("#")) {
                // Only the first two parts are used: "a#b#c" gives data "a" and ignores "c". "a#"
                // gives an empty timestamp, which is logged as invalid.
                String[] temp = record.value().split("#", -1);
                String timestamp = temp[1];
                data = temp[0];

                try {
                    // Example: a record sent at T and received at T+40 adds 40 ms.
                    totalLatency += System.currentTimeMillis() - Long.parseLong(timestamp);
                } catch (Exception e) {
                    logger.warn("Consumer: invalid timestamp " + timestamp);
                    logger.error("Exception: " + e.getMessage() + "\nStackTrace: " + Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
                }
            }
            // Counted even without a valid timestamp, so the average spreads total latency over
            // all messages: one 40 ms record and one without '#' average 20.
            messageCount++;
            Broker.getInstance().processResponse(data);
        } else {
            for (ListenerEntry listener : listeners) {
                // Every listener sees the record and acts only if its own key matches, so two
                // entries with the same key both handle it.
                listener.dispatch(record.key(), record.value());
            }
        }
    }

    public double getAverageLatency() {
        // -1 means no messages yet; otherwise the result is milliseconds per message.
        return messageCount == 0 ? -1 : totalLatency / messageCount;
    }

    double getTotalLatency() {
        return totalLatency;
    }

    public long getMessageCount() {
        return messageCount;
    }

    @Override
    public void close() throws Exception {
        closed = true;
    }

    public void resetStats() {
        totalLatency = 0.0;
        messageCount = 0;
    }

    public String getStatsString() {
        // Example: 4 messages with 100 ms in total give 4|25.0.
        return messageCount + "|" + (messageCount == 0 ? "-1" : (1.0 * totalLatency / messageCount));
    }

    public ArrayList<ListenerEntry> getListeners() {
        // Returns the live list, not a copy.
        return listeners;
    }

    public void setListeners(ArrayList<ListenerEntry> listeners) {
        // Replaces the list the consumer thread iterates for records whose key is not the game id.
        this.listeners = listeners;
    }
}
