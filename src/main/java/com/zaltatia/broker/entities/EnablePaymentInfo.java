/*
 * Holds a user's payment-enable flag, a version number and a detail string, and stores them as
 * Gson JSON in the shared cache under a key built from the user id and the game id. saveToCache
 * and loadFromCache both build the key through buildCacheKey, so a loaded entry is the one saved
 * for the same user on the same game.
 */
package com.zaltatia.broker.entities;

import broker.BrokerConfig;
import broker.CacheClient;
import broker.Constants;

import com.google.gson.Gson;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnablePaymentInfo {
    /**
     * Defaults: -1 for unset ids and versions, false and an empty string otherwise; a user with no
     * cache entry is given exactly these.
     */
    private int userId = -1;
    private boolean enable = false;
    private int version = -1;
    private String detail = "";

    /**
     * Expiry passed with every cache write: 3600 * 24 * 15 = 1,296,000.
     */
    private static final int expired_time_default = 3600 * 24 * 15;
    private static final Gson gson = new Gson();

    private static Logger logger = LoggerFactory.getLogger("Broker");

    public EnablePaymentInfo() {
    }

    public EnablePaymentInfo(int userId) {
        this();
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Failures are logged and swallowed, so callers get no signal that the write did not happen.
     */
    public static void saveToCache(EnablePaymentInfo info) {
        try {
            String key = buildCacheKey(info.getUserId());
            CacheClient.getInstance().set(key, gson.toJson(info), expired_time_default);
        } catch (Exception e) {
            logger.error("Exception: " + e.getMessage() + "\n" + "StackTrace: " + Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
        }
    }

    /**
     * Returns a fresh default object for the user when nothing is cached, the stored object when
     * something is, and null only when the cache or JSON parsing throws.
     */
    public static EnablePaymentInfo loadFromCache(int userId) {
        try {
            String key = buildCacheKey(userId);

            Object data = CacheClient.getInstance().get(key);
            EnablePaymentInfo enablePaymentInfo = null;

            if (null == data) {
                enablePaymentInfo = new EnablePaymentInfo(userId);
            } else {
                enablePaymentInfo = gson.fromJson(data.toString(), EnablePaymentInfo.class);
            }

            return enablePaymentInfo;

        } catch (Exception e) {
            logger.error("Exception: " + e.getMessage() + "\n" + "StackTrace: " + Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
            return null;
        }
    }

    private static String buildCacheKey(int userId) {
        // For example, user 42 gives the prefix followed by "42_" and then the game id.
        return Constants.paymentInfoPrefix + userId + "_" + BrokerConfig.getInstance().getGameId();
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        return gson.toJson(this);
    }


    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

}
