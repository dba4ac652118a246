// Stand-in for the Broker Server, which can't be had here: not the real server, only what lets
// the library's jobs run on this machine. It reads the request topic from the earliest offset and
// answers each request on topic "<record key>Response", on the partition the request came on,
// with the same key:
//   "<t>|UPDATEVERSION"     gets "<t>|UPDATEVERSION|<version>"
//   "<t>|<userId>|<data>"   gets "<t>|<userId>|false|<version>|0" (payment is never enabled here)
// Each answer ends in "#<send time in millis>".
// Run: java -cp <classpath> stubs/BrokerServer.java [version] [brokers] [requestTopic]
import java.time.Duration;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

public class BrokerServer {
    public static void main(String[] args) {
        String version = args.length > 0 ? args[0] : "1";
        String brokers = args.length > 1 ? args[1] : "127.0.0.1:9092";
        String requestTopic = args.length > 2 ? args[2] : "request";

        Properties consumerProps = new Properties();
        consumerProps.put("bootstrap.servers", brokers);
        consumerProps.put("group.id", "brokerServer");
        consumerProps.put("auto.offset.reset", "earliest");
        consumerProps.put("key.deserializer", StringDeserializer.class.getName());
        consumerProps.put("value.deserializer", StringDeserializer.class.getName());
        Properties producerProps = new Properties();
        producerProps.put("bootstrap.servers", brokers);
        producerProps.put("key.serializer", StringSerializer.class.getName());
        producerProps.put("value.serializer", StringSerializer.class.getName());

        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(consumerProps);
                KafkaProducer<String, String> producer = new KafkaProducer<>(producerProps)) {
            consumer.subscribe(List.of(requestTopic));
            boolean ready = false;
            while (true) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    String answer = answer(record.value(), version);
                    if (record.key() == null || answer == null) {
                        System.out.println("skipped: " + record.key() + " " + record.value());
                        continue;
                    }
                    producer.send(new ProducerRecord<>(record.key() + "Response", record.partition(), record.key(),
                            answer + "#" + System.currentTimeMillis()));
                    System.out.println("answered " + record.key() + ": " + record.value() + " -> " + answer);
                }
                if (!ready && !consumer.assignment().isEmpty()) {
                    ready = true;
                    System.out.println("ready: answering " + requestTopic + " with version " + version);
                }
            }
        }
    }

    static String answer(String request, String version) {
        String[] fields = request.split("\\|");
        if (fields.length == 2 && fields[1].equals("UPDATEVERSION")) {
            return fields[0] + "|UPDATEVERSION|" + version;
        }
        if (fields.length >= 3) {
            return fields[0] + "|" + fields[1] + "|false|" + version + "|0";
        }
        return null;
    }
}
