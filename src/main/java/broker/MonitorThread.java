/*
 * Sends a periodic report through Broker on a daemon timer, starting as soon as the object is
 * constructed. Each run sends once and then schedules a fresh one-shot task. The gap is therefore
 * counted from the end of one report to the start of the next.
 */
package broker;

import com.zaltatia.broker.Broker;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorThread {
    private final Timer timer = new Timer("MonitorThread", true);
    private ReportTask task;
    private String reportSource = "";
    private String reportTopic;
    private long intervalSeconds = -1;
    private Logger logger = LoggerFactory.getLogger("Broker");

    public MonitorThread(String reportSource, String reportTopic, long reportIntervalSeconds) {
        this.reportSource = reportSource;
        this.reportTopic = reportTopic;
        this.intervalSeconds = reportIntervalSeconds;
        logger.info("initing monitor thread");
        scheduleReport();
    }

    private void scheduleReport() {
        task = new ReportTask();
        // The delay is in milliseconds, so 60 seconds gives 60000; a negative interval makes
        // Timer.schedule throw and fails the constructor.
        timer.schedule(task, intervalSeconds * 1000);
    }

    // This will be run in another thread.
    private void sendReport() {
        try {
            String report = Broker.createReport();
            Broker.getInstance().monitorConsumer();
            logger.warn("sending report = " + report);
            Broker.getInstance().send(reportTopic, 0, reportSource, report);
        } catch (Exception e) {
            logger.error("Exception: " + e.getMessage() + "\nStackTrace: " + Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
        }
    }

    class ReportTask extends TimerTask {

        private ReportTask() {}

        @Override
        public void run() {
            sendReport();

            cancel();
            timer.purge();

            //schedule again
            task = new ReportTask();
            timer.schedule(task, intervalSeconds * 1000);
        }
    }
}
