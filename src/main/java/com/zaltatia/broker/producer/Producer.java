/*
 * Sends string records to Kafka through a fixed pool of reusable SendTask objects run on a thread
 * pool. Each send path builds a ProducerRecord and passes it to dispatch, which hands it to an
 * idle task or queues it in pendingRecords under size limits. When a task finishes, afterExecute
 * gives it the next pending record or returns it to the idle pool. A failed send puts the record
 * back in the queue and may move the state to reconnecting. While not connected, records stay
 * queued until Reconnector's ping succeeds, after which it drains the queue and restores the
 * connected state.
 */
package com.zaltatia.broker.producer;

import broker.BrokerConfig;
import broker.ProducerConfig;

import com.zaltatia.broker.Broker;

import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Producer {
	private static Producer instance = null;

	/**
	 * Connection states: startReconnect acts only on RECONNECTING, the Reconnector sets CONNECTED
	 * on success, and sending and draining happen only while CONNECTED.
	 */
	private static final int STATE_CONNECTED = 1;
	private static final int STATE_DISCONNECTED = 2;
	private static final int STATE_RECONNECTING = 3;

	/**
	 * Time of the last successful reconnect; requeueRecord starts no new reconnect until
	 * getTimeUnit() seconds have passed since it, and the starting value 0 lets the first failure
	 * trigger one.
	 */
	private long lastConnectTime = 0;

	private int state = STATE_CONNECTED;

	private KafkaProducer<String, String> kafkaProducer;
	private ProducerConfig config;
	private Properties kafkaProperties;

	/**
	 * Throughput counters: collectSendCounts resets sentCount and systemSentCount, and
	 * collectStats resets the others each time it reports them.
	 */
	private AtomicInteger sentCount;
	private AtomicInteger systemSentCount;
	private AtomicInteger successCount;
	private AtomicInteger cachedCount;
	private AtomicInteger retriedCount;
	private AtomicInteger partitionSentCount;


	/**
	 * Mirrors the size of pendingRecords, incremented on every add and decremented on every poll,
	 * so the dispatch limits and drainPending read this instead of the queue.
	 */
	private AtomicInteger pendingCount;
	/**
	 * Number of records currently in retryQueue; it is reported as a level and never reset.
	 */
	private AtomicInteger retryCount;

	void recordSuccess() {
		successCount.incrementAndGet();
	}

	void recordCached() {
		cachedCount.incrementAndGet();
	}

	void recordRetried() {
		retriedCount.incrementAndGet();
	}


	private Logger logger = LoggerFactory.getLogger("Broker");
	private String serverId;

	private Reconnector reconnector;
	/**
	 * Every SendTask is either waiting here or handed to the executor with a record, so workerNum
	 * bounds the sends in flight.
	 */
	private ConcurrentLinkedQueue<SendTask> idleSenders;
	private ConcurrentLinkedQueue<ProducerRecord<String, String>> pendingRecords;
	/**
	 * Records that have failed at least once; the callback uses membership to count successful
	 * retries, and contains/remove rely on ProducerRecord equality.
	 */
	private ConcurrentLinkedQueue<ProducerRecord<String, String>> retryQueue;

	private SendExecutor sendExecutor;

	private Producer() {
		config = new ProducerConfig();
		sendExecutor = new SendExecutor(config.minSendThreads, config.maxSendThreads, config.keepAliveTime,
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		pendingRecords = new ConcurrentLinkedQueue<>();
		retryQueue = new ConcurrentLinkedQueue<>();
		idleSenders = new ConcurrentLinkedQueue<>();

		sentCount = new AtomicInteger(0);
		systemSentCount = new AtomicInteger(0);
		partitionSentCount = new AtomicInteger(0);

		successCount = new AtomicInteger(0);
		cachedCount = new AtomicInteger(0);
		retriedCount = new AtomicInteger(0);

		reconnector = new Reconnector();
		retryCount = new AtomicInteger(0);
		pendingCount = new AtomicInteger(0);
		// The only place SendTasks are created; after this they are recycled between idleSenders
		// and the executor.
		for(int i = 0; i < config.workerNum; i++) {
			idleSenders.add(new SendTask());
		}
		kafkaProperties = new Properties();
		kafkaProperties.put("bootstrap.servers", config.bootstrapServers);
		kafkaProperties.put("client.id", config.clientId);
		kafkaProperties.put("key.serializer", config.keySerializer);
		kafkaProperties.put("value.serializer", config.valueSerializer);
		kafkaProperties.put("request.timeout.ms", config.requestTimeout);
		kafkaProperties.put("acks", config.acks);
		kafkaProperties.put("linger.ms", config.lingerMs);

		if (BrokerConfig.getInstance().isSecured()) {
			kafkaProperties.put("security.protocol", BrokerConfig.getInstance().getProtocol());
			kafkaProperties.put("ssl.truststore.location", BrokerConfig.getInstance().getTruststoreLocation());
			kafkaProperties.put("ssl.truststore.password", BrokerConfig.getInstance().getTruststorePassword());
			kafkaProperties.put("ssl.keystore.location", BrokerConfig.getInstance().getKeystoreLocation());
			kafkaProperties.put("ssl.keystore.password", BrokerConfig.getInstance().getKeystorePassword());
			kafkaProperties.put("ssl.key.password", BrokerConfig.getInstance().getKeyPassword());
			kafkaProperties.put("ssl.endpoint.identification.algorithm", BrokerConfig.getInstance().getEndpointIdentificationAlgorithm());
		}

		// If creation fails, kafkaProducer stays null, so the first send throws, SendTask requeues
		// the record, and requeueRecord's reconnect builds a new producer.
		try {
			kafkaProducer = new KafkaProducer<String, String>(kafkaProperties);
		} catch(Exception e) {
			logger.error("Exception: " + e.getMessage() + "\n" + "StackTrace: " + Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
		// Becomes the record key for every message sent through sendToTopic.
		serverId = BrokerConfig.getInstance().getGameId();
		if(serverId == null) {
			serverId = "unknown";
		}
	}

	public static synchronized Producer getInstance() {
		if(instance == null) {
			instance = new Producer();
		}
		return instance;
	}

	private void sendToTopic(String message, String topic) {
		sendWithKey(serverId, message, topic);
	}

	/**
	 * The partition is this server's index from BrokerConfig.
	 */
	public void sendWithKey(String key, String message, String topic) {
		dispatch(new ProducerRecord<>(topic, BrokerConfig.getInstance().getServerIndex(), key, message));
	}

	private void dispatch(ProducerRecord<String, String> record) {
		// Fast path only when nothing is already queued, so a new record never overtakes older
		// pending ones.
		if(state == STATE_CONNECTED && pendingRecords.peek() == null) {
			SendTask task = idleSenders.poll();
			if(task == null) {
				pendingRecords.add(record);
				pendingCount.incrementAndGet();
				// A sender may have gone idle after finding the queue empty, before this record
				// was added; it takes the record here.
				drainPending();
			} else {
				task.setRecord(record);
				sendExecutor.execute(task);
			}
			return;
		}

		// Below maxLogInQueue, every record is queued.
		if(pendingCount.get() < config.maxLogInQueue) {
			pendingRecords.add(record);
			pendingCount.incrementAndGet();
		} else if(pendingCount.get() < config.maxAll) {
			if(!config.queueOnlyDisableUser || !BrokerConfig.getInstance().isUseCache()) {
				pendingRecords.add(record);
				pendingCount.incrementAndGet();
				return;
			}

			// Only log and request topic records can be dropped; for example, with maxLogInQueue
			// 1000, maxAll 5000 and 3000 pending, a log record whose user has payment enabled is
			// discarded.
			if(record.topic().equals(config.logTopic) || record.topic().equals(config.requestTopic)) {
				// The user is the second '|'-separated field of the value; a value with no '|'
				// throws here, and dispatch does not catch it.
				String user = record.value().split("\\|")[1];
				Boolean enablePayment = Broker.getInstance().getEnablePayment(user);
				if(enablePayment != null && enablePayment) {
					return;
				}
			}
			pendingRecords.add(record);
			pendingCount.incrementAndGet();
		}
	}

	public void sendWithPartition(String key, int partition, String message, String topic) {
		partitionSentCount.incrementAndGet();
		dispatch(new ProducerRecord<String, String>(topic, partition, key, message));
	}

	/**
	 * Appends the current time in milliseconds as a last '|' field before sending to the log
	 * topic.
	 */
	public synchronized void sendWithTimestamp(String message) {
		sentCount.incrementAndGet();
		sendToTopic(message + "|" + System.currentTimeMillis(), config.logTopic);
	}

	public synchronized void sendMessage(String message, String topic) {
		sentCount.incrementAndGet();
		sendToTopic(message, topic);
	}

	private synchronized void sendToSystemTopic(String message) {
		systemSentCount.incrementAndGet();
		sendToTopic(message, config.requestTopic);
	}

	/**
	 * The system message is time|type|data.
	 */
	public void reportEvent(String type, String data) {
		sendToSystemTopic(System.currentTimeMillis() + "|" + type + "|" + data);
	}

	public void sendUpdateVersion() {
		sendToSystemTopic(System.currentTimeMillis() + "|UPDATEVERSION");
	}

	/**
	 * getAndSet returns the counts since the previous call and restarts them at zero.
	 */
	public String collectSendCounts() {
		int sent = sentCount.getAndSet(0);
		int systemSent = systemSentCount.getAndSet(0);
		return sent + "|" + systemSent;
	}

	/**
	 * Format is serverIndex|idle|pending|success|cached|retried|retryCount|partitionSent; idle,
	 * pending and retryCount are current levels, and the other counters cover the time since the
	 * previous call.
	 */
	public String collectStats() {
		return BrokerConfig.getInstance().getServerIndex() + "|" + idleSenders.size() + "|" + pendingCount.get() + "|" + successCount.getAndSet(0) + "|" + cachedCount.getAndSet(0) + "|" + retriedCount.getAndSet(0) + "|" + retryCount.get() + "|" + partitionSentCount.getAndSet(0);
	}

	private void drainPending() {
		try {
			// Starts at most one send per idle task and per pending record; for example, 3 idle
			// tasks and 5 pending records start 3 sends, and the other 2 wait for afterExecute.
			int n = Math.min(idleSenders.size(), pendingCount.get());
			for(int i = 0; i < n; i++) {
				SendTask task = idleSenders.poll();
				if(task != null) {
					ProducerRecord<String, String> record = pendingRecords.poll();
					if(record != null) {
						pendingCount.decrementAndGet();
						task.setRecord(record);
						sendExecutor.execute(task);
					} else {
						idleSenders.add(task);
					}
				}
			}
		} catch(Exception e) {
			logger.error("Exception: " + e.getMessage() + "\n" + "StackTrace: " + Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
	}

	private void startReconnect() {
		// Moving to DISCONNECTED before scheduling makes later calls no-ops until the Reconnector
		// finishes.
		if(state == STATE_RECONNECTING) {
			state = STATE_DISCONNECTED;
			sendExecutor.execute(reconnector);
		}
	}

	private void requeueRecord(ProducerRecord<String, String> retry) {
		try {
			// The record goes to the back of the queue, after records that arrived while it was in
			// flight.
			pendingRecords.add(retry);
			pendingCount.incrementAndGet();
			// A record is counted as cached only on its first failure; later failures of the same
			// record leave the counters as they are.
			if(!retryQueue.contains(retry)) {
				retryQueue.add(retry);
				retryCount.incrementAndGet();
				recordCached();
			}
		} catch(Exception e) {
			logger.error("Exception: " + e.getMessage() + "\n" + "StackTrace: " + Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}

		// For example, with a time unit of 60, a failure 30,000 ms after the last reconnect only
		// queues the record, while one at 60,000 ms or later starts a reconnect.
		if(state == STATE_CONNECTED && System.currentTimeMillis() - lastConnectTime >= BrokerConfig.getInstance().getTimeUnit() * 1000) {
			state = STATE_RECONNECTING;
			startReconnect();
		}
	}

	class Reconnector implements Runnable {
		private Reconnector() {
		}

		@Override
		public void run() {
			// Each failed ping closes and rebuilds the producer and then pauses one second before
			// trying again; the loop ends only after a ping succeeds.
			while (true) {
				try {
					logger.warn("reconnecting...");
					if (checkConnection()) {
						logger.info("connected");
						state = STATE_CONNECTED;
						// Restarts the senders that went idle during the outage on the records
						// queued meanwhile.
						drainPending();
						logger.info("done reconnect");
						lastConnectTime = System.currentTimeMillis();
						break;
					} else {
						// The producer is null when it could not be created at start.
						if (kafkaProducer != null) {
							kafkaProducer.close();
						}
						logger.info("reinit producer");
						kafkaProducer = new KafkaProducer<String, String>(kafkaProperties);
						logger.info("inited producer, start check connection");

						logger.info("reconnect pausing");
						Thread.sleep(1000);
						logger.info("reconnect wake up");
					}
				} catch (Exception e) {
					logger.error("Exception: " + e.getMessage() + "\n" + "StackTrace: " + Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
					state = STATE_DISCONNECTED;
				}
			}
		}

		/**
		 * Blocks on the send future, so it returns true only after the broker has acknowledged a
		 * ping record on the testConnection topic.
		 */
		private boolean checkConnection() {
			try {
				ProducerRecord<String, String> startRecord = new ProducerRecord<String, String>("testConnection", BrokerConfig.getInstance().getGameId(), "PingPong");
				kafkaProducer.send(startRecord).get();

				return true;
			} catch(Exception e) {
				logger.error("Check Connection Exception: " + e.getMessage() + "\n" + "StackTrace: " + Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
			}
			return false;
		}
	}

	class SendExecutor extends ThreadPoolExecutor {
		SendExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		}

		@Override
		public void afterExecute(Runnable r, Throwable t) {
			super.afterExecute(r, t);
			try {
				if(r instanceof SendTask) {
					if(state == STATE_CONNECTED) {
						ProducerRecord<String, String> record = pendingRecords.poll();
						if(record != null) {
							pendingCount.decrementAndGet();
							((SendTask) r).setRecord(record);
							// Keeps the same task busy with the next record instead of putting it
							// back in the pool.
							execute(r);

							//make the thread busy (if available)
							if(idleSenders.size() > 0 && pendingCount.get() > 0) {
								drainPending();
							}
						} else {
							idleSenders.add((SendTask)r);
							// A record queued by dispatch while this sender found the queue empty
							// would otherwise wait with every sender idle.
							if(pendingCount.get() > 0) {
								drainPending();
							}
						}
					} else {
						// While not connected, tasks go back to the pool and records stay queued
						// until the Reconnector drains them.
						idleSenders.add((SendTask)r);
					}
				}
			} catch(Exception e) {
				logger.error("Exception: " + e.getMessage() + "\n" + "StackTrace: " + Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
			}
		}
	}

	class SendTask implements Runnable {
		ProducerRecord<String, String> record;

		private SendTask() {
		}

		void setRecord(ProducerRecord<String, String> r) {
			this.record = r;
		}

		@Override
		public void run() {
			try {
				// Records that reach a task after the connection has dropped are queued again
				// without being sent.
				if(state != STATE_CONNECTED) {
					requeueRecord(record);
					return;
				}
				// The send is asynchronous, so its outcome arrives in SendCallback after the task
				// has already been recycled.
				kafkaProducer.send(record, new SendCallback(record));
			} catch(Exception e) {
				logger.error("send message to topic " + record.topic() + " fail!!");
				logger.error("Exception: " + e.getMessage() + "\n" + "StackTrace: " + Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
				requeueRecord(record);
			}
		}
	}

	class SendCallback implements Callback {
		private ProducerRecord<String, String> record;
		SendCallback(ProducerRecord<String, String> record) {
			this.record = record;
		}

		public void onCompletion(RecordMetadata metadata, Exception e) {
			// Failed records are queued again, which may start a reconnect.
			if(e != null) {
				logger.error("Sending Exception: " + e.getMessage());
				requeueRecord(record);
			} else {
				// A success after an earlier failure counts as a retry and removes the record from
				// the retry set.
				if(retryQueue.contains(this.record)) {
					recordRetried();
					retryQueue.remove(this.record);
					retryCount.decrementAndGet();
				}
				recordSuccess();
			}
		}
	}

}
