// Stand-in for the Saturn executor, which is not served here: it reads its jobs from the console text at
// <consoleURI>/<namespace> and runs every item of every job each second until it is stopped.
package com.vip.saturn.job.executor;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.vip.saturn.job.AbstractSaturnJavaJob;
import com.vip.saturn.job.application.AbstractSaturnApplication;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each job gets its own fixed-delay task, and all of them share one scheduler thread; unlike
 * Saturn, which shares a job's sharding items among its executors and fires them by the job's
 * cron, this stub gives every item to this one executor.
 */
public class SaturnExecutor {
	private static final Log logger = LogFactory.getLog(SaturnExecutor.class);
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private final String executorName;
	private final AbstractSaturnApplication application;

	private SaturnExecutor(String executorName, AbstractSaturnApplication application) {
		this.executorName = executorName;
		this.application = application;
	}

	public static SaturnExecutor start(String namespace, String executorName, String consoleURI,
			AbstractSaturnApplication application) throws Exception {
		Properties jobs = new Properties();
		InputStream in = new URL(consoleURI + "/" + namespace).openStream();
		try {
			jobs.load(in);
		} finally {
			in.close();
		}
		final SaturnExecutor executor = new SaturnExecutor(executorName, application);
		try {
			for (String key : jobs.stringPropertyNames()) {
				if (key.endsWith(".class")) {
					final String jobName = StringUtils.removeEnd(key, ".class");
					final Class<? extends AbstractSaturnJavaJob> jobClass = Class.forName(jobs.getProperty(key))
							.asSubclass(AbstractSaturnJavaJob.class);
					final String[] items = StringUtils.split(jobs.getProperty(jobName + ".shardingItemParameters", ""), ",");
					executor.scheduler.scheduleWithFixedDelay(new Runnable() {
						public void run() {
							executor.run(jobName, jobClass, items);
						}
					}, 0, 1, TimeUnit.SECONDS);
				}
			}
		} catch (Exception e) {
			executor.scheduler.shutdownNow();
			throw e;
		}
		return executor;
	}

	private void run(String jobName, Class<? extends AbstractSaturnJavaJob> jobClass, String[] items) {
		for (String item : items) {
			try {
				AbstractSaturnJavaJob job = application.getJobInstance(jobClass);
				if (job == null) {
					job = jobClass.newInstance();
				}
				int index = item.indexOf('=');
				Object result = job.handleJob(jobName, Integer.parseInt(item.substring(0, index).trim()),
						item.substring(index + 1));
				logger.info(executorName + " " + jobName + " item " + item + ": " + result);
			} catch (Exception e) {
				logger.error(executorName + " " + jobName + " item " + item, e);
			}
		}
	}

	public void shutdownGracefully() throws InterruptedException {
		scheduler.shutdown();
		scheduler.awaitTermination(1, TimeUnit.MINUTES);
		logger.info(executorName + " stopped");
	}
}
