/*
 * Keeps a per-instance cache of Integrate packages and runs package and endpoint operations on
 * named instances as UI jobs. Each public operation comes as a blocking and a non-blocking
 * variant; both call one private method with a sync flag, which submits a job that resolves an API
 * factory by instance name and does nothing if none is found. The cache fills in the background on
 * activation. It is refreshed when instances change or when OSGi package and endpoint events
 * arrive, and each refresh is announced on the "changed" topics. The cache is also read to order
 * packages by dependency before deployment.
 */
package io.toro.coder.ipackage.core;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceChangedEvent;
import io.toro.coder.integrate.api.IntegrateInstanceListener;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ipackage.core.deployment.DeployPackageJob;
import io.toro.coder.ipackage.core.deployment.DirectedGraph;
import io.toro.coder.ipackage.core.deployment.TopologicalSort;
import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.CoderJob;
import io.toro.coder.job.CoderJobRunner;
import io.toro.coder.job.FutureCoderJob;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.integrate.core.AuthenticationException;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.deployment.DeployParams;
import io.toro.integrate.core.endpoint.Endpoint;
import io.toro.integrate.core.event.EndpointEvent;
import io.toro.integrate.core.event.PackageEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.StatusManager;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered both as the package manager service and as an OSGi event handler. The wildcard topics
 * also cover the refresh topics and this class's own ".../changed" topics. Events posted on the
 * ".../changed" topics come back to handleEvent but match none of its branches.
 */
@Component(service = { IntegratePackageManager.class, EventHandler.class }, property = { 
		"event.topics=coder/integrate/package", 
		"event.topics=coder/integrate/package/*",
		"event.topics=coder/integrate/endpoint",
		"event.topics=coder/integrate/endpoint/*" }, immediate = true)
public class IntegratePackageManagerImpl implements IntegratePackageManager, IntegrateInstanceListener, EventHandler {
	// Public and mutable, but only used here for the activation message.
	public static Logger logger = LoggerFactory.getLogger(IntegratePackageManagerImpl.class);
	// Package events that make handleEvent fetch the whole instance's package list again. DELETED
	// is handled separately, and any other event is ignored.
	private static EnumSet<io.toro.integrate.core.ipackage.Package.Event> updateEvents = EnumSet.of(
			io.toro.integrate.core.ipackage.Package.Event.DISABLED, io.toro.integrate.core.ipackage.Package.Event.ENABLED,
			io.toro.integrate.core.ipackage.Package.Event.STARTED, io.toro.integrate.core.ipackage.Package.Event.STOPPED,
			io.toro.integrate.core.ipackage.Package.Event.ADDED, io.toro.integrate.core.ipackage.Package.Event.CONFIGURED);

	// Job name shared by every background job that refreshes packageCache.
	private final static String MSG_CACHING = "Caching Integrate Packages";
	
	// Injected by the component runtime before init runs. It supplies the instance store and
	// resolves API factories by instance name or by instance object.
	@Reference
	private IntegrateInstanceManager instanceManager;

	// Obtained in init rather than injected.
	private IntegrateInstanceStore instanceStore;

	// Used to post the ".../changed" notifications after the cache is updated.
	@Reference
	private EventAdmin eventBroker;

	// Maps an instance name to its packages. It is created in init, so reads before activation
	// would fail. Each value is a CopyOnWriteArrayList so that removePackage can edit it in place
	// while callers of getPackages iterate it.
	private ConcurrentMap<String, List<io.toro.integrate.core.ipackage.Package>> packageCache;


	// Creates the cache before registering as a listener, so handleChanges never sees a null map.
	// The initial fill runs as a background job, so getPackages can return an empty list until
	// that job finishes.
	@Activate
	public void init() {
		packageCache = new ConcurrentHashMap<>();
		instanceStore = instanceManager.getIntegrateInstanceStore();
		instanceStore.addIntegrateInstanceListener(this);

		// Cache packages for all connected instances
		CoderJobRunner.getInstance().runJob(MSG_CACHING, AbstractCoderJob.createSimpleJob((monitor) ->  {
			// Only connected instances are fetched here. Others are cached later through
			// handleChanges when they connect.
			cachePackages(instanceStore.getInstances().stream()
					.filter(IntegrateInstance::isConnected)
					.collect(Collectors.toList()));
		}));

		logger.info("Initialized");
	}

	// Stops instance-change callbacks. The cache and any running jobs are left as they are.
	@Deactivate
	public void dispose() {
		instanceManager.getIntegrateInstanceStore().removeIntegrateInstanceListener(this);
	}

	// Reads only the cache and never contacts the instance. An unknown or not-yet-cached instance
	// gives an empty list, not null. A cached list is returned directly, so later removals by
	// removePackage show up in it.
	public List<io.toro.integrate.core.ipackage.Package> getPackages(String integrateInstanceName) {
		List<io.toro.integrate.core.ipackage.Package> packages = packageCache.get(integrateInstanceName);
		if (packages == null) {
			return Collections.emptyList();
		}
		return packages;
	}

	// Matches names exactly and returns the first match from the cached list. If the instance has
	// no cache entry, the result is empty.
	@Override
	public Optional<io.toro.integrate.core.ipackage.Package> getPackage(String integrateInstanceName, String packageName) {
		return getPackages(integrateInstanceName).stream()
				.filter(p -> p.name().equals(packageName))
				.findFirst();
	}

	@Override
	public void startPackage(String integrateInstanceName, String packageName) {
		startPackage(integrateInstanceName, packageName, true);
	}

	@Override
	public void startPackageAsync(String integrateInstanceName, String packageName) {
		startPackage(integrateInstanceName, packageName, false);
	}

	// When sync is true, runUIJob is given the flag to wait for the job. If the instance name
	// resolves to no API factory, the job finishes without doing anything.
	private void startPackage(String integrateInstanceName, String packageName, boolean sync) {
		CoderUIJobRunner.getInstance().runUIJob(
				String.format("Starting Integrate Package '%s/%s'", integrateInstanceName, packageName),
				null,
				AbstractCoderJob.createSimpleJob((monitor) -> {
					instanceManager.getApiFactoryFromPath(integrateInstanceName)
							.ifPresent(factory -> factory.getPackageApi().startPackage(packageName));
				}),
				sync);
	}

	@Override
	public void stopPackage(String integrateInstanceName, String packageName) {
		stopPackage(integrateInstanceName, packageName, true);
	}

	@Override
	public void stopPackageAsync(String integrateInstanceName, String packageName) {
		stopPackage(integrateInstanceName, packageName, false);
	}

	private void stopPackage(String integrateInstanceName, String packageName, boolean sync) {
		CoderUIJobRunner.getInstance().runUIJob(
				String.format("Stopping Integrate Package '%s/%s'", integrateInstanceName, packageName),
				null,
				AbstractCoderJob.createSimpleJob((monitor) -> {
					instanceManager.getApiFactoryFromPath(integrateInstanceName)
							.ifPresent(factory -> factory.getPackageApi().stopPackage(packageName));
				}),
				sync);
	}

	@Override
	public void restartPackage(String integrateInstanceName, String packageName) {
		restartPackage(integrateInstanceName, packageName, true);

	}

	@Override
	public void restartPackageAsync(String integrateInstanceName, String packageName) {
		restartPackage(integrateInstanceName, packageName, false);
	}

	// Stops the package and then starts it, reusing the same factory for both calls.
	private void restartPackage(String integrateInstanceName, String packageName, boolean sync) {
		CoderUIJobRunner.getInstance().runUIJob(
				String.format("Restarting Integrate Package '%s/%s'", integrateInstanceName, packageName),
				null,
				AbstractCoderJob.createSimpleJob((monitor) -> {
					instanceManager.getApiFactoryFromPath(integrateInstanceName).ifPresent(factory -> {
						// The progress total of 3 is used up as 1 after the stop and 2 after the
						// start. If the stop throws, the start is never attempted.
						SubMonitor subMonitor = SubMonitor.convert(monitor, 3);
						// stop package
						subMonitor.setTaskName("Stopping Integrate Package");
						factory.getPackageApi().stopPackage(packageName);
						subMonitor.worked(1);
						// start package
						subMonitor.setTaskName("Starting Integrate Package");
						factory.getPackageApi().startPackage(packageName);
						subMonitor.worked(2);
					});
				}),
				sync);

	}

	@Override
	public void createPackage(String integrateInstanceName, String packageName, String marketplaceId, String packageVersion, boolean startOnCreate) {
		createPackage(integrateInstanceName, packageName, marketplaceId, packageVersion, startOnCreate, true);
	}

	@Override
	public void createPackageAsync(String integrateInstanceName, String packageName, String marketplaceId, String packageVersion, boolean startOnCreate) {
		createPackage(integrateInstanceName, packageName, marketplaceId, packageVersion, startOnCreate, false);
	}

	// startOnCreate is passed in the create request, so the instance decides whether to start the
	// package. The job itself makes no start call.
	private void createPackage(String integrateInstanceName, String packageName, String marketplaceId, String packageVersion, boolean startOnCreate, boolean sync) {
		CoderUIJobRunner.getInstance().runUIJob(
				String.format("Creating Integrate Package '%s/%s'", integrateInstanceName, packageName),
				null,
				AbstractCoderJob.createSimpleJob((monitor) -> {
					instanceManager.getApiFactoryFromPath(integrateInstanceName).ifPresent(factory ->  {
						factory.getPackageApi().createPackage(io.toro.integrate.core.ipackage.Package.CreateRequest.create(packageName,
								marketplaceId, packageVersion, startOnCreate));
					});
				}),
				sync);
	}

	@Override
	public boolean updatePackage(String integrateInstanceName, String packageName, io.toro.integrate.core.ipackage.Package.Configuration configuration) {
		return updatePackage(integrateInstanceName, packageName, configuration, true);
	}

	@Override
	public void updatePackageAsync(String integrateInstanceName, String packageName, io.toro.integrate.core.ipackage.Package.Configuration configuration) {
		updatePackage(integrateInstanceName, packageName, configuration, false);
	}

	// Unlike the other operations, this builds its own job so it can return a Boolean.
	private boolean updatePackage(String integrateInstanceName, String packageName, io.toro.integrate.core.ipackage.Package.Configuration configuration, boolean sync) {
		CoderJob<Boolean> job = new AbstractCoderJob<Boolean>() {
			@Override
			public Boolean executeJob(IProgressMonitor monitor) throws Exception {
				// The result is null when no API factory resolves for the name. In that case the
				// job reports false.
				io.toro.integrate.core.ipackage.Package pckage = instanceManager.getApiFactoryFromPath(integrateInstanceName)
						.map((factory) -> factory.getPackageApi().configurePackage(packageName, configuration))
						.orElse(null);

				if (pckage != null) {
					return true;
				} else {
					return false;
				}
			}
			
			@Override
			public Boolean handleException(IProgressMonitor monitor, Throwable jobException) {
				super.handleException(monitor, jobException);
				return false;
			}
		};
		
		CoderUIJobRunner.getInstance().runUIJob(String.format("Updating Integrate Package '%s/%s'", integrateInstanceName, packageName),
				null, job, sync);
		
		// Only a blocking run has a result to read. A non-blocking call returns true before the
		// job has even started.
		if (sync) {
			return job.getResult();
		}
		return true;
	}

	@Override
	public void deletePackage(String integrateInstanceName, String packageName) {
		deletePackage(integrateInstanceName, packageName, true);
	}

	@Override
	public void deletePackageAsync(String integrateInstanceName, String packageName) {
		deletePackage(integrateInstanceName, packageName, false);
	}

	// A false return from deletePackage is turned into an exception, so the job fails instead of
	// finishing quietly.
	private void deletePackage(String integrateInstanceName, String packageName, boolean sync) {
		CoderUIJobRunner.getInstance().runUIJob(
				String.format("Deleting Integrate Package '%s/%s'", integrateInstanceName, packageName),
				null,
				AbstractCoderJob.createSimpleJob((monitor) -> {
					instanceManager.getApiFactoryFromPath(integrateInstanceName).ifPresent(factory ->  {
						boolean result = factory.getPackageApi().deletePackage(packageName);
						if (!result) {
							throw new RuntimeException(String.format("Failed to delete Integrate Package '%s'. Package " +
									"is not stopped or doesn't exist.", packageName));
						}
					});
				}),
				sync);
	}

	// Blocking variant of the upload. It is public but not marked as an interface override.
	public void importPackage(String integrateInstanceName, File file, boolean startOnImport) {
		importPackage(integrateInstanceName, file, startOnImport, true);
	}

	@Override
	public void importPackageAsync(String integrateInstanceName, File file, boolean startOnImport) {
		importPackage(integrateInstanceName, file, startOnImport, false);
	}

	// The job name uses the file's name only. The whole file is sent through uploadPackage along
	// with startOnImport.
	private void importPackage(String integrateInstanceName, File file, boolean startOnImport, boolean sync) {
		CoderUIJobRunner.getInstance().runUIJob(
				String.format("Importing Integrate Package '%s/%s'", integrateInstanceName, file.getName()),
					null,
					AbstractCoderJob.createSimpleJob((monitor) -> {
						instanceManager.getApiFactoryFromPath(integrateInstanceName).ifPresent(factory ->  {
							factory.getPackageApi().uploadPackage(file, startOnImport);
						});
					}),
						sync);
	}

	@Override
	public void exportPackage(String integrateInstanceName, Collection<String> packageNames, File destinationFile,
	                          boolean includeProperties) {
		exportPackage(integrateInstanceName, packageNames, destinationFile, includeProperties, true);
	}

	@Override
	public void exportPackageAsync(String integrateInstanceName, Collection<String> packageNames,
	                               File destinationFile, boolean includeProperties) {
		exportPackage(integrateInstanceName, packageNames, destinationFile, includeProperties, false);
	}

	// All requested packages are written to one destination file in a single download. The job
	// name lists them joined with ", ", for example "Exporting Integrate Package a, b of instance
	// 'dev'".
	private void exportPackage(String integrateInstanceName, Collection<String> packageNames, File destinationFile,
	                          boolean includeProperties, boolean sync) {
		CoderUIJobRunner.getInstance().runUIJob(
				String.format("Exporting Integrate Package %s of instance '%s'",
						String.join(", ", packageNames.toArray(new String[0])),
						integrateInstanceName),
				null,
				AbstractCoderJob.createSimpleJob((monitor) -> {
					instanceManager.getApiFactoryFromPath(integrateInstanceName).ifPresent(factory ->  {
						// Creates or truncates the destination file, and closes the stream even if
						// the download throws. Any failure is rethrown with the package names so
						// the job fails.
						try (OutputStream out = Files.newOutputStream(destinationFile.toPath())) {
							factory.getPackageApi().downloadPackages(packageNames, includeProperties, out);
						} catch (Exception e) {
							throw new RuntimeException(String.format("Failed to export Integrate Package '%s'", packageNames), e);
						}
					});
				}),
				sync);
	}


	@Override
	public void deployPackage(final String sourceInstanceName, final Set<String> packageNames,
	                          final URI integrateInstanceUri,
	                          final DeployParams deployParams) {
		deployPackage(sourceInstanceName, packageNames, integrateInstanceUri, deployParams, true);

	}

	@Override
	public void deployPackageAsync(String sourceInstanceName, Set<String> packageNames, URI integrateInstanceUri, DeployParams deployParams) {
		deployPackage(sourceInstanceName, packageNames, integrateInstanceUri, deployParams, false);
	}

	// Package names are looked up in this instance's cache, while the target is given only by URI.
	private void deployPackage(final String sourceInstanceName, final Set<String> packageNames,
	                           final URI destinationInstanceUri,
	                           final DeployParams deployParams, boolean sync) {
		// A null set throws NullPointerException with the message "null packageNames". An empty
		// set returns without submitting any job.
		if (Objects.requireNonNull(packageNames, "null packageNames").isEmpty()) {
			return;
		}

		// Sort the packages by dependency
		DirectedGraph<String> dependencyGraph = new DirectedGraph<>();
		// Every requested package is added as a node first, so packages with no dependencies, or
		// missing from the cache, are still deployed.
		dependencyGraph.addNodes(packageNames);

		// Dependencies come from the cached package metadata of the source instance. A package not
		// yet cached contributes no edges.
		for (String packageName: packageNames) {
			io.toro.integrate.core.ipackage.Package pckage = getPackage(sourceInstanceName, packageName).orElse(null);
			if (pckage != null && !pckage.dependencies().isEmpty()) {
				for (String dependency: pckage.dependencies()) {
					// Dependencies outside the requested set are ignored, so no package is
					// deployed that was not asked for.
					if (packageNames.contains(dependency)) {
						// Each edge points from the dependent package to its dependency.
						dependencyGraph.addEdge(packageName, dependency);
					}
				}
			}
		}

		// The sort result is reversed in place, so it must be a modifiable list.
		List<String> orderedPackageNames = TopologicalSort.sort(dependencyGraph);
		// Deploy dependencies before the packages that depend on them
		Collections.reverse(orderedPackageNames);

		// The job name counts the requested packages. DeployPackageJob receives them in a
		// LinkedHashSet, which keeps the reversed order for the job to use.
		CoderUIJobRunner.getInstance().runUIJob(
				String.format("Deploying %s Integrate package(s) from '%s' to '%s'",
						packageNames.size(),
						sourceInstanceName, destinationInstanceUri.toString()),
				null,
				new DeployPackageJob(instanceManager, sourceInstanceName, destinationInstanceUri, deployParams,
						new LinkedHashSet<>(orderedPackageNames)),
				sync);
	}

	@Override
	public void startEndpoint(String integrateInstanceName, String packageName, String endpointName) {
		startEndpoint(integrateInstanceName, packageName, endpointName, true);
	}

	@Override
	public void startEndpointAsync(String integrateInstanceName, String packageName, String endpointName) {
		startEndpoint(integrateInstanceName, packageName, endpointName, false);
	}

	// Works the same way as the package operations, but calls the endpoint API with both the
	// package and endpoint names.
	private void startEndpoint(String integrateInstanceName, String packageName, String endpointName, boolean sync) {
		CoderUIJobRunner.getInstance().runUIJob(
				String.format("Starting Endpoint '%s/%s/%s'", integrateInstanceName, packageName, endpointName),
				null,
				AbstractCoderJob.createSimpleJob((monitor) -> {
					instanceManager.getApiFactoryFromPath(integrateInstanceName)
							.ifPresent(factory -> factory.getEndpointApi().startEndpoint(packageName, endpointName));
				}),
				sync);
	}

	@Override
	public void restartEndpoint(String integrateInstanceName, String packageName, String endpointName) {
		restartEndpoint(integrateInstanceName, packageName, endpointName, true);
	}

	@Override
	public void restartEndpointAsync(String integrateInstanceName, String packageName, String endpointName) {
		restartEndpoint(integrateInstanceName, packageName, endpointName, false);
	}

	// The endpoint is stopped and then started within one job. Progress advances 1 after the stop
	// and 2 after the start, out of 3 in total.
	private void restartEndpoint(String integrateInstanceName, String packageName, String endpointName, boolean sync) {
		CoderUIJobRunner.getInstance().runUIJob(
				String.format("Restarting Endpoint '%s/%s/%s'", integrateInstanceName, packageName, endpointName),
				null,
				AbstractCoderJob.createSimpleJob((monitor) -> {
					instanceManager.getApiFactoryFromPath(integrateInstanceName)
							.ifPresent(
									factory -> {
										// step 1 - stop endpoint
										SubMonitor subMonitor = SubMonitor.convert(monitor, 3);
										subMonitor.setTaskName("Stopping Endpoint");
										factory.getEndpointApi().stopEndpoint(packageName, endpointName);
										subMonitor.worked(1);

										// step 2 - start endpoint
										subMonitor.setTaskName("Starting Endpoint");
										factory.getEndpointApi().startEndpoint(packageName, endpointName);
										subMonitor.worked(2);
									});
				}),
				sync);
	}

	@Override
	public void stopEndpoint(String integrateInstanceName, String packageName, String endpointName) {
		stopEndpoint(integrateInstanceName, packageName, endpointName, true);
	}

	@Override
	public void stopEndpointAsync(String integrateInstanceName, String packageName, String endpointName) {
		stopEndpoint(integrateInstanceName, packageName, endpointName, false);
	}

	// The confirmation runs on the calling thread before any job is created, and only for an
	// endpoint named exactly "core".
	private void stopEndpoint(String integrateInstanceName, String packageName, String endpointName, boolean sync) {
		if ("core".equals(endpointName)) {
			// If the user cancels, the method returns without submitting a job. Confirming falls
			// through to the normal stop job.
			if (!MessageDialog.openConfirm(
					PlatformUI.getWorkbench().getDisplay().getActiveShell(), "Stop Core Endpoint",
					String.format("Are you sure you want to stop core endpoint '%s'? " +
							"Some features of Integrate won't be available", endpointName))) {
				return;
			}
		}

		CoderUIJobRunner.getInstance().runUIJob(
				String.format("Stopping Endpoint '%s/%s/%s'", integrateInstanceName, packageName, endpointName),
				null,
				AbstractCoderJob.createSimpleJob((monitor) -> {
					instanceManager.getApiFactoryFromPath(integrateInstanceName)
							.ifPresent(factory -> factory.getEndpointApi().stopEndpoint(packageName, endpointName));
				}),
				sync);
	}

	@Override
	public void deleteEndpoint(String integrateInstanceName, String packageName, String endpointName) {
		deleteEndpoint(integrateInstanceName, packageName, endpointName, true);

	}

	@Override
	public void deleteEndpointAsync(String integrateInstanceName, String packageName, String endpointName) {
		deleteEndpoint(integrateInstanceName, packageName, endpointName, false);
	}

	private void deleteEndpoint(String integrateInstanceName, String packageName, String endpointName, boolean sync) {
		CoderUIJobRunner.getInstance().runUIJob(
				String.format("Deleting Endpoint '%s/%s/%s'", integrateInstanceName, packageName, endpointName),
				null,
				AbstractCoderJob.createSimpleJob((monitor) -> {
					instanceManager.getApiFactoryFromPath(integrateInstanceName)
							.ifPresent(factory -> factory.getEndpointApi().deleteEndpoint(packageName, endpointName));
				}),
				sync);
	}

	@Override
	public void exportEndpoint(String integrateInstanceName, String packageName, Endpoint endpoint, File destinationFile) {
		exportEndpoint(integrateInstanceName, packageName, endpoint, destinationFile, true);
	}

	@Override
	public void exportEndpointAsync(String integrateInstanceName, String packageName, Endpoint endpoint,
	                                File destinationFile) {
		exportEndpoint(integrateInstanceName, packageName, endpoint, destinationFile, false);
	}

	// Only the given endpoint is written, as a one-element collection. packageName is not used in
	// the export call.
	private void exportEndpoint(String integrateInstanceName, String packageName, Endpoint endpoint,
	                            File destinationFile, boolean sync) {
		CoderUIJobRunner.getInstance().runUIJob(
				"Exporting Integrate Endpoint",
				null,
				AbstractCoderJob.createSimpleJob((monitor) -> {
					instanceManager.getApiFactoryFromPath(integrateInstanceName).ifPresent(factory ->  {
						try (OutputStream out = Files.newOutputStream(destinationFile.toPath())) {
							factory.getEndpointApi().writeEndpoints(Collections.singleton(endpoint), out);
						} catch (Exception e) {
							// The message uses the endpoint's name, not the destination file.
							throw new RuntimeException(String.format("Failed to export Integrate Endpoint '%s'", endpoint.name()), e);
						}
					});
				}),
				sync);

	}

	@Override
	public void importEndpoint(String instanceName, String packageName, File file) {
		importEndpoint(instanceName, packageName, file, true);
	}

	@Override
	public void importEndpointAsync(String instanceName, String packageName, File file) {
		importEndpoint(instanceName, packageName, file, false);
	}

	// One job does both the read and the saves, so a failure partway through leaves the endpoints
	// saved up to that point.
	private void importEndpoint(String instanceName, String packageName, File file, boolean sync) {
		CoderUIJobRunner.getInstance().runUIJob(
				"Importing Integrate Endpoint",
				null,
				AbstractCoderJob.createSimpleJob((monitor) -> {
					instanceManager.getApiFactoryFromPath(instanceName).ifPresent(factory ->  {
						// An IOException fails the job. Endpoints are saved into packageName in the
						// order readEndpoints returns them.
						try (FileInputStream inputStream = new FileInputStream(file) ){
							List<Endpoint> endpoints = factory.getEndpointApi().readEndpoints(inputStream);
							endpoints.forEach(ep -> {
								factory.getEndpointApi().saveEndpoint(packageName, ep);
							});
						} catch (IOException e) {
							// Only IOException is wrapped here. Exceptions from readEndpoints or
							// saveEndpoint propagate as they are.
							throw new RuntimeException(String.format("Failed to import Integrate Endpoint from '%s'", file), e);
						}
					});
				}),
				sync);
	}

	@Override
	public boolean validateEndpoint(String instanceName, String packageName, Endpoint endpoint) {
		return validateEndpoint(instanceName, packageName, endpoint, null, true);
	}

	@Override
	public void validateEndpointAsync(String instanceName, String packageName, Endpoint endpoint,
	                                  Consumer<Boolean> callback) {
		validateEndpoint(instanceName, packageName, endpoint, callback, false);
	}

	// In a blocking call the callback is null and the result is read from the job. A non-blocking
	// call returns false at once, and the outcome reaches the callback from jobCompleted.
	private boolean validateEndpoint(String instanceName, String packageName, Endpoint endpoint, Consumer<Boolean> callback,
	                                 boolean sync) {
		ValidateEndpointJob job = new ValidateEndpointJob(instanceName, packageName, endpoint, callback);

		CoderUIJobRunner.getInstance().runUIJob(
				String.format("Validating '%s' endpoint configuration", endpoint.name()),
				null,
				job,
				sync);

		if (sync) {
			return job.getResult();
		}
		return false;
	}

	@Override
	public void handleChanges(IntegrateInstanceChangedEvent event) {
		// Disconnected and removed instances lose their cache entry right away, on the caller's
		// thread, before any re-fetching starts.
		Iterables.concat(event.getDisconnected(), event.getRemoved()).forEach(
				instance-> packageCache.remove(instance.getName()));

		// A background job is started only when some instance was added or connected. An event
		// with only removals or disconnects does no fetching.
		if (!event.getAdded().isEmpty() || !event.getConnected().isEmpty()) {
			CoderJobRunner.getInstance().runJob(MSG_CACHING, AbstractCoderJob.createSimpleJob(monitor -> {
				// An instance listed as both added and connected appears twice here, so it is
				// fetched twice and its packages are announced twice.
				List<IntegrateInstance> instances = Stream.of(event.getAdded(), event.getConnected())
						.flatMap(List::stream)
						.collect(Collectors.toList());

				// The cache is refreshed before the notifications, so listeners that read
				// getPackages see the new lists.
				cachePackages(instances);
				for (IntegrateInstance instance : instances) {
					List<io.toro.integrate.core.ipackage.Package> packages = packageCache.get(instance.getName());
					// The entry is absent when no factory resolved or the fetch failed with a
					// non-authentication error. Those instances post nothing.
					if (packages != null) {
						for (io.toro.integrate.core.ipackage.Package pckage : packages) {
							eventBroker.postEvent(new Event("coder/integrate/package/changed",
									ImmutableMap.of(
											"projectName", instance.getName(),
											"packageName", pckage.name())));
						}
					}
				}
			}));
		}
	}

	// Topic dispatch: a package event updates the cache and then posts
	// "coder/integrate/package/changed". An endpoint event re-caches the owning instance and posts
	// "coder/integrate/endpoint/changed". A refresh topic re-caches one instance and posts an
	// event for each of its packages.
	@Override
	public void handleEvent(Event event) {
		// For the package and endpoint topics this property is cast without a check. For the
		// refresh topics it must be an IntegrateInstance, or the event is ignored.
		final Object data = event.getProperty("data");
		if ("coder/integrate/package".equals(event.getTopic())) {
			final CoderIntegrateEvent<PackageEvent> coderEvent = (CoderIntegrateEvent<PackageEvent>) data;
			final PackageEvent packageEvent = coderEvent.getEvent();
			// A deletion is applied to the cached list directly, without contacting the instance.
			// The notification is posted right away, on the calling thread.
			if (packageEvent.event() == io.toro.integrate.core.ipackage.Package.Event.DELETED) {
				removePackage(coderEvent.getInstance().getName(), packageEvent.packageName());
				eventBroker.postEvent(new Event("coder/integrate/package/changed",
						ImmutableMap.of(
								"projectName", coderEvent.getInstance().getName(),
								"packageName", packageEvent.packageName(),
								"packageEventType", packageEvent.event())));
			} else if (updateEvents.contains(packageEvent.event())) {
				CoderJobRunner.getInstance().runJob(MSG_CACHING, AbstractCoderJob.createSimpleJob((monitor) -> {
					cachePackages(Collections.singletonList(coderEvent.getInstance()));
					eventBroker.postEvent(new Event("coder/integrate/package/changed",
							ImmutableMap.of(
									"projectName", coderEvent.getInstance().getName(),
									"packageName", packageEvent.packageName(),
									"packageEventType", packageEvent.event())));
				}));
			}
		} else if ("coder/integrate/package/refresh".equals(event.getTopic()) &&
				data instanceof IntegrateInstance) {
			final IntegrateInstance instance = (IntegrateInstance)data;
			// Every package in the refreshed list gets its own changed event. These events carry
			// no packageEventType.
			CoderJobRunner.getInstance().runJob(MSG_CACHING, AbstractCoderJob.createSimpleJob(monitor -> {
				cachePackages(Collections.singletonList(instance));

				for (io.toro.integrate.core.ipackage.Package pckage : getPackages(instance.getName())) {
					eventBroker.postEvent(new Event("coder/integrate/package/changed",
							ImmutableMap.of(
									"projectName", instance.getName(),
									"packageName", pckage.name())));
				}
			}));
		} else if ("coder/integrate/endpoint".equals(event.getTopic())) {
			final CoderIntegrateEvent<EndpointEvent> coderEvent = (CoderIntegrateEvent<EndpointEvent>) data;
			// Endpoints are not cached separately, so an endpoint event re-fetches the package
			// list of its instance.
			CoderJobRunner.getInstance().runJob(MSG_CACHING, AbstractCoderJob.createSimpleJob((monitor) -> {
				cachePackages(Collections.singletonList(coderEvent.getInstance()));
				String projectName = coderEvent.getInstance().getName();
				String packageName = coderEvent.getEvent().packageName();
				String endpointName = coderEvent.getEvent().endpoint().name();
				eventBroker.postEvent(new Event("coder/integrate/endpoint/changed",
						ImmutableMap.of(
								"projectName", projectName,
								"packageName", packageName,
								"endpointName", endpointName)));
			}));
		} else if ("coder/integrate/endpoint/refresh".equals(event.getTopic()) &&
				data instanceof IntegrateInstance) {
			final IntegrateInstance instance = (IntegrateInstance)data;
			CoderJobRunner.getInstance().runJob(MSG_CACHING, AbstractCoderJob.createSimpleJob(monitor -> {
				cachePackages(Collections.singletonList(instance));
				String projectName = instance.getName();
				getPackages(instance.getName()).forEach(
						pckage -> eventBroker.postEvent(new Event("coder/integrate/endpoint/changed",
								ImmutableMap.of(
										"projectName", projectName,
										"packageName", pckage.name())))
				);
			}));
		}
	}

	// Does nothing if the instance has no entry. Every package with the given name is removed, not
	// just the first one.
	private void removePackage(String instanceName, String packageName) {
		Optional.ofNullable(packageCache.get(instanceName))
				.ifPresent(packages -> packages.removeIf(p -> p.name().equals(packageName)));
	}

	/**
	 * Caches the packages of the provided instances.
	 * @param instances Instances of which packages to cache
	 */
	private void cachePackages(List<IntegrateInstance> instances) {
		// Instances are fetched one after another. Each entry is replaced as a whole with a new
		// list, so readers never see a list that is partly filled.
		for (IntegrateInstance instance : instances) {
			// A failure for one instance does not stop the others. Any non-authentication
			// exception leaves that instance's existing entry, or its absence, unchanged.
			try {
				// Resolves by instance object here, while the operations resolve by name through
				// getApiFactoryFromPath.
				instanceManager.getApiFactory(instance).ifPresent(factory -> {
					List<io.toro.integrate.core.ipackage.Package> packages = factory.getPackageApi().getPackages();
					// The fetched list is copied into a CopyOnWriteArrayList so that removePackage
					// can edit it in place.
					packageCache.put(instance.getName(), new CopyOnWriteArrayList<>(packages));
				});
			} catch (Exception e) {
				// an instance that failed to authenticate is cached with no packages
				if (e instanceof AuthenticationException) {
					packageCache.put(instance.getName(), new CopyOnWriteArrayList<>());
				}
			}
		}
	}

	// Job that validates an endpoint and holds on to the API's future. Its Boolean result is true
	// only when validation finished without an exception.
	private class ValidateEndpointJob extends FutureCoderJob<Boolean> {
		private String integrateInstanceName;
		private String packageName;
		private Endpoint endpoint;
		private Consumer<Boolean> callback;

		public ValidateEndpointJob(String integrateInstanceName, String packageName, Endpoint endpoint,
		                           Consumer<Boolean> callback) {
			this.integrateInstanceName = integrateInstanceName;
			this.packageName = packageName;
			this.endpoint = endpoint;
			this.callback = callback;
		}

		@Override
		public Boolean executeJob(IProgressMonitor monitor) throws Exception {
			Optional<IntegrateApiFactory> integrateApiFactory =
					instanceManager.getApiFactoryFromPath(integrateInstanceName);
			// If the instance name resolves to no API factory, the job returns false without
			// validating.
			if (!integrateApiFactory.isPresent()) {
				return false;
			}

			CompletableFuture<Void> future = integrateApiFactory.get().getEndpointApi()
					.validateEndpointAsync(packageName, endpoint);

			// The future is given to the base class before the blocking wait.
			setFuture(future);

			// A failed validation makes get throw ExecutionException. handleException unwraps its
			// cause for display, and the job ends with false.
			future.get();

			return true;
		}

		/**
		 * Passes the result to the caller's callback only in non-blocking calls, where a callback
		 * was supplied.
		 */
		@Override
		public void jobCompleted(IProgressMonitor monitor, Boolean jobResult) {
			super.jobCompleted(monitor, jobResult);

			// run the async handler callback
			if (callback != null) {
				callback.accept(jobResult);
			}
		}

		/**
		 * A cancelled validation is recorded as false and the callback is not called, so a
		 * non-blocking caller gets no answer.
		 */
		@Override
		public void jobCancelled(IProgressMonitor monitor) {
			super.jobCancelled(monitor);
			jobResult = false;

			// we don't call the callback here
		}

		/**
		 * Shows the error in a blocking status dialog, using the cause when there is one. This
		 * replaces the base handling, and the result becomes false.
		 */
		@Override
		public Boolean handleException(IProgressMonitor monitor, Throwable jobException) {
			// show error and return false
			MultiStatus status = ExceptionUtil.createMultiStatus(null, jobException.getCause() != null ?
					jobException.getCause() : jobException);
			StatusManager.getManager().handle(status, StatusManager.BLOCK);
			return false;
		}
	}
}
