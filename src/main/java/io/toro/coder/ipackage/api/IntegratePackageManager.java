/*
 * Operations on the packages and endpoints of instances that are named by instance name: reading
 * the cached package list, changing state, moving packages through files and between instances,
 * and validating endpoints. Each blocking form has an Async twin that takes the same arguments.
 */
package io.toro.coder.ipackage.api;

import io.toro.integrate.core.deployment.DeployParams;
import io.toro.integrate.core.endpoint.Endpoint;
import io.toro.integrate.core.ipackage.Package;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Manages the packages and endpoints of Integrate instances. Each method without the Async suffix
 * returns once its job has finished.
 */
public interface IntegratePackageManager {
	/**
	 * An unknown or disconnected instance gives an empty list, not an error.
	 */
	List<Package> getPackages(String integrateInstanceName);

	Optional<Package> getPackage(String integrateInstanceName, String packageName);

	void startPackage(String integrateInstanceName, String packageName);

	void startPackageAsync(String integrateInstanceName, String packageName);

	void stopPackage(String integrateInstanceName, String packageName);

	void stopPackageAsync(String integrateInstanceName, String packageName);

	void restartPackage(String integrateInstanceName, String packageName);

	void restartPackageAsync(String integrateInstanceName, String packageName);

	void createPackage(String integrateInstanceName, String packageName, String marketplaceId, String packageVersion, boolean startOnCreate);

	void createPackageAsync(String integrateInstanceName, String packageName, String marketplaceId, String packageVersion, boolean startOnCreate);

	/**
	 * Returns true when the package exists and its properties were replaced. A missing package
	 * gives false.
	 */
	boolean updatePackage(String integrateInstanceName, String packageName, Package.Configuration configuration);

	void updatePackageAsync(String integrateInstanceName, String packageName, Package.Configuration configuration);

	/**
	 * A package that is still started is not deleted. The failure is logged, and both the server
	 * and the cached list keep the package.
	 */
	void deletePackage(String integrateInstanceName, String packageName);

	void deletePackageAsync(String integrateInstanceName, String packageName);

	void importPackage(String integrateInstanceName, File file, boolean startOnImport);

	void importPackageAsync(String integrateInstanceName, File file, boolean startOnImport);

	void exportPackage(String integrateInstanceName, Collection<String> packageNames, File destinationFile, boolean includeProperties);

	void exportPackageAsync(String integrateInstanceName, Collection<String> packageNames, File destinationFile, boolean includeProperties);

	/**
	 * Sends dependencies before their dependents, whatever the order of the set. It refuses a
	 * destination equal to the source instance's own URI, sends nothing after a package that
	 * fails, and schedules no job for an empty set.
	 */
	void deployPackage(String sourceInstanceName, Set<String> packageNames, URI integrateInstanceUri, DeployParams deployParams);

	void deployPackageAsync(String sourceInstanceName, Set<String> packageNames, URI integrateInstanceUri, DeployParams deployParams);

	void startEndpoint(String integrateInstanceName, String packageName, String endpointName);

	void startEndpointAsync(String integrateInstanceName, String packageName, String endpointName);

	void restartEndpoint(String integrateInstanceName, String packageName, String endpointName);

	void restartEndpointAsync(String integrateInstanceName, String packageName, String endpointName);

	/**
	 * Stopping the endpoint named core first reads a confirmation from standard input. An answer
	 * of n leaves it running, and yes stops it.
	 */
	void stopEndpoint(String integrateInstanceName, String packageName, String endpointName);

	void stopEndpointAsync(String integrateInstanceName, String packageName, String endpointName);

	void deleteEndpoint(String integrateInstanceName, String packageName, String endpointName);

	void deleteEndpointAsync(String integrateInstanceName, String packageName, String endpointName);

	void exportEndpoint(String integrateInstanceName, String packageName, Endpoint endpoint, File destinationFile);

	void exportEndpointAsync(String integrateInstanceName, String packageName, Endpoint endpoint, File destinationFile);

	void importEndpoint(String instanceName, String packageName, File file);

	void importEndpointAsync(String instanceName, String packageName, File file);

	/**
	 * Returns false when a configuration value is blank, such as a single space, and prints the
	 * reason to standard error.
	 */
	boolean validateEndpoint(String instanceName, String packageName, Endpoint endpoint);

	void validateEndpointAsync(String instanceName, String packageName, Endpoint endpoint, Consumer<Boolean> callback);
}
