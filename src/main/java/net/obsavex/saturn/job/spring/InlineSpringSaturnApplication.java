/*
 * Starts and stops embedded Saturn executors in step with the Spring context lifecycle. On a
 * refresh event it stores the context that getJobInstance uses, reads the namespace list and
 * console URI, and creates enough InlineSaturn instances in each namespace to reach its executor
 * count. On a close event it stops them newest first and empties the list. The list lives across
 * events, so a repeated refresh only adds executors that are still missing.
 */
package net.obsavex.saturn.job.spring;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.saturn.job.InlineSaturn;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.env.Environment;

public class InlineSpringSaturnApplication extends AbstractSpringSaturnApplication
implements ApplicationListener<ApplicationContextEvent> {
	protected final Log logger = LogFactory.getLog(getClass());
	private final List<InlineSaturn> inlineSaturns = new ArrayList<InlineSaturn>();
	/**
	 * Default executor count per namespace, used when no "<ns>.saturn.executorCount" property is
	 * set.
	 */
	private int executorCount = 4;

	public int getExecutorCount() {
		// A negative setting reads as 0, so a namespace without its own count property starts no
		// executors.
		return executorCount < 0 ? 0 : executorCount;
	}

	public void setExecutorCount(int executorCount) {
		this.executorCount = executorCount;
	}

	public void init() {

	}

	public void destroy() {
	}

	// Falls back to the integer part when the value has a decimal point
	public static int parse(String value, int defaultValue) {
		try {
			if (StringUtils.isEmpty(value)) {
				return defaultValue;
			} else {
				return Integer.valueOf(value);
			}
		} catch (Throwable e) {
			// For "12.7", Integer.valueOf throws, the recursion retries "12" and returns 12; a
			// value with no dot, such as "abc", returns defaultValue.
			int dotIndex = value.indexOf(".");
			if (dotIndex != -1) {
				return parse(value.substring(0, dotIndex), defaultValue);
			} else {
				return defaultValue;
			}
		}
	}

	/**
	 * The refresh loop starts counting from this number, so executors already registered are not
	 * created again.
	 */
	public int getSaturnCount(String ns) {
		int count = 0;
		for (InlineSaturn saturn : inlineSaturns) {
			if (saturn.getNamespace().equals(ns)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns prefix plus the smallest unused non-negative index in this namespace; with
	 * "executor-0" and "executor-2" present it returns "executor-1".
	 */
	private String getSaturnName(String ns, String prefix) {
		int count = 0;
		while (true) {
			String name = prefix + count;
			boolean found = false;
			for (InlineSaturn saturn : inlineSaturns) {
				if (saturn.getNamespace().equals(ns)) {
					if (saturn.getExecutorName().equals(name)) {
						found = true;
						break;
					}
				}
			}
			if (!found) {
				break;
			}
			count++;
		}
		return prefix + count;
	}

	public void onApplicationEvent(ApplicationContextEvent event) {
		try {
			if (event instanceof ContextRefreshedEvent) {
				applicationContext = event.getApplicationContext();
				Environment env = applicationContext.getEnvironment();
				String nss = env.getProperty("saturn.namespaces");
				String saturnConsoleURI = env.getProperty("saturn.consoleURI");
				// Executors start only when both properties are set and the namespace list is not
				// just whitespace.
				if (!StringUtils.isEmpty(nss) && nss.trim().length() > 0 && !StringUtils.isEmpty(saturnConsoleURI)) {
					String[] namespaces = StringUtils.split(nss, ",");
					for (String ns : namespaces) {
						String executorName = env.getProperty(ns + ".saturn.executorName", "executor-");
						if (!executorName.endsWith("-")) {
							executorName = executorName + "-";
						}
						String executorCount = env.getProperty(ns + ".saturn.executorCount", String.valueOf(getExecutorCount()));
						// A non-numeric count makes parseInt throw; the error is logged and only
						// this namespace is skipped.
						try {
							int exeCount = Integer.parseInt(executorCount);
							// Tops up to exeCount: with 1 executor already present and a count of
							// 3, this creates 2.
							for(int j = getSaturnCount(ns); j < exeCount; j++) {
								InlineSaturn inlineSaturn = new InlineSaturn();
								inlineSaturn.setNamespace(ns);
								String name = getSaturnName(ns, executorName);
								inlineSaturn.setExecutorName(name);
								inlineSaturn.setSaturnConsoleURI(saturnConsoleURI);
								inlineSaturn.setSaturnApplication(this);
								inlineSaturn.start();
								// Added only after start returns, so an executor whose start
								// throws is not kept in the list.
								inlineSaturns.add(inlineSaturn);
							}
						} catch (Exception e) {
							logger.error("startup saturn executor:", e);
						}
					}
				}
			} else if (event instanceof ContextClosedEvent) {
				if(inlineSaturns != null) {
					// Walking backward keeps indices valid while removing, and stops executors in
					// reverse creation order.
					for(int index = inlineSaturns.size() - 1; index > -1; index--) {
						InlineSaturn inlineSaturn = inlineSaturns.get(index);
						if(inlineSaturn != null) {
							inlineSaturn.stopGracefully();
							inlineSaturn = null;
							inlineSaturns.remove(index);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("exception happened on event: " + event, e);
			// With ignoreExceptions false, the default, the failure is wrapped and propagates out
			// of onApplicationEvent.
			if(!ignoreExceptions) {
				throw new RuntimeException(e);
			}
		}
	}

	private boolean ignoreExceptions;

	public boolean isIgnoreExceptions() {
		return ignoreExceptions;
	}

	public void setIgnoreExceptions(boolean ignoreExceptions) {
		this.ignoreExceptions = ignoreExceptions;
	}

}
