/*
 * Tests InlineSpringSaturnApplication in a Spring context against a console made of one temporary
 * file per namespace, each naming DemoJob with items 0=x and 1=y. Each test builds the context
 * from property text and then checks executor counts through getSaturnCount or waits for lines the
 * executors log, which a handler on the root logger collects. The last tests check job scopes and
 * the parse helper.
 */
package net.obsavex.saturn.job.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static net.obsavex.saturn.job.spring.InlineSpringSaturnApplication.parse;

import java.io.StringReader;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import net.obsavex.saturn.job.Example;
import net.obsavex.saturn.job.PrototypeJob;
import net.obsavex.saturn.job.SingletonJob;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.env.PropertiesPropertySource;

public class InlineSpringSaturnApplicationTest {
	/**
	 * Files a and b stand for namespaces; a namespace without a file, such as none, has nothing
	 * the executor can read.
	 */
	@Rule
	public TemporaryFolder console = new TemporaryFolder();
	/**
	 * A Vector, because executor threads add to it while the test thread reads it.
	 */
	private final Vector<String> log = new Vector<String>();
	/**
	 * Keeps only the message text, so the tests can compare whole log lines.
	 */
	private final StreamHandler handler = new StreamHandler() {
		public void publish(LogRecord record) {
			log.add(record.getMessage());
		}
	};
	/**
	 * The first test edits these after startup and then republishes the refresh event so the
	 * application reads them again.
	 */
	private final Properties properties = new Properties();
	private AnnotationConfigApplicationContext context;
	private InlineSpringSaturnApplication application;

	@Before
	public void setUp() throws Exception {
		Logger.getLogger("").addHandler(handler);
		for (String ns : new String[] { "a", "b" }) {
			// Each file declares one job, named job after the key job.class, which runs DemoJob
			// with two items.
			Files.write(console.newFile(ns).toPath(), ("job.class=" + Example.DemoJob.class.getName()
					+ "\njob.shardingItemParameters=0=x,1=y").getBytes());
		}
	}

	@After
	public void tearDown() {
		Logger.getLogger("").removeHandler(handler);
		if (context != null) {
			context.close();
		}
	}

	private void start(String text) throws Exception {
		// Turns the bare key saturn.consoleURI into saturn.consoleURI=<folder URI>, so a test
		// enables the console just by writing that word; load adds to the existing properties
		// rather than clearing them.
		properties.load(new StringReader(text.replace("URI", "URI=" + console.getRoot().toURI())));
		context = new AnnotationConfigApplicationContext();
		// addFirst lets these properties win over every other source in the environment.
		context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("test", properties));
		context.register(InlineSpringSaturnApplication.class, Example.DemoJob.class, Jobs.class);
		context.refresh();
		application = context.getBean(InlineSpringSaturnApplication.class);
	}

	private void await(String line) throws InterruptedException {
		// Polls up to 50 times, 100 ms apart (about five seconds), because items run on executor
		// threads.
		for (int i = 0; i < 50 && !log.contains(line); i++) {
			Thread.sleep(100);
		}
		assertTrue(line, log.contains(line));
	}

	@Test
	public void startsConfiguredExecutorsAndOnlyTopsUp() throws Exception {
		// Namespace a asks for two executors based on the name node, while b sets no count and is
		// expected to get four.
		start("saturn.namespaces=a,b\nsaturn.consoleURI\na.saturn.executorName=node\na.saturn.executorCount=2");
		assertEquals(2, application.getSaturnCount("a"));
		assertEquals(4, application.getSaturnCount("b"));
		properties.setProperty("a.saturn.executorCount", "3");
		context.publishEvent(new ContextRefreshedEvent(context));
		assertEquals(3, application.getSaturnCount("a"));
		assertEquals(4, application.getSaturnCount("b"));
		// Without a console URI, raising the count to four is expected to start nothing, leaving
		// three.
		properties.remove("saturn.consoleURI");
		properties.setProperty("a.saturn.executorCount", "4");
		context.publishEvent(new ContextRefreshedEvent(context));
		assertEquals(3, application.getSaturnCount("a"));
		// The third executor of a is node-2: its item 0=x returns "x in a,b", and the logged line
		// joins executor name, job name, item and result, while b's executors fall back to
		// executor-N names.
		await("node-2 job item 0=x: x in a,b");
		await("executor-0 job item 0=x: x in a,b");
	}

	@Test
	public void namespaceThatCannotStartIsLoggedAndOthersStart() throws Exception {
		// Namespace none has no console file, so its startup fails; that failure is expected in
		// the log, and a still gets its executor.
		start("saturn.namespaces=none,a\nsaturn.consoleURI\nnone.saturn.executorCount=1\na.saturn.executorCount=1");
		assertTrue(log.contains("startup saturn executor:"));
		assertEquals(0, application.getSaturnCount("none"));
		assertEquals(1, application.getSaturnCount("a"));
	}

	@Test
	public void executorsRunEachItemOnSpringJobs() throws Exception {
		start("saturn.namespaces=a\nsaturn.consoleURI\na.saturn.executorCount=1");
		await("executor-0 job item 0=x: x in a");
		await("executor-0 job item 1=y: y in a");
	}

	@Test
	public void closeStopsNewestFirst() throws Exception {
		start("saturn.namespaces=a\nsaturn.consoleURI\na.saturn.executorCount=2");
		context.close();
		assertEquals(0, application.getSaturnCount("a"));
		// indexOf gives -1 for a missing line, so this check needs executor-1 to be logged and to
		// come before executor-0; a missing executor-0 line also fails it, since -1 is below any
		// index.
		int newest = log.indexOf("executor-1 stopped");
		assertTrue(newest > -1 && newest < log.indexOf("executor-0 stopped"));
	}

	/**
	 * Factory methods whose return types serve as job classes; their annotations pick a new
	 * instance per request or one shared instance.
	 */
	public static class Jobs {
		@PrototypeJob
		public Date prototype() {
			return new Date();
		}

		@SingletonJob
		public StringBuilder singleton() {
			return new StringBuilder();
		}
	}

	@Test
	public void jobInstancesFollowTheirScope() throws Exception {
		// An application outside any context is expected to return null, which the executor treats
		// as a request to create the job itself.
		assertNull(new InlineSpringSaturnApplication().getJobInstance(Date.class));
		start("");
		// DemoJob, registered as a plain class, is expected to come out new on each call, just
		// like the prototype job.
		assertNotSame(application.getJobInstance(Example.DemoJob.class), application.getJobInstance(Example.DemoJob.class));
		assertNotSame(application.getJobInstance(Date.class), application.getJobInstance(Date.class));
		assertSame(application.getJobInstance(StringBuilder.class), application.getJobInstance(StringBuilder.class));
	}

	@Test
	public void parseFallsBackToIntegerPartOrDefault() {
		// "12.7" keeps its integer part, while "x.5" has no number before the dot and falls back
		// to the default, as do "x" and null.
		assertEquals(12, parse("12", 3));
		assertEquals(12, parse("12.7", 3));
		assertEquals(3, parse("x.5", 3));
		assertEquals(3, parse("x", 3));
		assertEquals(3, parse(null, 3));
	}
}
