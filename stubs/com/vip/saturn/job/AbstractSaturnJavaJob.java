// Stand-in for the Saturn library, which is not served here: the base of a Java job.
package com.vip.saturn.job;

public abstract class AbstractSaturnJavaJob {

	/**
	 * Called by the executor for each sharding item; the result is logged.
	 */
	public abstract Object handleJob(String jobName, int item, String itemParameter);
}
