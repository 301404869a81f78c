/*
 * Decides whether a resolved package version satisfies a declared dependency version, handing the
 * comparison to Apache Ivy matchers. A null declaration matches anything. A declaration bracketed
 * at both ends goes to a version-range check. Otherwise a trailing "+" selects a prefix
 * (sub-version) match, and anything else needs exact string equality. Range failures are logged
 * and count as no match.
 */
package io.toro.coder.ipackage.core.versioning;

import io.toro.coder.ipackage.api.versioning.VersionMatcher;
import io.toro.coder.xtend.common.annotations.Logger;

import org.apache.ivy.core.module.descriptor.DefaultModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.plugins.latest.LatestRevisionStrategy;
import org.apache.ivy.plugins.version.SubVersionMatcher;
import org.apache.ivy.plugins.version.VersionRangeMatcher;
import org.osgi.service.component.annotations.Component;
import org.slf4j.LoggerFactory;

@Logger
@Component
public class IvyVersionMatcher implements VersionMatcher {
  @Override
  public boolean matchesPackageVersion(final String declaredDependencyVersion, final String resolvedPackageDependencyVersion) {
    // A missing declaration places no constraint, so every resolved version is accepted.
    if (declaredDependencyVersion == null) {
      return true;
    }
    
    // Only versions both opened and closed by a bracket or parenthesis are treated as ranges
    if (!declaredDependencyVersion.startsWith("[")) {
      if (!declaredDependencyVersion.startsWith("]")) {
        if (!declaredDependencyVersion.startsWith("(")) {
          if (declaredDependencyVersion.endsWith("+")) {
            return this.resolveSubVersion(declaredDependencyVersion, resolvedPackageDependencyVersion);
          } else {
            // Exact string comparison; a null resolved version gives false here.
            return declaredDependencyVersion.equals(resolvedPackageDependencyVersion);
          }
        }
      }
    }
    // Reached only when the declaration starts with a bracket or parenthesis, so "[1.0" still
    // falls through to plain or "+" matching rather than range parsing.
    if (!declaredDependencyVersion.endsWith("[")) {
      if (!declaredDependencyVersion.endsWith("]")) {
        if (!declaredDependencyVersion.endsWith(")")) {
          if (declaredDependencyVersion.endsWith("+")) {
            return this.resolveSubVersion(declaredDependencyVersion, resolvedPackageDependencyVersion);
          } else {
            return declaredDependencyVersion.equals(resolvedPackageDependencyVersion);
          }
        }
      }
    }
    // Example: "[1.0,2.0)" accepts "1.5" but not "2.0".
    return this.resolveVersionRange(declaredDependencyVersion, resolvedPackageDependencyVersion);
  }
  
  private boolean resolveVersionRange(final String patternVersion, final String packageVersion) {
    try {
      // Ivy matchers work on module revision ids, so both versions are wrapped with empty
      // organisation and module names and only the revision is compared.
      final DefaultModuleDescriptor packageVersionDescriptor = DefaultModuleDescriptor.newDefaultInstance(ModuleRevisionId.newInstance("", "", packageVersion));
      final ModuleRevisionId patternVersionModule = ModuleRevisionId.newInstance("", "", patternVersion);
      // Range bounds are ordered as revisions, so "1.10" sorts after "1.9".
      final LatestRevisionStrategy strategy = new LatestRevisionStrategy();
      return new VersionRangeMatcher("", strategy).accept(patternVersionModule, packageVersionDescriptor);
    } catch (final Exception e) {
      IvyVersionMatcher.logger.warn("Unable to parse package dependency version '" + packageVersion
          + "' for the decalared version '" + patternVersion + "' ", e);
      return false;
    }
  }
  
  private boolean resolveSubVersion(final String declaredDependencyVersion, final String resolvedPackageDependencyVersion) {
    // Ivy's sub-version matcher drops the "+" and checks the revision prefix, so "1.2+" accepts
    // "1.2.5".
    return new SubVersionMatcher().accept(ModuleRevisionId.newInstance("", "", declaredDependencyVersion), ModuleRevisionId.newInstance("", "", resolvedPackageDependencyVersion));
  }
  
  private static final org.slf4j.Logger logger = LoggerFactory.getLogger(IvyVersionMatcher.class);
}
