/*
 * Assembles a working package manager outside the IDE. It starts two in-memory servers with
 * matching instances, creates an event admin, the manager and its two server-event handlers, wires
 * them by reflection, then activates and registers them. start hands the parts to tests. main
 * prints what the manager's cache holds for each instance and then exits.
 */
package io.toro.coder.ipackage.core;

import io.toro.coder.host.SimpleEventAdmin;
import io.toro.coder.host.SimpleIntegrateInstance;
import io.toro.coder.host.SimpleIntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ipackage.api.versioning.VersionMatcher;
import io.toro.coder.ipackage.core.versioning.IvyVersionMatcher;
import io.toro.integrate.core.InMemoryIntegrateServer;
import io.toro.integrate.core.endpoint.Endpoint;
import io.toro.integrate.core.ipackage.Package;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Does the part of the program that loads the plug-in: creates the components, fills their
 * references, activates them and registers them, as Declarative Services does in the IDE.
 */
public class Example {
	/**
	 * Shared by every start, so each call takes two ports no earlier call used, counting up from
	 * 18080.
	 */
	private static final AtomicInteger nextPort = new AtomicInteger(18080);

	public final IntegratePackageManager packageManager;
	public final VersionMatcher versionMatcher;
	public final SimpleIntegrateInstanceManager instances;
	public final SimpleEventAdmin eventAdmin;
	public final InMemoryIntegrateServer local;
	public final InMemoryIntegrateServer remote;

	private Example(IntegratePackageManager packageManager, VersionMatcher versionMatcher,
			SimpleIntegrateInstanceManager instances, SimpleEventAdmin eventAdmin, InMemoryIntegrateServer local,
			InMemoryIntegrateServer remote) {
		this.packageManager = packageManager;
		this.versionMatcher = versionMatcher;
		this.instances = instances;
		this.eventAdmin = eventAdmin;
		this.local = local;
		this.remote = remote;
	}

	/**
	 * Servers for the connected instances "local", holding the given packages, and "remote", on
	 * two ports of this machine; then the components, activated.
	 */
	public static Example start(Package... localPackages) throws ReflectiveOperationException {
		SimpleIntegrateInstanceManager instances = new SimpleIntegrateInstanceManager();
		// On the first start, local takes 18080 and remote takes 18081.
		InMemoryIntegrateServer local = server(instances, "local");
		InMemoryIntegrateServer remote = server(instances, "remote");
		// Packages go only to the local server, before any component exists, so activation caches
		// them. remote starts empty.
		List.of(localPackages).forEach(local::put);

		SimpleEventAdmin eventAdmin = new SimpleEventAdmin();
		IntegratePackageManagerImpl packageManager = new IntegratePackageManagerImpl();
		PackageEventHandler packageEventHandler = new PackageEventHandler();
		EndpointEventHandler endpointEventHandler = new EndpointEventHandler();
		// Each component gets the instance manager and the event admin in every field of a
		// matching type. This must happen before init reads them.
		for (Object component : List.of(packageManager, packageEventHandler, endpointEventHandler)) {
			reference(component, instances, eventAdmin);
		}
		packageManager.init();
		// The trailing wildcards also deliver subtopics such as the refresh topics that the tests
		// post.
		eventAdmin.register(packageManager, "coder/integrate/package", "coder/integrate/package/*",
				"coder/integrate/endpoint", "coder/integrate/endpoint/*");
		// After this, the server events of every instance reach the two handlers.
		instances.addEventHandler(packageEventHandler);
		instances.addEventHandler(endpointEventHandler);
		// The matcher is only handed back to callers. No component receives it.
		return new Example(packageManager, new IvyVersionMatcher(), instances, eventAdmin, local, remote);
	}

	private static InMemoryIntegrateServer server(SimpleIntegrateInstanceManager instances, String name) {
		int port = nextPort.getAndIncrement();
		// The server checks the same credentials the instance carries below, so connecting
		// succeeds.
		InMemoryIntegrateServer server = new InMemoryIntegrateServer(port, "admin", "secret");
		instances.add(new SimpleIntegrateInstance(name, "http://localhost:" + port, "admin", "secret", true));
		return server;
	}

	// Fills each field whose type a service has, as Declarative Services fills @Reference fields.
	private static void reference(Object component, Object... services) throws IllegalAccessException {
		// Only fields declared on the component's own class are seen. If two services fit one
		// field, the later service in the list is the one kept.
		for (Field field : component.getClass().getDeclaredFields()) {
			for (Object service : services) {
				if (field.getType().isInstance(service)) {
					// Lets the reflective write reach private fields.
					field.setAccessible(true);
					field.set(component, service);
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Example example = start(
				new Package("logging", "1.0.0", List.of(), true, Map.of(), List.of()),
				new Package("orders", "2.1.0", List.of("logging"), true, Map.of("db.url", "jdbc:h2:mem:orders"),
						List.of(new Endpoint("orders-api", true, Map.of("port", "8081")))));
		// A null family makes join wait for every job, so the caches are filled before they are
		// printed.
		Job.getJobManager().join(null, null);
		for (IntegrateInstance instance : example.instances.getInstances()) {
			System.out.println(instance.getName() + ":");
			// Reads the manager's cache, which was filled when the instances were activated.
			for (Package pckage : example.packageManager.getPackages(instance.getName())) {
				System.out.printf("  %s %s, depends on %s%n", pckage.name(), pckage.version(), pckage.dependencies());
			}
		}
		((IntegratePackageManagerImpl) example.packageManager).dispose();
		// Ends the JVM at once, without waiting for threads that are still running.
		System.exit(0);
	}
}
