package io.toro.coder.ipackage.core.versioning;

import io.toro.coder.ipackage.api.versioning.VersionMatcher;
import io.toro.coder.xtend.common.annotations.Logger;

import org.apache.ivy.core.module.descriptor.DefaultModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.plugins.latest.LatestRevisionStrategy;
import org.apache.ivy.plugins.version.SubVersionMatcher;
import org.apache.ivy.plugins.version.VersionRangeMatcher;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.osgi.service.component.annotations.Component;
import org.slf4j.LoggerFactory;

/**
 * Decides whether a resolved package version satisfies a declared dependency version, using Ivy's
 * matchers for ranges and "+" prefixes.
 */
@Logger
@Component
public class IvyVersionMatcher implements VersionMatcher {
  @Override
  public boolean matchesPackageVersion(final String declaredDependencyVersion, final String resolvedPackageDependencyVersion) {
    // A missing declared version accepts any resolved version.
    if (declaredDependencyVersion == null) {
      return true;
    }
    
    // Only versions both opened and closed by a bracket or parenthesis are treated as ranges
    boolean _startsWith = declaredDependencyVersion.startsWith("[");
    boolean _not = (!_startsWith);
    if (_not) {
      boolean _startsWith_1 = declaredDependencyVersion.startsWith("]");
      boolean _not_1 = (!_startsWith_1);
      if (_not_1) {
        boolean _startsWith_2 = declaredDependencyVersion.startsWith("(");
        boolean _not_2 = (!_startsWith_2);
        if (_not_2) {
          boolean _endsWith = declaredDependencyVersion.endsWith("+");
          if (_endsWith) {
            // A trailing "+" is a prefix match, e.g. "1.2+" accepts "1.2.5".
            return this.resolveSubVersion(declaredDependencyVersion, resolvedPackageDependencyVersion);
          } else {
            // Plain declared versions need an exact string match, so "1.0" does not accept
            // "1.0.0".
            return declaredDependencyVersion.equals(resolvedPackageDependencyVersion);
          }
        }
      }
    }
    // Reached only when the version starts with "[", "]" or "(".
    boolean _endsWith_1 = declaredDependencyVersion.endsWith("[");
    boolean _not_3 = (!_endsWith_1);
    if (_not_3) {
      boolean _endsWith_2 = declaredDependencyVersion.endsWith("]");
      boolean _not_4 = (!_endsWith_2);
      if (_not_4) {
        boolean _endsWith_3 = declaredDependencyVersion.endsWith(")");
        boolean _not_5 = (!_endsWith_3);
        if (_not_5) {
          boolean _endsWith_4 = declaredDependencyVersion.endsWith("+");
          if (_endsWith_4) {
            return this.resolveSubVersion(declaredDependencyVersion, resolvedPackageDependencyVersion);
          } else {
            return declaredDependencyVersion.equals(resolvedPackageDependencyVersion);
          }
        }
      }
    }
    // For example "[1.0,2.0)" accepts "1.5" but not "2.0".
    return this.resolveVersionRange(declaredDependencyVersion, resolvedPackageDependencyVersion);
  }
  
  private boolean resolveVersionRange(final String patternVersion, final String packageVersion) {
    try {
      // Organisation and module names are left empty because only the revisions are compared.
      final DefaultModuleDescriptor packageVersionDescriptor = DefaultModuleDescriptor.newDefaultInstance(ModuleRevisionId.newInstance("", "", packageVersion));
      final ModuleRevisionId patternVersionModule = ModuleRevisionId.newInstance("", "", patternVersion);
      // Range bounds are ordered as revisions, so "1.10" sorts after "1.9".
      final LatestRevisionStrategy strategy = new LatestRevisionStrategy();
      return new VersionRangeMatcher("", strategy).accept(patternVersionModule, packageVersionDescriptor);
    } catch (final Throwable _t) {
      // A version Ivy cannot parse is logged and treated as a non-match rather than failing the
      // caller.
      if (_t instanceof Exception) {
        final Exception e = (Exception)_t;
        StringConcatenation _builder = new StringConcatenation();
        _builder.append("Unable to parse package dependency version \'");
        _builder.append(packageVersion);
        _builder.append("\' for the decalared version \'");
        _builder.append(patternVersion);
        _builder.append("\' ");
        IvyVersionMatcher.logger.warn(_builder.toString(), e);
        return false;
      } else {
        // Errors and other non-Exception throwables are rethrown unchanged.
        throw Exceptions.sneakyThrow(_t);
      }
    }
  }
  
  private boolean resolveSubVersion(final String declaredDependencyVersion, final String resolvedPackageDependencyVersion) {
    return new SubVersionMatcher().accept(ModuleRevisionId.newInstance("", "", declaredDependencyVersion), ModuleRevisionId.newInstance("", "", resolvedPackageDependencyVersion));
  }
  
  private static final org.slf4j.Logger logger = LoggerFactory.getLogger(IvyVersionMatcher.class);
}
