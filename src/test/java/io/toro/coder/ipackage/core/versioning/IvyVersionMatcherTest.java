/*
 * Checks that the Ivy-based VersionMatcher accepts or rejects a resolved version against a
 * declared one, for exact versions, "+" prefixes, inclusive or exclusive ranges, a null
 * declaration and an unparsable range.
 */
package io.toro.coder.ipackage.core.versioning;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.ipackage.api.versioning.VersionMatcher;
import io.toro.coder.ipackage.core.Example;

import org.junit.jupiter.api.Test;

class IvyVersionMatcherTest {

	@Test
	void matchesAResolvedVersionInsideTheDeclaredRange() throws Exception {
		VersionMatcher matcher = Example.start().versionMatcher;

		assertTrue(matcher.matchesPackageVersion("[1.0,2.0)", "1.5"));
		// bounds compare as versions, not as strings
		assertTrue(matcher.matchesPackageVersion("[1.9,2.0]", "1.10"));
		// 1.9 sorts after 1.10 as text but before it as a version, so only a version comparison
		// rejects it here.
		assertFalse(matcher.matchesPackageVersion("[1.10,2.0]", "1.9"));
	}

	@Test
	void readsEachFormOfDeclaredVersion() {
		VersionMatcher matcher = new IvyVersionMatcher();

		assertTrue(matcher.matchesPackageVersion(null, "1.0"));
		assertTrue(matcher.matchesPackageVersion("1.0", "1.0"));
		// An exact declaration must match the whole text, so 1.0 does not accept 1.0.0.
		assertFalse(matcher.matchesPackageVersion("1.0", "1.0.0"));
		assertTrue(matcher.matchesPackageVersion("1.2+", "1.2.5"));
		assertFalse(matcher.matchesPackageVersion("1.2+", "1.3"));
		assertTrue(matcher.matchesPackageVersion("]1.0,2.0]", "2.0"));
		// A closing parenthesis excludes the upper bound, while a closing bracket includes it.
		assertFalse(matcher.matchesPackageVersion("[1.0,2.0)", "2.0"));
		// opened like a range but not closed like one: a prefix match
		assertTrue(matcher.matchesPackageVersion("[1.0+", "[1.0.5"));
		// a range Ivy cannot parse matches nothing
		assertFalse(matcher.matchesPackageVersion("[1.0;2.0]", "1.5"));
	}
}
