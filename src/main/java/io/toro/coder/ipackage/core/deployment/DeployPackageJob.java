/*
 * Runs as a background job that tells a named source Integrate instance to deploy a set of
 * packages to a destination instance URI. The constructor checks the arguments and attaches a
 * scheduling rule, so two jobs that send a shared package to the same destination never run at
 * once. executeJob resolves the source, refuses self-deployment, and then deploys each package in
 * turn, waiting for each one before the next.
 */
package io.toro.coder.ipackage.core.deployment;

import io.toro.coder.core.util.URIUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.http.CoderURIBuilder;
import io.toro.coder.job.FutureCoderJob;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.deployment.DeployParams;

import java.net.InetAddress;
import java.net.URI;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

public class DeployPackageJob extends FutureCoderJob<Void> {

  private final IntegrateInstanceManager instanceManager;
  private final IntegrateInstanceStore instanceStore;
  private final String sourceInstanceName;
  private final URI destinationInstanceUri;
  private final DeployParams deployParams;
  private final Set<String> packageNames;

  /**
   * Every argument except the store is rejected when null; the store comes from the manager, so it
   * reflects that manager's instances.
   */
  public DeployPackageJob(IntegrateInstanceManager instanceManager, String sourceInstanceName, URI destinationInstanceUri,
      DeployParams deployParams, Set<String> packageNames) {
    this.instanceManager = Objects.requireNonNull(instanceManager, "null instanceManager");
    this.instanceStore = instanceManager.getIntegrateInstanceStore();
    this.sourceInstanceName = Objects.requireNonNull(sourceInstanceName, "null sourceInstanceName");
    this.destinationInstanceUri = Objects.requireNonNull(destinationInstanceUri, "null destinationInstanceUri");
    this.deployParams = Objects.requireNonNull(deployParams, "null deployParams");
    this.packageNames = Objects.requireNonNull(packageNames, "null packageNames");
    setSchedulingRule(new DeployPackageRule(destinationInstanceUri, packageNames));
  }

  @Override
  public Void executeJob(IProgressMonitor monitor) throws Exception {
    // The source is looked up by name when the job runs, not when it is built, so an instance
    // removed in between fails here.
    IntegrateInstance sourceInstance = instanceStore.getInstanceByName(sourceInstanceName).orElseThrow(
        () -> new IllegalArgumentException(String.format("Cannot find Integrate instance '%s'", sourceInstanceName)));
    URI sourceInstanceUri = CoderURIBuilder.make().instance(sourceInstance).build();
    // Comparing the built source URI with the destination makes a job that targets its own
    // instance fail before any deployment call.
    if (URIUtil.equals(sourceInstanceUri, destinationInstanceUri)) {
      throw new IllegalArgumentException("An Integrate instance cannot deploy packages to itself");
    }
    IntegrateApiFactory apiFactory = instanceManager.getApiFactory(sourceInstance).orElseThrow(
        () -> new IllegalStateException(String.format("Failed to retrieve API factory for Integrate instance '%s'", sourceInstanceName)));

    URI destinationUri = destinationInstanceUri;
    // If the destination is local but the source is remote, the source cannot reach "localhost".
    // For example, a destination with host localhost gets this machine's IP address put in place
    // of that host.
    if (URIUtil.isLocal(destinationUri) && !URIUtil.isLocal(sourceInstanceUri)) {
      destinationUri = URI.create(destinationInstanceUri.toString()
          .replace(destinationInstanceUri.getHost(), InetAddress.getLocalHost().getHostAddress()));
    }
    SubMonitor subMonitor = SubMonitor.convert(monitor, packageNames.size());
    for (String packageName : packageNames) {
      // Cancellation is checked only between packages, so a deployment already in progress still
      // finishes.
      if (monitor.isCanceled()) {
        break;
      }
      subMonitor.setTaskName(String.format("Deploying Integrate package '%s'", packageName));
      CompletableFuture<Void> future = apiFactory.getDeploymentApi().deployAsync(destinationUri, packageName, deployParams);
      // The in-flight future is handed to the base job before blocking on it.
      setFuture(future);
      future.get(); // blocks until the package is deployed
      subMonitor.worked(1);
    }
    return null;
  }

  private static class DeployPackageRule implements ISchedulingRule {

    private final URI destinationUri;
    private final Set<String> packageNames;

    public DeployPackageRule(URI destinationUri, Set<String> packageNames) {
      this.destinationUri = destinationUri;
      this.packageNames = packageNames;
    }

    @Override
    public boolean contains(ISchedulingRule rule) {
      // Treating containment as conflict means a rule contains another exactly when the two clash.
      return isConflicting(rule);
    }

    @Override
    public boolean isConflicting(ISchedulingRule rule) {
      if (rule instanceof DeployPackageRule) {
        DeployPackageRule deployRule = (DeployPackageRule) rule;
        // Jobs conflict only when their destinations match and they share at least one package.
        // Jobs A {a,b} and B {b,c} on one URI share b, so they run in turn; B with {c} alone would
        // not conflict with A.
        if (URIUtil.equals(destinationUri, deployRule.destinationUri) && !Collections.disjoint(packageNames, deployRule.packageNames)) {
          return true;
        }
      }
      return false;
    }

  }

}
