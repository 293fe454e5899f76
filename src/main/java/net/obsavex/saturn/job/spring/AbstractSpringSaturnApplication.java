/*
 * Saturn application base that holds a Spring ApplicationContext, which subclasses assign, and
 * looks up job instances by type from it, returning null until it is set.
 */
package net.obsavex.saturn.job.spring;

import com.vip.saturn.job.application.AbstractSaturnApplication;

import org.springframework.context.ApplicationContext;

public abstract class AbstractSpringSaturnApplication extends AbstractSaturnApplication {

	protected ApplicationContext applicationContext;

	public <J> J getJobInstance(Class<J> jobClass) {
		return applicationContext != null ? applicationContext.getBean(jobClass) : null;
	}
}
