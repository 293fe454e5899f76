// Stand-in for the Saturn library, which is not served here.
package com.vip.saturn.job.application;

public abstract class AbstractSaturnApplication {

	/**
	 * Null makes the executor create the job itself.
	 */
	public <J> J getJobInstance(Class<J> jobClass) {
		return null;
	}
}
