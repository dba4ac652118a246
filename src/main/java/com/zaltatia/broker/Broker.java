/*
 * Lazily built singleton that sends messages through the shared Producer, receives check-payment
 * responses on a ResponseConsumer thread, and caches per-user payment-enable flags tagged with a
 * version number. getInstance constructs and initializes it once. Cached answers from
 * sendCheckPayment and parsed answers from processResponse both go to the class registered with
 * setProcess: its static no-argument getInstance is invoked reflectively, then the registered
 * method is called with the response string. processResponse also feeds static delay counters,
 * which buildReport drains. setIndex and monitorConsumer replace the consumer thread and carry its
 * listeners over.
 */
package com.zaltatia.broker;

import broker.BrokerConfig;
import broker.Constants;
import broker.MonitorThread;
import broker.ResponseConsumer;

import com.zaltatia.broker.entities.EnablePaymentInfo;
import com.zaltatia.broker.producer.Producer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Broker for communicating with Broker Server
 * 
 * @version 2.5.5
 */

public class Broker {
	
	/**
	 * Construction time in epoch milliseconds.
	 */
	public long startTime;

	// config
	private JSONObject config;

	// singleton instance;
	private static Broker instance = null;

	// sender
	private Producer producer;

	// receiver thread
	private ResponseConsumer consumer;

	/**
	 * Target of delivered responses; the class must expose a static no-argument getInstance,
	 * because delivery invokes that first.
	 */
	private Class processClass = null;
	private Method processMethod = null;

	// Broker version
	private int version = -1;

	// logger
	private Logger logger = LoggerFactory.getLogger("Broker");
	/**
	 * Separate logger used only by logTest, which writes "uId|enable|detail".
	 */
	private Logger paymentLogger = LoggerFactory.getLogger("TestEnablePayment");

	private MonitorThread monitor;

	// variable for calculating average response time
	private static AtomicLong zeroTotalDelay = new AtomicLong(0);
	/**
	 * Static delay sums and counts, split by the "0"/"1" value in field 4 of a response;
	 * buildReport resets them to zero.
	 */
	private static AtomicLong oneTotalDelay = new AtomicLong(0);
	private static AtomicLong zeroCount = new AtomicLong(0);
	private static AtomicLong oneCount = new AtomicLong(0);

	private Broker() {
		this.startTime = System.currentTimeMillis();
	}

	// initialize
	private void init() {
		// get config
		this.config = BrokerConfig.getInstance().getConfig();

		// sender is a singleton class
		this.producer = Producer.getInstance();

		// Listener
		consumer = new ResponseConsumer();

		// start the receiver thread unless configured as send-only
		try {
			// A missing or non-boolean "onlySend" key makes getBoolean throw, so the catch starts
			// the consumer anyway; only an explicit true leaves it stopped.
			if (!config.getBoolean("onlySend")) {
				consumer.start();
			}
		} catch (Exception e) {
			consumer.start();
		}

		// Monitor thread
		// Timeunit default is 300
		try {
			// Falls back to a time unit of 300 when "timeUnit" is missing or unreadable.
			monitor = new MonitorThread("monitor", BrokerConfig.getInstance()
					.getGameId(), this.config.getInt("timeUnit"));
		} catch (Exception e) {
			monitor = new MonitorThread("monitor", BrokerConfig.getInstance()
					.getGameId(), 300);
		}
		this.logger.info("Broker version: " + Constants.version);
	}

	/**
	 * Get Broker instance. If the instance is not created, call init() before
	 * returning
	 * 
	 * @return Instance of Broker
	 */
	public static Broker getInstance() {
		if (instance == null) {
			instance = new Broker();
			// instance is assigned before init runs, so a getInstance call made during init
			// returns this same not-yet-initialized object.
			instance.init();
		}
		return instance;
	}

	/**
	 * Write log
	 * 
	 * @param message
	 *            message
	 */
	public void sendLog(String message) {
		this.producer.sendWithTimestamp(message);
	}

	/**
	 * Both send overloads drop the message silently while producer is null.
	 */
	public void send(String topic, String key, String message) {
		if (this.producer != null) {
			this.producer.sendWithKey(key, message, topic);
		}
	}

	public void send(String topic, int partition, String key, String message) {
		if (this.producer != null) {
			this.producer.sendWithPartition(key, partition, message, topic);
		}
	}
	
	/**
	 * Send a custom log to a topic
	 * 
	 * @param topic
	 *            Topic
	 * @param message
	 *            message
	 */
	public void sendLog(String topic, String message) {
		this.producer.sendMessage(message, topic);
	}

	/**
	 * A game id that is null, empty or "unknown" rejects the request, and a uid that is not an
	 * integer throws NumberFormatException to the caller.
	 */
	public void sendCheckPayment(String uid, String message) throws Exception {
		if ((BrokerConfig.getInstance().getGameId() == null)
				|| BrokerConfig.getInstance().getGameId().isEmpty()
				|| BrokerConfig.getInstance().getGameId()
						.equalsIgnoreCase("unknown")) {
			throw new Exception("invalid gameID");
		}
		this.logger.debug("send Check payment, uid = " + uid);

		EnablePaymentInfo eInfo = EnablePaymentInfo
				.loadFromCache(Integer.parseInt(uid));

		if (eInfo == null) {
			this.logger.debug("eInfo of userId " + uid + " == null!!");
		} else {
			this.logger.debug("eInfo = " + eInfo.toString());
		}

		// if cache was set, instantly response here.
		if ((eInfo != null) && eInfo.isEnable()) {
			// The cache answers only for an enabled entry whose version is at least the broker's;
			// the broker starts at -1, so any cached version passes until a newer one is seen.
			if ((eInfo.getVersion() >= this.getVersion())
					&& BrokerConfig.getInstance().isUseCache()) {
				/* route the response */
				String detailPayResponse = this.getDetailPayment(uid);
				// With uid 42 and detail "vip" this builds "42|true|vip"; an empty detail leaves
				// "42|true".
				String responseString = eInfo.getUserId()
						+ "|"
						+ eInfo.isEnable()
						+ ((detailPayResponse == null) || detailPayResponse
								.isEmpty() ? "" : "|" + detailPayResponse);
				this.logger.debug("don't send, userid = " + uid
						+ " is up-to-date, " + eInfo.toString());
				// send result back to checker
				try {
					this.processMethod.invoke(
							this.processClass.getMethod("getInstance")
									.invoke(null), responseString);
				} catch (Exception e) {
					this.logger.error(
							"Exception: "
									+ e.getMessage()
									+ "\nStackTrace: "
									+ Arrays.toString(e.getStackTrace())
											.replaceAll(", ", "\n"));
				}
				// Returning here skips reportEvent, so no request reaches the server for a cached
				// answer.
				return;
			}
		}
		this.producer.reportEvent(uid, message);
	}

	public JSONObject getConfig() {
		return this.config;
	}

	public void setProcess(Class processClass, String method) {
		try {
			this.processClass = processClass;
			// The method must take a single String; if lookup fails, processClass is already
			// replaced but processMethod keeps its previous value.
			this.processMethod = this.processClass.getMethod(method,
					String.class);
		} catch (Exception e) {
			this.logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
	}

	private void setVersion(int v) {
		this.version = v;
	}

	public int getVersion() {
		return this.version;
	}

	/**
	 * Synchronized so version updates and cache writes from concurrent responses are applied one
	 * at a time. Fields are: 0 send time in ms, 1 "UPDATEVERSION" or user id, 2 new version or
	 * enable flag, 3 version, 4 delay bucket, 5 optional detail. Example: "1000|42|true|3|1|vip"
	 * arriving at 1250 adds 250 to the "1" bucket, caches 42 as enabled at version 3 with "vip",
	 * and delivers "42|true|vip".
	 */
	public synchronized void processResponse(String message) {
		this.logger.debug("process message: " + message);
		// A message without a second field throws on content[1], which the outer catch logs as an
		// invalid format.
		String[] content = message.split("\\|");
		try {
			// check if we get a new version update
			if (content[1].equalsIgnoreCase("UPDATEVERSION")) {
				try {
					int v = Integer.parseInt(content[2]);
					this.setVersion(v);
					this.logger.info("new version: " + v);
				} catch (Exception e) {
					this.logger.warn("Exception: "
							+ e.getMessage()
							+ "\nStackTrace: "
							+ Arrays.toString(e.getStackTrace()).replaceAll(
									", ", "\n"));
				}
			} else {
				this.logger.debug("processing check payment request...");
				try {
					try {
						// Messages with five fields or fewer count in the "0" bucket; a field 4
						// other than "0" or "1" counts in neither.
						if (content.length > 4) {
							this.logger.debug("content[4] = " + content[4]);
							if (content[4].equals("1")) {
								oneTotalDelay.addAndGet(System
										.currentTimeMillis()
										- Long.parseLong(content[0]));
								oneCount.incrementAndGet();
							} else if (content[4].equals("0")) {
								zeroTotalDelay.addAndGet(System
										.currentTimeMillis()
										- Long.parseLong(content[0]));
								zeroCount.incrementAndGet();
							}
						} else {
							zeroTotalDelay.addAndGet(System
									.currentTimeMillis()
									- Long.parseLong(content[0]));
							zeroCount.incrementAndGet();
						}
					} catch (Exception e) {
						this.logger.error(
								"Exception: "
										+ e.getMessage()
										+ "\nStackTrace: "
										+ Arrays.toString(e.getStackTrace())
												.replaceAll(", ", "\n"));
					}
					String responseString = content[1] + "|" + content[2]
							+ (content.length > 5 ? "|" + content[5] : "");
					if (BrokerConfig.getInstance().isUseCache()) {
						try {
							this.cachePaymentWithDetail(
									content[1],
									content[2].equalsIgnoreCase("true"),
									Integer.parseInt(content[3]),
									content.length > 5 ? content[5] : "");
						} catch (Exception e) {
							this.logger
									.error("Exception: "
											+ e.getMessage()
											+ "\nStackTrace: "
											+ Arrays.toString(e.getStackTrace())
													.replaceAll(", ", "\n"));
							// If field 3 is not a number, the entry is cached as not enabled at
							// the current version; cachePaymentWithDetail never clears an already
							// enabled flag, so this cannot disable a user.
							this.cachePayment(content[1], false,
									this.getVersion());
						}
					}
					this.logger.debug("throwing check payment request...");
					// Delivery happens whether or not caching succeeded.
					this.processMethod.invoke(
							this.processClass.getMethod("getInstance")
									.invoke(null), responseString);
				} catch (Exception e) {
					this.logger.error("Exception: " + e.getMessage()
							+ "\nStackTrace: "
							+ Arrays.toString(e.getStackTrace()).replaceAll(
									", ", "\n"));
				}
			}
		} catch (Exception e) {
			this.logger.error("Invalid format: " + message);
			this.logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
	}

	private void cachePayment(String uId, boolean enable, int version) {
		this.cachePaymentWithDetail(uId, enable, version, "");
	}

	private void cachePaymentWithDetail(String uId, boolean enable,
			int version, String detail) {
		/* not update if version is old */
		if (version < this.version) {
			this.logger.warn("old version, pls check!!");
			return;
		}
		/* update version if necessary */
		if (version > this.version) {
			this.setVersion(version);
		}
		EnablePaymentInfo eInfo = EnablePaymentInfo.loadFromCache(Integer
				.parseInt(uId));
		if (eInfo == null) {
			this.logger.warn("eInfo == null, uId = " + uId);
			eInfo = new EnablePaymentInfo(Integer.parseInt(uId));
		}
		// The flag only moves from false to true, so once a user is cached as enabled later
		// responses keep it enabled.
		if (!eInfo.isEnable()) {
			eInfo.setEnable(enable);
		}
		eInfo.setVersion(version);
		eInfo.setDetail(detail);
		EnablePaymentInfo.saveToCache(eInfo);
		this.logger.debug("cached: " + uId + "|" + enable + "|" + version + "|"
				+ detail);
	}

	public void logTest(int uId, boolean enable, String detail) {
		paymentLogger.info(uId + "|" + enable + "|" + detail);
	}

	private String buildReport() {
		// Each counter is read and reset on its own, so a response arriving mid-report can land
		// partly in this report and partly in the next.
		long count0 = zeroCount.getAndSet(0);
		long count1 = oneCount.getAndSet(0);
		long time0 = zeroTotalDelay.getAndSet(0);
		long time1 = oneTotalDelay.getAndSet(0);
		// Format is time|send counts|consumer stats|count0|avg0|count1|avg1|producer stats; an
		// average is -1 when its count is zero, otherwise for count0 4 and time0 1000 it is 250.0.
		return System.currentTimeMillis() + "|"
				+ this.producer.collectSendCounts() + "|"
				+ this.consumer.getStatsString() + "|" + count0 + "|"
				+ (count0 == 0 ? "-1" : time0 * 1.0 / count0) + "|" + count1
				+ "|" + (count1 == 0 ? "-1" : time1 * 1.0 / count1) + "|"
				+ this.producer.collectStats();
	}

	/**
	 * Static entry point that builds the broker first if no instance exists yet.
	 */
	public static String createReport() {
		return Broker.getInstance().buildReport();
	}

	public Logger getLogger() {
		return this.logger;
	}

	/**
	 * Returns null when caching is off, the uid cannot be parsed (logged), no entry exists, or the
	 * entry's version is older than the broker's; otherwise the cached flag.
	 */
	public Boolean getEnablePayment(String userId) {
		if (BrokerConfig.getInstance().isUseCache()) {
			EnablePaymentInfo eInfo = null;
			try {
				eInfo = EnablePaymentInfo.loadFromCache(Integer
						.parseInt(userId));
			} catch (Exception e) {
				this.logger.error("Exception: "
						+ e.getMessage()
						+ "\nStackTrace: "
						+ Arrays.toString(e.getStackTrace()).replaceAll(", ",
								"\n"));
			}
			if (eInfo == null) {
				return null;
			} else if (eInfo.getVersion() < this.getVersion()) {
				return null;
			} else {
				return eInfo.isEnable();
			}
		} else {
			return null;
		}
	}

	/**
	 * Unlike getEnablePayment this applies no version check and lets a NumberFormatException from
	 * the uid reach the caller; it returns "" when caching is off or no entry exists.
	 */
	public String getDetailPayment(String userId) {
		if (BrokerConfig.getInstance().isUseCache()) {
			EnablePaymentInfo eInfo = EnablePaymentInfo.loadFromCache(Integer
					.parseInt(userId));
			if (eInfo == null) {
				return "";
			} else {
				return eInfo.getDetail();
			}
		} else {
			return "";
		}
	}

	// set the server index and restart the receiver thread
	public void setIndex(int index) {
		BrokerConfig.getInstance().setServerIndex(index);
		try {
			// The old consumer is closed before the new one starts with the new server index.
			// Its listeners are moved to the new one.
			this.consumer.close();
			// Listeners are taken from the closed consumer and handed to the new one so registered
			// processors survive the switch.
			ArrayList listenerList = this.consumer.getListeners();
			this.consumer = new ResponseConsumer();
			this.consumer.setListeners(listenerList);
			this.consumer.start();
		} catch (Exception e) {
			this.logger.error("Set index fail!!");
			this.logger.error("Exception: "
					+ e.getMessage()
					+ "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
	}

	public void monitorConsumer() {
		// Rebuilds the consumer only when its thread has ended, keeping the registered listeners.
		if (!this.consumer.isAlive()) {
			this.logger.warn("Consumer is dead!! Reconnecting...");
			ArrayList listenerList = this.consumer.getListeners();
			this.consumer = new ResponseConsumer();
			this.consumer.setListeners(listenerList);
			this.consumer.start();
		}
	}

	public void addProcessor(String name, Class processClass) {
		// Registers on the current consumer; setIndex and monitorConsumer carry these
		// registrations to any replacement.
		this.consumer.registerListener(name, processClass);
	}
}
