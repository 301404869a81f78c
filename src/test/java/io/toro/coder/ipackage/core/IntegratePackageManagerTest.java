/*
 * Tests the package manager end to end against the two in-memory servers from Example. Each test
 * calls the manager, waits for the change event the manager posts after updating its cache, and
 * only then reads the cache. Events reach a blocking queue through the event admin. next takes the
 * awaited event and puts back any that arrived ahead of it. The last tests use the deployment
 * graph, deployment scheduling rules and the server event handlers directly.
 */
package io.toro.coder.ipackage.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import io.toro.coder.host.SimpleIntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ipackage.core.deployment.DeployPackageJob;
import io.toro.coder.ipackage.core.deployment.DirectedGraph;
import io.toro.coder.ipackage.core.deployment.TopologicalSort;
import io.toro.integrate.core.InMemoryIntegrateServer;
import io.toro.integrate.core.deployment.DeployParams;
import io.toro.integrate.core.endpoint.Endpoint;
import io.toro.integrate.core.event.EndpointEvent;
import io.toro.integrate.core.event.PackageEvent;
import io.toro.integrate.core.ipackage.Package;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.service.event.Event;

class IntegratePackageManagerTest {
	/**
	 * Topics the manager posts after its cache has changed. Their projectName property carries the
	 * instance name.
	 */
	private static final String PACKAGE_CHANGED = "coder/integrate/package/changed";
	private static final String ENDPOINT_CHANGED = "coder/integrate/endpoint/changed";
	/**
	 * Matches the credentials that Example's servers accept.
	 */
	private static final DeployParams CREDENTIALS = new DeployParams("admin", "secret");

	/**
	 * Filled by the event admin and drained by next. It is new for each test, because JUnit
	 * creates a new instance per test.
	 */
	private final BlockingQueue<Event> changes = new LinkedBlockingQueue<>();
	private Example example;
	private IntegratePackageManager manager;

	@TempDir
	Path folder;

	@BeforeEach
	void start() throws Exception {
		// orders depends on logging and has two started endpoints. reports is stopped, so the
		// delete test can remove it.
		example = Example.start(
				new Package("logging", "1.0.0", List.of(), true, Map.of(), List.of()),
				new Package("orders", "2.1.0", List.of("logging"), true, Map.of("db", "orders"), List.of(
						new Endpoint("orders-api", true, Map.of("port", "8081")), new Endpoint("core", true, Map.of()))),
				new Package("reports", "1.0.0", List.of(), false, Map.of(), List.of()));
		manager = example.packageManager;
		// Besides the change topics, the raw server-event topics are captured for
		// handsServerEventsOnToTheCache.
		example.eventAdmin.register(changes::add, PACKAGE_CHANGED, ENDPOINT_CHANGED, "coder/integrate/package",
				"coder/integrate/endpoint");
		// Waits until activation jobs have filled the cache, so every test starts from the three
		// packages.
		Job.getJobManager().join(null, null);
	}

	@Test
	void activationCachesTheConnectedInstances() {
		assertEquals(List.of("logging", "orders", "reports"), names("local"));
		assertEquals(List.of("logging"), manager.getPackage("local", "orders").get().dependencies());
		assertEquals(List.of(), manager.getPackages("nowhere"));
		assertTrue(manager.getPackage("nowhere", "orders").isEmpty());

		// The cache is cleared by the time disconnect returns, since the assertions below do not
		// wait.
		example.instances.disconnect("local");
		assertEquals(List.of(), manager.getPackages("local"));
		assertTrue(manager.getPackage("local", "orders").isEmpty());
	}

	@Test
	void startsStopsAndRestartsPackages() throws Exception {
		manager.stopPackage("local", "orders");
		assertEquals(Package.Event.STOPPED, packageChanged("local", "orders"));
		assertFalse(manager.getPackage("local", "orders").get().started());

		manager.startPackage("local", "orders");
		assertEquals(Package.Event.STARTED, packageChanged("local", "orders"));
		assertTrue(manager.getPackage("local", "orders").get().started());

		manager.restartPackage("local", "orders");
		// A restart yields a stopped and a started change. They are compared as a set, so their
		// order is not fixed.
		assertEquals(Set.of(Package.Event.STOPPED, Package.Event.STARTED),
				Set.of(packageChanged("local", "orders"), packageChanged("local", "orders")));

		// Waiting for the event makes the check independent of when the Async call returns.
		manager.startPackageAsync("local", "reports");
		assertEquals(Package.Event.STARTED, packageChanged("local", "reports"));
	}

	@Test
	void createsAPackageStartedOnCreate() throws Exception {
		manager.createPackage("local", "billing", "marketplace-42", "3.0.0", true);

		assertEquals(Package.Event.ADDED, packageChanged("local", "billing"));
		Package billing = manager.getPackage("local", "billing").get();
		assertEquals("3.0.0", billing.version());
		assertTrue(billing.started());
	}

	@Test
	void updatesTheConfigurationOfAPackageThatExists() throws Exception {
		assertTrue(manager.updatePackage("local", "orders", new Package.Configuration(Map.of("db", "sales"))));
		assertEquals(Package.Event.CONFIGURED, packageChanged("local", "orders"));
		assertEquals(Map.of("db", "sales"), manager.getPackage("local", "orders").get().properties());

		assertFalse(manager.updatePackage("local", "missing", new Package.Configuration(Map.of())));
	}

	@Test
	void deletesOnlyAStoppedPackage() throws Throwable {
		manager.deletePackage("local", "reports");
		assertEquals(Package.Event.DELETED, packageChanged("local", "reports"));
		assertEquals(List.of("logging", "orders"), names("local"));

		// orders is started, so the delete is only logged. The cache and the server both still
		// hold two packages.
		String log = stderrOf(() -> manager.deletePackage("local", "orders"));
		assertTrue(log.contains("Failed to delete Integrate Package 'orders'"), log);
		assertEquals(List.of("logging", "orders"), names("local"));
		assertEquals(2, example.local.getPackages().size());
	}

	@Test
	void exportsPackagesAndImportsThemIntoAnotherInstance() throws Exception {
		File file = folder.resolve("packages.txt").toFile();
		manager.exportPackage("local", List.of("logging", "orders"), file, true);
		// The import reads the file the export just wrote, so its format must round-trip.
		manager.importPackage("remote", file, true);

		// Both imports must be reported before reading the remote cache, or orders might still be
		// missing.
		packageChanged("remote", "logging");
		packageChanged("remote", "orders");
		Package orders = manager.getPackage("remote", "orders").get();
		assertEquals(List.of("logging"), orders.dependencies());
		assertEquals(Map.of("db", "orders"), orders.properties());
		// Endpoints keep their exported order.
		assertEquals(List.of("orders-api", "core"), orders.endpoints().stream().map(Endpoint::name).toList());
		assertTrue(orders.started());
	}

	@Test
	void deploysDependenciesFirstAndNeverToTheSourceItself() throws Throwable {
		List<String> deployed = arrivals(example.remote);
		// orders is listed first to show that deployment reorders, putting logging, its
		// dependency, ahead of it.
		manager.deployPackage("local", new LinkedHashSet<>(List.of("orders", "logging")), uri("remote"), CREDENTIALS);
		assertEquals(List.of("logging", "orders"), deployed);

		List<String> deployedToItself = arrivals(example.local);
		// The destination is the source's own URL, so the deployment is refused with a logged
		// message and nothing arrives.
		String log = stderrOf(() -> manager.deployPackage("local", Set.of("logging"), uri("local"), CREDENTIALS));
		assertTrue(log.contains("cannot deploy packages to itself"), log);
		assertEquals(List.of(), deployedToItself);

		AtomicInteger scheduled = new AtomicInteger();
		JobChangeAdapter counter = new JobChangeAdapter() {
			@Override
			public void scheduled(IJobChangeEvent event) {
				scheduled.incrementAndGet();
			}
		};
		// A global listener counts every job scheduled during the call. A count of zero proves
		// that an empty set starts no deployment job.
		Job.getJobManager().addJobChangeListener(counter);
		manager.deployPackage("local", Set.of(), uri("remote"), CREDENTIALS);
		Job.getJobManager().removeJobChangeListener(counter);
		assertEquals(0, scheduled.get());
	}

	@Test
	void deploymentsConflictOnlyForOneDestinationAndASharedPackage() {
		ISchedulingRule rule = deployRule("http://localhost:9000", "orders", "logging");

		// The same destination up to host case and a trailing slash, sharing logging, conflicts.
		assertTrue(rule.isConflicting(deployRule("http://LOCALHOST:9000/", "logging")));
		// Only the port differs, which is enough to avoid a conflict.
		assertFalse(rule.isConflicting(deployRule("http://localhost:9001", "logging")));
		assertFalse(rule.isConflicting(deployRule("http://localhost:9000", "reports")));
	}

	@Test
	void aFailedDeploymentLeavesThePackagesAfterItUndeployed() {
		List<String> deployed = arrivals(example.remote);
		// ghost does not exist on the source, and only logging arrives, so nothing after the
		// failing package is sent.
		manager.deployPackage("local", new LinkedHashSet<>(List.of("orders", "ghost", "logging")), uri("remote"), CREDENTIALS);

		assertEquals(List.of("logging"), deployed);
	}

	@Test
	void startsStopsRestartsAndDeletesEndpoints() throws Exception {
		manager.stopEndpoint("local", "orders", "orders-api");
		// Endpoint change events carry the endpoint in endpointName.
		assertEquals("orders-api", endpointChanged("orders").getProperty("endpointName"));
		assertFalse(endpoint("orders", "orders-api").started());

		manager.startEndpoint("local", "orders", "orders-api");
		endpointChanged("orders");
		assertTrue(endpoint("orders", "orders-api").started());

		manager.restartEndpoint("local", "orders", "orders-api");
		endpointChanged("orders");
		// A restart produces two endpoint change events.
		endpointChanged("orders");

		manager.deleteEndpoint("local", "orders", "orders-api");
		endpointChanged("orders");
		// The helper returns null once the endpoint is gone.
		assertNull(endpoint("orders", "orders-api"));
	}

	@Test
	void stopsTheCoreEndpointOnlyWhenConfirmed() throws Exception {
		InputStream in = System.in;
		try {
			// Standard input is swapped to answer the confirmation that stopping the core endpoint
			// asks for.
			System.setIn(new ByteArrayInputStream("n\n".getBytes()));
			manager.stopEndpoint("local", "orders", "core");
			// A declined stop posts no event, so the server is read directly: orders is its second
			// package and core is its second endpoint.
			assertTrue(example.local.getPackages().get(1).endpoints().get(1).started());

			System.setIn(new ByteArrayInputStream("yes\n".getBytes()));
			manager.stopEndpoint("local", "orders", "core");
			assertEquals("core", endpointChanged("orders").getProperty("endpointName"));
			assertFalse(endpoint("orders", "core").started());
		} finally {
			// Restored in finally, so a failed assertion does not leave other tests reading the
			// fake input.
			System.setIn(in);
		}
	}

	@Test
	void exportsAnEndpointAndImportsItIntoAnotherPackage() throws Exception {
		File file = folder.resolve("endpoint.txt").toFile();
		manager.exportEndpoint("local", "orders", endpoint("orders", "orders-api"), file);
		// The endpoint goes into a different package, logging, of the same instance, and its
		// configuration comes with it.
		manager.importEndpoint("local", "logging", file);

		endpointChanged("logging");
		assertEquals(Map.of("port", "8081"), endpoint("logging", "orders-api").configuration());
	}

	@Test
	void validatesAnEndpointConfiguration() throws Throwable {
		assertTrue(manager.validateEndpoint("local", "orders", endpoint("orders", "orders-api")));

		// A value of a single space counts as missing.
		Endpoint incomplete = new Endpoint("orders-api", true, Map.of("port", " "));
		String printed = stderrOf(() -> assertFalse(manager.validateEndpoint("local", "orders", incomplete)));
		assertTrue(printed.contains("Endpoint 'orders-api' has no value for 'port'"), printed);

		CompletableFuture<Boolean> result = new CompletableFuture<>();
		manager.validateEndpointAsync("local", "orders", endpoint("orders", "orders-api"), result::complete);
		// The callback completes the future from the job, and the get waits for it for at most 10
		// seconds.
		assertTrue(result.get(10, TimeUnit.SECONDS));
	}

	@Test
	void followsTheInstancesAsTheyChange() throws Exception {
		// A fixed port, 19999, outside the range Example counts up from.
		InMemoryIntegrateServer third = new InMemoryIntegrateServer(19999, "admin", "secret");
		third.put(new Package("audit", "1.0.0", List.of(), true, Map.of(), List.of()));
		// Adding a connected instance makes the manager fetch and report its packages.
		example.instances.add(new SimpleIntegrateInstance("third", "http://127.0.0.1:19999", "admin", "secret", true));
		packageChanged("third", "audit");
		assertEquals(List.of("audit"), names("third"));

		example.instances.disconnect("local");
		// Reconnecting refetches, shown by a fresh change event for orders.
		example.instances.connect("local");
		packageChanged("local", "orders");
		assertEquals(List.of("logging", "orders", "reports"), names("local"));

		example.instances.remove("local");
		assertEquals(List.of(), manager.getPackages("local"));

		// Same server, but with credentials the server rejects.
		example.instances.add(new SimpleIntegrateInstance("intruder", "http://localhost:19999", "admin", "guess", true));
		Job.getJobManager().join(null, null);
		Field cache = IntegratePackageManagerImpl.class.getDeclaredField("packageCache");
		cache.setAccessible(true);
		// The private cache is read by reflection to show that a failed connection leaves an empty
		// list under the instance name.
		assertEquals(List.of(), ((Map<?, ?>) cache.get(manager)).get("intruder"));
	}

	@Test
	void handsServerEventsOnToTheCache() throws Exception {
		// Built directly only to check support, without wiring.
		PackageEventHandler packageEvents = new PackageEventHandler();
		EndpointEventHandler endpointEvents = new EndpointEventHandler();
		PackageEvent stopped = new PackageEvent(Package.Event.STOPPED, "orders");
		EndpointEvent saved = new EndpointEvent("orders", endpoint("orders", "core"));
		// Each handler supports only its own event type.
		assertTrue(packageEvents.support(stopped) && !packageEvents.support(saved));
		assertTrue(endpointEvents.support(saved) && !endpointEvents.support(stopped));

		example.local.stopPackage("orders");
		// A stop done on the server itself comes back as a CoderIntegrateEvent in the data
		// property, tied to the local instance.
		CoderIntegrateEvent<?> posted = (CoderIntegrateEvent<?>) next("coder/integrate/package").getProperty("data");
		assertEquals("local", posted.getInstance().getName());
		assertEquals(stopped, posted.getEvent());
		example.local.stopEndpoint("orders", "core");
		posted = (CoderIntegrateEvent<?>) next("coder/integrate/endpoint").getProperty("data");
		assertEquals("core", ((EndpointEvent) posted.getEvent()).endpoint().name());
		// Lets the jobs these server events started finish before the cache is checked.
		Job.getJobManager().join(null, null);

		// a deletion edits the cache without a refetch, so the silently added package stays unseen
		example.local.put(new Package("silent", "1.0.0", List.of(), false, Map.of(), List.of()));
		example.local.deletePackage("reports");
		assertEquals(Package.Event.DELETED, packageChanged("local", "reports"));
		assertEquals(List.of("logging", "orders"), names("local"));

		IntegrateInstance local = example.instances.getInstanceByName("local").get();
		// A refresh refetches the whole list. The change event it posts for silent has no
		// packageEventType.
		example.eventAdmin.postEvent(new Event("coder/integrate/package/refresh", Map.of("data", local)));
		assertNull(packageChanged("local", "silent"));
		assertEquals(List.of("logging", "orders", "silent"), names("local"));
		example.eventAdmin.postEvent(new Event("coder/integrate/endpoint/refresh", Map.of("data", local)));
		// An endpoint refresh likewise posts a change for silent with no endpointName.
		assertNull(endpointChanged("silent").getProperty("endpointName"));
	}

	@Test
	void topologicalSortNamesAPackageOnACycle() {
		DirectedGraph<String> graph = new DirectedGraph<>();
		graph.addNodes(List.of("app", "api", "core"));
		graph.addEdge("app", "api");
		graph.addEdge("api", "core");
		graph.addEdge("core", "api");

		String message = assertThrows(IllegalArgumentException.class, () -> TopologicalSort.sort(graph)).getMessage();
		// Either node of the api-core cycle is accepted. The current walk reports 'api'.
		assertTrue(message.contains("'api'") || message.contains("'core'"), message);
	}

	private List<String> names(String instance) {
		return manager.getPackages(instance).stream().map(Package::name).toList();
	}

	/**
	 * Always reads the local instance. Gives null if the endpoint is missing.
	 */
	private Endpoint endpoint(String packageName, String endpointName) {
		return manager.getPackage("local", packageName).get().endpoints().stream()
				.filter(endpoint -> endpoint.name().equals(endpointName)).findFirst().orElse(null);
	}

	private URI uri(String instance) {
		return URI.create(example.instances.getInstanceByName(instance).get().getUrl());
	}

	/**
	 * The job is built only for its scheduling rule and is never run.
	 */
	private ISchedulingRule deployRule(String destination, String... packageNames) {
		return new DeployPackageJob(example.instances, "local", URI.create(destination), CREDENTIALS,
				new HashSet<>(List.of(packageNames))).getSchedulingRule();
	}

	private static List<String> arrivals(InMemoryIntegrateServer server) {
		// A copy-on-write list lets the test read it while the server listener appends to it.
		List<String> arrived = new CopyOnWriteArrayList<>();
		server.addListener(event -> arrived.add(((PackageEvent) event).packageName()));
		return arrived;
	}

	private Object packageChanged(String instance, String packageName) throws InterruptedException {
		return next(PACKAGE_CHANGED, instance, packageName).getProperty("packageEventType");
	}

	private Event endpointChanged(String packageName) throws InterruptedException {
		return next(ENDPOINT_CHANGED, "local", packageName);
	}

	// Events that arrive ahead of the one awaited go back to the queue for a later call.
	private Event next(String topic, String... instanceAndPackage) throws InterruptedException {
		List<Event> ahead = new ArrayList<>();
		try {
			// Each poll waits up to 10 seconds. A timeout returns null and ends the loop, and
			// every rejected event is kept in ahead.
			for (Event event; (event = changes.poll(10, TimeUnit.SECONDS)) != null; ahead.add(event)) {
				if (event.getTopic().equals(topic) && (instanceAndPackage.length == 0
						|| instanceAndPackage[0].equals(event.getProperty("projectName"))
						&& instanceAndPackage[1].equals(event.getProperty("packageName")))) {
					return event;
				}
			}
			// fail always throws, and its generic return only satisfies the compiler.
			return fail("No " + topic + " event for " + List.of(instanceAndPackage));
		} finally {
			// Puts skipped events back at the tail, behind any that arrived during the search.
			changes.addAll(ahead);
		}
	}

	private static String stderrOf(Executable action) throws Throwable {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			// If the action throws, stderr is still restored and the exception propagates, so
			// nothing is returned.
			action.execute();
		} finally {
			System.setErr(err);
		}
		return printed.toString();
	}
}
