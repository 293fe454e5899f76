/*
 * Wraps one Saturn executor: the namespace, executor name, console URI and application are set
 * first, then start hands them to SaturnExecutor.start and keeps the executor it returns, and
 * stopGracefully shuts that executor down, so stopGracefully needs a successful start before it.
 */
package net.obsavex.saturn.job;

import com.vip.saturn.job.application.AbstractSaturnApplication;
import com.vip.saturn.job.executor.SaturnExecutor;

public class InlineSaturn {
	private String namespace;
	private String executorName;
	private String saturnConsoleURI;
	private AbstractSaturnApplication saturnApplication;
	private SaturnExecutor executor;

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getExecutorName() {
		return executorName;
	}

	public void setExecutorName(String executorName) {
		this.executorName = executorName;
	}

	public void setSaturnConsoleURI(String saturnConsoleURI) {
		this.saturnConsoleURI = saturnConsoleURI;
	}

	public void setSaturnApplication(AbstractSaturnApplication saturnApplication) {
		this.saturnApplication = saturnApplication;
	}

	public void start() throws Exception {
		// If SaturnExecutor.start throws, the exception propagates and the executor field keeps
		// its earlier value.
		executor = SaturnExecutor.start(namespace, executorName, saturnConsoleURI, saturnApplication);
	}

	public void stopGracefully() throws InterruptedException {
		executor.shutdownGracefully();
	}
}
