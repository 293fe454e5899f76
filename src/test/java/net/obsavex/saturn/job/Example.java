/*
 * DemoJob answers each sharding item with its parameter and the saturn.namespaces property, and
 * main runs it inside a context that also holds InlineSpringSaturnApplication.
 */
package net.obsavex.saturn.job;

import net.obsavex.saturn.job.spring.InlineSpringSaturnApplication;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.Environment;

/**
 * The host's part: a Spring context with the application and one job, open for a few seconds.
 */
public class Example {

	public static class DemoJob extends InlineSaturnJob {
		private final Environment environment;

		public DemoJob(Environment environment) {
			this.environment = environment;
		}

		/**
		 * For item 0=x with saturn.namespaces=a,b this returns "x in a,b", which the executor logs
		 * as that item's result.
		 */
		public Object handleJob(String jobName, int item, String itemParameter) {
			return itemParameter + " in " + environment.getProperty("saturn.namespaces");
		}
	}

	public static void main(String[] args) throws InterruptedException {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
				InlineSpringSaturnApplication.class, DemoJob.class);
		// The sleep keeps the context open so the jobs get to run, and the tests expect closing it
		// to stop the executors.
		Thread.sleep(3000);
		context.close();
	}
}
