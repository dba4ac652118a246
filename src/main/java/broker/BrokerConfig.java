/*
 * Holds the broker settings read once from conf/configBroker.json under the working directory, and
 * shares them through a single lazily created instance. The first getInstance call runs
 * loadConfig, which reads the top-level keys and then the nested security block. A missing or
 * mistyped key is logged and leaves its field at the initial value. ConsumerSettings,
 * ProducerConfig and ResponseConsumer read these values, and getConfig exposes the raw JSON for
 * keys this class does not parse.
 */
package broker;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrokerConfig {

    /**
     * Stays empty when the file has no brokers key, so getBrokers then returns an empty string
     * instead of failing.
     */
    private String brokers = "";
    private boolean secured = true;
    private String truststoreLocation = "";
    private String truststorePassword = "";
    private String keystoreLocation = "";
    private String keystorePassword = "";
    private String keyPassword = "";
    private String protocol = "SSL";
    private String endpointIdentificationAlgorithm = "";
    /**
     * Parsed file contents; null when readJsonFile could not read or parse the file.
     */
    private JSONObject config;
    /**
     * Never read from the file, so getRequestTimeout always returns 15000.
     */
    private int requestTimeout = 15000;
    private String gameId = "unknown";
    private int serverIndex = 0;
    private boolean useCache = false;
    private Logger logger = LoggerFactory.getLogger("Broker");
    private int maxQueueSize = 200000;


    private static BrokerConfig instance = null;

    /**
     * Because the method is synchronized, concurrent first calls build only one instance; the
     * first caller also pays for the file read.
     */
    public static synchronized BrokerConfig getInstance() {
        if (instance == null) {
            instance = new BrokerConfig();
        }
        return instance;
    }

    private BrokerConfig() {
        loadConfig();
    }

    private void loadConfig() {
        // The path is resolved against user.dir. On a read failure this is null, so getString
        // throws NullPointerException, and the catch treats that like a missing gameId.
        config = JsonUtils.readJsonFile("/conf/configBroker.json");
        try {
            gameId = config.getString("gameId");
        } catch (Exception e) {
            logger.error("Initial fail, missing gameId config!!");
            // Returning here skips brokers, useCache, serverIndex and the whole security block, so
            // every other field keeps its initial value.
            return;
        }
        try{
            brokers = config.getString("brokers");
        }catch (Exception e){
            logger.warn( "Missing brokers config, default is used!!");
        }
        try {
            useCache = config.getBoolean("useCache");
        } catch (Exception e) {
            logger.warn( "Missing useCache config, default = false!");
        }

        try {
            serverIndex = config.getInt("serverIndex");
        } catch (Exception e) {
            logger.warn( "Missing partition config, default is used!!");
        }
        loadSecurityConfig();
    }


    private void  loadSecurityConfig(){
        try {
            // A missing security object throws here into the outer catch. That leaves secured
            // true, every store path, password and algorithm empty, and protocol SSL.
            JSONObject securityConfig = config.getJSONObject("security");
            try {
                secured= securityConfig.getBoolean("isSecured");
            } catch (Exception e) {
                logger.warn( "Missing isSecured config, default = true!!");
            }
            // When isSecured is false the store settings are never read, and ResponseConsumer adds
            // no SSL properties.
            if (secured) {
                // Each key has its own try, so one missing entry falls back alone without skipping
                // the entries after it.
                try {
                    truststoreLocation = securityConfig.getString("truststoreLocation");
                } catch (Exception e) {
                    logger.warn( "Default truststoreLocation is used!");
                }
                try {
                    truststorePassword = securityConfig.getString("truststorePassword");
                } catch (Exception e) {
                    logger.warn( "Default truststorePassword is used!");
                }
                try {
                    keystoreLocation = securityConfig.getString("keystoreLocation");
                } catch (Exception e) {
                    logger.warn( "Default keystoreLocation is used!");
                }
                try {
                    keystorePassword = securityConfig.getString("keystorePassword");
                } catch (Exception e) {
                    logger.warn( "Default keystorePassword is used!");
                }
                try {
                    keyPassword = securityConfig.getString("keyPassword");
                } catch (Exception e) {
                    logger.warn( "Default keyPassword is used!");
                }
                try {
                    protocol = securityConfig.getString("protocol");
                } catch (Exception e) {
                    logger.warn( "Default protocol is used!");
                }
                try {
                    endpointIdentificationAlgorithm = securityConfig.getString("endpointIdentificationAlgorithm");
                } catch (Exception e) {
                    logger.warn( "Default endpointIdentificationAlgorithm is used!");
                }
            }
        } catch (Exception e) {
            logger.info( "Missing security config, default config is used!!");
        }
    }

    public String getTruststoreLocation() {
        return truststoreLocation;
    }

    public String getTruststorePassword() {
        return truststorePassword;
    }

    public String getKeystoreLocation() {
        return keystoreLocation;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getEndpointIdentificationAlgorithm() {
        return endpointIdentificationAlgorithm;
    }

    public String getGameId() {
        return gameId;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public boolean isSecured() {
        return secured;
    }

    public String getBrokers() {
        return brokers;
    }

    public JSONObject getConfig() {
        return config;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public int getServerIndex() {
        return serverIndex;
    }

    /**
     * ResponseConsumer reads the index only when its thread starts, so an override has to be set
     * before that to choose the partition.
     */
    public void setServerIndex(int serverIndex) {
        this.serverIndex = serverIndex;
    }

    /**
     * Read from the raw JSON on every call rather than stored; a missing key, a non-integer value
     * or a null config all give 60.
     */
    public int getTimeUnit() {
        try {
            return  config.getInt("timeUnit");
        } catch (Exception e) {

        }
        return 60;
    }

}
