/*
 * Single-method contract for comparing a declared dependency version with a resolved one. Example
 * supplies IvyVersionMatcher.
 */
package io.toro.coder.ipackage.api.versioning;

/**
 * Decides whether a resolved package version satisfies a declared dependency version.
 */
public interface VersionMatcher {
  boolean matchesPackageVersion(String declaredDependencyVersion, String resolvedPackageDependencyVersion);
}
