/*
 * Checks that Broker sends and logs reach Kafka with the expected topic, partition and key. It
 * also checks that a MonitorThread report on the game topic has as many fields as
 * Broker.createReport. awaitRecord, also used by OutageTest, reads one partition from its start
 * and returns the first matching record within 30 seconds.
 */
package com.zaltatia.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import broker.BrokerConfig;
import broker.MonitorThread;

import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.Test;

/** Logs, raw sends and monitor reports, read back from Kafka. */
public class SendTest {

    @Test
    public void sendsAndLogsLandOnTheirTopicKeyAndPartition() throws Exception {
        Broker broker = GameServer.broker();
        // A time-based topic name keeps records from earlier runs out of the search.
        String topic = "sendTest" + System.currentTimeMillis();
        broker.send(topic, "k1", "v1");
        broker.send(topic, 1, "k2", "v2");
        broker.sendLog("log line " + topic);
        broker.sendLog(topic, "custom log");

        assertEquals("k1", awaitRecord(topic, 0, r -> r.value().equals("v1")).key());
        assertEquals("k2", awaitRecord(topic, 1, r -> r.value().equals("v2")).key());
        // sendLog with a topic keys its record with the game id, game1 in the test config.
        assertEquals("game1", awaitRecord(topic, 0, r -> r.value().equals("custom log")).key());
        ConsumerRecord<String, String> log = awaitRecord("logGame", 0, r -> r.value().startsWith("log line " + topic));
        assertEquals("game1", log.key());
        // The default log goes to logGame with "|" and a 13-digit millisecond time appended.
        assertTrue(log.value(), log.value().matches("log line " + topic + "\\|\\d{13}"));
    }

    @Test
    public void monitorReportsOnTheGameTopic() throws Exception {
        GameServer.broker();
        long start = System.currentTimeMillis();
        new MonitorThread("monitor", "game1", 1);

        // The report's first field is a millisecond time, so reports written before this test
        // began are passed over.
        ConsumerRecord<String, String> report = awaitRecord("game1", 0,
                r -> "monitor".equals(r.key()) && Long.parseLong(r.value().split("\\|")[0]) >= start);
        // Only field counts are compared, so a report made at another moment still matches.
        assertEquals(Broker.createReport().split("\\|").length, report.value().split("\\|").length);
    }

    static ConsumerRecord<String, String> awaitRecord(String topic, int partition,
            Predicate<ConsumerRecord<String, String>> match) {
        Properties props = new Properties();
        props.put("bootstrap.servers", BrokerConfig.getInstance().getBrokers());
        props.put("key.deserializer", StringDeserializer.class.getName());
        props.put("value.deserializer", StringDeserializer.class.getName());
        // The partition is assigned directly with no group id, so each call rereads the partition
        // from its beginning.
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props)) {
            TopicPartition topicPartition = new TopicPartition(topic, partition);
            consumer.assign(List.of(topicPartition));
            consumer.seekToBeginning(List.of(topicPartition));
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    if (match.test(record)) {
                        return record;
                    }
                }
            }
        }
        // Reached when 30 seconds pass without a matching record.
        throw new AssertionError("no such record on " + topic + "-" + partition);
    }
}
